/*
 * Sends and receives in-process broadcasts through LocalBroadcastManager, keyed by an action
 * string, and reads build flags from integer and boolean resources of the running application.
 * Each broadcast method returns at once, doing nothing, when the context is null.
 */
package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.melvovio.app.TCApplication;
import com.melvovio.mkusapp300000470.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastHelper {

    public static void sendBroadcast(Context context, String uri, Bundle bundle) {
        if(null == context) {
            return;
        }
        Intent intent = new Intent(uri);
        if(null != bundle)
            intent.putExtras(bundle);
        // Written after the bundle's extras, so it replaces any "package" key the bundle carried;
        // receivers read the sender's package name from it.
        intent.putExtra("package", context.getPackageName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A buildType of 0 means debug and 1 means release; any other value makes both this and
     * isReleaseBuild return false.
     */
    public static boolean isDebugBuild() {
        return (0 == (TCApplication.getInstance().getResources().getInteger(R.integer.buildType)));
    }

    public static boolean isReleaseBuild() {
        return (1 == (TCApplication.getInstance().getResources().getInteger(R.integer.buildType)));
    }

    /**
     * True for the Loopd container build, which starts at the access-code screen and hosts the
     * events of several apps. The "loopdContainer" boolean resource decides it per build.
     */
    public static boolean isLoopdApp() {
        return TCApplication.getInstance().getResources().getBoolean(R.bool.loopdContainer);
    }

    public static void registerReceiver(Context context, String uri, BroadcastReceiver receiver) {
        if(null == context) {
            return;
        }
        IntentFilter filter = new IntentFilter(uri);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if(null == context) {
            return;
        }
        // Removes the receiver for every filter it was registered with, whatever action each
        // named.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

}
