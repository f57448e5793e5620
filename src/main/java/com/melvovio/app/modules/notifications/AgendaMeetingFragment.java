/*
 * Resolves a deep link to an agenda meeting behind an empty placeholder view. It reads a "path"
 * argument and resolves it in a background task, which may fetch the meeting from the server and
 * store it. It opens the linked screen only if a matching persprog row exists, then closes itself.
 * Control runs from onViewCreated to performTask on the worker thread, where the synchronous
 * request's callback reaches loadMeetings and saveMeetings, and then to postTask, or to cancelTask
 * on cancellation. Rows written to persprog are the only state passed from the fetch to the
 * navigation decision.
 */
package com.melvovio.app.modules.notifications;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Account;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing TaskCallback lets this fragment receive every stage of the task it starts in
 * onViewCreated, with the deep-link path as the tag.
 */
public class AgendaMeetingFragment extends BaseFragment implements BackgroundTaskUtil.TaskCallback {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment shows nothing of its own, but a view must be returned for the lifecycle to
        // reach onViewCreated, where the work starts.
        return new View(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String path = null;
        if (getArgumentBundle() != null) {
            path = getArgumentBundle().getString("path");
        }

        if (StringUtil.isNullOrBlank(path)) {
            // Without a path there is nothing to resolve, so the fragment closes at once and no
            // background task starts.
            Navigator.closeFragment(this);
        } else {
            // The path becomes the task tag that performTask parses. The null is the object
            // argument, which performTask ignores.
            BackgroundTaskUtil.runTaskWithProgress(this, path, null);
        }
    }

    /**
     * Called from the request callback on the background thread. A null response, or one without a
     * "meetings" array, writes nothing, so postTask later finds no row.
     */
    private void loadMeetings(JSONObject json) {
        if (json != null) {
            JSONArray meetings = json.optJSONArray("meetings");
            if (meetings != null) {
                saveMeetings(meetings);
            }
        }
    }

    // Callback

    @Override
    public void preTask(String tag) {
    }

    @Override
    public Object performTask(String tag, Object object) {
        // This runs on the background thread, so the blocking runSync below is allowed. Its
        // callback writes persprog before this method returns, so postTask already sees the
        // stored rows.
        DeepLinkRouter.DeepLink link = new DeepLinkRouter.DeepLink(getContext(), tag);

        String launcherId = link.getLauncherId();
        String meetingId = link.getDetailId();

        // Both ids are required. Otherwise no request is made, but the link is still returned so
        // postTask can close the fragment.
        if (launcherId != null && meetingId != null) {
            // The launcher row supplies the moduletypeid check below and the eventid sent with the
            // request.
            DataRecord dataRecord = DatabaseHelper.getFirstRow("launchers", "id", launcherId);
            String compId = dataRecord.getText("moduletypeid");

            // Only launchers whose moduletypeid is "95" fetch the meeting. For any other launcher,
            // postTask can only find rows that were already stored.
            if ("95".equals(compId)) {
                RequestBuilder builder = new RequestBuilder(getContext(), "meeting/get");
                builder.addParam("mId", meetingId);
                // The event id comes from the launcher row, not from the link.
                builder.addParam("eventid", dataRecord.getText("eventid"));
                // Failures stay silent. Nothing is written, so postTask finds no row and just
                // closes the fragment.
                builder.disableErrorDialog();

                RequestBuilder.RequestCallback callback = new RequestBuilder.RequestCallback() {
                    @Override
                    protected void onJsonObjectReceived(JSONObject json) throws JSONException {
                        super.onJsonObjectReceived(json);
                        loadMeetings(json);
                    }
                };

                builder.setCallback(callback);
                builder.runSync();
            }
        }
        // The link is always returned, even when no fetch happened, because postTask needs it to
        // decide what to open.
        return link;
    }

