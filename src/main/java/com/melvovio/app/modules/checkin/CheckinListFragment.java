/*
 * Lists what can be checked in to within one event, and opens the matching check-in screen when an
 * item is tapped. onActivityCreated builds the list from the event's database rows. It adds an
 * event entry unless checkinsettings disables event check-in, and at most one session entry, taken
 * from a launcher of module type '10' or, failing that, '107'. onListItemClick reads the tapped
 * item's type to choose the screen and passes the event id in the intent. Two broadcast receivers
 * show or hide a red no-internet banner.
 */
package com.melvovio.app.modules.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.modules.checkin.flow.CheckinCountTask;
import com.melvovio.app.utils.Account;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class CheckinListFragment extends AbstractListFragment {

    /**
     * Event id from the "typeid" argument. It is set in onActivityCreated and used again in
     * onListItemClick.
     */
    private String eventId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and kept. On later calls it is detached from its old
        // parent first, if it still has one, because a view that still has a parent cannot be added
        // to a new container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            // Records that the kept view is being shown again rather than newly inflated.
            viewReused = true;
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Tracker.trackScreen(this, Tracker.createScreenData("93", "list", null));
        // Started before the list is built; its result is not used in this class.
        new CheckinCountTask(getContext()).execute();
        eventId = getArgumentsCompat().getString("typeid");
        DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);
        DataRecord session = DatabaseHelper.getFirstRow("launchers", "moduletypeid == '10' AND eventid", eventId);
        DataRecord checkinsettings = DatabaseHelper.getFirstRow("checkinsettings", "eventid", eventId);

        List<Attendee> items = new ArrayList<Attendee>();

        // Event check-in is listed when disableeventcheckin is "0" or missing.
        if (checkinsettings.getTextOrDefault("disableeventcheckin", "0").equals("0")) {
            items.add(new Attendee("event", event.getText("name"), null, null, event.getTextOrDefault("imageurl", "")));
        }

        // The type '107' launcher is queried only when the type '10' launcher row has no title. A
        // session entry is added only if one of the two rows has a title.
        if (session.hasValue("title")) {
            items.add(new Attendee("session", session.getText("title"), null, null, session.getTextOrDefault("icon", "")));
        } else {
            session = DatabaseHelper.getFirstRow("launchers", "moduletypeid == '107' AND eventid", eventId);
            if (session.hasValue("title")) {
                items.add(new Attendee("session", session.getText("title"), null, null, session.getTextOrDefault("icon", "")));
            }
        }

        Attendee.AttendeeListAdapter adapter = (new Attendee.AttendeeListAdapter(getContextCompat(), items));
        adapter.setDisplayMode(3);
        setListAdapter(adapter);

        // offlineReceiver and onlineReceiver are inherited fields; this fragment only creates
        // them. The offline receiver shows the no-internet text on a red banner, and the online
        // receiver hides it.
        offlineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String errorMessage = LocalizationUtil.getStringFromDb("checkin_label_no_internet");
                int color = Color.parseColor("#F44336");
                ViewUtils.showLoading(getActivity(), errorMessage, color);
            }
        };


        onlineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.hideLoading(getActivity());
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Track
        Analytics.EventTracker.track("launcher", getArgumentsCompat().getString("launcherid", null));

        // A user who is not logged in is sent through ensureLoggedIn each time the list resumes.
        if (!Account.SessionStore.isLoggedIn()) {
            ensureLoggedIn();
        }
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Attendee a = (Attendee) l.getItemAtPosition(position);

        Intent intent = new Intent();

        intent.putExtra("eventid", eventId);
        // Session entries go to the session detail screen, flagged with isPreviousCheckInScreen,
        // whenever the current event has a type '107' launcher. Otherwise they go to the check-in
        // detail screen, titled with the entry's title.
        if (a.getType().equals("session")) {
            if( LauncherModules.hasLauncherInCurrentEvent("107")){
                intent.putExtra("isPreviousCheckInScreen",true);
                Navigator.openActivity(getActivity(),intent,Navigator.sessionDetailClassName,LocalizationUtil.getStringFromDb("session_title_detail"));
            } else {
                Navigator.openActivity(getActivity(), intent, Navigator.checkinDetailClassName, a.getTitle());
            }
        } else {
            // Event entries open the check-in screen with parenttype "event" and the event id as
            // parentid. These are the same keys that CheckinDashboardFragment reads from its
            // arguments.
            intent.putExtra("parenttype", "event");

            intent.putExtra("parentid", eventId);
            Navigator.openActivity(getActivity(), intent, Navigator.checkinClassName, a.getTitle());
        }
    }


}
