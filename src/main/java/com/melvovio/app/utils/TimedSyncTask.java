/*
 * Sends a request carrying the subclass's last-sync timestamp, then repeats it while the count
 * stored under key is at or above the threshold. Afterwards it calls performSync if responded is
 * set, and onSyncDone otherwise.
 */
package com.melvovio.app.utils;

import android.content.Context;

public abstract class TimedSyncTask extends RequestBuilder {
	private int threshold;
	private String key;

	public TimedSyncTask(Context context, String url, String key,
			int limitThreshold) {
		super(context, url);
		this.threshold = limitThreshold;
		this.key = key;
		enableAutoStore();
	}

	@Override
	public void runSync() {
		addParam("lastsynctimestamp", getSyncTimestamp());
		super.runSync();
		
		Integer i = getStoredCounts().get(key);
		// A key with no stored count reads as 0, so the request is not repeated.
		Integer count = i == null ? 0 : i;
		if (count >= threshold) {
			runSync();
		} else if (responded) {
			performSync();
		} else {
			onSyncDone();
		}
		
	}

	@Override
	public void execute() {
		// Mirrors runSync for the execute path, with the same threshold recursion.
		addParam("lastsynctimestamp", getSyncTimestamp());
		super.execute();
		
		Integer i = getStoredCounts().get(key);
		Integer count = i == null ? 0 : i;
		if (count >= threshold) {
			execute();
		} else if (responded) {
			performSync();
		} else {
			onSyncDone();
		}
	}
	
	protected abstract void onSyncDone();
	
	protected abstract String getSyncTimestamp();

	protected abstract void performSync();

}
