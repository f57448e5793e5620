/*
 * Sends meeting create, confirm and decline requests to the backend on background threads and
 * reports the outcome to a MeetingCallback on the activity's UI thread. Each public method builds
 * a task thread, starts it and returns at once. The task posts form fields plus the session user
 * id and parses the JSON reply. It calls onSuccess when the status is "200" and onError with the
 * server's error otherwise. If reading or parsing fails, it calls onError with a localized generic
 * message.
 */
package com.melvovio.app.modules.meetings;

import android.app.Activity;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.SessionStore;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MeetingRequests {

    /**
     * All seven values after the callback are added to the request unconditionally, so empty
     * strings are sent as they are.
     */
    public static void createMeeting(Activity mainActivity, MeetingCallback callback,
                                     String eventId, String title,
                                     String message, String startTime, String endTime,
                                     String location, String invitees) {
        CreateMeetingTask task = new CreateMeetingTask(mainActivity, callback,
                eventId, title, message, startTime, endTime, location, invitees);
        task.start();
    }

    public static void respondToMeeting(Activity mainActivity, MeetingCallback callback,
                                        String meetingId, boolean accept, String message) {
        ConfirmMeetingTask task = new ConfirmMeetingTask(mainActivity, callback, meetingId, accept, message);
        task.start();
    }

    /**
     * Same as the overload above with a null message, so no message field is sent.
     */
    public static void respondToMeeting(Activity mainActivity, MeetingCallback callback,
                                        String meetingId, boolean accept) {
        ConfirmMeetingTask task = new ConfirmMeetingTask(mainActivity, callback, meetingId, accept, null);
        task.start();
    }

    /**
     * Both methods are invoked through Activity.runOnUiThread, so implementations may update views
     * directly.
     */
    public interface MeetingCallback {
        public void onSuccess();

        public void onError(String errorMessage);
    }


    /**
     * Holds the request values captured at construction; run() turns them into one POST to
     * meeting/create on its own thread.
     */
    private static class CreateMeetingTask extends Thread {
        private Activity activity;
        private MeetingCallback callback;
        private String eventId;
        private String title;
        private String message;
        private String startTime;
        private String endTime;
        private String location;
        private String invitees;


        public CreateMeetingTask(Activity mainActivity, MeetingCallback callback,
                                 String eventId, String title, String message,
                                 String startTime, String endTime, String location, String invitees) {
            activity = mainActivity;
            this.callback = callback;
            this.eventId = eventId;
            this.title = title;
            this.message = message;
            this.startTime = startTime;
            this.endTime = endTime;
            this.location = location;
            this.invitees = invitees;
        }

        @Override
        public void run() {
            super.run();
            ArrayList<NameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("eventid", eventId));
            data.add(new BasicNameValuePair("title", title));
            data.add(new BasicNameValuePair("message", message));
            data.add(new BasicNameValuePair("starttime", startTime));
            data.add(new BasicNameValuePair("endtime", endTime));
            data.add(new BasicNameValuePair("location", location));
            data.add(new BasicNameValuePair("invitees", invitees));
            // The user id is read from the session when the thread runs, not when the task is
            // built.
            data.add(new BasicNameValuePair("userid", SessionStore.getUserId(activity)));

            // Blocks this worker thread; a reply that is not a JSON object throws below and ends
            // in the catch branch.
            String response = ApiClient.requestWithContext("meeting/create", data, activity);
            try {
                JSONObject object = new JSONObject(response);
                // Compared as a string, and getString also turns a numeric 200 into "200"; any
                // other value, such as "500", takes the error path, and a missing status key
                // throws.
                if (object.getString("status").equals("200")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } else {
                    // Read into a final local so the Runnable can use it; if the reply has no
                    // error key, getString throws and the generic message is shown instead.
                    final String error = object.getString("error");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            } catch (final Exception e) {
                // Every failure, including a malformed reply, shows the same localized message,
                // never the exception text.
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"));
                    }
                });
            }
        }
    }


    /**
     * Captures the meeting id, the accept flag and an optional message; run() posts them to the
     * confirm or decline endpoint.
     */
    private static class ConfirmMeetingTask extends Thread {
        private Activity activity;
        private MeetingCallback callback;
        private String meetingId;
        private boolean confirm;
        private String message;

        public ConfirmMeetingTask(Activity activity, MeetingCallback callback, String meetingid, boolean confirm, String message) {
            this.activity = activity;
            this.callback = callback;
            this.meetingId = meetingid;
            this.confirm = confirm;
            this.message = message;
        }

        @Override
        public void run() {
            super.run();
            ArrayList<NameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("meetingid", meetingId));
            data.add(new BasicNameValuePair("userid", SessionStore.getUserId(activity)));
            // The message is optional: when it is null or empty the field is left out of the
            // request entirely.
            if(message != null && !message.isEmpty()) {
                data.add(new BasicNameValuePair("message", message));
            }
            // The accept flag picks the endpoint instead of being sent as a field; for example,
            // accept=false posts to meeting/decline.
            String endpoint = confirm ? "meeting/confirm" : "meeting/decline";
            String response = ApiClient.requestWithContext(endpoint, data, activity);
            try {
                JSONObject object = new JSONObject(response);
                if (object.getString("status").equals("200")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } else {
                    // As in the create task, a reply without an error key throws here and falls
                    // through to the generic message.
                    final String error = object.getString("error");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            } catch (final Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"));
                    }
                });
            }
        }
    }
}
