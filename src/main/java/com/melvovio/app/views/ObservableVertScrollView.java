/*
 * A vertical ScrollView that reports each scroll offset change to one optional callback. The
 * callback receives this view together with the new and old x and y offsets.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableVertScrollView extends ScrollView {

    public interface ScrollCallback {
        void onScrolled(ScrollView view, int x, int y, int oldX, int oldY);
    }

    /**
     * Set through setScrollChangeListener; while it is null, scroll changes are not reported to
     * anyone.
     */
    private ScrollCallback scrollListener;

    public ObservableVertScrollView(Context context) {
        super(context);
    }

    public ObservableVertScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableVertScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // Unlike ObservableScrollView, the callback here is notified before the superclass handler
        // runs.
        if (scrollListener != null)
            scrollListener.onScrolled(this, x, y, oldX, oldY);

        super.onScrollChanged(x, y, oldX, oldY);
    }

    public void setScrollChangeListener(ScrollCallback scrollCallback) {
        this.scrollListener = scrollCallback;
    }
}
