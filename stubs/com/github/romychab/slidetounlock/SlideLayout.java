// Stand-in for romychab's slide-to-unlock (com.github.romychab, not served by any registry): a layout
// holding one child that the user drags to the right. A drag that starts on the child and goes past 80%
// of the layout's inner width completes the slide: every ISlideListener gets onSlideDone(this, true), and
// the child stays at the end until reset().
package com.github.romychab.slidetounlock;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.github.romychab.slidetounlock.renderers.ScaleRenderer;
import com.github.romychab.slidetounlock.sliders.HorizontalSlider;

import java.util.ArrayList;
import java.util.List;

public class SlideLayout extends FrameLayout {
    private final List<ISlideListener> listeners = new ArrayList<>();
    private ScaleRenderer renderer = new ScaleRenderer();
    private HorizontalSlider slider = new HorizontalSlider();
    private boolean sliding;
    private boolean done;
    private float downX;

    public SlideLayout(Context context) {
        super(context);
    }

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(ScaleRenderer renderer) {
        this.renderer = renderer;
    }

    public void setSlider(HorizontalSlider slider) {
        this.slider = slider;
    }

    public void addSlideListener(ISlideListener listener) {
        listeners.add(listener);
    }

    /** Puts the child back at the start, so that it can be slid again. */
    public void reset() {
        sliding = false;
        done = false;
        render(0f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && startsOnChild(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                sliding = !done && startsOnChild(event);
                downX = event.getX();
                return sliding;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!sliding) {
                    return false;
                }
                float progress = slider.getProgress(this, downX, event.getX());
                if (slider.isDone(progress)) {
                    sliding = false;
                    done = true;
                    render(1f);
                    for (ISlideListener listener : new ArrayList<>(listeners)) {
                        listener.onSlideDone(this, true);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    sliding = false;
                    render(0f);
                } else {
                    render(progress);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (sliding) {
                    sliding = false;
                    render(0f);
                }
                return true;
            default:
                return sliding;
        }
    }

    private boolean startsOnChild(MotionEvent event) {
        if (getChildCount() == 0) {
            return true;
        }
        Rect hit = new Rect();
        getChildAt(0).getHitRect(hit);
        return hit.contains((int) event.getX(), (int) event.getY());
    }

    private void render(float progress) {
        if (getChildCount() > 0) {
            renderer.render(getChildAt(0), progress, getWidth() - getPaddingLeft() - getPaddingRight());
        }
    }
}
