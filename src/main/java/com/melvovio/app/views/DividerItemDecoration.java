/*
 * Draws the theme's list divider drawable under each visible RecyclerView row. The constructor
 * reads the drawable once from the context theme's listDivider attribute. getItemOffsets reserves
 * a gap below every item equal to the drawable's intrinsic height, and onDrawOver paints the
 * drawable near that gap after the children are drawn, so it lies on top of them.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] DIVIDER_ATTRS = new int[] {
            android.R.attr.listDivider
    };

    private Drawable divider;
    private Context context;

    public DividerItemDecoration(Context context) {
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(DIVIDER_ATTRS);
        divider = a.getDrawable(0);
        // recycle hands the TypedArray back to the framework, so it must not be read after this
        // point.
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    // Draws the divider below each child, inset 24dp from the left
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin and is exactly as tall as the
            // drawable's intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            // The right inset dpToPx(0) is always 0; on a screen with density 3.0 the left edge
            // sits 72px right of the padding.
            divider.setBounds(left + dpToPx(24), top, right - dpToPx(0), bottom);
            divider.draw(c);
        }
    }

    /**
     * Converts dp to pixels using the display density and rounds to the nearest pixel, so 24dp at
     * density 2.0 gives 48px.
     */
    private int dpToPx(int value){
        Resources resources = context.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.getDisplayMetrics()));
    }
}
