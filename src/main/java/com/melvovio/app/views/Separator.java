package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;

/**
 * Section header: a full-width bar with a short bold label, in the event's separator colours. It is
 * built in code (with or without a title) or declared in a layout, and the label is set with
 * setText.
 */
public class Separator extends AppCompatTextView {

    public Separator(Context context) {
        super(context);
        init();
    }

    public Separator(Context context, String title) {
        super(context);
        init();
        setText(title);
    }

    public Separator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Layout parameters are only set for separators built in code; a layout gives its own.
        if (getLayoutParams() == null) {
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        int horizontal = DensityUtils.dpToPx(16, getContext());
        int vertical = DensityUtils.dpToPx(6, getContext());
        setPadding(horizontal, vertical, horizontal, vertical);
        setTextSize(13);
        setAllCaps(true);

        ViewUtils.applyFont(this);
        setTypeface(getTypeface(), Typeface.BOLD);

        setBackgroundColor(LocalizationUtil.getEventInt("seperatorBackgroundColor"));
        setTextColor(LocalizationUtil.getEventInt("separatorTextColor"));
    }
}
