/*
 * Ends the login of events whose session timed out. expireEvent resets the owning app row's
 * timestamp to "0" and clears the event's session. notifyTimeout then flags the event as logged
 * out in SecurePrefs and, when that event is the one EventManager currently holds and an activity
 * is resumed, leaves the current screen. checkTimeouts does this for every loginsettings row with
 * timeout enabled, and handleTimeout does it for one id.
 */
package com.melvovio.app.utils.timeout;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.database.DatabaseHelper;

public class TimeoutHandler
{
    public static void checkTimeouts(Context context)
    {
        // Each row with timeout enabled and an event id is expired; notifyTimeout then closes
        // only the current event on screen.
        for (DataRecord record : DatabaseHelper.queryRows("loginsettings", "timeoutenabled ", "1"))
        {
            if(record.hasValue("eventid"))
            {
                expireEvent(context, record.getText("eventid"));
                notifyTimeout(context, record.getText("eventid"));
            }
        }
    }

    public static void handleTimeout(Context context, String eventId)
    {
        // A null id does nothing, so neither the database, the session nor the logout flag is
        // touched.
        if(eventId == null)
        {
            return;
        }

        expireEvent(context, eventId);
        notifyTimeout(context, eventId);
    }

    private static void notifyTimeout(Context context, String eventId)
    {
        if (eventId == null)
        {
            return;
        }
        AppConfig.DebugLog.log("FRD_TIMEOUT EVENT ID : ", eventId);
        if (EventManager.getInstance().getEventId() != null) {
            AppConfig.DebugLog.log("FRD_TIMEOUT EVENT ID INSTANCE : ", EventManager.getInstance().getEventId());
        }

        // The comparison ignores case, so "ABC" matches a current id "abc"; a null current id
        // never matches, and then only the logout flag is set.
        if (!eventId.equalsIgnoreCase(EventManager.getInstance().getEventId()))
        {
            SecurePrefs.TimeoutLogout.setLoggedOut(context, eventId, true);
            return;
        }

        // With no resumed activity the screen is left as it is, but the logout flag below is still
        // set.
        if (TCApplication.isActivityResumed())
        {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_CAN_SKIP_EVENT_LIST", true);
            // A launcher reopens its splash picker with the intent, any other activity returns
            // result code 415 with it and finishes, and a non-activity context only gets the flag.
            if (context instanceof BaseLauncher){
                ((BaseLauncher) context).openSplashPicker(intent);
            }else if (context instanceof Activity){
                Activity activity = (Activity)context;
                activity.setResult(415, intent);
                activity.finish();
            }
        }

        SecurePrefs.TimeoutLogout.setLoggedOut(context, eventId, true);
    }

    private static void expireEvent(Context context, String eventId)
    {
        //Expire the event in the database
        DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);
        // The app row is reset only when the event row carries an appid, keyed by that appid, with
        // "0" as the new timestamp.
        if(event.hasValue("appid"))
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("timestamp", "0");
            DatabaseHelper.updateWhereArgs("app", contentValues, "id = ?", new String[]{event.getText("appid")});
        }

        //Clean the session
        SessionStore.clearSession(context, eventId);
    }
}
