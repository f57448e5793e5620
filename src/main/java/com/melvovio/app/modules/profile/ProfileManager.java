/*
 * Sends profile changes to the server and switches push on or off for the current event.
 * Registrant edits and metavalue updates each run on a new Thread, so their callers return at
 * once. Registrant results come back to a ProfileUpdateListener on the activity's UI thread.
 * enablePush and disablePush instead wait on the API request in the calling thread, and they look
 * up the stored push token row by the current event id. They record the outcome through PushUtil
 * only when the JSON reply has status "200", and disablePush also asks PubNub to drop this
 * device's push registrations.
 */
package com.melvovio.app.modules.profile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushRemoveAllChannelsResult;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager {

    /**
     * Returns immediately after starting the worker thread; the listener later gets a single
     * callback, since each path through RegistrantUpdater.run posts either onSuccess or onFailure
     * once.
     */
    public static void updateRegistrant(ProfileUpdateListener listener,
                                        Activity activity,
                                        String registrantId,
                                        String extra,
                                        String firstName,
                                        String name,
                                        String company,
                                        String function,
                                        String email,
                                        String phoneNr,
                                        String description,
                                        String country,
                                        String imageUrl,
                                        File profilePicture) {
        new RegistrantUpdater(listener, activity, registrantId, extra, firstName, name, company, function, email, phoneNr, description, country, imageUrl, profilePicture).start();
    }

    /**
     * Returns true only when a push token row exists for the current event and the server replies
     * with status "200". A blank reply, any other status or unparsable JSON returns false, and
     * only the success path marks the event enabled in PushUtil.
     */
    public static boolean enablePush() {
        DataRecord pushtoken = DatabaseHelper.getFirstRow("pushtoken", "eventid", EventManager.getInstance().getEventId());
        // Without a stored token there is nothing to register, so no request is sent.
        if (!pushtoken.hasValue("id")) {
            AppConfig.DebugLog.log("Profile", "Enable push failed : Push Token not found");
            return false;
        }

        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("id", pushtoken.getText("id")));
        pairs.add(new BasicNameValuePair("appid", AppConfig.appId));
        // No Activity is passed in, so the device id and the request use the application context.
        pairs.add(new BasicNameValuePair("deviceid", EmailSettings.getDeviceId(TCApplication.getInstance().getApplicationContext())));
        pairs.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        pairs.add(new BasicNameValuePair("os", "android"));


        String s = ApiClient.requestWithContext("push/enable", pairs, TCApplication.getInstance().getApplicationContext());

        AppConfig.DebugLog.log("Profile", "Enable push response : " + s);
        if (!StringUtil.isNullOrBlank(s)) {
            try {

                JSONObject jso = new JSONObject(s);
                // optString returns "" for a missing status, so a reply such as {"data":"ok"}
                // fails the comparison instead of throwing.
                if (jso.optString("status").equals("200")) {
                    PushUtil.setEventEnabled(EventManager.getInstance().getEventId(), true);
                    AppConfig.DebugLog.log("Profile", "Enable push Success");
                    return true;
                }
            } catch (JSONException e) {
                AppConfig.DebugLog.log("Profile", "Error while performing enable push : " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns false, and leaves PubNub untouched, unless a token row exists and the server answers
     * with status "200". After that the local flag is cleared and the method returns true whatever
     * happens in the PubNub step, whose async callbacks ignore their results.
     */
    public static boolean disablePush(Activity activity) {
        DataRecord pushtoken = DatabaseHelper.getFirstRow("pushtoken", "eventid", EventManager.getInstance().getEventId());
        if (!pushtoken.hasValue("id")) {
            AppConfig.DebugLog.log("Profile", "Disable push failed : Push Token not found");
            return false;
        }

        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("id", pushtoken.getText("id")));
        pairs.add(new BasicNameValuePair("appid", AppConfig.appId));
        pairs.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        pairs.add(new BasicNameValuePair("deviceid", EmailSettings.getDeviceId(activity)));
        pairs.add(new BasicNameValuePair("os", "android"));

        String s = ApiClient.requestWithContext("push/disable", pairs, activity);
        AppConfig.DebugLog.log("Profile", "Disable push response : " + s);
        if (!StringUtil.isNullOrBlank(s)) {
            try {

                JSONObject jso = new JSONObject(s);
                if (jso.optString("status").equals("200")) {
                    PushUtil.setEventEnabled(EventManager.getInstance().getEventId(), false);
                    AppConfig.DebugLog.log("Profile", "Disable push Success");
                } else {
                    return false;
                }
            } catch (JSONException e) {
                AppConfig.DebugLog.log("Profile", "Error while performing disable push : " + e.getMessage());
                return false;
            }
        } else {
            return false;
        }

        // The PubNub cleanup runs only with a known event id and when the caller is a TCActivity;
        // otherwise only a log line is written.
        String event = EventManager.getInstance().getEventId();
        if (event != null) {
            if (activity instanceof TCActivity) {
                PubNub pubnub = TCApplication.getPubNub();
                if (pubnub != null) {
                    // The channels currently subscribed are captured first, so the second call
                    // removes push for exactly those channels under the same registration id.
                    List<String> channels = pubnub.getSubscribedChannels();
                    String deviceId = PushUtil.loadRegistrationId(activity);
                    // The device token used here is the stored push registration id from PushUtil,
                    // not the device id sent to the push/disable request.
                    pubnub.removeAllPushNotificationsFromDeviceWithPushToken()
                            .deviceId(deviceId)
                            .pushType(PNPushType.GCM)
                            .async(new PNCallback<PNPushRemoveAllChannelsResult>() {
                                @Override
                                public void onResponse(PNPushRemoveAllChannelsResult result, PNStatus status) {
                                }
                            });
                    pubnub.removePushNotificationsFromChannels()
                            .deviceId(deviceId)
                            .channels(channels)
                            .pushType(PNPushType.GCM)
                            .async(new PNCallback<PNPushRemoveChannelResult>() {
                                @Override
                                public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
                                }
                            });
                }
            } else {
                AppConfig.DebugLog.log("FRD_LOGOUT", "Logout called, activity not TCActivity so no unsub for PubNub");
            }
        }
        return true;
    }


    /**
     * Returns at once; the request runs on a new thread and the caller receives no result or
     * callback.
     */
    public static void updateMetavalues(Context c, JSONArray jsonArray) {
        new MetavaluesUpdater(c,jsonArray).start();
    }

    /**
     * RegistrantUpdater invokes these on the activity's UI thread through runOnUiThread, so
     * implementations may touch views directly.
     */
    public interface ProfileUpdateListener {

        void onSuccess();

        void onFailure();

    }

    /**
     * Worker thread that writes the edited fields to the local registrant row, then uploads them
     * as a multipart form. The activity must still be usable when the thread runs, because it
     * supplies the session data and the UI thread used for the callback.
     */
    private static class RegistrantUpdater extends Thread {

        private Activity activity;
        private ProfileUpdateListener listener;
        private String registrantId;
        private String firstName;
        private String name;
        private String company;
        private String function;
        private String email;
        private String phoneNumber;
        private String description;
        private String country;
        private String imageUrl;
        private File picture;

        public RegistrantUpdater(ProfileUpdateListener listener,
                                 Activity activity, String registrantId,
                                 String extra, String firstName, String name,
                                 String company, String function, String email,
                                 String phoneNumber, String description, String country,
                                 String imageUrl, File profilePicture) {
            this.listener = listener;
            this.activity = activity;
            this.registrantId = registrantId;
            this.firstName = firstName;
            this.name = name;
            this.company = company;
            this.function = function;
            this.email = email;
            this.phoneNumber = phoneNumber;
            this.description = description;
            this.country = country;
            this.imageUrl = imageUrl;
            this.picture = profilePicture;
        }

        @Override
        public void run() {
            // Thread.run does nothing for a Thread created without a Runnable, so this call has no
            // effect here.
            super.run();

            // The local row is updated before the upload, so it keeps the edits even when the
            // server call later fails.
            try {
                //Update local database
                ContentValues values = new ContentValues();
                values.put("firstname", this.firstName);
                values.put("name", this.name);
                values.put("company", this.company);
                values.put("function", this.function);
                values.put("email", this.email);
                values.put("phonenr", this.phoneNumber);
                values.put("description", this.description);
                values.put("country", this.country);
                values.put("imageurl", this.imageUrl);
                // Quotes in the id are doubled so they stay inside the SQL literal
                DatabaseHelper.updateWhere("registrant", values, "id = '"
                        + (this.registrantId == null ? null : this.registrantId.replace("'", "''")) + "'");

                //Update remote database

                Charset utf8 = Charset.forName("UTF-8");

                // Create multipart entity
                MultipartEntity entity = new MultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE,
                        null,
                        Charset.forName("UTF-8")
                );

                entity.addPart("registrantid", new StringBody(this.registrantId, utf8));
                entity.addPart("eventid", new StringBody(EventManager.getInstance().getEventId(), utf8));
                entity.addPart("firstname", new StringBody(this.firstName, utf8));
                entity.addPart("name", new StringBody(this.name, utf8));
                entity.addPart("company", new StringBody(this.company, utf8));
                entity.addPart("function", new StringBody(this.function, utf8));
                entity.addPart("email", new StringBody(this.email, utf8));
                entity.addPart("phonenr", new StringBody(this.phoneNumber, utf8));
                entity.addPart("description", new StringBody(this.description, utf8));
                entity.addPart("country", new StringBody(this.country, utf8));
                entity.addPart("imageurl", new StringBody(this.imageUrl, utf8));
                String userId = SessionStore.getUserId(activity);
                // The userid part is added only when the session has a user id stored.
                if (userId != null) {
                    entity.addPart("userid", new StringBody(userId, utf8));
                }

                // Extra session parameters are appended as further text parts in list order; a
                // name that repeats one of the fields above is sent as an additional part rather
                // than replacing it.
                List<BasicNameValuePair> params = SessionStore.getExtraParams(activity);
                for (BasicNameValuePair param : params) {
                    entity.addPart(param.getName(), new StringBody(param.getValue(), utf8));
                }

                // Set picture
                if (picture.exists())
                    entity.addPart("profilepicture", new FileBody(picture));

                // The map is sized for its single entry, the Accept header asking the server for a
                // plain-text reply.
                Map<String,String> requestProperties = new HashMap<>(1);
                requestProperties.put("Accept", "text/plain");
                String response = ApiClient.postMultipart(UrlUtil.getApiUrl("profile/update"), entity, requestProperties);
                // A null or blank response is treated as a failed update.
                if (StringUtil.isNullOrBlank(response)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure();
                        }
                    });
                } else {
                    JSONObject jso = new JSONObject(response);
                    // Success needs both fields, e.g. {"status":"200","data":"ok"} calls
                    // onSuccess, while {"status":"200","data":"error"} or a reply without data
                    // calls onFailure.
                    if (("200".equals(jso.optString("status", ""))) && ("ok".equals(jso.optString("data", "")))) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure();
                    }
                });
            }
        }
    }

    /**
     * Worker thread that posts the user's metavalues to the updateMetavalues endpoint with the
     * given context.
     */
    private static class MetavaluesUpdater extends Thread {
        private Context c;
        private JSONArray metavalues;

        public MetavaluesUpdater(Context c, JSONArray metavalues) {
            this.c = c;
            this.metavalues = metavalues;
        }

        @Override
        public void run() {
            super.run();

            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("userid", SessionStore.getUserId(c)));
            // The whole array goes as one form field holding its JSON text, e.g. [{"k":"v"}] is
            // sent verbatim.
            pairs.add(new BasicNameValuePair("metavalues", metavalues.toString()));

            String s = ApiClient.requestWithContext("updateMetavalues", pairs, c);
        }
    }

}
