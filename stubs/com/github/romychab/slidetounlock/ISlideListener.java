// Stand-in for romychab's slide-to-unlock (com.github.romychab, not served by any registry): the listener
// a SlideLayout calls when the user has slid its child to the end.
package com.github.romychab.slidetounlock;

public interface ISlideListener {
    void onSlideDone(SlideLayout layout, boolean done);
}
