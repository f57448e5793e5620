/*
 * Records check-ins and check-outs as rows of the local "checkins" table, each tagged with the
 * event id and with the parent type and id this manager was built with, and reports counts for
 * that parent. checkIn and checkInIfAllowed first apply the access rules when offline usage is
 * enabled. They then insert a checkin row (checkIn) or a checkout row (checkInIfAllowed) and
 * either hand its id to CheckinSync when the network is connected or report a local result through
 * CheckinCallback, unless the scan is dropped. Counts come from "checkins" rows when offline usage
 * is on, and from the "checkincount" rows that CheckinCountTask refreshes when it is off.
 */
package com.melvovio.app.modules.checkin.flow;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CheckinManager {
	
	private Context context;
	/**
	 * Every query and every inserted row is scoped by these two values; parentType is compared
	 * with "session" and "event".
	 */
	private String parentId, parentType;
	
	private final static String KEY_PARENT_ID = "parentid";
	private final static String KEY_PARENT_TYPE = "parenttype";
	
	/**
	 * In this class onError always gets a null registrantId, onResult always gets false after a
	 * local insert without network, and onFinished is called when a scan is dropped because there
	 * is no network and a limit percentage is set.
	 */
	public interface CheckinCallback {
		
		void onFinished();

		/**
		 * Callback for local checkin
		 */
		void onResult(String scanCode, boolean hasConnection);

		/**
		 * Callback for result on checkin
		 */
		void onError(String registrantId, String scanCode, String result);

		
	}

	/**
	 * @param context context
	 * @param parentType type of parent that handles the checkin
	 * @param parentId id of parent
	 */
	public CheckinManager(Context context, String parentType, String parentId) {
		this.context = context;
		this.parentType = parentType;
		this.parentId = parentId;
	}

	public void release() {
	}

	/**
	 * Time at which we should consider checkins to be happened
	 */
	public static String getTodayStart() {
		// The time part is literal text in the pattern, so only the date comes from the device
		// clock: any moment of the day gives that date followed by 00:00:00, which is then passed
		// to TimeFormatter.convertToTimezone with the current event id.
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		String today = formatter.format(date);
		AppConfig.DebugLog.log("FRD_TIME", "Start of today: " + today);
		return TimeFormatter.convertToTimezone(EventManager.getInstance().getEventId(), today);
	}
	/**
	 * Time at which we should consider checkins to be happened
	 */
	public static String getTodayEnd() {
		// Same as getTodayStart but with 23:59:59 as the fixed time, the last second of the
		// device's current day.
		Date date = new Date();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 23:59:59");

		String today = formatter.format(date);

		return TimeFormatter.convertToTimezone(EventManager.getInstance().getEventId(), today);
	}
	
	private String getNextCheckinId() {
		// Ids are stored as text; "id +0" makes the ordering numeric, so with ids "9" and "10" the
		// row "10" comes first and the next id is "11". An empty table starts at "1".
		if (DatabaseHelper.countRows("checkins") == 0) return "1";
		DataRecord record = DatabaseHelper.getFirstRowOrdered("checkins", "id +0 DESC");
		String idText = record.getText("id");
		int id = Integer.valueOf(idText) + 1;
		return String.valueOf(id);
	}
	
	// Find registrants
	
	public static DataRecord findRegistrantById(String id) {
		DataRecord registrant = DatabaseHelper.getFirstRow("registrant", "id", id);
		return registrant;
	}

	public static DataRecord findRegistrantByScanCode(String code) {
		DataRecord rec = DatabaseHelper.getFirstRowArgs("registrant", "eventid = ? AND scancode = ?", new String[]{EventManager.getInstance().getEventId(), code});
		return rec;
	}
	
	// Check if the registrant is checked in
	
	public boolean isCheckedIn(String code) {
		// The column argument carries the parent conditions ahead of "scancode", so the newest row
		// by numeric id for this code under this parent decides the state; with no stored action
		// the "checkout" default makes the answer false.
		DataRecord last = DatabaseHelper.getFirstRowFiltered("checkins", "parenttype = '" + parentType + "' AND parentid = '" + parentId + "' AND " + "scancode", code, "id +0 DESC");
		
		String action = last.getTextOrDefault("action", "checkout");
		
		boolean checkedIn = action.equals("checkin");
		return checkedIn;
	}

    /**
     * Inserts a checkin after checking the offline access rules
     * @param code Scancode of registrant to check in
     * @param callback receives the result
     */
	public void checkIn(String code, CheckinCallback callback) {
        DataRecord event = DatabaseHelper.getFirstRow("checkinsettings", "eventid", EventManager.getInstance().getEventId());
        
        // sync reflects only network connectivity and decides whether the inserted row is handed
        // to CheckinSync; limit is true for any percentage setting other than "0".
        boolean sync = DeviceUtils.isNetworkConnected();
        boolean restrict = event.getTextOrDefault("restrict", "0").equals("1");
        boolean limit = !event.getTextOrDefault("sessionlastallowedcheckinpercentage", "0").equals("0");

        // Is offline
        boolean offlineUsage = SecurePrefs.CheckinOffline.isOfflineUsage(context,EventManager.getInstance().getEventId());

	    // The access rules below run only in offline usage; when it is off, the scan goes on to
	    // the insert step with no checks here.
	    if(offlineUsage) {
		    DataRecord registrant;
		    if(this.parentType.equals("session")) {
			    DataRecord session = DatabaseHelper.getFirstRow("sessions", "id", this.parentId);
			    SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			    try {
				    int allowedCheckinPercentage = Integer.parseInt(event.getTextOrDefault("sessionlastallowedcheckinpercentage", "0"));

				    // A session from 10:00 to 12:00 lasts 7200 s; at 50 percent the cutoff is 7200
				    // / 100 * 50 = 3600 s, so a scan at 11:00 or later is denied. The division is
				    // integer, so a 150 s session at 50 percent gives 1 * 50 = 50 s rather than
				    // 75.
				    if(allowedCheckinPercentage > 0) {
					    Date startDate = dtFormat.parse(session.getText("startdate"));
					    Date endDate = dtFormat.parse(session.getText("enddate"));

					    long sessionDuration = (TimeUnit.MILLISECONDS.toSeconds(endDate.getTime()) - TimeUnit.MILLISECONDS.toSeconds(startDate.getTime()));
					    long userCheckinTime = (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - TimeUnit.MILLISECONDS.toSeconds(startDate.getTime()));
					    // Check if session duration is more or less or limit
					    if (userCheckinTime >= (sessionDuration / 100) * allowedCheckinPercentage) {
					    	if(callback != null) {
							    callback.onError(null, code, LocalizationUtil.getStringFromDb("checkin_label_access_denied"));
						    }
						    return;
					    }
				    }

			    } catch (ParseException e) {
				    // Unparseable session dates skip the time limit
			    }
			    // A restricted session admits only registrants found by scan code who also have a
			    // personal_download row for the event that is not marked deleted.
			    boolean sessionIsRestricted = session.getTextOrDefault("restrict","0").equals("1");

			    if (sessionIsRestricted) {
				    registrant = findRegistrantByScanCode(code);
				    if(!registrant.hasValue("id")) {
					    // Here and below, callback may be null, as in the other callback calls.
					    if(callback != null) callback.onError(null, code, "RESULT_INVALID_REGISTRANT");
					    return;
				    }
				    int amountRegistrantsDownloaded = DatabaseHelper.countQueryArgs(
						    "personal_download",
						    "eventid = ? AND registrantid = ? AND isdeleted = 0",
						    new String[]{
								    EventManager.getInstance().getEventId(),
								    registrant.getText("id")
						    });
				    if(amountRegistrantsDownloaded == 0) {
					    if(callback != null) callback.onError(null, code, "RESULT_ACCESS_DENIED");
					    return;
				    }
			    }
		    } else {
			    // Outside sessions, the event-level "restrict" setting only requires that the scan
			    // code match a registrant.
			    if (restrict) {
				    registrant = findRegistrantByScanCode(code);
				    if (!registrant.hasValue("id")) {
					    if(callback != null) callback.onError(null, code, "RESULT_INVALID_REGISTRANT");
					    return;
				    }
			    }
		    }
	    }

	    boolean checkin = true;
    	
    	// With neither network nor offline usage, a scan is inserted only when no limit percentage
    	// is set; otherwise it ends with onFinished. With offline usage on, no network and the
    	// rules passed, checkin stays true and the result is onResult(code, false).
    	if(!sync && !offlineUsage) {
    		checkin = !limit;
    	}
    	
    	if(checkin) {
    		String id = insertCheckin(code);
    		if(sync) {
    			CheckinSync.checkIn(context, id, callback);
    		} else {
    			if(callback != null) callback.onResult(code, false);
    		}
    	} else {
    		if(callback != null) callback.onFinished();
    	}
	}
	
	/**
	 * Stores time as epoch milliseconds and timestamp as UTC text. registrantid is set only when
	 * the scan code matches a registrant of the current event, so an unknown code is still stored
	 * by scancode alone. synced "0" is the state removeCheckin treats as deletable outright.
	 */
	public String insertCheckin(String code) {
		long time = new Date().getTime();

		String id = getNextCheckinId();
		
		ContentValues values = new ContentValues();
		
		DataRecord registrant = findRegistrantByScanCode(code);
		
		if(registrant.hasValue("id")) {
			values.put("registrantid", registrant.getText("id"));
		}
		
		values.put("id", id);
		values.put("time", time);
		values.put("eventid", EventManager.getInstance().getEventId());
		values.put("scancode", code);
		
		values.put("timestamp", DateUtils2.formatUtc(new Date(), "yyyy-MM-dd HH:mm:ss"));
		
		values.put("ischeckin", "1");
		values.put("action", "checkin");
		values.put("deleted", "0");
		values.put("synced", "0");
		values.put("from_downloader", "0");
		
		values.put(KEY_PARENT_TYPE, parentType);
		values.put(KEY_PARENT_ID, parentId);
		
		DatabaseHelper.insertRow("checkins", values);
		
        return id;
	}	

	/***
	 * Inserts a checkout after checking the offline access rules
	 * @param code Scancode of registrant to check out
	 * @param callback receives the result
	 */
	public void checkInIfAllowed(String code, CheckinCallback callback) {
        // Applies the same offline rules as checkIn except the session time limit, and inserts a
        // checkout row through insertCheckout instead of a checkin row.
        DataRecord event = DatabaseHelper.getFirstRow("checkinsettings", "eventid", EventManager.getInstance().getEventId());

        boolean sync = DeviceUtils.isNetworkConnected();
        boolean restrict = event.getTextOrDefault("restrict", "0").equals("1");
        boolean limit = !event.getTextOrDefault("sessionlastallowedcheckinpercentage", "0").equals("0");

        // Is offline
        boolean offlineUsage = SecurePrefs.CheckinOffline.isOfflineUsage(context,EventManager.getInstance().getEventId());

	    if(offlineUsage) {
		    DataRecord registrant;
		    if(this.parentType.equals("session")) {
			    DataRecord session = DatabaseHelper.getFirstRow("sessions", "id", this.parentId);

			    if (session.getTextOrDefault("restrict","0").equals("1") && offlineUsage) {
				    registrant = findRegistrantByScanCode(code);
				    if(!registrant.hasValue("id")) {
					    callback.onError(null, code, "RESULT_INVALID_REGISTRANT");
					    return;
				    }
				    int amountRegistrantsDownloaded = DatabaseHelper.countQueryArgs(
						    "personal_download",
						    "eventid = ? AND registrantid = ? AND isdeleted = 0",
						    new String[]{
								    EventManager.getInstance().getEventId(),
								    registrant.getText("id")
						    });
				    if(amountRegistrantsDownloaded == 0) {
					    callback.onError(null, code, "RESULT_ACCESS_DENIED");
					    return;
				    }
			    }
		    } else {
			    if (restrict) {
				    registrant = findRegistrantByScanCode(code);
				    if (!registrant.hasValue("id")) {
					    callback.onError(null, code, "RESULT_INVALID_REGISTRANT");
					    return;
				    }
			    }
		    }
	    }

	    boolean checkin = true;

	    // As for check-ins, offline usage skips the limit.
	    if(!sync && !offlineUsage) {
		    checkin = !limit;
	    }

	    if(checkin) {
		    // The checkout id is handed to CheckinSync.checkIn, the same call checkIn uses.
		    String id = insertCheckout(code);
		    if(sync) {
			    CheckinSync.checkIn(context, id, callback);
		    } else {
			    callback.onResult(code, false);
		    }
	    } else {
		    if(callback != null) callback.onFinished();
	    }
	}
	
	/**
	 * Inserts a checkout for each registrantid group the query returns under this parent that
	 * passes its HAVING test on action 'checkin', then asks CheckinSync to check out all
	 * registrants unless offline usage is on.
	 */
	public void checkOutAll() {
    	// Get a distinct registrant id
    	List<DataRecord> records = DatabaseHelper.rawQueryAll("SELECT * FROM checkins WHERE " + KEY_PARENT_TYPE + " = '" + parentType + "' AND " + KEY_PARENT_ID + " = '" + parentId + "' GROUP BY registrantid HAVING MAX(timestamp) AND action = 'checkin' ORDER BY time DESC");
        
    	// Get all distinct registrants either from the scancode directly or from the registrant table when not available
        for(DataRecord record : records) {
        	// A row without a scancode falls back to the registrant found by its registrantid; if
        	// the scan code is still blank the row is skipped, since insertCheckout works from a
        	// scan code.
        	String scancode = null;
        	if(record.hasValue("scancode")) {
        		scancode = record.getText("scancode");
        		
        	} else {
        		String id = record.getText("registrantid");
        		record = findRegistrantById(id);        		
        		scancode = record.getText("scancode");
        	}
        	if(StringUtil.isNullOrBlank(scancode)) {
        		continue;
        	}
        	insertCheckout(scancode);
        }
        // The sync call is made only outside offline usage; the local checkout rows are inserted
        // in both cases.
        if(!SecurePrefs.CheckinOffline.isOfflineUsage(context,EventManager.getInstance().getEventId())) {
    		CheckinSync.checkOutAllRegistrants(context, parentType, parentId);
    	}
    }
	
	public String insertCheckout(String code) {
		long time = new Date().getTime();
		
		String id = getNextCheckinId();
		
		ContentValues values = new ContentValues();
		
		DataRecord registrant = findRegistrantByScanCode(code);
		
		if(registrant.hasValue("id")) {
			values.put("registrantid", registrant.getText("id"));
		}
		
		values.put("id", id);
		values.put("scancode", code);
		values.put("time", time);
		values.put("eventid", EventManager.getInstance().getEventId());
		
		values.put("timestamp", DateUtils2.formatUtc(new Date(), "yyyy-MM-dd HH:mm:ss"));
		
		values.put("ischeckin", "0");
		values.put("action", "checkout");
		values.put("deleted", "0");
		values.put("synced", "0");
		values.put("from_downloader", "0");
		
		values.put(KEY_PARENT_TYPE, parentType);
		values.put(KEY_PARENT_ID, parentId);
		
		DatabaseHelper.insertRow("checkins", values);
		
		return id;
	}	
	
	public static void removeCheckin(Context context, String id) {
		DataRecord row = DatabaseHelper.getFirstRow("checkins", "id", id);
		// A row still marked synced "0" is deleted outright. Otherwise it is kept with deleted "1"
		// and synced reset to "0", and CheckinSync.deleteCheckin is called with its id.
		if(row.getTextOrDefault("synced", "0").equals("0")) {
			DatabaseHelper.deleteRows("checkins", "id", id);
		} else {
			ContentValues values = new ContentValues();
		
			values.put("deleted", "1");
			values.put("synced", "0");
		
			DatabaseHelper.updateWhere("checkins", values, "id == '" + id + "'");
		
			CheckinSync.deleteCheckin(context, id);
		}
	}
	
	/**
	 * In offline usage, counts "checkins" rows with action "checkin" for this parent, grouped by
	 * registrant and calendar day: a registrant scanned in on two days counts 2, twice on one day
	 * counts 1. Both branches run the same query. Otherwise reads "checkincount" from the stored
	 * count row, with "0" as the default.
	 */
	public int getCheckinCount() {
		String eventId = EventManager.getInstance().getEventId();
		
		int checkins;
		if(SecurePrefs.CheckinOffline.isOfflineUsage(context,eventId)) {
    		if(parentType.equals("event")) {
    			checkins = DatabaseHelper.countQuery("checkins", "eventid = ? AND action = ? AND " + KEY_PARENT_TYPE + " = ? AND " + KEY_PARENT_ID + " = ?", new String[]{eventId, "checkin", parentType, parentId}, "checkins.registrantid , date(datetime(timestamp))");
    		} else {
    			checkins = DatabaseHelper.countQuery("checkins", "eventid = ? AND action = ? AND " + KEY_PARENT_TYPE + " = ? AND " + KEY_PARENT_ID + " = ?", new String[]{eventId, "checkin", parentType, parentId}, "checkins.registrantid , date(datetime(timestamp))");
    		}
    	} else {
    		if(parentType.equals("event")) {
    			// The column text adds "sessionid IS NULL", so the lookup targets the event-wide
    			// row for this event id rather than a per-session row.
    			String extra = "sessionid IS NULL AND eventid";
        		DataRecord countRecord = DatabaseHelper.getFirstRow("checkincount", extra, parentId);
    			checkins = Integer.parseInt(countRecord.getTextOrDefault("checkincount", "0"));
        	} else {
        		DataRecord countRecord = DatabaseHelper.getFirstRow("checkincount", "sessionid", parentId);
    			checkins = Integer.parseInt(countRecord.getTextOrDefault("checkincount", "0"));
        	}
    	}
    	
    	return checkins;
	}

	/**
	 * Offline, event parents count registrant groups whose timestamps lie strictly between
	 * getTodayStart and getTodayEnd and that pass the HAVING clause on action 'checkin'; session
	 * parents use the same grouping with no time window. Online, the "incount" column of the
	 * stored count row is used.
	 */
	public int getTodayCheckinCount() {
		int todayCheckins;

		boolean offlineUsage = SecurePrefs.CheckinOffline.isOfflineUsage(context,EventManager.getInstance().getEventId());
		if(offlineUsage) {
			String eventId = EventManager.getInstance().getEventId();
	        if(this.parentType.equals("event")) {
	        	todayCheckins = DatabaseHelper.countQuery("checkins", "eventid = ? AND timestamp > ? AND timestamp < ? AND parenttype = ? AND parentid = ?", new String[]{eventId, getTodayStart(), getTodayEnd(), parentType, parentId}, "checkins.registrantid  HAVING MAX(timestamp) AND action = 'checkin' ");
	        } else {
	        	todayCheckins = DatabaseHelper.countQuery("checkins", "eventid = ? AND parenttype = ? AND parentid = ?", new String[]{eventId, parentType, parentId}, "checkins.registrantid  HAVING MAX(timestamp) AND action = 'checkin' ");
	        }

		} else {
			if(this.parentType.equals("event")) {
        		DataRecord countRecord = DatabaseHelper.getFirstRow("checkincount", "sessionid IS NULL AND eventid", this.parentId);
				todayCheckins = Integer.parseInt(countRecord.getTextOrDefault("incount", "0"));
        	} else {
        		DataRecord countRecord = DatabaseHelper.getFirstRow("checkincount", "sessionid", this.parentId);
				todayCheckins = Integer.parseInt(countRecord.getTextOrDefault("incount", "0"));
        	}

		}
		return todayCheckins;
	}

    /**
     * Counterpart of getCheckinCount for action "checkout": offline it groups checkout rows by
     * registrant and day, online it reads "checkoutcount" from the same "checkincount" row.
     */
    public int getCheckoutCount() {
    	String eventId = EventManager.getInstance().getEventId();
    	
    	int checkouts;
    	if(SecurePrefs.CheckinOffline.isOfflineUsage(context,eventId)) {
    		if(parentType.equals("event")) {
    			checkouts = DatabaseHelper.countQuery("checkins", "eventid = ? AND action = ? AND " + KEY_PARENT_TYPE + " = ? AND " + KEY_PARENT_ID + " = ?", new String[]{eventId, "checkout", parentType, parentId}, "checkins.registrantid , date(datetime(timestamp))");
    		} else {
    			checkouts = DatabaseHelper.countQuery("checkins", "eventid = ? AND action = ? AND " + KEY_PARENT_TYPE + " = ? AND " + KEY_PARENT_ID + " = ?", new String[]{eventId, "checkout", parentType, parentId}, "checkins.registrantid , date(datetime(timestamp))");
    		}
    	} else {
    		if(parentType.equals("event")) {
    			String extra = "sessionid IS NULL AND eventid";
        		DataRecord countRecord = DatabaseHelper.getFirstRow("checkincount", extra, parentId);
    			checkouts = Integer.parseInt(countRecord.getTextOrDefault("checkoutcount", "0"));
        	} else {
        		DataRecord countRecord = DatabaseHelper.getFirstRow("checkincount", "sessionid", parentId);
    			checkouts = Integer.parseInt(countRecord.getTextOrDefault("checkoutcount", "0"));
        	}
    	}
    		
    	return checkouts;
    }
    
	
}
