/*
 * Keeps scavenger hunt scans in the local scavengerhuntscan table and syncs them with the server.
 * A new scan is stored with timestamp "0" and posted at once. Rows whose timestamp is still null
 * or "0" count as pending, and syncInBackground reposts them on an io thread.
 * downloadScavengerHunt sends the newest stored timestamp for an event and, in one transaction,
 * either stamps matching catalog/user rows or inserts the server's rows. Group lists, scancode
 * lookup and the fully-scanned check are joins of catalog, groupitems, metavalues and the scan
 * table, while a per-group SharedPreferences flag records whether the explanation image was shown.
 */
package com.melvovio.app.modules.scavengerhunt;

import android.content.ContentValues;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.Observable;

public class ScavengerHuntManager {
    /**
     * Set to true by getItemsForGroup when the requested group has child groups, and read back
     * through hasGroups().
     */
    private boolean hasGroups = false;

    /**
     * Reads key "ExplanationImage_<groupId>" from the "ScavengerHunt" preferences file, opened
     * with mode 0 (private); for example group "12" uses "ExplanationImage_12". A group never
     * written reports false.
     */
    boolean isExplanationImageShown(String groupId) {
        return TCApplication.getInstance().getApplicationContext()
                .getSharedPreferences("ScavengerHunt", 0)
                .getBoolean("ExplanationImage_" + groupId, false);
    }

    /**
     * apply() writes to disk asynchronously, but the new value is visible to
     * isExplanationImageShown straight away.
     */
    void setExplanationImageShown(String groupId, boolean shown) {
        TCApplication.getInstance().getApplicationContext()
                .getSharedPreferences("ScavengerHunt", 0)
                .edit()
                .putBoolean("ExplanationImage_" + groupId, shown)
                .apply();
    }

