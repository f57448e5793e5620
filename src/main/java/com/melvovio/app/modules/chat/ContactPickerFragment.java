package com.melvovio.app.modules.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.Database2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares a contact in a conversation (the "conversationid" argument): lists the event's attendees,
 * and a tap sends the picked one as a message payload ("path:launcherId:L/detailId:D" of the
 * attendees module), which the conversation shows as a shared item. Without an attendees module in
 * the event there is nothing to share.
 */
public class ContactPickerFragment extends AbstractListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.listview, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String eventId = EventManager.getInstance().getEventId();
		List<DataRecord> attendees = new ArrayList<>();
		if (!StringUtil.isNullOrBlank(LauncherModules.getLauncherIdFromModuleKey(LauncherModules.ATTENDEES, eventId))) {
			attendees = Database2.query("SELECT attendees.*, IFNULL(firstname, '') || ' ' || IFNULL(name, '') AS full_name"
					+ " FROM attendees WHERE eventid = ? ORDER BY full_name COLLATE NOCASE", new String[]{eventId},
					new Database2.QueryParams("full_name", "company", "imageurl"), true);
		}
		Attendee.AttendeeListAdapter adapter = new Attendee.AttendeeListAdapter(getContext(), attendees);
		adapter.setCellLayout(R.layout.cell_tcobject_compact);
		setListAdapter(adapter);

		view.findViewById(R.id.emptycontainer).setVisibility(attendees.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("empty_label_nothing_found"));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		String conversationId = getArguments() == null ? null : getArguments().getString("conversationid");
		if (item instanceof Attendee && conversationId != null && getActivity() instanceof TCActivity) {
			String launcherId = LauncherModules.getLauncherIdFromModuleKey(LauncherModules.ATTENDEES, EventManager.getInstance().getEventId());
			ChatManager.sendPayload((TCActivity) getActivity(), conversationId,
					"path:launcherId:" + launcherId + "/detailId:" + ((Attendee) item).getId());
			Navigator.closeFragment(this);
		}
	}
}
