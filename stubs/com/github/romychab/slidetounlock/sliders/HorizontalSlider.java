// Stand-in for romychab's slide-to-unlock (com.github.romychab, not served by any registry): the slider
// that measures a drag to the right as a share of the layout's inner width.
package com.github.romychab.slidetounlock.sliders;

import android.view.View;

public class HorizontalSlider {
    /** Share of the track past which a slide is done. */
    private static final float DONE_AT = 0.8f;

    /** How far the finger has moved right since downX, from 0 to 1 of the layout's inner width. */
    public float getProgress(View layout, float downX, float x) {
        int track = layout.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight();
        if (track <= 0) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, (x - downX) / track));
    }

    public boolean isDone(float progress) {
        return progress >= DONE_AT;
    }
}
