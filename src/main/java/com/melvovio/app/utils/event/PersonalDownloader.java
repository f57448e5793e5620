/*
 * Syncs one event's personal program list from myprogram/downloadlist into the personal_download
 * table. The newest timestamplastupdate of that event is used as the sync point.
 */
package com.melvovio.app.utils.event;

import android.content.Context;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.TimedSyncTask;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.List;

public class PersonalDownloader extends TimedSyncTask {
	
	private String eventId;

	public PersonalDownloader(Context ctx, String eventId) {
		super(ctx, "myprogram/downloadlist", "personal_download", 1000);
		this.eventId = eventId;
		addParam("eventid", eventId);
		addParam("lang", EmailSettings.resolveLanguage(ctx, eventId));
		// Response arrays under the key "personal" are stored in the personal_download table.
		addAlias("personal", "personal_download");
	}

	@Override
	protected void performSync() {
		
	}

	@Override
	protected String getSyncTimestamp() {
		String query = "SELECT timestamplastupdate FROM personal_download WHERE eventid = %1$s ORDER BY timestamplastupdate DESC LIMIT 1";
		// A null id gives SQL NULL, which matches no row, so "0" is returned; any other id is
		// escaped as a quoted literal.
		query = String.format(query, eventId == null ? "NULL" : DatabaseUtils.sqlEscapeString(eventId));
		List<DataRecord> records = DatabaseHelper.rawQueryAll(query);
		if(records.size() == 0)
			return "0";
		
		// The method returns "0" both when no row exists and when the newest row has no value.
		String time = records.get(0).getTextOrDefault("timestamplastupdate", "0");
		return time;
	}
	
	@Override
	protected void onSyncDone() {
	}
	
}
