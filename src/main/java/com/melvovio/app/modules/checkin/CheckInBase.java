/*
 * Runs one check-in or check-out for a scanned code and reports the outcome by writing a "result"
 * key, plus "error" on a 400 reply, into the DataRecord the caller passes in. Nothing is returned.
 * In offline mode it first checks local tables: the session time window, whether the registrant
 * exists, and personal_download access. It then inserts the row through CheckinManager. Only when
 * online and not in offline mode does it send that row through CheckinSync and map the reply
 * status to a result. Both start methods use the task key "TASK_CHECK_IN_OUT", so neither starts
 * while a task under that key is reported running; this class is its own TaskCallback.
 */
package com.melvovio.app.modules.checkin;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.modules.checkin.flow.CheckinManager;
import com.melvovio.app.modules.checkin.flow.CheckinSync;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class CheckInBase extends BaseFragment implements BackgroundTaskUtil.TaskCallback {

	/**
	 * Needs "scancode" in checkInData. Each early return has already set "result". Any exception,
	 * or a status other than 200 or 400, ends at the RESULT_FAILED line at the bottom.
	 */
	protected void performCheckIn(String type, String id, DataRecord checkInData) {
		try {

			String scancode = checkInData.getText("scancode");
			DataRecord settings = DatabaseHelper.getFirstRow("checkinsettings", "eventid", EventManager.getInstance().getEventId());
			// Event-wide restrict flag, where "1" means on and a missing value counts as "0". For
			// session check-ins the session's own flag replaces it further down.
			boolean restrict = settings.getTextOrDefault("restrict", "0").equals("1");
			// Decides two things: whether the local checks run, and whether the sync step is
			// skipped.
			boolean isOfflineCheckin = SecurePrefs.CheckinOffline.isOfflineUsage(getContext(), EventManager.getInstance().getEventId());

			// Checks that only apply to offline check-ins
			if (isOfflineCheckin) {
				if (type.equals("session")) {

					DataRecord session = DatabaseHelper.getFirstRow("sessions", "id", id);

					// Percentage check
					SimpleDateFormat dtSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date startDate = null;
					Date endDate = null;
					// A value of 0 or a missing value turns the window check off. A non-numeric
					// value makes parseInt throw, and the outer catch turns that into
					// RESULT_FAILED.
					int percentage = Integer.parseInt(settings.getTextOrDefault("sessionlastallowedcheckinpercentage", "0"));

					if (percentage > 0) {
						try {
							startDate = dtSDF.parse(session.getText("startdate"));
							endDate = dtSDF.parse(session.getText("enddate"));

							long startSecondes = TimeUnit.MILLISECONDS.toSeconds(startDate.getTime());
							long endSecondes = TimeUnit.MILLISECONDS.toSeconds(endDate.getTime());

							long duration = endSecondes - startSecondes;
							// Divides before multiplying, so the remainder is lost. For a 3600 s
							// session at 25%: 3600/100=36, 36*25=900, so check-in closes 900 s
							// after start. For a 150 s session at 50%: 150/100=1, giving 50 s
							// rather than 75.
							long result = duration / 100 * percentage;

							long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

							// Check if now is after startdate + percentage
							if ((now - startSecondes) >= result) {
								checkInData.values.put("result", "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED");
								return;
							}
						} catch (ParseException e) {
							// Skip percentage check
						}
					}

					// Registrant check
					restrict = session.getTextOrDefault("restrict", "0").equals("1");
					if (restrict) {
						// A record with no "id" means no registrant matches the scan code.
						DataRecord registrant = CheckinManager.findRegistrantByScanCode(scancode);
						if (!registrant.hasValue("id")) {
							checkInData.values.put("result", "RESULT_INVALID_REGISTRANT");
							return;
						}

						// Counts live personal_download rows linking this registrant to this
						// session, with tableid holding the session id.
						int countInt = DatabaseHelper.countQueryArgs("personal_download", "eventid = ? AND registrantid = ?  AND tableid = ? AND isdeleted = 0", new String[]{EventManager.getInstance().getEventId(), registrant.getText("id"), session.getText("id")});
						// Access forbidden
						if(countInt == 0){
							checkInData.values.put("result", "RESULT_ACCESS_DENIED");
							return;
						}

						// Reached only when a live row exists. Exactly one soft-deleted link row
						// still denies access.
						int deletedCountInt = DatabaseHelper.countQueryArgs("personal_download", "eventid = ? AND registrantid = ?  AND tableid = ? AND isdeleted = 1", new String[]{EventManager.getInstance().getEventId(), registrant.getText("id"), session.getText("id")});
						// Access explicitly removed
						if(deletedCountInt == 1){
							checkInData.values.put("result", "RESULT_ACCESS_DENIED");
							return;
						}
					}
				} else if (restrict) {
					DataRecord registrant = CheckinManager.findRegistrantByScanCode(scancode);
					if (!registrant.hasValue("id")) {
						checkInData.values.put("result", "RESULT_INVALID_REGISTRANT");
						return;
					}
				}
			}

			// The local insert comes before any send, so the row stays stored whatever the sync
			// returns.
			CheckinManager checkinManager = new CheckinManager(getContext().getApplicationContext(), type, id);
			String rowId = checkinManager.insertCheckin(scancode);

			// No sync when offline
			if (isOfflineCheckin || !DeviceUtils.isOnline(getContext())) {
				checkInData.values.put("result", "RESULT_CHECK_IN_SUCCESS");
				return;
			}
			// Rereads the stored row by its id so the full saved values are sent.
			DataRecord rowToSend = DatabaseHelper.getFirstRow("checkins", "id", rowId);

			CheckinSync checkinSync = new CheckinSync();
			Bundle result = checkinSync.sendCheckin(getContext().getApplicationContext(), rowId, rowToSend);

			if (result == null) {
				if (isOfflineCheckin) {
					checkInData.values.put("result", "RESULT_CHECK_IN_SUCCESS");
				} else {
					checkInData.values.put("result", "RESULT_FAILED");
				}
				return;
			}

			// Status arrives as a string. A blank status sets RESULT_FAILED and then falls to the
			// final line, which sets it again.
			String status = result.getString("status", "");
			if (StringUtil.isNullOrBlank(status)) {
				checkInData.values.put("result", "RESULT_FAILED");
			} else if ("200".equals(status)) {
				if (result.getBoolean("alreadycheckedin", false)) {
					checkInData.values.put("result", "RESULT_ALREADY_CHECK_IN");
				} else {
					checkInData.values.put("result", "RESULT_CHECK_IN_SUCCESS");
				}
				return;
			} else if ("400".equals(status)) {
				checkInData.values.put("result", "RESULT_FAILED");
				checkInData.values.put("error", result.getString("error"));
				return;
			}
		} catch (Exception ex) {
			// The exception is only logged, and the method carries on to the RESULT_FAILED line.
			AppConfig.DebugLog.log("CheckIn Search", "Error while doing checkIn : " + ex.getMessage());
		}

		checkInData.values.put("result", "RESULT_FAILED");
	}

	/**
	 * Returns silently if a check-in or check-out task is already running. The localized message
	 * is shown while the task runs.
	 */
	protected void startCheckInTask(Object data) {
		//check if task is running
		if (BackgroundTaskUtil.isTaskRunning("TASK_CHECK_IN_OUT"))
			return;

		//start async task
		BackgroundTaskUtil.runTaskObservedWithMessage(this, this, "TASK_CHECK_IN_OUT", data, LocalizationUtil.getStringFromDb("photosharer_alert_message_uploading"));
	}

	/**
	 * Same flow as performCheckIn, but with no time-window check, and a 200 reply always maps to
	 * RESULT_CHECK_OUT_SUCCESS.
	 */
	protected void performCheckOut(String type, String id, DataRecord checkInData) {
		try {

			String scancode = checkInData.getText("scancode");

			DataRecord settings = DatabaseHelper.getFirstRow("checkinsettings", "eventid", EventManager.getInstance().getEventId());

			boolean restrict = settings.getTextOrDefault("restrict", "0").equals("1");
			boolean isOfflineCheckin = SecurePrefs.CheckinOffline.isOfflineUsage(getContext(), EventManager.getInstance().getEventId());

			// Checks that only apply to offline check-outs
			if (isOfflineCheckin) {
				if (type.equals("session")) {
					DataRecord session = DatabaseHelper.getFirstRow("sessions", "id", id);

					// Registrant check
					restrict = session.getTextOrDefault("restrict", "0").equals("1");
					if (restrict){
						DataRecord registrant = CheckinManager.findRegistrantByScanCode(scancode);
						if (!registrant.hasValue("id")) {
							checkInData.values.put("result", "RESULT_INVALID_REGISTRANT");
							return;
						}

						// Unlike check-in, this counts live rows for the registrant across the
						// whole event, not tied to this session, and no soft-deleted check
						// follows.
						int countInt = DatabaseHelper.countQueryArgs("personal_download", "eventid = ? AND registrantid = ? AND isdeleted = 0", new String[]{EventManager.getInstance().getEventId(), registrant.getText("id")});
						// Access forbidden
						if(countInt == 0) {
							checkInData.values.put("result", "RESULT_ACCESS_DENIED");
							return;
						}
					}
				} else if (restrict) {
					DataRecord registrant = CheckinManager.findRegistrantByScanCode(scancode);
					if (!registrant.hasValue("id")) {
						checkInData.values.put("result", "RESULT_INVALID_REGISTRANT");
						return;
					}
				}
			}

			CheckinManager checkinManager = new CheckinManager(getContext().getApplicationContext(), type, id);
			String rowId = checkinManager.insertCheckout(scancode);

			// No sync when offline
			if (isOfflineCheckin || !DeviceUtils.isOnline(getContext())) {
				checkInData.values.put("result", "RESULT_CHECK_OUT_SUCCESS");
				return;
			}

			DataRecord rowToSend = DatabaseHelper.getFirstRow("checkins", "id", rowId);

			CheckinSync checkinSync = new CheckinSync();
			Bundle result = checkinSync.sendCheckin(getContext().getApplicationContext(), rowId, rowToSend);

			if (result == null) {
				if (isOfflineCheckin) {
					checkInData.values.put("result", "RESULT_CHECK_OUT_SUCCESS");
				} else {
					checkInData.values.put("result", "RESULT_FAILED");
				}
				return;
			}

			String status = result.getString("status", "");
			if (StringUtil.isNullOrBlank(status)) {
				checkInData.values.put("result", "RESULT_FAILED");
			} else if ("200".equals(status)) {
				checkInData.values.put("result", "RESULT_CHECK_OUT_SUCCESS");
				return;
			} else if ("400".equals(status)) {
				checkInData.values.put("result", "RESULT_FAILED");
				checkInData.values.put("error", result.getString("error"));
				return;
			}
		} catch (Exception ex) {
			AppConfig.DebugLog.log("CheckIn Search", "Error while doing checkOut : " + ex.getMessage());
		}

		checkInData.values.put("result", "RESULT_FAILED");
	}

	/**
	 * Shares the check-in task key, so a running check-in also blocks a check-out.
	 */
	protected void startCheckOutTask(Object data) {
		//check if task is running
		if (BackgroundTaskUtil.isTaskRunning("TASK_CHECK_IN_OUT")){
			return;
		}

		//start async task
		BackgroundTaskUtil.runTaskObservedWithMessage(this, this, "TASK_CHECK_IN_OUT", data, LocalizationUtil.getStringFromDb("photosharer_alert_message_uploading"));
	}

	@Override
	public void preTask(String task) {

	}

	@Override
	public void cancelTask(String task, Object result) {

	}
}
