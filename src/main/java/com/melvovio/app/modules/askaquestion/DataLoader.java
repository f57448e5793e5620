/*
 * A generic AsyncTaskLoader whose background load passes the stored input operations to the
 * provider's doInBackground and returns the result cast to T; that cast is unchecked, so a wrong
 * type only fails where the result is used.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public class DataLoader<T> extends AsyncTaskLoader<T> {
    private BackgroundOperation provider;
    private AsyncInputOperations inputOperations;

    public DataLoader(Context context, BackgroundOperation provider, AsyncInputOperations inputOperations) {
        super(context);
        this.provider = provider;
        this.inputOperations = inputOperations;
    }

    @Override
    public T loadInBackground() {
        return (T) provider.doInBackground(inputOperations);
    }
}
