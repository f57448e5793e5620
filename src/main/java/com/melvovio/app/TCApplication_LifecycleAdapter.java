/*
 * Forwards process lifecycle events to TCApplication's three annotated callbacks: ON_DESTROY to
 * onAppDestroy, ON_PAUSE to onAppBackgrounded and ON_START to onAppForegrounded. Any other event
 * does nothing. When a MethodCallsLogger is passed, each callback runs only if approveCall agrees.
 */
package com.melvovio.app;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class TCApplication_LifecycleAdapter implements GeneratedAdapter {
    final TCApplication application;

    TCApplication_LifecycleAdapter(TCApplication receiver) {
        application = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner,
            Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if(onAny) {
            // No callback listens to every event, so the onAny pass has nothing to call.
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onAppDestroy",1)) {
                application.onAppDestroy();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("onAppBackgrounded",1)) {
                application.onAppBackgrounded();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onAppForegrounded",1)) {
                application.onAppForegrounded();
            }
            return;
        }
    }
}
