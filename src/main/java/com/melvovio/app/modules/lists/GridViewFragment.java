/*
 * Shows a list of items as a grid of image cells and opens the detail for a tapped cell. The view
 * is inflated once and reused on later calls, and the shared list logic comes from
 * ListBaseFragment.
 */
package com.melvovio.app.modules.lists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.melvovio.app.utils.Attendee.AttendeeListAdapter;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

public class GridViewFragment extends ListBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The first call inflates the layout. Later calls reuse it and detach it from its old
		// parent, because Android refuses to add a view that still has a parent.
		if (rootView == null){
			rootView = inflater.inflate(R.layout.layout_gridview, container, false);
		} else {
			viewReused = true;
			if (rootView.getParent() != null) ((ViewGroup)rootView.getParent()).removeView(rootView);
		}
        
		return rootView;
	}

	@Override
	void showItems(List<Object> items) {
		// The placeholder drawable stands in for items that have no image of their own.
		AttendeeListAdapter attendeeListAdapter = new AttendeeListAdapter(getActivity(), items, R.drawable.placeholder_image, false, false);
		attendeeListAdapter.setCellLayout(R.layout.cell_image_list);
        setGridAdapter(attendeeListAdapter);
	}

	@Override
	boolean isListMode() {
		return false;
	}
	
	@Override
	public void onItemClick(GridView parent, View view, int position, long id) {
		Object tmp = parent.getItemAtPosition(position);
		
		openDetail(tmp);
	}
	
}
