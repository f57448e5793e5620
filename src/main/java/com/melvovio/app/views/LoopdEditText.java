/*
 * An EditText that, when built from XML, reads the Styleable.UI attributes by index. It applies
 * text and hint colors, a background color, localized text and hint, and tinted compound
 * drawables. Both XML constructors obtain the TypedArray, pass it to applyAttributes and recycle
 * it. The context-only constructor applies nothing.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;

import app.viewids.Styleable;

public class LoopdEditText extends AppCompatEditText {
    public LoopdEditText(Context context) {
        super(context);
    }

    /**
     * Indices are positions in Styleable.UI. The array must not be recycled yet while this runs.
     */
    private void applyAttributes(TypedArray styledAttributes) {
        if (styledAttributes.hasValue(43) || styledAttributes.hasValue(7)) {
            String colorHex = styledAttributes.getString(7);
            // -1 is 0xFFFFFFFF as an ARGB int, so opaque white is the fallback when index 7 is
            // blank. Color.parseColor throws IllegalArgumentException on a string it cannot parse.
            int textColorDefault = -1;
            if (!StringUtil.isNullOrBlank(colorHex)) {
                textColorDefault = Color.parseColor(colorHex);
            }
            // The string at index 43 is resolved through LocalizationUtil, falling back to the
            // color from index 7.
            int textColor = LocalizationUtil.getIntOrDefault(styledAttributes.getString(43), textColorDefault);
            // When index 44 is present, its integer is combined with the text color through
            // DialogHelper.withAlpha. The hint color from index 21 is built from the same text
            // color in the same way.
            if (styledAttributes.hasValue(44)) {
                setTextColor(DialogHelper.withAlpha(textColor, styledAttributes.getInteger(44, 100)));
            } else {
                setTextColor(textColor);
            }
            if (styledAttributes.hasValue(21)) {
                setHintTextColor(DialogHelper.withAlpha(textColor, styledAttributes.getInteger(21, 100)));
            }
        }
        // Background, text and hint values are looked up through LocalizationUtil from the
        // attribute strings, not used as given.
        if (styledAttributes.hasValue(10)) {
            setBackgroundColor(LocalizationUtil.getEventInt(styledAttributes.getString(10)));
        }

        if (styledAttributes.hasValue(42)) {
            setText(LocalizationUtil.getStringFromDb(styledAttributes.getString(42)));
        }
        if (styledAttributes.hasValue(20)) {
            setHint(LocalizationUtil.getStringFromDb(styledAttributes.getString(20)));
        }

        // Each drawable is tinted with the hint color's default, so this must run after the hint
        // color is set above. A resource id of -1 means the attribute held no resource, which
        // leaves that side null.
        Drawable drawableLeft = null;
        if (styledAttributes.hasValue(26)) {
            int resId = styledAttributes.getResourceId(26, -1);
            if (-1 != resId) {
                int color = getHintTextColors().getDefaultColor();
                drawableLeft = ViewUtils.tintBitmapDrawable(getContext(), resId, color);
            }
        }

        Drawable drawableRight = null;
        if (styledAttributes.hasValue(29)) {
            int resId = styledAttributes.getResourceId(29, -1);
            if (-1 != resId) {
                int color = getHintTextColors().getDefaultColor();
                drawableRight = ViewUtils.tintBitmapDrawable(getContext(), resId, color);
            }
        }

        Drawable drawableTop = null;
        if (styledAttributes.hasValue(45)) {
            int resId = styledAttributes.getResourceId(45, -1);
            if (-1 != resId) {
                int color = getHintTextColors().getDefaultColor();
                drawableTop = ViewUtils.tintBitmapDrawable(getContext(), resId, color);
            }
        }

        Drawable drawableBottom = null;
        if (styledAttributes.hasValue(12)) {
            int resId = styledAttributes.getResourceId(12, -1);
            if (-1 != resId) {
                int color = getHintTextColors().getDefaultColor();
                drawableBottom = ViewUtils.tintBitmapDrawable(getContext(), resId, color);
            }
        }
        // setCompoundDrawables replaces all four sides, so once any one side is given, sides
        // without an attribute become empty.
        if (drawableLeft != null || drawableRight != null || drawableTop != null || drawableBottom != null) {
            setCompoundDrawables(drawableLeft, drawableTop, drawableRight, drawableBottom);
        }
    }

    public LoopdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The array is recycled right after applyAttributes and must not be used afterwards.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, Styleable.UI);
        applyAttributes(styledAttributes);

        styledAttributes.recycle();
    }

    public LoopdEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, Styleable.UI, defStyleAttr, 0);
        applyAttributes(styledAttributes);

        styledAttributes.recycle();

    }
}
