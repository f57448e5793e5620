/*
 * A plain view drawn as a single background colour, resolved from the same colour attributes as
 * the layout, with an optional alpha adjustment.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;

import app.viewids.Styleable;

/**
 * Simple view to display a line (can be used as a separator in a list)
 */
public class LoopdSeparator extends View {

    public LoopdSeparator(Context context) {
        super(context);
    }

    /**
     * Apply properties from the XML attributes
     *
     * @param attributes XML attributes
     */
    private void applyAttributes(TypedArray attributes) {

        // The fallback colour from attribute 6 is passed to LocalizationUtil with attribute 10, as
        // in the linear layout.
        if (attributes.hasValue(10) || attributes.hasValue(6)) {
            String defaultColorString = attributes.getString(6);
            int defaultColor = StringUtil.isNullOrBlank(defaultColorString) ? -1 : Color.parseColor(defaultColorString);
            int backgroundColor = LocalizationUtil.getIntOrDefault(attributes.getString(10), defaultColor);

            // The alpha defaults to 100 only if the stored value cannot be read as an integer.
            if(attributes.hasValue(11)) {
                int strokeAlpha = attributes.getInteger(11, 100);
                backgroundColor = DialogHelper.applyAlpha(backgroundColor, strokeAlpha);
            }


            // Set whenever this branch runs, even if the result is -1; without either attribute,
            // the background from XML is left alone.
            setBackgroundColor(backgroundColor);
        }

    }

    public LoopdSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.UI);
        applyAttributes(typedArray);
        typedArray.recycle();
    }

    public LoopdSeparator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.UI, defStyleAttr, 0);
        applyAttributes(typedArray);
        typedArray.recycle();
    }
}
