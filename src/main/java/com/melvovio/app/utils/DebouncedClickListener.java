/*
 * Passes a tap to onSingleClick only when more than intervalMillis has elapsed since that view's
 * previous tap, with each view tracked separately by uptime.
 */
package com.melvovio.app.utils;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class DebouncedClickListener implements View.OnClickListener {

	private final long intervalMillis;
	private Map<View, Long> lastClickTimes;

	public DebouncedClickListener(long intervalMillis) {
		this.intervalMillis = intervalMillis;
		this.lastClickTimes = new WeakHashMap<View, Long>();
	}

	@Override
	public void onClick(View v) {
		Long lastClickTime = lastClickTimes.get(v);
		long now = SystemClock.uptimeMillis();
		
		// Updated even for dropped taps, so at 500 ms taps at 0, 400 and 800 fire only once.
		lastClickTimes.put(v, now);
		
		if (lastClickTime == null || now - lastClickTime > intervalMillis) {
			onSingleClick(v);
		}
	}

	public abstract void onSingleClick(View v);
}
