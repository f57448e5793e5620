package com.melvovio.app.views;

/**
 * Simple interface to indicate that scrolling changed.
 */
public interface ScrollListener {
    /**
     * Reports the new and previous scroll offsets of the sender.
     */
    void onScrollChanged(ObservableScrollView sender, int x, int y, int oldX, int oldY);
}
