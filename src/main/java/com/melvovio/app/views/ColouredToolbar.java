/*
 * Toolbar that recolours its contents with LocalizationUtil's "navigationColor" value after every
 * layout, and on each draw measures its action menu and reports width changes to a
 * NavBarLogoResizeListener. tintToolbar and tintView are static and can tint any Toolbar; tintView
 * walks the view tree recursively, tinting drawables with a SRC_IN filter and setting text
 * colours. The menu width is measured only while a listener is set, and lastMenuWidth keeps the
 * last reported value so a repeat is not sent again.
 */
package com.melvovio.app.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.localization.LocalizationUtil;

public class ColouredToolbar extends Toolbar {
    /**
     * Last width passed to the listener; it starts at 0, and a total of 0 is never reported.
     */
    private int lastMenuWidth = 0;
    private Context activityContext;

    private NavBarLogoResizeListener navBarLogoResizeListener;

    public ColouredToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ColouredToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColouredToolbar(Context context) {
        super(context);
        activityContext = context;
    }

    public static void tintToolbar(Toolbar toolbar, Activity activity) {
        // SRC_IN keeps each drawable's shape and alpha but replaces its colours with the
        // navigation colour.
        PorterDuffColorFilter whiteColorFilter = new PorterDuffColorFilter(LocalizationUtil.getEventInt("navigationColor"),
                PorterDuff.Mode.SRC_IN);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            tintView(toolbar.getChildAt(i), whiteColorFilter, LocalizationUtil.getEventInt("navigationColor"));
        }
        toolbar.setTitleTextColor(LocalizationUtil.getEventInt("navigationColor"));
        toolbar.setSubtitleTextColor(LocalizationUtil.getEventInt("navigationColor"));
    }

    /**
     * Sums the measured widths of the items inside every ActionMenuView child and reports a
     * positive total that differs from the last one. Example: two 48 px items give 96, which is
     * reported once; a later draw that again measures 96 sends nothing.
     */
    protected void measureMenuWidth() {

        int childCount = getChildCount();
        if (childCount > 0) {
            int measuredWidth = 0;
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child instanceof ActionMenuView) {
                    for (int j = 0; j < ((ActionMenuView) child).getChildCount(); j++) {
                        measuredWidth += ((ActionMenuView) child).getChildAt(j).getMeasuredWidth();
                    }
                }
            }

            AppConfig.DebugLog.log("Toolbar : Menu Width : ", "" + measuredWidth);
            if ((measuredWidth > 0) && (measuredWidth != lastMenuWidth)) {
                lastMenuWidth = measuredWidth;
                navBarLogoResizeListener.onMenuWidthChanged(measuredWidth);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        AppConfig.DebugLog.log("Toolbar", "onDraw");
        // measureMenuWidth calls the listener directly, so it runs only once one has been set.
        if (navBarLogoResizeListener == null)
            return;
        measureMenuWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Tinting after each layout pass also reaches menu items and buttons added since the
        // previous pass.
        tintToolbar(this, (Activity) activityContext);
    }

    public void setNavBarLogoResizeListener(NavBarLogoResizeListener navBarLogoResizeListener) {
        this.navBarLogoResizeListener = navBarLogoResizeListener;
    }


    /**
     * The type checks are not exclusive: an ImageButton is also an ImageView, and EditText and
     * AutoCompleteTextView are TextViews, so one view can match several branches. Alpha is reset
     * to 255 before filtering so faded icons come back fully opaque.
     */
    public static void tintView(View v, ColorFilter filter, int color) {
        if (v instanceof ImageButton) {
            ImageButton imgBtn = (ImageButton) v;
            imgBtn.getDrawable().setAlpha(255);
            imgBtn.getDrawable().setColorFilter(filter);
        }
        if (v instanceof ImageView) {
            Drawable imgDrawable = ((ImageView) v).getDrawable();
            if (imgDrawable != null) {
                imgDrawable.setAlpha(255);
                imgDrawable.setColorFilter(filter);
            }
        }

        if (v instanceof AutoCompleteTextView) {
            AutoCompleteTextView textView = (AutoCompleteTextView) v;
            textView.setTextColor(color);
        }
        if (v instanceof TextView) {
            TextView textView = (TextView) v;
            textView.setTextColor(color);
        }
        if (v instanceof EditText) {
            EditText textView = (EditText) v;
            textView.setTextColor(color);
        }


        // ActionMenuView is a ViewGroup, so its items are also reached here before their compound
        // drawables are filtered below.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                tintView(((ViewGroup) v).getChildAt(i), filter, color);

        if (v instanceof ActionMenuView) {
            for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++) {

                View innerView = ((ActionMenuView) v).getChildAt(j);

                if (innerView instanceof ActionMenuItemView) {
                    // getCompoundDrawables returns the left, top, right and bottom slots; empty
                    // slots are null and skipped.
                    int drawablesCount = ((ActionMenuItemView) innerView).getCompoundDrawables().length;
                    for (int k = 0; k < drawablesCount; k++) {
                        if (((ActionMenuItemView) innerView).getCompoundDrawables()[k] != null) {
                            ((ActionMenuItemView) innerView).getCompoundDrawables()[k].setColorFilter(filter);
                        }
                    }
                }
            }
        }


    }

    /**
     * Returns a fixed string and reads no toolbar state.
     */
    public static String getToolbaaaaar() {
        return "Ry^7q";
    }

}