    /**
     * Returns the string "SUCCESS" or "FAILED". Without a network connection or a logged-in
     * session, no request is sent and the result is "FAILED".
     */
    String downloadScavengerHunt(String eventId) {
        if (DeviceUtils.isNetworkConnected()  && SessionStore.isLoggedIn(TCApplication.getInstance().getApplicationContext())) {
            List<NameValuePair> postDataList = new ArrayList();
            postDataList.add(new BasicNameValuePair("eventid", eventId));
            // The server receives the newest timestamp already stored for this event, or "0" when
            // the event has none.
            postDataList.add(new BasicNameValuePair("lastsynctimestamp", getLastSyncTimestamp(eventId)));

            String response = ApiClient.postRequest("scavengerhunt/get", postDataList);
            if (StringUtil.isNullOrBlank(response)) {
                DebugLog.log("Scavenger Hunt", "Scavenger hunt get failed : " + response);
                return "FAILED";
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The status is compared as a string; a missing or non-200 status stores
                    // nothing and ends as "FAILED".
                    if (jsonObject.optString("status").equals("200")) {
                        // When the response has no "data" array, the method only logs and still
                        // returns "SUCCESS", because the else branch falls through to that return.
                        JSONArray dataArray = jsonObject.optJSONArray("data");
                        if (dataArray != null && dataArray.length() >= 0) {
                            int dataArrayLength = dataArray.length();
                            try {
                                // endTransaction sits in finally so the transaction is closed even
                                // if a row throws. setTransactionSuccessful is reached only after
                                // every row has been processed; an exception goes to the outer
                                // catch and yields "FAILED".
                                DatabaseHelper.beginTransaction();
                                for (int i = 0; i < dataArrayLength; i++) {
                                    JSONObject dataObject = dataArray.optJSONObject(i);
                                    if (dataObject != null) {
                                        String timestamplastupdate = dataObject.optString("timestamplastupdate");
                                        String catalogId = dataObject.optString("catalogid");
                                        String userId = dataObject.optString("userid");

                                        // Records missing a timestamp, catalog id or user id are
                                        // skipped without a log entry.
                                        if (!StringUtil.isNullOrBlank(timestamplastupdate)
                                                && !StringUtil.isNullOrBlank(catalogId)
                                                && !StringUtil.isNullOrBlank(userId)) {

                                            String[] paramsArray = new String[]{catalogId, userId};
                                            ContentValues params = new ContentValues();
                                            params.put("timestamplastupdate", timestamplastupdate);
                                            // Tries an update first, keyed on catalog and user.
                                            // For example, a local pending row for catalog "C1"
                                            // and user "U1", still at "0", receives the server
                                            // timestamp. From then on uploadPendingItems no longer
                                            // selects it.
                                            int updatedRows = DatabaseHelper.updateWhereArgs("scavengerhuntscan", params, "catalogid =? AND userid =?", paramsArray);

                                            // No local row matched, so a new row is inserted.
                                            // params already holds the timestamp, and the scan
                                            // arrives here when it was made by that user
                                            // elsewhere.
                                            if (updatedRows <= 0) {
                                                params.put("email", dataObject.optString("email"));
                                                params.put("catalogid", catalogId);
                                                params.put("eventid", dataObject.optString("eventid"));
                                                params.put("userid", dataObject.optString("userid"));

                                                DatabaseHelper.insertRow("scavengerhuntscan", params);
                                            }
                                        }
                                    }
                                }
                                DatabaseHelper.setTransactionSuccessful();
                            } finally {
                                DatabaseHelper.endTransaction();
                            }
                        } else {
                            DebugLog.log("Scavenger Hunt", "Scavenger hunt get success : No record found");
                        }
                        return "SUCCESS";
                    }
                } catch (Exception e) {
                    DebugLog.log("Scavenger Hunt", "Error while scavenger hunt get : " + e.getMessage());
                }
                // Reached when the status is not "200" or when JSON parsing threw.
                return "FAILED";
            }
        } else {
            DebugLog.log("Scavenger Hunt", "Scavenger hunt get failed : " + "Internet not available or User not login");
        }
        return "FAILED";
    }

    /**
     * Takes the largest stored timestamp for the event, leaving out null and "0" pending rows,
     * with the ordering done by SQLite. It falls back to "0" when there are no rows or the column
     * has no value.
     */
    private String getLastSyncTimestamp(String eventId) {
        String strSQL = "SELECT timestamplastupdate FROM scavengerhuntscan WHERE timestamplastupdate > '0' AND timestamplastupdate IS NOT NULL AND eventid = ? ORDER BY timestamplastupdate DESC LIMIT 1";
        List<DataRecord> dataRecords = DatabaseHelper.rawQueryRows(strSQL, new String[]{String.valueOf(eventId)});
        if (dataRecords.size() == 0) return "0";
        return dataRecords.get(0).getTextOrDefault("timestamplastupdate", "0");
    }

    /**
     * After this, isExplanationImageShown returns false for the group, so the image counts as
     * unseen again.
     */
    public void resetExplanationImage(String groupId) {
        setExplanationImageShown(groupId, false);
    }

    // Uploads the scans that were not synced yet
    public void syncInBackground() {
        // The upload runs on the io scheduler, and the emitted false is ignored by the empty
        // subscriber.
        Observable.fromCallable(() -> {
            uploadPendingItems();
            return false;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                });
    }

    private void uploadPendingItems() {
        // Selects pending rows of every event, whether the timestamp is null or the text "0".
        List<DataRecord> pendingScans = DatabaseHelper.queryRowsArgs("scavengerhuntscan", "timestamplastupdate IS NULL OR timestamplastupdate =?", new String[]{"0"});
        for (DataRecord record : pendingScans) {
            DebugLog.log("Scavenger Hunt", "Syncing item : " + record.getText("catalogid"));
            // User id and email default to "", which makes postScan leave those fields out of the
            // request.
            postScan(record.getText("eventid"), record.getTextOrDefault("userid", ""), record.getTextOrDefault("email", ""), record.getText("catalogid"));
        }
    }

    /**
     * The local row is inserted before posting, so the scan survives a failed or offline post and
     * syncInBackground can resend it. postScan's request runs on the caller's thread.
     */
    void saveScan(String eventId, String catalogId) {
        String strUserId, strEmail;
        ContentValues values = new ContentValues();
        values.put("appid", AppConfig.appId);
        values.put("eventid", eventId);
        strEmail = SessionStore.getEmail(TCApplication.getInstance().getApplicationContext());
        // Only a logged-in session writes a userid column. Otherwise "" goes to postScan, and the
        // request carries just the email.
        if(SessionStore.isLoggedIn(TCApplication.getInstance().getApplicationContext())){
            strUserId = SessionStore.getUserId(TCApplication.getInstance().getApplicationContext());
            values.put("userid", strUserId);
        }else{
            strUserId = "";
        }
        values.put("email", strEmail);
        values.put("catalogid", catalogId);
        // "0" marks the row as pending. It keeps that value until downloadScavengerHunt writes a
        // server timestamp for the same catalog and user.
        values.put("timestamplastupdate", "0");

        DatabaseHelper.insertRow("scavengerhuntscan", values);
        postScan(eventId, strUserId, strEmail, catalogId);
    }

    private void postScan(String eventId, String userId, String email, String catalogId) {
        if (!DeviceUtils.isNetworkConnected()) {
            DebugLog.log("Scavenger Hunt", "Scavenger hunt add failed : Internet not available");
        } else {
            List<NameValuePair> postDataList = new ArrayList();
            // Each post gets a fresh random id, so resending the same scan sends a different id.
            postDataList.add(new BasicNameValuePair("id", UUID.randomUUID().toString()));
            postDataList.add(new BasicNameValuePair("appid", AppConfig.appId));
            postDataList.add(new BasicNameValuePair("eventid", eventId));
            if(!StringUtil.isNullOrBlank(userId))
                postDataList.add(new BasicNameValuePair("userid", userId));
            if(!StringUtil.isNullOrBlank(email))
                postDataList.add(new BasicNameValuePair("email", email));

            postDataList.add(new BasicNameValuePair("catalogid", catalogId));

            // The outcome is only logged, and no local row changes here whatever the response.
            try {
                String response = ApiClient.postRequest("scavengerhunt/add", postDataList);
                if (StringUtil.isNullOrBlank(response)) {
                    DebugLog.log("Scavenger Hunt", "Scavenger hunt add failed : " + response);
                } else {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("status").equals("200")) {
                        DebugLog.log("Scavenger Hunt", "Scavenger hunt add success added : " + catalogId);
                    }
                }
            } catch (Exception e) {
                DebugLog.log("Scavenger Hunt", "Error while scavenger hunt add : " + e.getMessage());
            }
        }
    }

    /**
     * Looks for the value among metavalues named 'Scancode' or 'scancode' on catalog items of the
     * group. The scan table is left-joined, so an unscanned item comes back with no timestamp.
     * With no match, the returned item has only value set and a null id. Only the first matching
     * row is used.
     */
    public HuntItem findItemByScancode(String groupId, String value) {
        String strSQL = "SELECT metavalues.parentId, metavalues.value, scavengerhuntscan.timestamplastupdate FROM metavalues INNER JOIN catalog ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id INNER JOIN groupitems ON groupitems.itemid == catalog.id LEFT JOIN scavengerhuntscan ON scavengerhuntscan.catalogid == metavalues.parentId WHERE LOWER(groupitems.itemtable) == 'catalog' AND groupitems.groupid == ? AND metavalues.value == ? AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')";
        List<DataRecord> dataRecords = DatabaseHelper.rawQueryRows(strSQL, new String[]{groupId, value});
        if (dataRecords.isEmpty()) {
            HuntItem huntItem = new HuntItem();
            huntItem.value = value;
            return huntItem;
        }
        return new HuntItem(dataRecords.get(0).values.get("parentId"), 0, "", value, "", dataRecords.get(0).values.get("timestamplastupdate"));
    }

    /**
     * When the group has child groups, they are returned as entries with empty value and timestamp
     * "0". Otherwise the group's catalog items of type 'scavengerhunt' are returned with their
     * scancode and scan timestamp. Both lists sort by order_value +0, which forces a numeric
     * comparison so "10" sorts above "9", and then by name ignoring case.
     */
    List<HuntItem> getItemsForGroup(String groupId) {
        List<HuntItem> items = new ArrayList();
        List<DataRecord> dataRecords = DatabaseHelper.queryRowsOrdered("groups", "parentid", groupId, "order_value +0 DESC, name COLLATE NOCASE");
        if (dataRecords.size() > 0) {
            hasGroups = true;
            for (DataRecord dataRecord : dataRecords) {
                items.add(new HuntItem(dataRecord.getText("id"), 1, dataRecord.getText("name"), "", dataRecord.getTextOrDefault("imageurl", ""), "0"));
            }
        } else {
            String strSQL = "SELECT catalog.*, metavalues.value, scavengerhuntscan.timestamplastupdate FROM catalog INNER JOIN groupitems ON groupitems.itemid == catalog.id LEFT JOIN scavengerhuntscan ON scavengerhuntscan.catalogid == catalog.id LEFT JOIN metavalues ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')WHERE LOWER(groupitems.itemtable) == 'catalog' AND groupitems.groupid == ? AND catalog.type = 'scavengerhunt' ORDER BY catalog.order_value +0 DESC, catalog.name COLLATE NOCASE";
            List<DataRecord> results = DatabaseHelper.rawQueryRows(strSQL, new String[]{String.valueOf(groupId)});
            for (DataRecord result : results) {
                // Empty-string defaults cover items with no scancode metavalue or no scan row,
                // since both are left joins.
                items.add(new HuntItem(result.getText("id"), 0, result.getTextOrDefault("name", ""), result.getTextOrDefault("value", ""), "", result.getTextOrDefault("timestamplastupdate", "")));
            }
        }
        return items;
    }

    boolean hasGroups() {
        return hasGroups;
    }

    /**
     * Counts pending rows (null or "0" timestamp) through countQueryArgs, across all events when
     * eventId is blank.
     */
    public int deleteUnsynced(String eventId) {
        String whereClause;
        String[] whereArgs;
        if(StringUtil.isNullOrBlank(eventId)) {
            whereClause = " timestamplastupdate IS NULL OR timestamplastupdate = ? ";
            whereArgs = new String[] { "0" };
        } else {
            // The parentheses keep the OR inside the event filter. Without them, any event's "0"
            // rows would match as well.
            whereClause = "eventid =? AND (timestamplastupdate IS NULL OR timestamplastupdate = ?) ";
            whereArgs = new String[] { eventId, "0" };
        }
        return DatabaseHelper.countQueryArgs("scavengerhuntscan", whereClause, whereArgs);
    }

    /**
     * Compares two counts: catalog items of type 'scavengerhunt' in the group that have a scancode
     * metavalue, against scan rows whose catalog id is in the group. A group with no items and no
     * scans gives 0 == 0, which returns true.
     */
    boolean isGroupFullyScanned(String groupId) {
        String sql= "SELECT count(*) FROM catalog INNER JOIN groupitems ON groupitems.itemid == catalog.id INNER JOIN metavalues ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id WHERE groupitems.groupid = ? AND catalog.type = 'scavengerhunt' AND LOWER(groupitems.itemtable) == 'catalog' AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode') ORDER BY catalog.order_value +0 DESC, catalog.name COLLATE NOCASE";
        int totalItems = DatabaseHelper.queryInt(sql, new String[]{String.valueOf(groupId)});
        // Counts scan rows of every user and event, matching them to the group only through
        // groupitems.
        int scannedItems = DatabaseHelper.queryInt("select count(*) from scavengerhuntscan INNER JOIN groupitems ON groupitems.itemid == scavengerhuntscan.catalogid WHERE groupitems.groupid == ?", new String[]{String.valueOf(groupId)});
        return totalItems == scannedItems;
    }
}
