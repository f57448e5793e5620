package com.melvovio.app.modules.forms;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages form download and submission.
 * */
public class FormSubmitter implements BackgroundTaskUtil.TaskCallback {

    private static final String TAG = "Form";
    private static final String TASK_FORM_SUBMISSION = "TASK_FORM_SUBMISSION";

    /**
     * Retries every row in formsubmissionV1 whose submitted flag is "0", for all events, not only
     * the current one. A row is marked submitted when the server reply carries status "1" or
     * reports it as already submitted; rows that fail to post stay pending for the next run.
     */
    private void submitPendingForms(Context ctx) {
        List<DataRecord> l = DatabaseHelper
                .queryRows("formsubmissionV1", "submitted", "0");
        if (l != null && !l.isEmpty()) {
            String eventid;
            String deviceid;
            String formid;
            String linkedObjectId;
            String launchid;
            String anonymous;
            JSONArray data;
            for (DataRecord dr : l) {

                eventid = dr.getText("eventid");
                deviceid = dr.getText("deviceId");
                formid = dr.getText("formid");
                anonymous = dr.getText("anonymous");

                try {
                    // formData holds the JSON array of fields saved with the row. If it does not
                    // parse, the row is skipped and stays pending.
                    data = new JSONArray(dr.getText("formData"));

                    int count = data.length();
                    if (count > 0) {
                        JSONObject object = null;
                        for (int iIndex = 0; iIndex < count; iIndex++) {
                            try {
                                object = data.optJSONObject(iIndex);
                                if (object != null) {
                                    // Fields flagged KEY_FORM_ENCODE_FIELD_VALUE have their value
                                    // Base64-encoded through ImageUtil before sending. The flag is
                                    // removed only when a non-blank value was encoded, so a blank
                                    // flagged value goes out unchanged with the flag still set.
                                    if (object.optBoolean(
                                            "KEY_FORM_ENCODE_FIELD_VALUE",
                                            false)) {
                                        String fieldValue = object.optString(
                                                "value", "");
                                        if (!StringUtil
                                                .isNullOrBlank(fieldValue)) {
                                            fieldValue = ImageUtil
                                                    .encodeBase64(fieldValue);
                                            object.put("value", fieldValue);
                                            object.remove("KEY_FORM_ENCODE_FIELD_VALUE");
                                        }
                                    }

                                }

                            } catch (JSONException e1) {
                                DebugLog.w(TAG, "Error while adding form data : "
                                        + e1.getMessage());
                            }
                        }
                    }

                } catch (JSONException e) {
                    data = null;
                    DebugLog.w(TAG,
                            "Error while getting pending submission : " + e.getMessage());
                    continue;
                }
                linkedObjectId = dr.getText("linkedObjectId");
                launchid = dr.getText("launcherid");

                // postFormToServer returns either a JSONObject or null, so the instanceof check
                // also covers the null case.
                Object res = postFormToServer(ctx, eventid, formid, data,
                        deviceid, launchid, linkedObjectId, anonymous);
                if (res != null && res instanceof JSONObject) {
                    JSONObject obj = (JSONObject) res;
                    // postFormToServer reports success as "1". The "Already Submitted" reply uses
                    // "0", and that row is marked submitted as well.
                    boolean sent = obj.optString("status", "0").equals("1");
                    if (sent || "Already Submitted".equals(obj.optString("error", ""))) {
                        if (sent) {
                        Analytics.eventTracker
                                .track("submittedform",
                                        "form",
                                        formid,
                                        new BasicNameValuePair(
                                                "userid",
                                                SessionStore.getUserId(TCApplication.getInstance().getApplicationContext())),
                                        new BasicNameValuePair("source", "Network"));
                        }

                        ContentValues cv = new ContentValues();
                        cv.put("submitted", "1");
                        // Rows are matched by their own id, which saveSubmission builds as formId
                        // plus "_" plus the time in milliseconds.
                        DatabaseHelper.updateWhereArgs("formsubmissionV1", cv,
                                "id=?", new String[]{dr.getText("id")});
                    }
                }

            }
        } else {
            DebugLog.w(TAG, "No pending submission found");
        }
    }

