/*
 * A ScrollView that takes over a touch stream only when the gesture moves mostly vertically. This
 * leaves horizontal drags to child or parent views. The fading edge is turned off.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VPScrollView extends ScrollView {

  private GestureDetector gestureDetector;

  public VPScrollView(final Context context, AttributeSet attrs) {
    super(context, attrs);

    gestureDetector = new GestureDetector(context, new VerticalScrollListener());
    setFadingEdgeLength(0);
  }

  // Only intercept touches that form a mainly vertical scroll
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // The && short-circuits, so the gesture detector sees only the events that ScrollView itself
    // would intercept.
    return super.onInterceptTouchEvent(event)
        && gestureDetector.onTouchEvent(event);
  }

  class VerticalScrollListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
      // True when this scroll step moved further vertically than horizontally.
      return Math.abs(distanceY) > Math.abs(distanceX);
    }
  }
}
