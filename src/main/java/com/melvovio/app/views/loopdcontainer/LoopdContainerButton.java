package com.melvovio.app.views.loopdcontainer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;

/**
 * Rounded button of the container screens (access code, lost code, fingerprint wizard). It shows a
 * text label, an icon or both, and while a request runs it shows a spinner in their place and takes
 * no taps.
 */
public class LoopdContainerButton extends FrameLayout {

    private TextView label;
    private ImageView icon;
    private ProgressBar progress;
    private GradientDrawable background;

    public LoopdContainerButton(Context context) {
        super(context);
        init(null);
    }

    public LoopdContainerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LoopdContainerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Context context = getContext();
        int padding = DensityUtils.dpToPx(12, context);
        setPadding(padding, padding, padding, padding);
        setMinimumHeight(DensityUtils.dpToPx(48, context));
        setClickable(true);
        setFocusable(true);

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(16);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        icon = new ImageView(context);
        icon.setVisibility(View.GONE);
        int iconSize = DensityUtils.dpToPx(24, context);
        addView(icon, new LayoutParams(iconSize, iconSize, Gravity.CENTER));

        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        addView(progress, new LayoutParams(iconSize, iconSize, Gravity.CENTER));

        background = new GradientDrawable();
        background.setCornerRadius(DensityUtils.dpToPx(6, context));
        setBackground(background);

        // The event's button colours apply until a screen sets its own.
        setButtonBackgroundColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));
        setButtonTextColor(LocalizationUtil.getEventInt("textcolorButtons"));

        // A layout may give the label with android:text.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            setText(a.getText(0));
            a.recycle();
        }
        ViewUtils.applyFont(label);
    }

    /**
     * A null or empty text hides the label, so an icon set with setImageResource stands alone.
     */
    public void setText(CharSequence text) {
        label.setText(text);
        label.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setImageResource(int resId) {
        icon.setImageResource(resId);
        icon.setVisibility(View.VISIBLE);
    }

    public void setButtonBackgroundColor(int color) {
        background.setColor(color);
    }

    /**
     * Colours the label, the icon and the spinner.
     */
    public void setButtonTextColor(int color) {
        label.setTextColor(color);
        icon.setColorFilter(color);
        progress.setIndeterminateTintList(ColorStateList.valueOf(color));
    }

    /**
     * Swaps the label and icon for the spinner and ignores taps until hideLoading or resetState.
     */
    public void showLoading() {
        label.setAlpha(0f);
        icon.setAlpha(0f);
        progress.setVisibility(View.VISIBLE);
        setEnabled(false);
    }

    public void setLoading() {
        showLoading();
    }

    /**
     * Shows the label and icon again and takes taps.
     */
    public void hideLoading() {
        label.setAlpha(1f);
        icon.setAlpha(1f);
        progress.setVisibility(View.GONE);
        setEnabled(true);
    }

    public void resetState() {
        hideLoading();
    }
}
