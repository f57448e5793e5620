package com.melvovio.app.modules.exhibitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.melvovio.app.modules.exhibitorlist.ExhibitorsFragment;
import com.melvovio.app.utils.Attendee.AttendeeListAdapter;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

/**
 * The exhibitors of the list screen as a grid of logos with name and booth, the form a sponsor
 * wall takes. It lists the same rows (launcher group, picked categories) and opens the same
 * detail.
 */
public class ExhibitorFragment extends ExhibitorsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (itemId != null) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		if (DeviceUtils.isNotInViewGroup(rootView)) {
			rootView = inflater.inflate(R.layout.layout_gridview, container, false);
		} else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
			viewReused = true;
		}
		return rootView;
	}

	@Override
	protected void showItems(List<Object> items) {
		// The grid has no room for the letter headers.
		AttendeeListAdapter adapter = new AttendeeListAdapter(getActivity(), items, R.drawable.placeholder_image, false, false);
		adapter.setCellLayout(R.layout.cell_tcobject_square);
		adapter.setDisplayMode(3);
		setGridAdapter(adapter);
	}

	@Override
	public void onGridItemClick(GridView gv, View v, int position, long id) {
		openItem(gv.getItemAtPosition(position));
	}
}
