package com.melvovio.app.modules.voting;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the results of a poll question as a pie: one slice per PieSlice, its angle in proportion
 * to its value, clockwise from the top. animate(true) grows the slices from nothing to their full
 * angle.
 */
public class PieChartView extends View {

    private static final long ANIMATION_MILLIS = 800;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private List<PieSlice> slices = new ArrayList<>();
    /** Share of each slice's angle drawn, from 0 to 1; below 1 while the pie animates. */
    private float progress = 1f;
    private ValueAnimator animator;

    public PieChartView(Context context) {
        super(context);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the slices; a null list empties the pie.
     */
    public void setData(List<PieSlice> slices) {
        this.slices = slices == null ? new ArrayList<PieSlice>() : new ArrayList<>(slices);
        invalidate();
    }

    /**
     * Draws the pie again, growing it from the top when animated is true, at once otherwise.
     */
    public void animate(boolean animated) {
        if (animator != null) {
            animator.cancel();
        }
        if (!animated) {
            progress = 1f;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = 0f;
        for (PieSlice slice : slices) {
            total += slice.getValue();
        }
        if (total <= 0f) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        float left = getPaddingLeft() + (width - diameter) / 2f;
        float top = getPaddingTop() + (height - diameter) / 2f;
        bounds.set(left, top, left + diameter, top + diameter);

        float startAngle = -90f;
        for (PieSlice slice : slices) {
            float sweep = 360f * slice.getValue() / total * progress;
            paint.setColor(slice.getColor());
            canvas.drawArc(bounds, startAngle, sweep, true, paint);
            startAngle += sweep;
        }
    }
}
