/*
 * Runs an AsyncInputTask with its operation in the background as an AndroidX loader.
 */
package com.melvovio.app.utils.network;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public class AsyncInputLoader<T> extends AsyncTaskLoader<T> {
	
	private AsyncInputTask task;
	private AsyncInputOperations operation;
	
	public AsyncInputLoader(Context context, AsyncInputTask task, AsyncInputOperations operation) {
		super(context);
		
		this.task = task;
		this.operation = operation;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T loadInBackground() {
		// The task's Object result is cast to T without a check; a result of the wrong type fails
		// where the caller uses it.
		return ((T)task.execute(operation));
	}
}
