/*
 * Syncs one event's check-in list from checkin/downloadlist into the checkins table. Each
 * downloaded row is marked, and the newest marked row sets the next sync point.
 */
package com.melvovio.app.utils.event;

import android.content.Context;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.TimedSyncTask;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.List;

public class CheckinDownloader extends TimedSyncTask {
	
	private String eventId;
	
	public CheckinDownloader(Context ctx, String eventId) {
		super(ctx, "checkin/downloadlist", "checkin", 1000);
		this.eventId = eventId;
		
		addParam("eventid", eventId);
		addParam("lang", EmailSettings.resolveLanguage(ctx, eventId));
		// Every stored check-in row gets from_downloader=1 and synced=1; getSyncTimestamp reads
		// only rows that carry that mark.
		addContentValue("checkins", "from_downloader", "1");
		addContentValue("checkins", "synced", "1");
	}

	@Override
	protected void performSync() {
		
	}

	@Override
	protected String getSyncTimestamp() {
		String query = "SELECT ctime FROM checkins WHERE from_downloader = '1' AND eventid = %1$s ORDER BY ctime DESC LIMIT 1";
		// The id is escaped as a quoted literal. A null id becomes SQL NULL, and eventid = NULL
		// matches no row, so the method returns "0".
		query = String.format(query, eventId == null ? "NULL" : DatabaseUtils.sqlEscapeString(eventId));
		List<DataRecord> records = DatabaseHelper.rawQueryAll(query);
		if(records.size() == 0)
			return "0";
		
		// The newest ctime is returned, or "0" when that column is empty.
		String time = records.get(0).getTextOrDefault("ctime", "0");
		return time;
	}
	
	@Override
	protected void onSyncDone() {
		// Stores this event's sync time in the offline check-in preferences.
		SecurePrefs.CheckinOffline.updateSyncTimestamp(context, eventId);
	}
	
}
