package com.melvovio.app.modules.types;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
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
 * The types of the catalog items of an event (the distinct values of the catalog's type column),
 * each with its number of items. A type opens the list of its items.
 */
public class TypeListFragment extends AbstractListFragment {

	private String eventId;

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
		eventId = getArguments() == null ? null : getArguments().getString("eventid");
		if (StringUtil.isNullOrBlank(eventId)) {
			eventId = EventManager.getInstance().getEventId();
		}
		if (eventId == null) {
			eventId = "";
		}
		Tracker.attach(this, Tracker.create("15", "types", null));

		List<Object> types = new ArrayList<>();
		for (DataRecord row : DatabaseHelper.rawQueryRows("SELECT IFNULL(type, '') AS type, COUNT(*) AS total FROM catalog "
				+ "WHERE eventid = ? GROUP BY IFNULL(type, '') ORDER BY type COLLATE NOCASE", new String[]{eventId})) {
			types.add(new Attendee(row.getTextOrDefault("type", ""), row.getTextOrDefault("type", ""), row.getText("total"), null, null));
		}
		setListAdapter(new Attendee.AttendeeListAdapter(getActivity(), types));
		getView().findViewById(R.id.emptycontainer).setVisibility(types.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) getView().findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("catalog_label_no_items"));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		if (item instanceof Attendee) {
			Intent intent = new Intent();
			intent.putExtra("eventid", eventId);
			intent.putExtra("type", ((Attendee) item).getId());
			Navigator.openActivity(getActivity(), intent, Navigator.typeDetailClassName, ((Attendee) item).getTitle());
		}
	}
}