    /**
     * Submits the form data to server
     *
     * @param ctx               The context.
     * @param formId            The form id of the form.
     * @param formData          The form data to be submitted.
     * @param linkedObjectId    The object id associated with form
     * @param isAnonymousSubmit Anonymous submit of form
     * @return An {@link Object} which is a JSONObject containing the status of
     * submission
     */
    public Object submitForm(Context ctx, String formId,
                             final HashMap<Integer, JSONArray> formData, String launchId,
                             String linkedObjectId, final String isAnonymousSubmit) {
        // A blank form id or empty field map returns null without any network call, which callers
        // treat the same as a failed submit.
        if (StringUtil.isNullOrBlank(formId)) {
            return null;
        }
        if (formData == null || formData.isEmpty()) {
            return null;
        }

        JSONArray dat = new JSONArray();

        // All field arrays are flattened into one array in HashMap key order. That order is not
        // the numeric order of the keys.
        Iterator<Integer> itr = formData.keySet().iterator();
        boolean runLoop = itr.hasNext();
        JSONArray d = null;
        int count = 0;

        Integer caption = null;
        JSONObject jObject = null;
        // runLoop is refreshed before every continue and at the end of each pass. Skipping that
        // update would spin forever on a null entry.
        while (runLoop) {
            caption = itr.next();

            d = formData.get(caption);
            if (d == null) {
                runLoop = itr.hasNext();
                continue;
            }

            count = d.length();
            if (count > 0) {

                for (int iIndex = 0; iIndex < count; iIndex++) {
                    try {

                        // getJSONObject throws on non-object entries. That entry is logged and
                        // skipped, and the rest of the array is still sent.
                        jObject = d.getJSONObject(iIndex);
                        if (jObject.optBoolean(
                                "KEY_FORM_ENCODE_FIELD_VALUE",
                                false)) {
                            String fieldValue = jObject.optString("value", "");
                            // A flagged field with a blank value is dropped from the payload
                            // entirely, because continue skips the dat.put below.
                            if (StringUtil.isNullOrBlank(fieldValue)) {
                                continue;
                            } else {
                                fieldValue = ImageUtil.encodeBase64(fieldValue);
                                jObject.put("value", fieldValue);
                                jObject.remove("KEY_FORM_ENCODE_FIELD_VALUE");
                            }

                        }

                        dat.put(jObject);
                    } catch (JSONException e1) {
                        DebugLog.w(TAG, "Error while adding form data : "
                                + e1.getMessage());
                    }
                }
            }

            runLoop = itr.hasNext();
        }

        // The event id, device id and language always come from the current event and device,
        // never from the caller.
        return postFormToServer(ctx, EventManager.getInstance().getEventId(), formId, dat,
                EmailSettings.getDeviceId(ctx), launchId, linkedObjectId,
                isAnonymousSubmit);
    }

    /**
     * Clears the sticky values related to current form.
     *
     * @param ctx The context
     */
    public void clearStickyValues(Context ctx) {
        // Clears only the preference file for the current app id and event id. Sticky values
        // stored under other events are kept.
        getFormPrefs(ctx).edit().clear().commit();
    }

    /**
     * Gets the sticky value related to given form field(identified by
     * stickyKey)
     *
     * @param ctx        The context
     * @param stickyKey  The sticky key for form field
     * @return A string value, empty if no sticky value present
     */
    public String getStickyValue(Context ctx, String stickyKey) {
        SharedPreferences pref = getFormPrefs(ctx);
        // Keys carry the "stickyvalue_" prefix that saveStickyValues writes. A missing key returns
        // "".
        return pref.getString("stickyvalue_" + stickyKey, "");
    }

    private static SharedPreferences getFormPrefs(Context ctx) {
        String appid = AppConfig.appId;
        String eventid = EventManager.getInstance().getEventId();
        // The preference file name is "Form_" + appId + "_" + eventId, so each event gets its own
        // sticky values. For example, app 12 and event 7 give "Form_12_7".
        SharedPreferences pref = ctx.getSharedPreferences("Form_" + appid + "_"
                        + eventid,
                Context.MODE_PRIVATE);
        return pref;
    }

