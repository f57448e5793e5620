package com.melvovio.app.modules.lists;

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
import com.melvovio.app.utils.Analytics.EventTracker;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.Attendee.AttendeeListAdapter;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.SearchMenuController;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of a category drill-down: the child groups of the group "typeid", each with its image
 * and its number of entries. A group with child groups opens the next level; a group without
 * opens the list of the exhibitors, catalog items and attendees filed in it. The single-choice
 * counterpart of GroupChoiceFragment.
 */
public class ListChoiceFragment extends AbstractListFragment {

	private String eventId;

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
		String groupId = args == null ? "0" : args.getString("typeid", "0");
		eventId = args == null ? null : args.getString("eventid");
		Tracker.attach(this, Tracker.create("2", "list", groupId));

		// The number of entries is the group's child groups and filed items together.
		List<Object> groups = new ArrayList<>();
		for (DataRecord row : DatabaseHelper.rawQueryRows("SELECT groups.id, groups.name, groups.imageurl, "
				+ "(SELECT COUNT(*) FROM groups g2 WHERE g2.parentid = groups.id) AS children, "
				+ "(SELECT COUNT(*) FROM groupitems WHERE groupitems.groupid = groups.id) AS items "
				+ "FROM groups WHERE groups.parentid = ? ORDER BY groups.order_value +0 DESC, groups.name COLLATE NOCASE",
				new String[]{groupId})) {
			int children = Integer.parseInt(row.getTextOrDefault("children", "0"));
			int items = Integer.parseInt(row.getTextOrDefault("items", "0"));
			Attendee group = new Attendee(row.getText("id"), row.getText("name"), null, String.valueOf(children + items), row.getValue("imageurl"));
			group.childCountInfo = "childcount:" + children;
			groups.add(group);
		}
		setListAdapter(new AttendeeListAdapter(getActivity(), groups));

		View empty = getView().findViewById(R.id.emptycontainer);
		empty.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) getView().findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("exhibitor_label_no_items"));
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getArguments() != null) {
			EventTracker.track("launcher", getArguments().getString("launcherid", null));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		new SearchMenuController(this).inflateSearchMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		if (!(item instanceof Attendee)) {
			return;
		}
		Attendee group = (Attendee) item;
		Intent intent = new Intent();
		intent.putExtra("type", "parentid");
		intent.putExtra("typeid", group.getId());
		intent.putExtra("eventid", eventId);
		DataRecord row = DatabaseHelper.getFirstRow("groups", "id", group.getId());
		if (row.hasValue("loggingpath")) {
			intent.putExtra("loggingpath", row.getText("loggingpath"));
		}
		String target = "childcount:0".equals(group.childCountInfo) ? Navigator.listViewClassName : Navigator.listChoiceClassName;
		Navigator.openActivity(getActivity(), intent, target, group.getTitle());
	}
}
