/*
 * Holds the current event id in a lazily created singleton, falling back to the "EVENT_ID"
 * preference when memory holds none. Setting a new id does four things: it updates memory, calls
 * TCApplication.ensurePubNub, saves the preference, and starts a background thread that registers
 * the event for push and starts agenda meeting sync. getAppName resolves the event's name from the
 * events table.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.AppPreferences;
import com.melvovio.mkusapp300000470.R;

public class EventManager {
	private static EventManager instance;

	public static EventManager getInstance(){
		if(instance == null){
			instance = new EventManager();
		}
		return instance;
	}

	private String eventId;

	private EventManager(){}
	
	
	public void setEventId(Context context, String mEventId){
        if (getEventId() == null){
            eventId = mEventId;
            TCApplication.ensurePubNub(eventId);
            persistEventId(context, mEventId);
            AppPreferences.saveString("EVENT_ID", mEventId);
        } else if(!getEventId().equalsIgnoreCase(mEventId)){
            eventId = mEventId;
            TCApplication.ensurePubNub(eventId);
            persistEventId(context, mEventId);
            AppPreferences.saveString("EVENT_ID", mEventId);
        }
	}

	public String getEventId() {
        if (eventId == null){
            eventId = AppPreferences.getString("EVENT_ID", null);
        }

		return eventId;
	}

	private void persistEventId(final Context context, final String eventId){
		new Thread(new Runnable() {
			@Override
			public void run() {
				PushUtil.registerEventIfNew(context, AppConfig.appId, eventId);
				new AgendaManager(context).startMeetingSync(context);
			}
		}).start();
	}

	public String getAppName(Context context) {

		if(!StringUtil.isNullOrBlank(getEventId())){
			return DatabaseHelper.getFirstRow("events","eventid", getInstance().getEventId())
					.getTextOrDefault("name", context.getString(R.string.app_name));
		}
		return context.getString(R.string.app_name);
	}

	public void clearEventId() {
		// Only the in-memory copy is cleared, so the next getEventId call reloads the saved
		// EVENT_ID.
		this.eventId = null;
	}
}
