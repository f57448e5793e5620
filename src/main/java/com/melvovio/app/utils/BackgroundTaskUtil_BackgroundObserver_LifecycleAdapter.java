/*
 * Routes lifecycle events to a BackgroundObserver: ON_RESUME calls addListener, ON_PAUSE calls
 * removeListener, and other events do nothing; when a MethodCallsLogger is passed, each call runs
 * only if the logger approves it.
 */
package com.melvovio.app.utils;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class BackgroundTaskUtil_BackgroundObserver_LifecycleAdapter implements GeneratedAdapter {

    final BackgroundTaskUtil.BackgroundObserver observer;

    BackgroundTaskUtil_BackgroundObserver_LifecycleAdapter(BackgroundTaskUtil.BackgroundObserver observer) {
        this.observer = observer;
    }

    @Override
    public void callMethods(LifecycleOwner source, Lifecycle.Event event,
                            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The observer has no methods bound to ON_ANY, so the pass made for it returns without
        // doing anything.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("addListener", 1)) {
                observer.addListener();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("removeListener", 1)) {
                observer.removeListener();
            }
            return;
        }
    }
}
