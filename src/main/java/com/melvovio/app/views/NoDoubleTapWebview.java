/*
 * WebView that passes touches from pointer id 0 through a GestureDetector and swallows them for
 * the system double-tap timeout after a double tap, so the page does not see that gesture. The
 * inner listener stores the double tap in a shared flag and timestamp, which onTouchEvent reads
 * and clears once the window passes. Events whose pointer id is not 0 are consumed without
 * reaching the WebView.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class NoDoubleTapWebview extends WebView {
    /**
     * Set by the listener, cleared by onTouchEvent once more than the timeout has passed since
     * lastDoubleTapTime.
     */
    private AtomicBoolean doubleTapped = new AtomicBoolean(false);
    private AtomicLong lastDoubleTapTime = new AtomicLong(0);
    private GestureDetector gestureDetector;

    public NoDoubleTapWebview(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new DoubleTapListener());
    }

    public NoDoubleTapWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new DoubleTapListener());
    }

    public NoDoubleTapWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, new DoubleTapListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // For pointer down and up actions the masked bits give the index of the changing pointer;
        // other actions leave them 0, so the first pointer's id is checked.
        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = event.getPointerId(pointerIndex);

        if (pointerId == 0) {
            // Primary pointer: let the detector track double taps and swallow events right after one
            gestureDetector.onTouchEvent(event);
            if (doubleTapped.get()) {
                // Example: with a 300 ms timeout, an event 200 ms after the double tap is
                // consumed, while one 350 ms after clears the flag and goes to the WebView.
                if (System.currentTimeMillis() - lastDoubleTapTime.get() <= ViewConfiguration.getDoubleTapTimeout()) {
                    return true;
                } else {
                    doubleTapped.set(false);
                }
            }
            return super.onTouchEvent(event);
        }
        // multitouch event
        return true;

    }

    /**
     * onDoubleTapEvent fires for the down, move and up events within the second tap, so the
     * timestamp moves to the latest of them and the suppression window runs from there.
     */
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener  {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            doubleTapped.set(true);
            lastDoubleTapTime.set(System.currentTimeMillis());
            return true;
        }
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            doubleTapped.set(true);
            lastDoubleTapTime.set(System.currentTimeMillis());
            return true;
        }
    }
}
