/*
 * List screen opened for notifications. On creation it starts message sync on a background thread,
 * reports the "typeid" argument to Tracker and, when that argument is present, asks for any
 * permissions needed for it. handleNotificationClick is public and acts only when the
 * "notificationClicked" argument is true. It opens the inbox or the notification center when the
 * conversation has messaging settings for the current event, and otherwise opens the event's
 * launcher module. NotificationRouteFragment holds the same logic on top of BaseFragment.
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

public class NotificationLaunchFragment extends AbstractListFragment {


    /**
     * Requires arguments. A conversation with at least one messagingsettings row for the current
     * event goes to the inbox or the notification center; anything else goes to the launcher
     * module branch.
     */
    public void handleNotificationClick() {
        if (getArguments().getBoolean("notificationClicked", false)) {
            String eventIdopen = EventManager.getInstance().getEventId();
            String conversationIdopen=null;
            if(getArguments().containsKey("conversationId")) conversationIdopen = getArguments().getString("conversationId");

            // Stays 0 when either id is null, which sends control to the launcher module branch.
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
                // Together these flags bring an existing instance of the target activity forward
                // instead of stacking a new one.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // With no stored event value, the inbox opens with "iseventinbox"; otherwise the
                // notification center opens. Both titles are localized strings from the database.
                if (StringUtil.isNullOrBlank(SessionStore.getStoredEventValue(getContext()))) {
                    notificationIntent.putExtra("iseventinbox", true);
                    Navigator.openActivity(getActivity(), notificationIntent, Navigator.INBOX, LocalizationUtil.getStringFromDb("notifications_title_inbox"));
                }
                else Navigator.openActivity(getActivity(), notificationIntent, Navigator.NOTIFICATION_CENTER, LocalizationUtil.getStringFromDb("launcher_action_notification_center"));
            } else {
                // Takes the first launchers row for the current event, passing "101" as the
                // moduletypeid value.
                DataRecord module = DatabaseHelper.getFirstRow("launchers", "eventid == '" + eventIdopen + "' AND moduletypeid", "101");
                // When no row has an id, nothing opens. Otherwise the module opens under its own
                // title and receives the conversationId argument.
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
        // Sets up the action bar without title arguments, after the base setup.
        ViewUtils.setupActionBar((TCActivity) getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is read when the thread runs, not when it is created.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageSync.startSync(getActivity());
            }
        }).start();
        // The event id comes from the "typeid" argument. It is tracked even when null, but
        // permissions are only checked for a non-null id.
        String eventid = getArguments().getString("typeid");

        Tracker.track("eventid", eventid);
        if (eventid == null) {
            return;
        }
        PermissionFragment.showPermissionsIfNeeded(getActivity(),eventid);

    }
}
