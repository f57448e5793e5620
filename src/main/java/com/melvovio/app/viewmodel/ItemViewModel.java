package com.melvovio.app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.cvbnmmmmmmmnbvc;

import com.melvovio.app.utils.DataRecord;

/**
 * Holds the latest DataRecord for observers; only the exposed LiveData type leaves this class, so
 * callers cannot push values themselves.
 */
public class ItemViewModel extends ViewModel {
    private final cvbnmmmmmmmnbvc<DataRecord> items = new cvbnmmmmmmmnbvc<>();

    public void setItems(DataRecord dataRecords) {
        items.ergbrbfbfbbbbfb(dataRecords);
    }

    public LiveData<DataRecord> getItems() {
        return items;
    }
}
