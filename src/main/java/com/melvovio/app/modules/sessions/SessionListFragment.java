package com.melvovio.app.modules.sessions;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sessions of the event by date and start time, only those of the speaker named by
 * "speakerid" when it is given (the speaker screen opens it when the agenda module is absent).
 * Each date is a header row; a tap opens the session's detail.
 */
public class SessionListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private View rootView;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.trackPage(this, Tracker.buildPage("10", "list", getArguments().getString("speakerid")));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.listview, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String eventId = getArguments().getString("eventid");
		if (StringUtil.isNullOrBlank(eventId)) {
			eventId = EventManager.getInstance().getEventId();
		}
		String speakerId = getArguments().getString("speakerid");

		List<DataRecord> sessions;
		String order = " ORDER BY sessions.startdate, sessions.starttime, sessions.name COLLATE NOCASE";
		if (StringUtil.isNullOrBlank(speakerId)) {
			sessions = DatabaseHelper.rawQueryRows("SELECT sessions.*, locations.name AS locationname FROM sessions"
					+ " LEFT OUTER JOIN locations ON locations.id = sessions.locationid"
					+ " WHERE sessions.eventid = ? AND sessions.meeting != '1'" + order, new String[]{eventId});
		} else {
			sessions = DatabaseHelper.rawQueryRows("SELECT DISTINCT sessions.*, locations.name AS locationname FROM sessions"
					+ " JOIN speaker_session ON speaker_session.sessionid = sessions.id"
					+ " LEFT OUTER JOIN locations ON locations.id = sessions.locationid"
					+ " WHERE sessions.eventid = ? AND speaker_session.speakerid = ? AND sessions.meeting != '1'" + order,
					new String[]{eventId, speakerId});
		}

		// The adapter shows String items as headers, one per date.
		List<Object> items = new ArrayList<>();
		String lastDate = null;
		for (DataRecord session : sessions) {
			String date = session.getTextOrDefault("date", "");
			if (!date.equals(lastDate)) {
				items.add(date);
				lastDate = date;
			}
			String times = StringUtil.joinWith(" - ", session.getTextOrDefault("starttime", "").replace("h", ":"),
					session.getTextOrDefault("endtime", "").replace("h", ":"));
			items.add(new Attendee(session.getText("id"), session.getText("name"), times,
					session.getTextOrDefault("locationname", ""), null));
		}
		listView.setAdapter(new Attendee.AttendeeListAdapter(getActivity(), items));

		rootView.findViewById(R.id.emptycontainer).setVisibility(sessions.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) rootView.findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("empty_label_nothing_found"));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof Attendee) {
			Intent intent = new Intent();
			intent.putExtra("id", ((Attendee) item).getId());
			Navigator.openActivity(getActivity(), intent, Navigator.sessionDetailClassName,
					LocalizationUtil.getStringFromDb("session_title_detail"));
		}
	}
}
