/*
 * Extends TwoDScrollView so that one registered listener is told of every scroll position change.
 * The listener receives this view together with the new and old x and y offsets.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

public class ObservableScrollView extends TwoDScrollView {
    /**
     * Stays null until setScrollViewListener is called; a later call replaces the listener, and
     * passing null stops notifications.
     */
    private ScrollListener scrollListener = null;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The superclass handles the change before the listener is notified.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener != null)
            scrollListener.onScrollChanged(this, x, y, oldX, oldY);
    }

    public void setScrollViewListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
