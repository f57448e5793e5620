/*
 * A LinearLayout measured as a square: children are measured with the width spec in both
 * directions, and the measured width is then used for the height as well.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareViewGroup extends LinearLayout {

	public SquareViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareViewGroup(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);

		int width = getMeasuredWidth();
		setMeasuredDimension(width,width);
	}
}
