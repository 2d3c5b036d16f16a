package utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small busy indicator: a row of three dots, fading from dark to light, centred in the view.
 * The screens show it while a server call runs and hide it afterwards.
 */
public class BubbleProgressBar extends View {

    private static final int DOTS = 3;
    private static final int[] ALPHAS = {255, 170, 85};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BubbleProgressBar(Context context) {
        this(context, null);
    }

    public BubbleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float radius = Math.min(height / 2f, width / (DOTS * 4f));
        float gap = radius * 4f;
        float startX = getPaddingLeft() + (width - gap * (DOTS - 1)) / 2f;
        float cy = getPaddingTop() + height / 2f;
        for (int i = 0; i < DOTS; i++) {
            paint.setAlpha(ALPHAS[i]);
            canvas.drawCircle(startX + i * gap, cy, radius, paint);
        }
    }
}
