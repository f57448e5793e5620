/*
 * A DrawerLayout that, while its drawer is locked open, does not intercept touches whose raw
 * screen x lies beyond the drawer's width, so those touches reach the content there. In every
 * other case it intercepts exactly as the superclass would.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public class TCDrawer extends DrawerLayout {

    public TCDrawer(Context context) {
        super(context);
    }

    public TCDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TCDrawer(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        boolean menuAllowsSwipe = menuAllowsSwipe(event);
        return (menuAllowsSwipe) && super.onInterceptTouchEvent(event);

    }

    private boolean menuAllowsSwipe(MotionEvent event){
        // The child at index 1 is taken as the drawer, so the layout must have at least two
        // children.
        View draggableView = this.getChildAt(1);

        if (getDrawerLockMode(draggableView) == LOCK_MODE_LOCKED_OPEN)
        {
            if (event.getRawX() > draggableView.getWidth())
                return false;
            else
                return true;
        }
        else
        {
            return true;
        }
    }
}
