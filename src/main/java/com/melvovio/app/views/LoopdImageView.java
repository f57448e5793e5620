/*
 * An image view whose picture, tint, pressed-state image, shape background and clip shape come
 * from the Styleable.UI attributes, read once by applyAttributes in the two constructors that take
 * an AttributeSet. applyAttributes fills the fields that the overridden methods read later.
 * setImageResource tints any resource it loads with tintColor. setSelected swaps between the
 * stored pressed and default images. onDraw clips the canvas to the shape named by shapeType. A
 * view built with only a Context skips applyAttributes, so it keeps the field defaults and draws
 * like a plain image view.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.ViewUtils;

import app.viewids.Styleable;

/**
 * Regular image view
 */
public class LoopdImageView extends AppCompatImageView {

    private Drawable pressedDrawable = null;
    private Drawable defaultDrawable = null;
    /**
     * Resource ids use -1 to mean none; setSelected only falls back to them when the matching
     * drawable field is null.
     */
    private int defaultResId = -1;
    private int pressedResId = -1;
    /**
     * -1 means no tint; setImageResource checks this value on every call, not only during
     * construction.
     */
    private int tintColor = -1;
    private int strokeColor = -1;
    private int shadowWidth = 0;
    private int shadowColor = -1;
    /**
     * The clip shape that onDraw compares as a string; only "CIRCLE" and "ROUNDEDCORNERS" change
     * drawing.
     */
    private String shapeType = "RECTANGLE";
    /**
     * Starts at the default of 20, which the static Integer supplies by auto-unboxing.
     */
    private int cornerRadius = DEFAULT_CORNER_RADIUS;

    private static final Integer DEFAULT_CORNER_RADIUS = 20;

    public LoopdImageView(Context context) {
        super(context);
    }

