/*
 * RecyclerView adapter that shows MessageRecords and turns a tap into navigation to a screen
 * chosen from the launcher path inside the record's payload. Only the first row gets its own
 * layout, and only when that record has an image. A tap marks the record read in both the record
 * and its holder, then compares the payload's launcher id with the event's launcher ids for module
 * types "102", "103", "107" or "10", and "95" in that order, opening the first screen that
 * matches. Records matching none fall back to the message detail screen unless they are
 * notifications. Detail ids are cut out of the payload text, and setItems swaps in the caller's
 * list.
 */
package com.melvovio.app.modules.notifications;

import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.data.model.MessageRecord;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationListAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    private FragmentActivity activity;
    private List<MessageRecord> items = new ArrayList<>();
    /**
     * Read once in the constructor and passed to every bound holder.
     */
    private int buttonColor;
    /**
     * Title used for the message and meeting detail screens, loaded once at construction.
     */
    private String detailTitle;

    /**
     * One timestamp shared by all rows, so the one-second guard blocks a second tap on any row,
     * not just the same one.
     */
    private long lastClickTime = 0;

    public NotificationListAdapter(FragmentActivity activity) {
        this.activity = activity;

        buttonColor = LocalizationUtil.getEventInt("buttonBackgroundColor");
        detailTitle = LocalizationUtil.getStringFromDb("notifications_title_detail");

    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 maps to the first-row layout in onCreateViewHolder; every other row, and the
        // first row without an image, uses type 1.
        if (position == 0 && items.get(position).hasImageUrl()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layout = viewType == 0 ? R.layout.cell_notification_first : R.layout.cell_notification;
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);

        return new MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        holder.bindMessage(items.get(position), buttonColor);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preventing multiple clicks, using threshold of 1 seconds
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                if (activity != null) {
                    // The holder's current adapter position is used rather than the bound
                    // position, so the record is looked up as it stands at click time.
                    MessageRecord item = items.get(holder.getAdapterPosition());
                    item.updateReadStatus();
                    holder.markAsRead();

                    // The checks run in a fixed order and only the first match opens a screen; a
                    // notification that matches no launcher is only marked read.
                    if (isQuestion(item)) {
                        openQuestion(item);
                    } else if (isAttendee(item)) {
                        openAttendee(item);
                    } else if (isSessionOrSpeaker(item)) {
                        openSession(item);
                    } else if (isMeeting(item)) {
                        openMeeting(item);
                    } else if (!item.isNotification()) {
                        Navigator.openClass(activity, MessageDetailFragment.createIntentFor(activity, item), MessageDetailFragment.class, detailTitle);
                    }
                }
            }
        });
    }

    /**
     * Open meeting unless the current attendee has already declined it, in which case only log
     */
    private void openMeeting(MessageRecord item) {

        String detailId = getDetailId(item);
        // Looks up a persprog row for this detail id and the signed-in attendee with meetingstatus
        // "declined"; the returned row having a sessionid value means such a row exists.
        boolean hasAlreadyRequest = DatabaseHelper.getFirstRowArgs("persprog", "sessionid =? AND attendeeid =? AND meetingstatus =?", new String[]{detailId, SessionStore.getAttendeeId(activity), "declined"}).hasValue("sessionid");

        if (hasAlreadyRequest) {
            DebugLog.log("Notification", "Meeting is already decline : " + detailId);
        } else {
            Intent i = new Intent();
            // The whole payload is passed as "path" rather than the parsed detail id.
            i.putExtra("path", item.getMessagePayload());
            Navigator.openClass(activity, i, AgendaMeetingFragment.class, detailTitle);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Check for the launcher if it is a question
     */
    private boolean isQuestion(MessageRecord item) {
        String launcherid = getItemKey(item);
        if (StringUtil.isNullOrBlank(launcherid)) {//might be missing attribute launcherid
            return false;
        } else {
            // A launcher path only counts as a question when it is the "102" launcher of this
            // record's event. The comparison ignores case.
            String key = LauncherModules.getLauncherIdByModuleType("102", String.valueOf(item.getEventId()));
            return launcherid.equalsIgnoreCase(key);
        }
    }

    /**
     * Open question detail
     */
    private void openQuestion(MessageRecord item) {
        String detailId = getDetailId(item);
        Intent intent = new Intent();
        // The event id sent is the one currently active in EventManager, not the record's own
        // event id.
        String currentEventId = EventManager.getInstance().getEventId();
        intent.putExtra("eventid", currentEventId);
        intent.putExtra("questionid", detailId);
        intent.putExtra("FROM_NOIFICATION", true);
        intent.putExtra("speakerAsAttendee", true);
        Navigator.openActivity(activity, intent, Navigator.questionClassName, LocalizationUtil.getStringFromDb(AskQuestionStrings.labelQuestions));
    }

    /**
     * Check for the launcher if it is an attendee
     */
    private boolean isAttendee(MessageRecord item) {
        String launcherid = getItemKey(item);
        //might be missing attribute launcherid
        if (StringUtil.isNullOrBlank(launcherid)) {
            return false;
        } else {
            String key = LauncherModules.getLauncherIdByModuleType("103", String.valueOf(item.getEventId()));
            return launcherid.equalsIgnoreCase(key);
        }
    }

    /**
     * Open attendee detail
     */
    private void openAttendee(MessageRecord item) {

        String detailId = getDetailId(item);
        Intent intent = new Intent();
        String currentEventId = EventManager.getInstance().getEventId();
        intent.putExtra("eventid", currentEventId);
        intent.putExtra("KEY_EXTRA_DATA", detailId);
        // Sharing is enabled only when the current event has a "103" launcher.
        intent.putExtra("shareEnabled", LauncherModules.hasLauncher("103", EventManager.getInstance().getEventId()));
        intent.putExtra("FROM_NOIFICATION", true);
        Navigator.openWithType(activity, intent, Navigator.attendeeDetailClassName, LocalizationUtil.getStringFromDb("attendee_title_detail"), Navigator.NavigationType.Activity,true );
    }

    private boolean isSessionOrSpeaker(MessageRecord item) {
        String launcherid = getItemKey(item);
        //might be missing attribute launcherid
        if (StringUtil.isNullOrBlank(launcherid)) {
            return false;
        } else {
            // Both helpers receive the record's event id as their second argument; the "107"
            // comparison runs first and the "10" one only if it fails.
            return isSpeakerType(launcherid, String.valueOf(item.getEventId())) ||
                    isSessionType(launcherid, String.valueOf(item.getEventId()));
        }
    }

    /**
     * Open session detail
     */
    private void openSession(MessageRecord item) {
        Intent i = new Intent();
        i.putExtra("path", item.getMessagePayload());
        Navigator.openClass(activity, i, AgendaMeetingFragment.class, LocalizationUtil.getStringFromDb("session_title_detail"));
    }


    private boolean isSessionType(String launcherid, String detailid) {
        if (StringUtil.isNullOrBlank(launcherid)) {
            return false;
        }

        // The key is the event's launcher id for module type "10", compared without regard to
        // case.
        String key = LauncherModules.getLauncherIdByModuleType("10", detailid);
        return launcherid.equalsIgnoreCase(key);
    }

    private boolean isSpeakerType(String launcherid, String detailid) {
        if (StringUtil.isNullOrBlank(launcherid)) {
            return false;
        }

        String key = LauncherModules.getLauncherIdByModuleType("107", detailid);
        return launcherid.equalsIgnoreCase(key);
    }

    /**
     * Check for the launcher if it is a meeting
     */
    private boolean isMeeting(MessageRecord item) {
        String launcherid = getItemKey(item);
        //might be missing attribute launcherid
        if (StringUtil.isNullOrBlank(launcherid)) {
            return false;
        } else {
            // Meetings are matched against the event's "95" launcher; this check runs last, after
            // question, attendee and session or speaker.
            String key = LauncherModules.getLauncherIdByModuleType("95", String.valueOf(item.getEventId()));
            return launcherid.equalsIgnoreCase(key);
        }
    }

    /**
     * Get launcherid from the message payload
     */
    private String getItemKey(MessageRecord item) {
        String payload = item.getMessagePayload();
        // All launcher checks go through this, so a payload without a launcher path makes every
        // isX method return false.
        return PushUtil.getLauncherPath(payload);
    }

    /**
     * Get detail id from the message payload
     */
    private String getDetailId(MessageRecord item) {
        String payload = item.getMessagePayload();

        String detailId = "";
        // Any payload that does not contain the text "detailId" yields an empty detail id.
        if (payload != null && payload.contains("detailId")) {
            String pathSys = payload;

            //Remove escaped slashes
            pathSys = pathSys.replace("\\/", "");
            // The split takes a regex and matches a single "/"; for "abc/detailId:42/x" it gives
            // ["abc", "detailId:42", "x"].
            String[] split = pathSys.split("\\/");

            if (split.length > 1) {
                // Only the second segment is used; in the example "detailId:42" becomes "42" after
                // the prefix is stripped, and a payload with no "/" stays "".
                detailId = split[1];

                detailId = detailId.replace("detailId:", "");
            }
        }

        return detailId;
    }

    public void setItems(List<MessageRecord> unreadMessageRecords) {
        // The caller's list object is kept as is, so later changes the caller makes to it show
        // through here.
        this.items = unreadMessageRecords;
    }
}
