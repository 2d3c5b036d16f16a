// Stand-in for romychab's slide-to-unlock (com.github.romychab, not served by any registry): the renderer
// that moves the slid child along with the finger and shrinks it as it nears the end.
package com.github.romychab.slidetounlock.renderers;

import android.view.View;

public class ScaleRenderer {
    /** progress: 0 = at rest, 1 = slid to the end of a track of trackWidth pixels. */
    public void render(View child, float progress, int trackWidth) {
        float travel = Math.max(0, trackWidth - child.getWidth());
        child.setTranslationX(progress * travel);
        child.setScaleX(1f - progress / 2f);
        child.setScaleY(1f - progress / 2f);
    }
}
