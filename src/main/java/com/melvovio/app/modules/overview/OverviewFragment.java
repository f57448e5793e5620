package com.melvovio.app.modules.overview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules of an event as a list instead of the tile grid: the launchers that the tile screen
 * shows ("type" eventid or parentid with "typeid", the current event by default), with icon, title
 * and description, in tile order. A row opens its module as a tile tap does.
 */
public class OverviewFragment extends AbstractListFragment {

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
		Bundle args = getArguments() == null ? new Bundle() : getArguments();
		String type = "parentid".equals(args.getString("type")) ? "parentid" : "eventid";
		String typeId = args.getString("typeid", EventManager.getInstance().getEventId());
		Tracker.attach(this, Tracker.create("overview", "list", typeId));

		List<Object> items = new ArrayList<>();
		for (DataRecord launcher : DatabaseHelper.queryRowsOrdered("launchers", type, typeId, "order_value +0 DESC, id")) {
			if (ActionBarTitles.isLauncherVisible(launcher)) {
				items.add(new Attendee(launcher.getText("id"), launcher.getText("title"), launcher.getText("description"), null,
						launcher.getValue("icon")));
			}
		}
		setListAdapter(new Attendee.AttendeeListAdapter(getActivity(), items));
		getView().findViewById(R.id.emptycontainer).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		if (item instanceof Attendee) {
			ActionBarTitles.openModule(getActivity(), ((Attendee) item).getId());
		}
	}
}
