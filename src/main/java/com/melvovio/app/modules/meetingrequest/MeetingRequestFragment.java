package com.melvovio.app.modules.meetingrequest;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.meetings.MeetingDetailFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The meeting requests module (launcher type 95): the user's meetings of the event that the user
 * has not declined, those awaiting an answer first, fetched again with meeting/get on every
 * resume. A row shows the user's answer, or for a meeting the user asked for, what the invitees
 * answered: awaiting response while one has not answered, declined when all declined, else
 * confirmed. A tap opens the request; the menu creates a new one. Opened from an attendee
 * ("attendeeid" argument), the new request for that attendee opens at once.
 */
public class MeetingRequestFragment extends AbstractListFragment {

	private static final int ADD = 1;

	private String eventId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Tracker.trackScreen(this, Tracker.buildScreenName("95", "list", null));
		eventId = getArguments() == null ? null : getArguments().getString("eventid");
		if (StringUtil.isNullOrBlank(eventId)) {
			eventId = EventManager.getInstance().getEventId();
		}
		String attendeeId = getArguments() == null ? null : getArguments().getString("attendeeid");
		if (savedInstanceState == null && !StringUtil.isNullOrBlank(attendeeId)) {
			openNewRequest(attendeeId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.listview, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadMeetings();
		new AgendaManager(getActivity()).syncMeetingsAsync(getActivity())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(result -> loadMeetings(), error -> loadMeetings());
	}

	private void loadMeetings() {
		if (getActivity() == null || rootView == null) {
			return;
		}
		String attendeeId = String.valueOf(SessionStore.getAttendeeId(getContext()));
		List<DataRecord> rows = DatabaseHelper.rawQueryRows("SELECT meetings.*, CASE WHEN mine.meetingrole = 'owner' THEN"
				+ " (SELECT CASE WHEN SUM(others.meetingstatus = 'awaiting response') > 0 THEN 'awaiting response'"
				+ " WHEN COUNT(*) > 0 AND SUM(others.meetingstatus = 'declined') = COUNT(*) THEN 'declined' ELSE 'confirmed' END"
				+ " FROM persprog others WHERE others.sessionid = meetings.id AND others.attendeeid != mine.attendeeid)"
				+ " ELSE mine.meetingstatus END AS state"
				+ " FROM meetings JOIN persprog mine ON mine.sessionid = meetings.id AND mine.attendeeid = ?"
				+ " WHERE meetings.eventid = ? AND IFNULL(mine.meetingstatus, '') != 'declined'"
				+ " GROUP BY meetings.id ORDER BY state = 'awaiting response' DESC, meetings.startdate, meetings.starttime",
				new String[]{attendeeId, eventId});
		List<Attendee> meetings = new ArrayList<>();
		for (DataRecord row : rows) {
			meetings.add(new Attendee(row.getText("id"), row.getText("name"), MeetingDetailFragment.timeLabel(this, row),
					MeetingDetailFragment.statusLabel(row.getText("state")), null));
		}
		setListAdapter(new Attendee.AttendeeListAdapter(getContext(), meetings));

		rootView.findViewById(R.id.emptycontainer).setVisibility(meetings.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) rootView.findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("meetingrequest_label_no_meetings"));
	}

	private void openNewRequest(String attendeeId) {
		Intent intent = new Intent();
		intent.putExtra("eventid", eventId);
		if (attendeeId != null) {
			intent.putExtra("attendeeid", attendeeId);
		}
		Navigator.openActivity(getActivity(), intent, Navigator.meetingCreateTarget,
				LocalizationUtil.getStringFromDb("meetingrequest_title_new_request"));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		if (item instanceof Attendee) {
			Intent intent = new Intent();
			intent.putExtra("id", ((Attendee) item).getId());
			intent.putExtra("eventid", eventId);
			Navigator.openActivity(getActivity(), intent, Navigator.meetingRequestDetailClassName, ((Attendee) item).getTitle());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(Menu.NONE, ADD, Menu.NONE, LocalizationUtil.getStringFromDb("meetingrequest_action_new"))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ADD) {
			openNewRequest(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
