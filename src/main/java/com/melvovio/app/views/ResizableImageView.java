/*
 * Once a bitmap is set, the view sizes itself to the available width and picks the height that
 * keeps the bitmap's aspect ratio.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ResizableImageView extends AppCompatImageView {

	private Bitmap bitmap;

	public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (bitmap != null) {
			int height;
			final int _width = MeasureSpec.getSize(widthMeasureSpec);
			final int width = _width;

			// For example, width 1080 with a 400 x 300 bitmap gives 1080 * 300 / 400 = 810; the
			// bitmap width must be nonzero.
			height = width*bitmap.getHeight() / bitmap.getWidth();

			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Only this setter records the bitmap, so images set in other ways use default measuring.
		bitmap = bm;
		super.setImageBitmap(bm);
	}
}
