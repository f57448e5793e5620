/*
 * Holds one DataRecord for observers; setItems uses setValue, so it must be called on the main
 * thread, while getItems hands out the read-only LiveData.
 */
package com.melvovio.app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.melvovio.app.utils.DataRecord;

public class ItemViewModel extends ViewModel {
    private final MutableLiveData<DataRecord> items = new MutableLiveData<>();

    public void setItems(DataRecord dataRecords) {
        items.setValue(dataRecords);
    }

    public LiveData<DataRecord> getItems() {
        return items;
    }
}
