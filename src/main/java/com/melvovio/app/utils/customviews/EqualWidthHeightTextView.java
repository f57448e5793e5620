/*
 * A text view that forces its measured size into a square whose side is the larger of the width
 * and height that the parent class measured.
 */
package com.melvovio.app.utils.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EqualWidthHeightTextView extends AppCompatTextView {

    public EqualWidthHeightTextView(Context context) {
        super(context);
    }

    public EqualWidthHeightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EqualWidthHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // The shorter side grows to match the longer one, so a measured 40 by 120 becomes 120 by
        // 120; the result is set directly and not checked against the measure specs again.
        int largestDimension = Math.max(width, height);

        setMeasuredDimension(largestDimension, largestDimension);
    }
}