    @Override
    public void postTask(String tag, Object item) {
        // Only a DeepLink that carries a detail id is checked further. Anything else falls through
        // to closing the fragment.
        if (item instanceof DeepLinkRouter.DeepLink && ((DeepLinkRouter.DeepLink) item).getDetailId() != null) {
            DeepLinkRouter.DeepLink link = (DeepLinkRouter.DeepLink) item;
            String meetingId = link.getDetailId();

            // The check matches on sessionid alone, so a row for any attendee counts. For example,
            // meetingId "12" matches a persprog row with sessionid "12" whether this fetch or an
            // earlier sync stored it.
            DataRecord cursor = DatabaseHelper.getFirstRowArgs(
                    "persprog",
                    "sessionid =?",
                    new String[]{meetingId}
            );

            if (cursor.hasValue("sessionid")) {
                // Open the meeting if it exists, otherwise just close the fragment.
                Navigator.NavigationTarget destination = link.getTarget();

                if (destination != null) {
                    Intent intent = destination.intent;
                    // The intent, class and title must all be present. If any is missing nothing
                    // opens, but the fragment still closes below.
                    if (intent != null && destination.clazz != null && destination.title != null) {
                        // Marks the launched screen as reached through this agenda-meeting flow.
                        intent.putExtra("isFromAgendaMeeting", true);
                        Navigator.openActivity(getHostActivity(), destination.intent, destination.clazz, destination.title);
                    }
                }
            }
        }
        // Reached on every path through postTask, whether or not a screen opened, so the
        // placeholder never stays on screen.
        Navigator.closeFragment(this);
    }

    @Override
    public void cancelTask(String tag, Object errorMessage) {
        // On cancellation no row lookup happens, and the fragment simply closes.
        Navigator.closeFragment(this);
    }

    // Helper Function

    private void saveMeetings(JSONArray sessions) {
        // Each session is stored in the sessions and meetings tables. It then gets one persprog
        // row per participant, or a single row for the signed-in attendee when no participants are
        // given. Any exception ends the whole loop: earlier sessions stay saved, later ones are
        // skipped, and the error is only printed. For example, a participant without "attendeeid"
        // makes getString throw a JSONException.
        try {
            int sessionLength = sessions.length();
            for (int i = 0; i < sessionLength; i++) {
                JSONObject session = sessions.getJSONObject(i);

                JsonSyncParser.saveObject("sessions", session);
                JsonSyncParser.saveObject("meetings", session);

                if (session.has("participants")) {
                    JSONArray participants = session.optJSONArray("participants");
                    if (participants != null && participants.length() > 0) {
                        int participantsLength = participants.length();
                        for (int j = 0; j < participantsLength; j++) {
                            JSONObject participant = participants.optJSONObject(j);

                            ContentValues values = new ContentValues();
                            values.put("sessionid", session.optString("id"));
                            values.put("eventid", session.optString("eventid"));
                            values.put("origin", "api");
                            values.put("attendeeid", participant.getString("attendeeid"));
                            values.put("mandatory", participant.getString("mandatory"));
                            values.put("meetingstatus", participant.getString("meetingstatus"));
                            values.put("meetingrole", participant.getString("meetingrole"));

                            // Update-then-insert keyed on the sessionid and attendeeid pair, with
                            // sqlEscapeString quoting both values. For session "7" with attendees
                            // "A" and "B", the first fetch inserts two rows. A repeated fetch
                            // updates those same two rows instead of adding duplicates.
                            int update = DatabaseHelper.updateWhere(
                                    "persprog",
                                    values,
                                    "sessionid = " + DatabaseUtils.sqlEscapeString(session.optString("id"))
                                            + " AND attendeeid = " + DatabaseUtils.sqlEscapeString(participant.getString("attendeeid"))
                            );

                            if (update > 0) {
                                AppConfig.DebugLog.log("Loading Fragment", "Meeting already exist : " + session.optString("id"));
                            } else {
                                DatabaseHelper.insertRow("persprog", values);
                            }

                            if (participant.has("attendee")) {
                                JsonSyncParser.parseAttendee(participant.optJSONObject("attendee"), true);
                            }
                        }
                    } else {
                        // An empty participants array is handled the same as a missing key.
                        saveMeeting(session);
                    }
                } else {
                    saveMeeting(session);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one persprog row that links the session to the attendee id from Account.SessionStore.
     * It uses the same update-then-insert pattern, keyed on sessionid and that attendee id, so
     * repeated fetches keep a single row.
     */
    private void saveMeeting(JSONObject session) {
        ContentValues values = new ContentValues();
        values.put("sessionid", session.optString("id"));
        values.put("eventid", session.optString("eventid"));
        values.put("attendeeid", Account.SessionStore.getAttendeeId(getContext()));
        values.put("origin", "api");
        int update = DatabaseHelper.updateWhere(
                "persprog",
                values,
                "sessionid = " + DatabaseUtils.sqlEscapeString(session.optString("id"))
                        + " AND attendeeid = " + DatabaseUtils.sqlEscapeString(String.valueOf(Account.SessionStore.getAttendeeId(getContext())))
        );

        if (update > 0) {
            AppConfig.DebugLog.log("Loading Fragment", "Meeting already exist : " + session.optString("id"));
        } else {
            DatabaseHelper.insertRow("persprog", values);
        }
    }
}
