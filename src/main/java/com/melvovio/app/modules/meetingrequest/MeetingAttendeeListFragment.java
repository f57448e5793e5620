package com.melvovio.app.modules.meetingrequest;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.modules.meetings.MeetingDetailFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The participants of one meeting (the "id" argument): the attendees of its "persprog" rows, each
 * with their answer. A tap opens the attendee.
 */
public class MeetingAttendeeListFragment extends AbstractListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.listview, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String meetingId = getArguments() == null ? null : getArguments().getString("id");
		List<DataRecord> rows = DatabaseHelper.rawQueryRows("SELECT attendees.id, attendees.imageurl,"
				+ " IFNULL(attendees.firstname, '') || ' ' || IFNULL(attendees.name, '') AS full_name,"
				+ " persprog.meetingstatus, persprog.meetingrole FROM persprog JOIN attendees ON attendees.id = persprog.attendeeid"
				+ " WHERE persprog.sessionid = ? GROUP BY attendees.id ORDER BY persprog.meetingrole = 'owner' DESC, full_name COLLATE NOCASE",
				new String[]{String.valueOf(meetingId)});
		List<Attendee> attendees = new ArrayList<>();
		for (DataRecord row : rows) {
			attendees.add(new Attendee(row.getText("id"), row.getText("full_name").trim(),
					MeetingDetailFragment.statusLabel(row.getText("meetingstatus")), null, row.getText("imageurl")));
		}
		setListAdapter(new Attendee.AttendeeListAdapter(getContext(), attendees));
		view.findViewById(R.id.emptycontainer).setVisibility(attendees.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		if (item instanceof Attendee) {
			Intent intent = new Intent();
			intent.putExtra("id", ((Attendee) item).getId());
			Navigator.openActivity(getActivity(), intent, Navigator.attendeeDetailClassName, ((Attendee) item).getTitle());
		}
	}
}
