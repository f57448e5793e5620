/*
 * A ViewPager whose paging by touch can be switched off with setSwipeEnabled; both constructors
 * start with swiping enabled.
 */
package com.melvovio.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeEnablerViewpager  extends ViewPager {
    private boolean swipeEnabled;

    public SwipeEnablerViewpager(Context context) {
        super(context);
        this.swipeEnabled = true;
    }

    public SwipeEnablerViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.swipeEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While swiping is disabled, the pager neither intercepts nor handles touches, so child
        // views still receive them but the pager never pages by drag.
        if (swipeEnabled == false) return false;

        return super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled == false) return false;

        return super.onTouchEvent(event);
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }
}