    /**
     * Apply the properties from the XML attributes
     *
     * @param attributes XML attributes
     */
    private void applyAttributes(TypedArray attributes)
    {
        if(attributes.hasValue(13)) {
            int resId = attributes.getResourceId(13, -1);
            if(-1 != resId) {
                this.defaultResId = resId;
                // tintColor is still -1 here because its attribute is read further down, so this
                // image goes in untinted and is tinted at the step before defaultDrawable is
                // recorded.
                this.setImageResource(resId);
            }
        }
        if(attributes.hasValue(38)) {
            int resId = attributes.getResourceId(38, -1);
            if(-1 != resId) {
                this.pressedResId = resId;
                this.pressedDrawable = getResources().getDrawable(resId);
            }
        }

        // An image given by string is resolved through LocalizationUtil and handed to ImageUtil,
        // but only when the resolved string is not blank.
        if(attributes.hasValue(23)
                && !StringUtil.isNullOrBlank(LocalizationUtil.getString(attributes.getString(23)))) {
            ImageUtil.showImage(this, LocalizationUtil.getString(attributes.getString(23)));
        }

        if(attributes.hasValue(22)) {
            this.tintColor = LocalizationUtil.getEventInt(attributes.getString(22));

            // If the tint color equals the selected tint color, then use the default tint color
            if(attributes.hasValue(30) && attributes.hasValue(31)) {
                String oneVTintColorString = attributes.getString(31);
                int selectedTintColor = Color.parseColor(oneVTintColorString);
                if(selectedTintColor == tintColor) {
                    this.tintColor = LocalizationUtil.getEventInt(attributes.getString(30));
                }
            }
        }

        // With no drawable, the view is hidden and every later attribute is skipped, including the
        // pressed colour, the shape background and the clip shape, so defaultDrawable stays null.
        if(null == getDrawable()) {
            setVisibility(View.GONE);
            return;
        }

        if(-1 != tintColor) {
            setImageDrawable(ViewUtils.tintDrawableCopy(getContext(), getDrawable(), tintColor));
        }

        // Recorded after tinting, so setSelected(false) restores the tinted image rather than the
        // raw resource.
        this.defaultDrawable = getDrawable();

        if(attributes.hasValue(37)) {

            int pressedColor = LocalizationUtil.getEventInt(attributes.getString(37));
            Drawable drawable = this.getDrawable();
            // The pressed colour tints the pressed resource if one was given, otherwise the
            // current tinted image; either way it replaces the pressedDrawable loaded earlier.
            if(-1 != this.pressedResId) {
                drawable = getResources().getDrawable(this.pressedResId);
            }
            this.pressedDrawable = ViewUtils.tintDrawableCopy(getContext(), drawable, pressedColor);

        }

        // A shape background is built only when a shape name and at least one of the three
        // stroke-colour sources are present.
        if(attributes.hasValue(19) && (attributes.hasValue(16) || attributes.hasValue(1) || attributes.hasValue(8))) {

            String stringValue = attributes.getString(19);
            int shapeType;
            switch (stringValue) {
                case "RECTANGLE":
                    shapeType = GradientDrawable.RECTANGLE;
                    break;
                case "OVAL":
                    shapeType = GradientDrawable.OVAL;
                    break;
                case "LINE":
                    shapeType = GradientDrawable.LINE;
                    break;
                case "RING":
                    shapeType = GradientDrawable.RING;
                    break;
                default:
                    shapeType = -1;
                    break;
            }

            // An unrecognised shape name returns from applyAttributes, so the clip shape and
            // corner radius below keep their defaults.
            if(-1 == shapeType) {
                return;
            }

            // Stroke colour sources are tried in order 16, 1, then 8; if the resource id at 1 is
            // missing, the field keeps -1.
            if(attributes.hasValue(16)) {
                strokeColor = LocalizationUtil.getEventInt(attributes.getString(16));
            } else if(attributes.hasValue(1)) {
                int resId = attributes.getResourceId(1, -1);

                if(-1 != resId) {
                    strokeColor = getResources().getColor(resId);
                }
            } else if(attributes.hasValue(8)) {
                strokeColor = Color.parseColor(attributes.getString(8));
            }

            int strokeWidth = 0;

            if(attributes.hasValue(18)) {
                strokeWidth = attributes.getInt(18, 0);
            }

            // The shadow is applied only when both width and colour are given; otherwise the
            // fields stay 0 and -1.
            if (attributes.hasValue(14) && attributes.hasValue(15)) {
                this.shadowWidth = attributes.getInt(14, 0);
                shadowColor = LocalizationUtil.getEventInt(attributes.getString(15));
            }

            Drawable shapeDrawable = DialogHelper.createShapeDrawable(shapeType, strokeColor, strokeWidth, shadowWidth, shadowColor);

            if(null != shapeDrawable) {
                setBackground(shapeDrawable);
            }
        }

        // These names are separate from the background shape names above; a value such as "OVAL"
        // here falls through onDraw and draws unclipped.
        if(attributes.hasValue(24)) {
            this.shapeType = attributes.getString(24);
        }

        if(attributes.hasValue(25)) {
            this.cornerRadius = attributes.getInt(25, DEFAULT_CORNER_RADIUS);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The default "RECTANGLE" draws without clipping.
        if("RECTANGLE".equals(shapeType)) {
            super.onDraw(canvas);
            return;
        }

        if("CIRCLE".equals(shapeType)) {
            Path path = new Path();

            int viewWidth = getWidth();
            int viewHeight = getHeight();

            // Centre and radius use integer division on the width only; for a 101×60 view, the
            // circle is centred at (50, 30) with radius 50, so the height does not limit the
            // circle.
            path.addCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2, Path.Direction.CW);

            canvas.clipPath(path);
        } else if("ROUNDEDCORNERS".equals(shapeType)) {
            Path path = new Path();
            RectF rectF = new RectF(0, 0, getWidth(), getHeight());
            // cornerRadius is used as both x and y radius in canvas pixels; with the default 20,
            // each corner is rounded by 20 pixels.
            path.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CCW);

            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }

    @Override
    public void setImageResource(int resId) {
        // When a tint is set, the resource is loaded and a tinted copy is shown, so images set
        // later by id, including through setSelected, match the tint.
        if(-1 == this.tintColor) {
            super.setImageResource(resId);
        } else {
            super.setImageDrawable(ViewUtils.tintDrawableCopy(getContext(), getResources().getDrawable(resId), this.tintColor));
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if(selected) {
            // A stored drawable wins over a resource id; if neither is set, the current image
            // stays unchanged.
            if(null != this.pressedDrawable) {
                this.setImageDrawable(this.pressedDrawable);
            } else if(-1 != this.pressedResId) {
                this.setImageResource(this.pressedResId);
            }
        } else {
            if(null != this.defaultDrawable) {
                this.setImageDrawable(this.defaultDrawable);
            } else if(-1 != this.defaultResId) {
                this.setImageResource(this.defaultResId);
            }
        }
    }

    public LoopdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray is recycled right after applyAttributes returns, so nothing read from it
        // may be kept by reference.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.UI);
        applyAttributes(typedArray);
        typedArray.recycle();
    }

    public LoopdImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads the same attributes as the two-argument constructor; defStyleAttr is passed only
        // to the superclass.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.UI);
        applyAttributes(typedArray);
        typedArray.recycle();
    }
}
