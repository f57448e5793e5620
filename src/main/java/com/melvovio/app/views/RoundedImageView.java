/*
 * Draws the image cropped to a centred square and scaled to the canvas, either as a circle with a
 * coloured border ring or as a rectangle with rounded corners, chosen by iconType. The cropped
 * bitmap is cached in a field: cropBitmap fills it lazily from the current BitmapDrawable during
 * drawing, and each image setter clears it so the next draw crops the new image. onMeasure sets
 * innerWidth from the view size less the border on both sides, and onDraw uses it for the circle
 * geometry, so drawing relies on measuring having run first.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.melvovio.app.utils.AppConfig;

public class RoundedImageView extends AppCompatImageView {
    /**
     * Fills the outer ring of the circle; it is light grey by default and changed with setColor.
     */
    private Paint borderPaint;
    private Paint bitmapPaint;
    /**
     * Stays null until setInnerColor is called; once set, the circle gets an extra ring between
     * the border and the image, and the radii shrink.
     */
    private Paint innerPaint;
    /**
     * Kept separately so that performClick can call it directly.
     */
    private View.OnClickListener clickListener;
    /**
     * Square crop of the current drawable, or null until cropBitmap runs or after a new image is
     * set.
     */
    private Bitmap bitmap;
    private BitmapShader shader;

    /**
     * View size minus the border on each side, recomputed in every onMeasure.
     */
    private int innerWidth;
    private int innerHeight;

    private int borderWidth = 0;

    // 1 = circle, 3 = rounded rectangle, anything else = plain image
    private int iconType = 1;

    public RoundedImageView(Context context) {
        super(context);
        initPaints();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private int resolveWidth(int measureSpecWidth) {
        int resultWidth;
        int widthSpecMode = MeasureSpec.getMode(measureSpecWidth);
        int widthSpecSize = MeasureSpec.getSize(measureSpecWidth);

        if (widthSpecMode == MeasureSpec.EXACTLY) {
            resultWidth = widthSpecSize;
        } else {
            // Without an exact size, the view falls back to the inner width from the previous
            // measure, which is zero before the first one.
            resultWidth = innerWidth;
        }

        return resultWidth;
    }

    private int resolveHeight(int measureSpecHeight, int measureSpecWidth) {
        int resultHeight;

        int heightSpecMode = MeasureSpec.getMode(measureSpecHeight);
        int heightSpecSize = MeasureSpec.getSize(measureSpecHeight);

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            resultHeight = heightSpecSize;
        } else {
            resultHeight = innerHeight;
        }

        // Two pixels are added to every result, so an exact 100 px spec yields 102.
        return resultHeight + 2;
    }


    private void cropBitmap() {
        if (bitmap == null) {
            BitmapDrawable drawable;

            // Only a BitmapDrawable has a bitmap to crop; other drawables leave the cache empty.
            Drawable current = getDrawable();
            drawable = current instanceof BitmapDrawable ? (BitmapDrawable) current : null;

            if (drawable != null) {
                bitmap = drawable.getBitmap();

                if (bitmap != null) {
                    int iconWidthHeight;

                    int bottomX = 0;
                    int bottomY = 0;

                    // The square's side is the shorter edge, and the offsets centre it on the
                    // longer one: a 300 x 200 bitmap gives side 200, bottomX 50 and bottomY 0.
                    if (bitmap.getHeight() > bitmap.getWidth()) {
                        iconWidthHeight = bitmap.getWidth();
                    } else {
                        iconWidthHeight = bitmap.getHeight();
                    }

                    if (bitmap.getWidth() > iconWidthHeight) {
                        bottomX = (bitmap.getWidth() - iconWidthHeight) / 2;
                    }

                    if (bitmap.getHeight() > iconWidthHeight) {
                        bottomY = (bitmap.getHeight() - iconWidthHeight) / 2;
                    }
                    try {
                        bitmap = Bitmap.createBitmap(bitmap, bottomX,
                                bottomY, iconWidthHeight,
                                iconWidthHeight);
                    } catch (OutOfMemoryError e) {
                        AppConfig.DebugLog logger = null;
                        logger.log("loadBitmap", "Crash " + e.getMessage());
                    }
                }
            }
        }
    }

    private void initPaints() {
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        borderPaint = new Paint();
        // borderPaint must exist before this call, because setColor only colours a non-null paint.
        setColor(Color.parseColor("#e6e6e6"));

        borderPaint.setAntiAlias(true);

        setLayerType(LAYER_TYPE_SOFTWARE, borderPaint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (iconType == 1) {
            cropBitmap();
            if (bitmap != null) {
                // A new scaled copy and shader are built on every draw, stretching the square crop
                // over the full canvas.
                shader = new BitmapShader(Bitmap.createScaledBitmap(bitmap, canvas.getWidth(), canvas.getHeight(), false), BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
                bitmapPaint.setShader(shader);
                // With innerWidth 100 and borderWidth 5, the centre is at 55, the border circle
                // has radius 51 and the image circle 46. With an inner colour the radii become 47,
                // 45 and 42, so each later circle paints over the middle of the previous one.
                int circleCenter = innerWidth / 2;
                if (innerPaint == null) {
                    canvas.drawCircle(borderWidth + circleCenter, borderWidth + circleCenter, borderWidth + circleCenter - 4.0f, borderPaint);
                    canvas.drawCircle(borderWidth + circleCenter, borderWidth + circleCenter, circleCenter - 4.0f, bitmapPaint);
                } else {
                    canvas.drawCircle(borderWidth + circleCenter, borderWidth + circleCenter, borderWidth + circleCenter - 8.0f, borderPaint);
                    canvas.drawCircle(borderWidth + circleCenter, borderWidth + circleCenter, borderWidth + circleCenter - 10.0f, innerPaint);
                    canvas.drawCircle(borderWidth + circleCenter, borderWidth + circleCenter, circleCenter - 8.0f, bitmapPaint);
                }
            }
        } else if (iconType == 3) {
            cropBitmap();

            if (bitmap != null) {
                shader = new BitmapShader(Bitmap.createScaledBitmap(bitmap, canvas.getWidth(), canvas.getHeight(), false), BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
                bitmapPaint.setShader(shader);
                // The float drawRoundRect overload needs API 21, so older devices draw the image
                // without rounded corners.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(0, 0, canvas.getWidth(), canvas.getHeight(), 20, 20, bitmapPaint);
                } else {
                    super.onDraw(canvas);
                }
            }
        } else {
            super.onDraw(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveWidth(widthMeasureSpec);
        int height = resolveHeight(heightMeasureSpec, widthMeasureSpec);

        innerWidth = width - borderWidth * 2;
        innerHeight = height - borderWidth * 2;

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean performClick() {
        // With no listener, the click is reported as unhandled and the superclass is not called;
        // with one, the listener runs and the click sound plays.
        if (clickListener != null) {
            clickListener.onClick(this);

            playSoundEffect(SoundEffectConstants.CLICK);
            return true;
        }

        return false;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;

        invalidate();
    }

    public void setColor(int color) {
        if (borderPaint != null) {
            borderPaint.setColor(color);
        }

        invalidate();
    }

    public void setIconType(int iconType) {
        // Does not invalidate, so the new shape only appears on the next redraw.
        this.iconType = iconType;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        // Clearing the cache after the superclass call makes the next draw crop the newly set
        // image.
        bitmap = null;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        bitmap = null;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);

        bitmap = null;
    }

    public void setInnerColor(int color) {
        // The paint is created on first use and reused afterwards, so only its colour changes on
        // later calls.
        if (innerPaint == null) {
            innerPaint = new Paint();
            innerPaint.setAntiAlias(true);
        }

        if (innerPaint != null) {
            innerPaint.setColor(color);
        }

        invalidate();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);

        // Stored for performClick in addition to the superclass registration.
        this.clickListener = listener;
    }
}
