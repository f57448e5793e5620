package com.melvovio.app.modules.speakers;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.SearchMenuController;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The speakers of an event, the screen of the speakers tile (40), under a header per first letter
 * of the last name; opened with a "sessionid" (a session with several speakers), only that
 * session's speakers in their speaker order. A row opens the speaker's detail.
 */
public class SpeakerListFragment extends AbstractListFragment {

	private String eventId;
	private String sessionId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (DeviceUtils.isNotInViewGroup(rootView)) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
			viewReused = true;
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (viewReused) {
			return;
		}
		Bundle args = getArguments();
		eventId = args == null ? null : args.getString("eventid");
		sessionId = args == null ? null : args.getString("sessionid");
		if (StringUtil.isNullOrBlank(eventId)) {
			eventId = EventManager.getInstance().getEventId();
		}
		if (eventId == null) {
			eventId = "";
		}
		Tracker.attach(this, Tracker.create("40", "list", sessionId));

		List<DataRecord> rows;
		if (sessionId != null) {
			rows = DatabaseHelper.rawQueryRows("SELECT speakers.* FROM speakers INNER JOIN speaker_session "
					+ "ON speaker_session.speakerid = speakers.id WHERE speaker_session.sessionid = ? GROUP BY speakers.id "
					+ "ORDER BY speakers.SpeakerOrder +0, speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE",
					new String[]{sessionId});
		} else {
			rows = DatabaseHelper.rawQueryRows("SELECT * FROM speakers WHERE eventid = ? "
					+ "ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE", new String[]{eventId});
		}

		List<Object> items = new ArrayList<>();
		String section = null;
		for (DataRecord row : rows) {
			if (sessionId == null) {
				String name = row.getTextOrDefault("name", row.getTextOrDefault("firstname", "")).trim();
				String letter = name.isEmpty() || !Character.isLetter(name.charAt(0)) ? "#" : name.substring(0, 1).toUpperCase();
				if (!letter.equals(section)) {
					items.add(letter);
					section = letter;
				}
			}
			String function = StringUtil.joinWith(", ", row.getText("function"), row.getText("company"));
			Attendee speaker = new Attendee(row.getText("id"), StringUtil.joinWithSpace(row.getText("firstname"), row.getText("name")),
					function, null, row.getValue("imageurl"));
			speaker.values.putAll(row.values);
			items.add(speaker);
		}
		setListAdapter(new Attendee.AttendeeListAdapter(getActivity(), items, 0, sessionId == null));

		getView().findViewById(R.id.emptycontainer).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) getView().findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("speaker_label_no_items"));
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getArguments() != null) {
			Analytics.EventTracker.track("launcher", getArguments().getString("launcherid", null));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		new SearchMenuController(this).inflateSearchMenu(menu, inflater);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		if (item instanceof Attendee) {
			Intent intent = new Intent();
			intent.putExtra("id", ((Attendee) item).getId());
			if (getArguments() != null && getArguments().getBoolean("isFromAgenda", false)) {
				intent.putExtra("isFromAgenda", true);
			}
			Navigator.openActivity(getActivity(), intent, Navigator.speakerDetailClassName,
					LocalizationUtil.getStringFromDb("speaker_title_detail"));
		}
	}
}
