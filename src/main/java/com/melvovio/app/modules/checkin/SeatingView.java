package com.melvovio.app.modules.checkin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Layout whose background is a light bar along the top with half circles hanging below it, plus
 * half circles at the bottom edge, giving a ticket-like outline.
 */
public class SeatingView extends LinearLayout {

	private Paint paint;

	public SeatingView(Context context) {
		super(context);
		initPaint();
	}

	public SeatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public SeatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public SeatingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initPaint();
	}

	private void initPaint(){
		paint = new Paint();
		paint.setColor(Color.parseColor("#f4f6f8"));
		// A layout skips onDraw unless told otherwise, and the outline is drawn there.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Sizes are raw pixels, not scaled by screen density.
		int dp1 = 70;
		int padding = 35;
		int w = canvas.getWidth();
		int h = canvas.getHeight();

		canvas.drawRect(0, 0, w, dp1, paint);

		// Half circles along the top edge, drawn while the next one still fits
		int i = padding;
		// do-while always draws at least one circle, even when the canvas is narrower than padding
		// + dp1. With w = 400 circles start at x = 35, 140 and 245; 350 + 70 is not below 400, so
		// the loop stops.
		do {
			canvas.drawArc(new RectF(i,0 , i+ dp1, 3*dp1/2), 0f, 180f, true, paint);
			i += dp1+padding;
		} while (i + dp1 < w);

		// Half circles along the bottom edge
		i = padding;
		do {
			// Oval spans h - padding to h + dp1, so only its upper part shows inside the canvas.
			canvas.drawArc(new RectF(i,h-padding , i+ dp1, h + dp1), 0f, -180f, true, paint);
			i += dp1+padding;
		} while (i + dp1 < w);
	}
}
