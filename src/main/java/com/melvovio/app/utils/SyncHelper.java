/*
 * Runs the registrant, check-in and personal-data downloaders for one event, and gives access to
 * the app's signatures.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.pm.Signature;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.event.CheckinDownloader;
import com.melvovio.app.utils.event.PersonalDownloader;
import com.melvovio.app.utils.event.RegistrantDownloader;

public class SyncHelper {

    public static void syncEventData(Context context, String eventid){
        // Nothing runs when either argument is null. Otherwise the three downloaders are called in
        // the order shown.
        if (context != null && eventid != null){
            new RegistrantDownloader(context, eventid).runSync();
            new CheckinDownloader(context, eventid).runSync();
            new PersonalDownloader(context, eventid).runSync();
        }
    }

    public static Signature[] getAppSignatures(){
        return TCApplication.getSignatures();
    }
}
