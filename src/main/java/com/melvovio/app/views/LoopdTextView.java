/*
 * Text view that reads custom attributes from the Styleable.UI set to choose its text color,
 * background color, localized text and an optional drawn shape background, and keeps a second text
 * color and background for the selected state. The attribute-reading constructors obtain the typed
 * array, hand it to applyAttributes, which fills the color and drawable fields, then recycle it.
 * setSelected later switches between the normal and selected values stored in those fields, so it
 * depends on what applyAttributes stored; with the one-argument constructor only the field
 * defaults apply.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;

import app.viewids.Styleable;

public class LoopdTextView extends AppCompatTextView {

    private Drawable normalBackground;
    private Drawable selectedBackground;
    /**
     * Text color restored on deselection; it starts as white and applyAttributes replaces it with
     * the view's current default text color.
     */
    private int defaultTextColor = Color.WHITE;
    private int shapeColor = Color.WHITE;
    private int strokeWidth = 0;
    private int strokeColor = Color.WHITE;
    private int selectedShapeColor = Color.WHITE;
    private int selectedStrokeColor = Color.WHITE;
    private int selectedTextColor = Color.WHITE;
    private String selectedTextColorHex = "#ffffff";


    public LoopdTextView(Context context) {
        super(context);
    }

    public LoopdTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The typed array is read only by applyAttributes and must be recycled right after;
        // defStyleAttr is not passed here, so only attrs and the theme supply values.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, Styleable.UI);
        applyAttributes(styledAttributes);
        styledAttributes.recycle();
    }

    public LoopdTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, Styleable.UI);
        applyAttributes(styledAttributes);
        styledAttributes.recycle();
    }

    private void applyAttributes(TypedArray styledAttributes) {

        // Starts from the color the base text view already resolved, so that color is kept when
        // neither attribute 43 nor 7 is given.
        defaultTextColor = getTextColors().getDefaultColor();
        if (styledAttributes.hasValue(43) ||
                styledAttributes.hasValue(7)) {
            String textColorHex = styledAttributes.getString(7);
            // Attribute 43 goes through LocalizationUtil.getIntOrDefault with the hex color from
            // attribute 7 as the default, or white when StringUtil.isNullOrBlank accepts that hex;
            // Color.parseColor throws IllegalArgumentException on a malformed hex.
            defaultTextColor = LocalizationUtil.getIntOrDefault(styledAttributes.getString(43), StringUtil.isNullOrBlank(textColorHex) ? Color.WHITE : Color.parseColor(textColorHex));
            if (styledAttributes.hasValue(32) && styledAttributes.hasValue(33)) {
                // When attribute 33 parses to exactly the color just chosen, attribute 32 replaces
                // it; any other value of 33 leaves the color as it is.
                int definedTextColor = Color.parseColor(styledAttributes.getString(33));
                if (definedTextColor == defaultTextColor) {
                    defaultTextColor = LocalizationUtil.getEventInt(styledAttributes.getString(32));
                }
            }
            if (styledAttributes.hasValue(44)) {
                // Alpha defaults to 100 when absent; only the displayed color gets
                // DialogHelper.applyAlpha, while defaultTextColor keeps the color without it.
                int alpha = styledAttributes.getInteger(44, 100);
                setTextColor(DialogHelper.applyAlpha(defaultTextColor, alpha));
            } else {
                setTextColor(defaultTextColor);
            }
        }
        if (styledAttributes.hasValue(10)) {
            setBackgroundColor(LocalizationUtil.getEventInt(styledAttributes.getString(10)));
        }
        if (styledAttributes.hasValue(42)) {
            // Attribute 41 is read only when 42 is present, and defaults to false.
            boolean hideIfNotTranslated = styledAttributes.getBoolean(41, false);
            String translatedText = LocalizationUtil.getStringFromDb(styledAttributes.getString(42));
            // A lookup result equal to the key itself counts as untranslated; with 41 true the
            // view becomes GONE and takes no layout space, otherwise it is made visible with the
            // looked-up text.
            if (hideIfNotTranslated && translatedText.equals(styledAttributes.getString(42))) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
                setText(translatedText);
            }
        }
        if (styledAttributes.hasValue(28)) {
            LocalizationUtil.getEventInt(styledAttributes.getString(28));
        }

        // Shape background, only when a shape and a fill color are given
        if (styledAttributes.hasValue(19) && (styledAttributes.hasValue(16) || styledAttributes.hasValue(1))) {
            int type = -1;
            // Only these four names map to a shape type; any other name leaves type at -1.
            switch (styledAttributes.getString(19)) {
                case "RECTANGLE":
                    type = 0;
                    break;
                case "OVAL":
                    type = 1;
                    break;
                case "LINE":
                    type = 2;
                    break;
                case "RING":
                    type = 3;
                    break;
            }
            if (-1 == type) {
                // Returning here ends applyAttributes, so the selected text color attributes
                // further down are not read for an unrecognized shape name.
                return;
            }
            //Background drawable
            if (styledAttributes.hasValue(16)) {
                // Attribute 16 takes priority over the color resource in attribute 1; a missing
                // resource id gives -1 and keeps the white default.
                shapeColor = LocalizationUtil.getEventInt(styledAttributes.getString(16));
            } else {
                int id = styledAttributes.getResourceId(1, -1);
                if (-1 != id) {
                    shapeColor = getResources().getColor(id);
                }
            }
            if (styledAttributes.hasValue(17)) {
                int alpha = styledAttributes.getInt(17, 0);
                // An alpha of 0 or below leaves the shape color unchanged instead of making it
                // transparent.
                if (alpha > 0) {
                    shapeColor = DialogHelper.applyAlpha(shapeColor, alpha);
                }
            }
            int corners = 0;
            if (styledAttributes.hasValue(18)) {
                corners = styledAttributes.getInt(18, 0);
            }
            // Stroke width and color are taken only as a pair; with either absent the width stays
            // 0.
            if (styledAttributes.hasValue(14) && styledAttributes.hasValue(15)) {
                strokeWidth = styledAttributes.getInt(14, 0);
                strokeColor = LocalizationUtil.getEventInt(styledAttributes.getString(15));
            }
            // Stored so that setSelected(false) can restore it after a selected background was
            // shown.
            normalBackground = DialogHelper.createBackground(type, shapeColor, corners, strokeWidth, strokeColor);
            if (null != normalBackground) {
                setBackground(normalBackground);
            }
            if (styledAttributes.hasValue(36)) {
                selectedShapeColor = LocalizationUtil.getEventInt(styledAttributes.getString(36));
                if (styledAttributes.hasValue(35)) {
                    selectedStrokeColor = LocalizationUtil.getEventInt(styledAttributes.getString(35));
                }
                // Reuses the normal shape type, corners and stroke width, so only the fill and
                // stroke colors differ; the stroke color stays white unless attribute 35 is given.
                selectedBackground = DialogHelper.createBackground(type, selectedShapeColor, corners, strokeWidth, selectedStrokeColor);
            }
        }
        // Attribute 39 takes priority; the hex from attribute 9 is kept as a string and parsed
        // only when the view is selected.
        if (styledAttributes.hasValue(39)) {
            selectedTextColor = LocalizationUtil.getEventInt(styledAttributes.getString(39));
        } else if (styledAttributes.hasValue(9)) {
            selectedTextColorHex = styledAttributes.getString(9);
        }
    }

    /**
     * Loads the string for resId and uses it as the key for LocalizationUtil.getStringFromDb.
     */
    public void setLocalizationText(int resId) {
        setText(LocalizationUtil.getStringFromDb(getResources().getString(resId)));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            // Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so a white selectedTextColor, the
            // default, is skipped and the hex string, "#ffffff" unless attribute 9 set it, decides
            // the color.
            if (-1 != selectedTextColor) {
                setTextColor(selectedTextColor);
            } else if (!StringUtil.isNullOrBlank(selectedTextColorHex)) {
                setTextColor(Color.parseColor(selectedTextColorHex));
            }
            // Without a selected background the current one stays while selected.
            if (null != selectedBackground) {
                setBackground(selectedBackground);
            }
        } else {
            setTextColor(defaultTextColor);
            if (null != normalBackground) {
                setBackground(normalBackground);
            }
        }
    }
}
