/*
 * Fragment on BaseFragment, without list or grid helpers, that routes a notification tap to the
 * right screen. Creation starts message sync off the main thread, sends the "typeid" argument to
 * Tracker and shows permission prompts for that id when it is set. handleNotificationClick does
 * nothing unless the "notificationClicked" argument is true. It checks messagingsettings for the
 * conversation in the current event and opens either the inbox or notification center, or the
 * event's launcher module.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvovio.app.modules.messages.MessageSync;
import com.melvovio.app.modules.settings.PermissionFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;

public class NotificationRouteFragment extends BaseFragment {


    /**
     * Requires arguments to be set. The message screens are chosen only when both ids exist and at
     * least one matching messagingsettings row is found.
     */
    public void handleNotificationClick() {
        if (getArguments().getBoolean("notificationClicked", false)) {
            String eventIdopen = EventManager.getInstance().getEventId();
            String conversationIdopen=null;
            if(getArguments().containsKey("conversationId")) conversationIdopen = getArguments().getString("conversationId");

            // Left at 0 when the event or conversation id is missing, so the launcher module
            // branch runs.
            long countOpen = 0;
            if (eventIdopen != null && conversationIdopen != null) {
                countOpen = DatabaseHelper.countQueryArgs("messagingsettings", "conversationid = ? AND eventid = ?", new String[] {conversationIdopen, eventIdopen});
            }
            if (eventIdopen != null && conversationIdopen != null && countOpen > 0) {
                Intent notificationIntent = new Intent();
                // The screen opened here hides home-as-up.
                notificationIntent.putExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, false);
                notificationIntent.putExtra("fromNotification", true);
                notificationIntent.putExtra("isNotification", getArguments().getBoolean("isNotification", false));
                // These flags bring an existing instance of the target activity to the front
                // instead of adding another.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // A blank stored event value picks the inbox, flagged with "iseventinbox"; any
                // other value picks the notification center. Titles are localized database
                // strings.
                if (StringUtil.isNullOrBlank(SessionStore.getStoredEventValue(getContext()))) {
                    notificationIntent.putExtra("iseventinbox", true);
                    Navigator.openActivity(getActivity(), notificationIntent, Navigator.INBOX, LocalizationUtil.getStringFromDb("notifications_title_inbox"));
                }
                else Navigator.openActivity(getActivity(), notificationIntent, Navigator.NOTIFICATION_CENTER, LocalizationUtil.getStringFromDb("launcher_action_notification_center"));
            } else {
                // Looks up the first launchers row for the current event, with "101" passed as the
                // moduletypeid value.
                DataRecord module = DatabaseHelper.getFirstRow("launchers", "eventid == '" + eventIdopen + "' AND moduletypeid", "101");
                // Opens nothing when the row has no id. Otherwise the module is opened under its
                // title and gets the conversation id.
                if (module.hasValue("id")) {
                    Intent notificationIntent = new Intent();
                    notificationIntent.putExtra("fromNotification", true);
                    notificationIntent.putExtra("isNotification", getArguments().getBoolean("isNotification", false));

                    notificationIntent.putExtra("conversationId", getArguments().getString("conversationId"));
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    Navigator.openActivity(getActivity(), notificationIntent, Navigator.LAUNCHER_MODULE, module.getText("title"));
                }

            }
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Action bar setup without title arguments, after the base setup.
        ViewUtils.setupActionBar((TCActivity) getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The background thread gets the activity only when it runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageSync.startSync(getActivity());
            }
        }).start();
        // "typeid" is tracked even when null; the permission check needs a non-null id.
        String eventid = getArguments().getString("typeid");

        Tracker.track("eventid", eventid);
        if (eventid == null) {
            return;
        }
        PermissionFragment.showPermissionsIfNeeded(getActivity(),eventid);

    }
}
