/*
 * Shows a list of items as image rows and opens the detail for a tapped row. The view is inflated
 * once and reused later, and the shared loading and detail logic comes from ListBaseFragment.
 */
package com.melvovio.app.modules.lists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.utils.Attendee.AttendeeListAdapter;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

public class ListViewFragment extends ListBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The first call inflates the layout. Later calls reuse it and detach it from any old
		// parent first, because Android refuses to add a view that already has a parent.
		if (rootView == null){
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			viewReused = true;
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
        
		return rootView;
	}

	@Override
	void showItems(List<Object> items) {
		// The placeholder drawable stands in for items that have no image of their own.
		AttendeeListAdapter attendeeListAdapter = new AttendeeListAdapter(getActivity(), items, R.drawable.placeholder_image, false);
		attendeeListAdapter.setCellLayout(R.layout.cell_image_list);
        setListAdapter(attendeeListAdapter);
	}

	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		// Takes the tapped object straight from the list's adapter and passes it to openDetail.
		Object tmp = parent.getItemAtPosition(position);
		
		openDetail(tmp);
	}

	@Override
	boolean isListMode() {
		return true;
	}
}
