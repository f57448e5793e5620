/*
 * An image view that is always as tall as it is wide.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareView extends AppCompatImageView {

	public SquareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed for both dimensions, so the superclass measures against a
		// square constraint; the measured width then also becomes the height.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);

		int width = getMeasuredWidth();
		setMeasuredDimension(width,width);
	}
}
