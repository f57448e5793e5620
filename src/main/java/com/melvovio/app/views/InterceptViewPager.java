/*
 * A ViewPager that does not intercept touches landing on one configured child view while one
 * configured page is showing, so that child receives its own gestures.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class InterceptViewPager extends ViewPager {
	private int excludedViewId;
	private int excludedPage;

	public InterceptViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int currentPage = getCurrentItem();
		if(excludedViewId > 0 && excludedPage == currentPage){
			View exclude = findViewById(excludedViewId);
			if(exclude != null){
				int offset = 0;
				if(currentPage == getAdapter().getCount() - 1)
					offset = getMeasuredWidth()/10*2;
				Rect r = new Rect();
				exclude.getHitRect(r);
				if(r.contains((int)ev.getX()-offset, (int)ev.getY()))
					return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
