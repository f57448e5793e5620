package com.melvovio.app.modules.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventLaunchRouter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The event list of an app with several events, shown by EventsLauncher before any event is
 * chosen: every stored event with its dates and image. A tap opens the event's launcher; an event
 * whose data has not been fetched yet, or that asks for a login not given, goes through the event
 * loading screen first.
 */
public class LauncherFragment5 extends AbstractListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            // A kept root view must leave its old parent before it is returned.
            viewReused = true;
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events can be added by a sync while another screen is on top.
        loadEvents();
    }

    private void loadEvents() {
        List<DataRecord> events = DatabaseHelper.rawQueryAll(
                "SELECT * FROM events ORDER BY order_value +0 DESC, datefrom ASC, name COLLATE NOCASE");

        ArrayList<Object> items = new ArrayList<>();
        for (DataRecord event : events) {
            items.add(new Attendee(
                    event.getText("id"),
                    event.getText("name"),
                    StringUtil.formatDateRange(getActivity(), event.getText("datefrom"), event.getText("dateto")),
                    event.getTextOrDefault("address", null),
                    event.getTextOrDefault("imageurl", "")));
        }
        setListAdapter(new Attendee.AttendeeListAdapter(getActivity(), items, R.drawable.icon));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = l.getItemAtPosition(position);
        if (item instanceof Attendee) {
            Attendee event = (Attendee) item;
            openEvent(event.getKey(), event.getTitle());
        }
    }

    private void openEvent(String eventId, String name) {
        FragmentActivity activity = getActivity();
        if (activity == null || StringUtil.isNullOrBlank(eventId)) {
            return;
        }

        DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);
        boolean loaded = "1".equals(event.getText("datafromgeteventcall"))
                && DatabaseHelper.countRowsWhere("launchers", "eventid", eventId) > 0;
        // An event that asks for a login not given (after a logout or a timeout) loads again,
        // and the loading screen asks for the login.
        if (loaded && SessionStore.isEventAccessible(activity, eventId)) {
            EventLaunchRouter.openEventWithDefaults(activity, activity.getIntent(), eventId);
            return;
        }

        if (!DeviceUtils.isNetworkConnected()) {
            DialogHelper.showAlert(activity, false, "", LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"));
            return;
        }

        // The loading screen fetches the event and then opens its launcher. It is a screen of the
        // event, which BaseFragment closes while no event is chosen.
        EventManager.getInstance().setEventId(activity, eventId);
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, true);
        Navigator.openActivity(activity, intent, Navigator.loadEventClassName, name);
    }
}
