package com.melvovio.app.modules.networking.view.viewmodel;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Routes lifecycle events to BaseViewModel; only ON_STOP is handled, by calling onFragmentStop.
 */
public class BaseViewModel_LifecycleAdapter implements GeneratedAdapter {

    final BaseViewModel viewModel;

    BaseViewModel_LifecycleAdapter(BaseViewModel baseViewModel) {
        this.viewModel = baseViewModel;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            // Calls made for ON_ANY are ignored, so only the specific event can trigger the
            // method.
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            // With a logger, the call runs only when approveCall reports it has not yet run for this
            // event.
            if (!hasLogger || logger.approveCall("onFragmentStop", 1)) {
                viewModel.onFragmentStop();
            }
        }
    }
}