    /**
     * Gets the form for for given linked object Id.
     * <p>
     * Fetches the form from server and saves it to database; when the server
     * gives no form data, the form stored in database is returned.
     *
     * @param ctx            The context
     * @param linkedObjectId The linked object Id associated with form
     * @return A {@link DataRecord} which contains form data
     */
    public DataRecord getFormByLinkedObject(Context ctx, String linkedObjectId) {

        if (StringUtil.isNullOrBlank(linkedObjectId)) {
            return null;
        }

        // Check database for form
        DataRecord dr = null;
        dr = DatabaseHelper.getFirstRowArgs("forms", "linkedObjectId=?", new String[]{linkedObjectId});
        // When no form row has this linkedObjectId, the form is found through the linked object's
        // destinationitemid. Both lookups dereference their results without null checks, so
        // getFirstRow is relied on to return a record rather than null.
        if (dr == null || !dr.hasValue("id")) {
            // Look up the form through the linked object's destination item
            DataRecord lDr = DatabaseHelper.getFirstRow(
                    "linkedobject", "id", linkedObjectId);

            dr = DatabaseHelper.getFirstRow("forms", "id",
                    lDr.getText("destinationitemid"));
        }
        // The submission check runs only for a known form that does not allow multiple
        // submissions. The column name "allowmutliplesubmissions" is spelled as in the table; a
        // missing value counts as "no".
        if (dr.hasValue("id") && !dr.getTextOrDefault("allowmutliplesubmissions", "no").equals(
                "yes")) {
            // No Multi submission allow for form. Check for submitted
            // forms
            String regid = SessionStore.getRegistrantId(ctx);
            String[] selArgs;
            String selection;
            // Without a registrant id, only submissions stored with a NULL registrantid count.
            // saveSubmission leaves that column unset in the same case, so the two match.
            if (StringUtil.isNullOrBlank(regid)) {
                selection = "eventid=? AND linkedObjectId=? AND registrantid IS NULL";
                selArgs = new String[]{EventManager.getInstance().getEventId(),
                        linkedObjectId};

            } else {
                selArgs = new String[]{EventManager.getInstance().getEventId(),
                        linkedObjectId, regid};
                selection = "eventid=? AND linkedObjectId=? AND registrantid=?";
            }

            DataRecord dr1 = DatabaseHelper.getFirstRowArgs("formsubmissionV1", selection,
                    selArgs);
            // Already submitted for this form
            if (dr1.hasValue("formid")) {
                // The caller receives a record holding only KEY_ALREADY_SUBMITTED, with no form
                // columns. No server fetch is made in this case.
                dr = new DataRecord();
                dr.values.put("KEY_ALREADY_SUBMITTED", "1");
                return dr;
            }
        }

        // Get form from server using linked object Id.
        JSONObject oFormData = fetchFormDetails(ctx,
                new BasicNameValuePair("linkedobjectid", linkedObjectId));
        // If the server gives no data, the fallback uses the database: first by linkedObjectId,
        // then through the linked object's destination item.
        if (oFormData == null) {
            // Un able to get form data from server.Check for offline
            // form in DB.
            dr = DatabaseHelper.getFirstRow("forms",
                    "linkedObjectId", linkedObjectId);
            if (dr != null && dr.hasValue("id")) {
                return dr;
            }
            DataRecord lDr = DatabaseHelper.getFirstRow(
                    "linkedobject", "id", linkedObjectId);

            return DatabaseHelper.getFirstRow("forms", "id",
                    lDr.getText("destinationitemid"));
        }
        // Save Form data
        boolean result = parseFormResponse(oFormData, "", linkedObjectId);
        if (!result) {
            return null;
        }
        return DatabaseHelper.getFirstRow("forms", "linkedObjectId",
                linkedObjectId);

    }

