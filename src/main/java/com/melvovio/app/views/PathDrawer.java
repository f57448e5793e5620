/*
 * Draws a route as a black, round-capped 4 dp stroke over a transformed map. setData gives the
 * points and the map id to keep, setinitScale and setMatrix give the transform, and onDraw maps
 * each kept point to screen space and joins consecutive ones. setMatrix must be called before a
 * draw with data, and initScale should be nonzero because every coordinate is divided by it.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.melvovio.app.modules.agenda.routing.RoutingGraph;
import com.melvovio.app.utils.DensityUtils;

import java.util.List;

public class PathDrawer extends View {

    private List<RoutingGraph.RoutingPoint> points;
    private Context context;
    private Matrix matrix;
    private float initScale;
    /**
     * Points whose mapId differs from this tag are skipped.
     */
    private String filterTag;

    public PathDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setData(List<RoutingGraph.RoutingPoint> points, String filterTag) {
        this.points = points;
        this.filterTag = filterTag;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (points != null) {
            boolean first = true;
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(DensityUtils.dpToPx(4.0F, context));
            paint.setColor(Color.BLACK);
            paint.setDither(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            Path path = new Path();

            for (RoutingGraph.RoutingPoint p : points) {
                if (!p.mapId.equals(filterTag))
                    continue;

                // For example, posX 200, initScale 2, a matrix x scale of 1.5 and an x translation
                // of 30 give x = 200 / 2 * 1.5 + 30 = 180.
                float x = (p.posX) / initScale * getMatrixValue(0) + getMatrixValue(2);
                float y = (p.posY) / initScale * getMatrixValue(4) + getMatrixValue(5);

                // Points that fail this bounds test, which depends on the screen size, neither
                // start nor extend the path.
                if (x > -(2048 - width / 2) && y > -(2048 - height / 2) && x < (2048 + width / 2) && y < (2048 + height / 2)) {
                    if (first) {

                        path.moveTo(x, y);

                        first = false;
                    } else {
                        // The moveTo after each lineTo makes every segment its own subpath.
                        path.lineTo(x, y);

                        path.moveTo(x, y);
                    }
                }
            }

            canvas.drawPath(path, paint);
        }
        super.onDraw(canvas);
    }

    public void setinitScale(float scale) {
        this.initScale = scale;
    }

    public void setMatrix(Matrix m) {
        this.matrix = m;

        invalidate();
    }

    protected float getMatrixValue(int valueIndex) {
        // Copies all nine matrix entries on every call, and onDraw calls this four times per kept
        // point.
        float[] values = new float[9];
        matrix.getValues(values);

        return values[valueIndex];
    }
}
