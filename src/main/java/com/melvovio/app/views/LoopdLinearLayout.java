/*
 * A linear layout whose background colour, selected background colour and optional stroked shape
 * background come from the Styleable.UI attributes. applyAttributes records a normal and a
 * selected colour, then setSelected switches between them with setBackgroundColor. A background
 * that is a plain ColorDrawable is used as the starting normal colour.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;

import app.viewids.Styleable;

/**
 * Linear layout view for use in controls
 */
public class LoopdLinearLayout  extends LinearLayout {

    /**
     * Both colours use -1 to mean unset; setSelected leaves the background unchanged for an unset
     * colour.
     */
    private int backgroundColor = -1;
    private int selectedBackgroundColor = -1;

    public LoopdLinearLayout(Context context) {
        super(context);
    }

    /**
     * Apply properties from the XML attributes
     *
     * @param attributes XML attributes
     */
    private void applyAttributes(TypedArray attributes) {
        // The superclass constructor has already applied any background from XML; a plain colour
        // background becomes the colour to restore when the view is deselected.
        Drawable bgDrawable = getBackground();
        if(null != bgDrawable && bgDrawable instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) bgDrawable).getColor();
        }

        // When either attribute is present, attribute 6 is parsed as a fallback colour, and
        // LocalizationUtil resolves attribute 10 with that fallback; this replaces any colour
        // taken from the existing background.
        if(attributes.hasValue(10) || attributes.hasValue(6)) {

            String defaultColorString = attributes.getString(6);
            int defaultColor = StringUtil.isNullOrBlank(defaultColorString) ? -1 : Color.parseColor(defaultColorString);
            backgroundColor = LocalizationUtil.getIntOrDefault(attributes.getString(10), defaultColor);

        } else {
            // Otherwise, the colour resource at 0 is tried before the colour string at 5.
            if(attributes.hasValue(0)) {
                // This resolves the color that the resource names and passes it to
                // setBackgroundColor.
                backgroundColor = attributes.getColor(0, -1);
            } else if(attributes.hasValue(5)) {
                backgroundColor = Color.parseColor(attributes.getString(5));
            }
        }

        if(-1 != backgroundColor) {
            setBackgroundColor(backgroundColor);
        }

        if(attributes.hasValue(27)) {
            // The value is resolved but not applied
            LocalizationUtil.getEventInt(attributes.getString(27));
        }

        if(attributes.hasValue(34)) {
            selectedBackgroundColor = LocalizationUtil.getEventInt(attributes.getString(34));
        } else if(attributes.hasValue(3)) {
            selectedBackgroundColor = attributes.getColor(3, -1);

        }

        // Applies the selected colour straight away only if the view already reports itself as
        // selected at this point.
        if(isSelected() && -1 != selectedBackgroundColor) {
            setBackgroundColor(selectedBackgroundColor);
        }

        // Background shape (rectangle, oval, line or ring)

        if(attributes.hasValue(19) && (attributes.hasValue(16) || attributes.hasValue(1))) {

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

            // An unrecognised shape name ends applyAttributes; the colours set above still stand.
            if(-1 == shapeType) {
                return;
            }

            int strokeColor = -1;

            if(attributes.hasValue(16)) {
                strokeColor = LocalizationUtil.getEventInt(attributes.getString(16));
            } else if(attributes.hasValue(1)) {
                // Like the background, this resolves the color that the resource names.
                strokeColor = attributes.getColor(1, -1);
            }

            // Alpha is applied only when it is positive, so a missing value or 0 leaves the stroke
            // colour as resolved.
            if(attributes.hasValue(17)) {
                int strokeAlpha = attributes.getInt(17, 0);

                if (0 < strokeAlpha) {
                    strokeColor = DialogHelper.applyAlpha(strokeColor, strokeAlpha);
                }
            }

            int strokeWidth = 0;

            if(attributes.hasValue(18)) {
                strokeWidth = attributes.getInt(18, 0);
            }

            int shadowWidth = 0;
            int shadowColor = -1;

            if (attributes.hasValue(14) && attributes.hasValue(15)) {
                shadowWidth = attributes.getInt(14, 0);
                shadowColor = LocalizationUtil.getEventInt(attributes.getString(15));
            }

            Drawable shapeDrawable = DialogHelper.createShapeDrawable(shapeType, strokeColor, strokeWidth, shadowWidth, shadowColor);
            // This replaces the colour background set above; a later setSelected call with a set
            // colour replaces this shape drawable in turn.
            setBackground(shapeDrawable);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if(selected) {
            if(-1 != this.selectedBackgroundColor) {
                this.setBackgroundColor(this.selectedBackgroundColor);
            }
        } else {
            if(-1 != this.backgroundColor) {
                this.setBackgroundColor(this.backgroundColor);
            }
        }
    }

    public LoopdLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.UI);
        applyAttributes(typedArray);
        typedArray.recycle();
    }

    public LoopdLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // defStyleAttr is also passed here, so a style from the theme can supply the same
        // attributes.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.UI, defStyleAttr, 0);
        applyAttributes(typedArray);
        typedArray.recycle();
    }
}