    private void saveFormScreens(JSONArray formScreens) {
        String formId = null;
        ArrayList<String> ids = new ArrayList<String>();
        JSONObject dt = null;

        int scount = (formScreens == null ? 0 : formScreens.length());

        for (int iIndex = 0; iIndex < scount; iIndex++) {

            dt = formScreens.optJSONObject(iIndex);
            if (dt == null) {
                continue;
            }

            formId = dt.optString("formid");

            // Old screens for a form id are deleted only once per response, the first time that id
            // appears. Deleting again for each screen would remove rows already saved from this
            // same response.
            if (!ids.contains(formId)) {

                // Delete old data from db.
                DatabaseHelper.deleteRowsArgs("formscreens", "formid=?",
                        new String[]{formId});
                ids.add(formId);
            }

            try {
                // The sortorder value is copied into order_value before saving. A missing
                // sortorder gives "".
                dt.put("order_value", dt.optString("sortorder"));
            } catch (JSONException excep) {
                DebugLog.w(TAG, "Error while parsing form screen data");
            }

            JsonSyncParser.saveObject("formscreens", dt);
        }
    }

    /**
     * Posts the form fields to server and stores the submission when the
     * server accepts it or reports it as already submitted.
     *
     * @return A JSONObject with the submission status, or null on failure
     */
    private Object postFormToServer(Context ctx, String eid, String formId,
                                    JSONArray fieldData, String did, final String launcherId,
                                    String linkedObjectId, String anonymousSubmission) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("eventid", eid));
        params.add(new BasicNameValuePair("deviceid", did));
        params.add(new BasicNameValuePair("formid", formId));
        // If fieldData is null, toString throws
        // NullPointerException. That exception is outside the try block and propagates to the
        // caller.
        params.add(new BasicNameValuePair("fields", fieldData.toString()));
        // lang is added as a ParcelableNameValuePair here, while the other parameters use
        // BasicNameValuePair.
        params.add(new ParcelableNameValuePair("lang", EmailSettings.resolveLanguage(ctx, EventManager.getInstance().getEventId())));
        if (!StringUtil.isNullOrBlank(linkedObjectId)) {
            params.add(new BasicNameValuePair("linkedobjectid", linkedObjectId));
        }

        params.add(new BasicNameValuePair("anonymous", anonymousSubmission));

        String result = null;
        // When offline, result stays null and the method returns null, so the caller treats it as
        // a failure.
        if (DeviceUtils.isNetworkConnected()) {
            result = ApiClient.requestWithContext("form/submit", params, ctx);
        }
        DebugLog.w(TAG, "Submit form response : " + result);
        try {
            if (!StringUtil.isNullOrBlank(result)) {
                JSONObject jObject1 = new JSONObject(result);
                String status = jObject1.optString("status", "");
                // The server uses "200" and "400" as status strings. These are mapped to the "1"
                // and "0" statuses that callers check.
                if (status.equals("200")) {
                    // Form submitted.
                    final String submitId = jObject1.optString("data");
                    // Save submission data in DB
                    JSONObject jObject = new JSONObject();

                    // A local row with submitted "1" is stored only when the server returns a
                    // non-blank submission id.
                    if (!StringUtil.isNullOrBlank(submitId)) {
                        saveSubmission(ctx, formId, null, launcherId,
                                linkedObjectId, submitId, "1",
                                anonymousSubmission);
                    }

                    jObject.put("status", "1");
                    return jObject;

                } else if (status.equals("400")) {
                    // Error
                    String errorMsg = jObject1.optString("error", "");
                    // The exact server error text is compared. A duplicate is recorded locally as
                    // submitted, so later form loads will report KEY_ALREADY_SUBMITTED.
                    if ("Multiple submission not allowed.".equals(errorMsg)) {
                        // Already Submitted by this device for this user
                        // Save submission data in DB
                        saveSubmission(ctx, formId, null, launcherId,
                                linkedObjectId, "", "1",
                                anonymousSubmission);

                        JSONObject jObject = new JSONObject();
                        jObject.put("status", "0");
                        jObject.put("error", "Already Submitted");
                        return jObject;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.w(TAG, "Error while submitting form : " + e.getMessage());
        }

        return null;
    }

    private void saveFormFields(JSONArray fields) {

        String formidscreen = null;
        ArrayList<String> ids = new ArrayList<String>();
        JSONObject dt = null;
        int scount = (fields == null ? 0 : fields.length());

        for (int iIndex = 0; iIndex < scount; iIndex++) {

            dt = fields.optJSONObject(iIndex);
            if (dt == null) {
                continue;
            }

            formidscreen = dt.optString("formscreenid");

            // Same once-per-id delete as for screens, keyed here by formscreenid.
            if (!ids.contains(formidscreen)) {
                // Delete old data from db.
                DatabaseHelper.deleteRowsArgs("formfields",
                        "formscreenid=?", new String[]{formidscreen});
                ids.add(formidscreen);
            }

            try {
                dt.put("order_value", dt.optString("sortorder"));
            } catch (JSONException excep) {
                DebugLog.w(TAG, "Error while parsing form field data");
            }

            JsonSyncParser.saveObject("formfields", dt);
        }
    }

    private void saveForm(JSONObject form, String launcherid,
                          String linkedObjectId) {
        try {
            // A failed put is ignored, and the form is still saved without linkedObjectId.
            form.put("linkedObjectId", linkedObjectId);
        } catch (JSONException e) {
        }
        // If the response has no "form" object, form is null. The put then throws
        // NullPointerException, which parseFormResponse catches and reports as false.
        JsonSyncParser.saveObject("forms", form);
    }

    /**
     * Gets the Form data for given launcher identifier. Fetches from server
     * and falls back to database when the server gives no form data. Also
     * checks if form is already submitted and adds key
     * KEY_ALREADY_SUBMITTED to DataRecord which is returned as result.
     *
     * @param ctx        The context.
     * @param launcherid The launcher id associated with form.
     * @return A DataRecord containing form data
     */
    public DataRecord getFormForLauncher(Context ctx, String launcherid) {
        if (StringUtil.isNullOrBlank(launcherid)) {
            return null;
        }

        // Check for if same form is submitted previously.
        boolean dataExists = false;
        DataRecord dr = null;
        dr = DatabaseHelper.getFirstRowArgs("forms", "launcherid=?",
                new String[]{launcherid});
        // Unlike getFormByLinkedObject, the cached row is read directly here, with no null check
        // before hasValue.
        if (dr.hasValue("id") && !dr.getTextOrDefault("allowmutliplesubmissions", "no").equals(
                "yes")) {
            // No Multi submission allow for form. Check for submitted
            // forms
            String regid = SessionStore.getRegistrantId(ctx);
            String[] selArgs;
            String selection;
            if (StringUtil.isNullOrBlank(regid)) {
                selection = "eventid=? AND launcherid=? AND registrantid IS NULL";
                selArgs = new String[]{EventManager.getInstance().getEventId(),
                        launcherid};

            } else {
                selArgs = new String[]{EventManager.getInstance().getEventId(),
                        launcherid, regid};
                selection = "eventid=? AND launcherid=? AND registrantid=?";
            }

            DataRecord dr1 = DatabaseHelper.getFirstRowArgs("formsubmissionV1", selection,
                    selArgs);
            // Already submitted for this form
            if (dr1.hasValue("formid")) {
                // In this path the form is still returned, with KEY_ALREADY_SUBMITTED added,
                // rather than being replaced by a marker-only record.
                dataExists = true;
            }
        }

        // Get form from server using launcher id.
        JSONObject oFormData = fetchFormDetails(ctx,
                new BasicNameValuePair("launcherid", launcherid));
        if (oFormData == null) {
            // Un able to get form data from server.Check for offline
            // form in DB.
            dr = DatabaseHelper.getFirstRow("forms", "launcherid",
                    launcherid);
            if (dataExists) {
                dr.values.put("KEY_ALREADY_SUBMITTED", "1");
            }
            return dr;
        }
        // Save Form data
        boolean result = parseFormResponse(oFormData, launcherid, "");
        if (!result) {
            return null;
        }
        dr = DatabaseHelper.getFirstRow("forms", "launcherid",
                launcherid);
        if (dataExists) {
            dr.values.put("KEY_ALREADY_SUBMITTED", "1");
        }
        return dr;
    }

    /**
     * @param ctx           The context
     * @param formDataparam The parameter used to get form data
     * @return A JSONObject which represents form data
     */
    private JSONObject fetchFormDetails(Context ctx,
                                        BasicNameValuePair formDataparam) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(formDataparam);
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        // lang is sent twice, once as BasicNameValuePair and once as ParcelableNameValuePair, with
        // the same value.
        params.add(new BasicNameValuePair("lang", EmailSettings.resolveLanguage(ctx, EventManager.getInstance().getEventId())));
        params.add(new ParcelableNameValuePair("lang", EmailSettings.resolveLanguage(ctx, EventManager.getInstance().getEventId())));
        String result = null;
        if (DeviceUtils.isNetworkConnected()) {
            result = ApiClient.requestWithContext("form/get", params, ctx);
        }
        DebugLog.w(TAG, "Get form response : " + result);
        try {
            if (!StringUtil.isNullOrBlank(result)) {
                JSONObject jObject = new JSONObject(result);
                String status = jObject.optString("status", "");
                // Only status "200" yields data. A missing "data" object also returns null, which
                // triggers the database fallback.
                if (status.equals("200")) {
                    // Form Data returned
                    return jObject.optJSONObject("data");
                }
            }
        } catch (Exception e) {
            DebugLog.w(TAG, "Error while getting form details : "
                    + e.getMessage());
        }

        return null;
    }

    /**
     * Parses the response received for form details to save form data to
     * database
     *
     * @param oFormData The form response
     * @return true if no error reported and form data successfully saved to DB.
     * <br/> false otherwise
     */
    private boolean parseFormResponse(JSONObject oFormData, String launcherid,
                                      String linkedObjectId) {
        try {
            // Save order is form, then screens, then fields, then options. Any exception stops the
            // rest and returns false, leaving earlier steps already written.
            saveForm(oFormData.optJSONObject("form"), launcherid,
                    linkedObjectId);

            saveFormScreens(oFormData.optJSONArray("formscreens"));

            saveFormFields(oFormData.optJSONArray("formfields"));

            saveFormOptions(oFormData.optJSONArray("formfieldoptions"));
            return true;

        } catch (Exception excep) {
            DebugLog.w(TAG, "Error while parsing form response : " + excep.getMessage());
        }

        return false;

    }

    private void saveFormOptions(JSONArray fields) {
        JSONObject dt = null;
        String formidoption = null;
        ArrayList<String> ids = new ArrayList<String>();
        int count = (fields == null ? 0 : fields.length());
        for (int iIndex = 0; iIndex < count; iIndex++) {

            dt = fields.optJSONObject(iIndex);

            if (dt == null) {
                continue;
            }

            formidoption = dt.optString("formfieldid");

            // Old options are deleted once per formfieldid, the first time that id appears in this
            // response.
            if (!ids.contains(formidoption)
                    ) {
                // Delete old data from db
                DatabaseHelper.deleteRowsArgs("formfieldoptions",
                        "formfieldid=?", new String[]{formidoption});
                ids.add(formidoption);
            }

            JsonSyncParser.saveObject("formfieldoptions", dt);
        }
    }

    public void saveSubmission(Context ctx, String formId,
                               HashMap<Integer, JSONArray> formData, String launcherId,
                               String linkedObjectId, String submitId, String isSUbmitted,
                               String anonymousSubmit) {
        // The id is made unique by the millisecond clock. A second save of the same form within
        // one millisecond produces the same id, which takes the update branch below.
        String id = formId + "_" + System.currentTimeMillis();
        String[] vals;
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("eventid", EventManager.getInstance().getEventId());
        cv.put("deviceId", EmailSettings.getDeviceId(ctx));
        cv.put("formid", formId);
        cv.put("submitted", isSUbmitted);
        cv.put("anonymous", anonymousSubmit);

        // Field arrays are stored as they are, without the Base64 step. submitPendingForms encodes
        // them when it sends them.
        if (!(formData == null || formData.isEmpty())) {

            JSONArray dat = new JSONArray();

            Iterator<Integer> itr = formData.keySet().iterator();
            boolean runLoop = itr.hasNext();
            Integer caption = null;
            JSONObject jObject = null;
            JSONArray d = null;
            int count = 0;
            while (runLoop) {
                caption = itr.next();

                d = formData.get(caption);
                if (d == null) {
                    runLoop = itr.hasNext();
                    continue;
                }

                count = d.length();
                if (count > 0) {

                    for (int iIndex = 0; iIndex < count; iIndex++) {
                        try {
                            jObject = d.getJSONObject(iIndex);

                            dat.put(jObject);
                        } catch (JSONException e1) {
                            DebugLog.w(TAG,
                                    "Error while adding form data : "
                                            + e1.getMessage());
                        }
                    }
                }

                runLoop = itr.hasNext();
            }

            cv.put("formData", dat.toString());
        }
        if (!StringUtil.isNullOrBlank(launcherId)) {
            cv.put("launcherid", launcherId);
        }
        if (!StringUtil.isNullOrBlank(linkedObjectId)) {
            cv.put("linkedObjectId", linkedObjectId);
        }

        if (!StringUtil.isNullOrBlank(submitId)) {
            cv.put("submitId", submitId);
        }

        String regid = SessionStore.getRegistrantId(ctx);
        if (!StringUtil.isNullOrBlank(regid)) {
            cv.put("registrantid", regid);
        }

        // Because the id is always new, the lookup normally finds nothing, and a new row is
        // inserted.
        vals = new String[]{formId, id};
        DataRecord dr = DatabaseHelper.getFirstRowArgs(
                "formsubmissionV1", "formid=? AND id =?", vals);
        if (dr.hasValue("formid")) {
            DatabaseHelper.updateWhereArgs("formsubmissionV1", cv,
                    "formid=? AND id =?", vals);
        } else {
            DatabaseHelper.insertRow("formsubmissionV1", cv);
        }

    }

    /**
     * Queues a lead form's answers for the scanned lead in formsubmission, from where
     * FormSubmitThread sends them to leadform/submit.
     */
    public void saveLeadSubmission(String formId, HashMap<Integer, JSONArray> formData, String leadCode) {
        JSONArray dat = new JSONArray();
        for (JSONArray answers : formData.values()) {
            for (int iIndex = 0; iIndex < answers.length(); iIndex++) {
                dat.put(answers.opt(iIndex));
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("id", formId + "_" + System.currentTimeMillis());
        cv.put("eventid", EventManager.getInstance().getEventId());
        cv.put("formid", formId);
        cv.put("json", dat.toString());
        cv.put("leadcode", leadCode);
        DatabaseHelper.insertRow("formsubmission", cv);
    }

    public void scheduleSubmission(Context ctx) {
        // Only one submission task runs at a time. A request made while one is running is dropped,
        // not queued.
        if (BackgroundTaskUtil.isTaskRunning(TASK_FORM_SUBMISSION)) {
            DebugLog.w(TAG, "Form submission is already in progress");
        } else {
            // The application context is passed as the task parameter, and performTask requires
            // it to be a Context.
            BackgroundTaskUtil.runTaskNoProgress(this,
                    TASK_FORM_SUBMISSION, ctx.getApplicationContext());
        }
    }

    public void saveStickyValues(Context ctx, HashMap<String, String> values) {
        Set<String> keys = values.keySet();
        SharedPreferences pref = getFormPrefs(ctx);
        SharedPreferences.Editor edit = pref.edit();
        String key;
        for (String sKey : keys) {

            key = "stickyvalue_" + sKey;
            edit.putString(key, values.get(sKey));
        }
        // commit writes synchronously and replaces existing keys. Keys absent from values are left
        // as they are.
        edit.commit();
    }

    /**
     * Gets the number of pending submissions. Helps in getting pending
     * submissions for current event
     *
     * @return An integer .
     */
    public int getPendingCount() {
        // Counts only pending rows for the current event. Without an event id it returns 0.
        if (StringUtil.isNullOrBlank(EventManager.getInstance().getEventId())) {
            return 0;
        }

        List<DataRecord> l = DatabaseHelper.queryRowsArgs(
                "formsubmissionV1", "submitted=? AND eventid=?", new String[]{
                        "0", EventManager.getInstance().getEventId()});
        return l.size();
    }

    @Override
    public Object performTask(String task_name, Object param) {
        if (param instanceof Context) {
            submitPendingForms((Context) param);
        }
        return null;
    }

    @Override
    public void postTask(String task_name, Object res) {

    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public void preTask(String task_name) {

    }

    @Override
    public void cancelTask(String task_name, Object res) {

    }

}
