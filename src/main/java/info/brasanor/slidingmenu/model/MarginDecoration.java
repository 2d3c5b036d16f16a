/*
 * Converts the dp constant to pixels once in the constructor, then gives every item that same
 * inset on all four sides.
 */
package info.brasanor.slidingmenu.model;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts a small fixed margin (4dp) around each item of a RecyclerView.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {

    private static final int MARGIN_DP = 4;

    private final int margin;

    public MarginDecoration(Context context) {
        // density scales dp to pixels, rounded to the nearest whole pixel; for example, 4 × 2.75 =
        // 11 px.
        margin = Math.round(MARGIN_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(margin, margin, margin, margin);
    }
}
