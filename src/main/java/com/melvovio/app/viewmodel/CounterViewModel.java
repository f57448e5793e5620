/*
 * Holds an integer count for application-scoped observers; it starts with no value, so getValue
 * returns null until something is set.
 */
package com.melvovio.app.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public class CounterViewModel extends AndroidViewModel {
    private MutableLiveData<Integer> count;

    public CounterViewModel(Application application) {
        super(application);
        count = new MutableLiveData<>();
    }

    public MutableLiveData<Integer> getCount() {
        return count;
    }
}
