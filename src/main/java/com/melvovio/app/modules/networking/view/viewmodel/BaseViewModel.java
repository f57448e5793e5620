package com.melvovio.app.modules.networking.view.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.melvovio.app.modules.contacts.ContactManager;

/**
 * Base of the networking view models: holds the ContactManager they load through and follows the
 * lifecycle of the screen it is bound to (BaseViewModel_LifecycleAdapter delivers ON_STOP).
 */
public abstract class BaseViewModel extends AndroidViewModel implements LifecycleObserver {

    protected final ContactManager repository;

    private Lifecycle boundLifecycle;

    public BaseViewModel(@NonNull Application application) {
        super(application);
        repository = new ContactManager(application);
    }

    /**
     * Whether contacts are shown with their interests: the event shows interests and the user's
     * networking setting has them on. Read each time, so a change in the settings shows at once.
     */
    public boolean isOnline() {
        return repository.isInterestShownOnDetail() && repository.isShowInterestPreference();
    }

    protected void registerLifecycleOwner(LifecycleOwner lifecycleOwner) {
        registerLifecycle(lifecycleOwner.getLifecycle());
    }

    /**
     * Binds this view model to a screen's lifecycle until the screen stops. Binding the same
     * lifecycle again does nothing.
     */
    protected void registerLifecycle(Lifecycle lifecycle) {
        if (boundLifecycle != null && boundLifecycle != lifecycle) {
            boundLifecycle.removeObserver(this);
        }
        boundLifecycle = lifecycle;
        lifecycle.addObserver(this);
    }

    /**
     * The screen stopped: the binding ends, and the screen binds again when it starts. Results that
     * arrive meanwhile wait in the LiveData.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onFragmentStop() {
        if (boundLifecycle != null) {
            boundLifecycle.removeObserver(this);
            boundLifecycle = null;
        }
    }
}
