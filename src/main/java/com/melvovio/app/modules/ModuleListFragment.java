/*
 * Shows a searchable list of database rows and opens a detail screen for the row that is tapped.
 * The query and column names come from the fragment arguments. onCreateView keeps one root view
 * across recreation and flags when it is reused, so onActivityCreated runs the query and builds
 * the adapter only the first time.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.Database2;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.SearchMenuController;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;

public class ModuleListFragment extends AbstractListFragment {
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		new SearchMenuController(this).inflateSearchMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Querying only when the view is first created keeps the existing adapter and avoids a
		// second database query when the view is reused.
		if (!viewReused) {
			Bundle args = getArguments();
			String query = args.getString("query");
			String text = args.getString("text");
			String sub1 = args.getString("sub1");
			String sub2 = args.getString("sub2");
			String imageCol = args.getString("image");
			int defaultImage = args.getInt("defaultimage");
			int defaultLayout = args.getInt("layout");
			
			ArrayList<Object> items = Database2.queryItems(query, new Database2.QueryParams(text, sub1, sub2, imageCol, true), true);
			
			Attendee.AttendeeListAdapter adapter = new Attendee.AttendeeListAdapter(getActivity(), items, defaultImage, true);
			
			// A layout of 0, which getInt also returns when the argument is absent, keeps the
			// adapter's default row layout.
			if (defaultLayout != 0) {
				adapter.setLayoutResId(defaultLayout);
			}

			setListAdapter(adapter);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Declaring an options menu is what lets onCreateOptionsMenu add the search action.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			viewReused = true;
			// A reused view must be detached from its old parent before it is returned, because a
			// view can have only one parent.
			if (rootView.getParent() != null) ((ViewGroup)rootView.getParent()).removeView(rootView);
		}
		
		return rootView;
	}

	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		if (item instanceof Attendee) {
			Attendee attendee = (Attendee) item;
			// Keys take the form "type:id", so "sessions:42" gives type sessions and id 42.
			// Unrecognised types, and items that are not Attendee, open nothing.
			String keys = attendee.getKey();

			String type = keys.split(":")[0];
			String id2 = keys.split(":")[1];

			Intent intent = new Intent();
			intent.putExtra("id", id2);

			if (type.equals("exhibitors")) {
				Navigator.openActivity(getActivity(), intent, Navigator.exhibitorDetailClassName, LocalizationUtil.getStringFromDb("exhibitor_title_detail"));
			} 
			
			else if (type.equals("catalog"))  {
				Navigator.openActivity(getActivity(), intent, Navigator.exhibitorsClassName, LocalizationUtil.getStringFromDb("catalog_title_detail"));
			}
			
			else if (type.equals("attendees")) {
				Navigator.openActivity(getActivity(), intent, Navigator.attendeesClassName, LocalizationUtil.getStringFromDb("attendee_title_detail"));
			} 
			
			else if (type.equals("sessions")) {
				// Sessions are marked as coming from the agenda only when the current event has
				// launcher module 107.
				if (LauncherModules.hasLauncherInCurrentEvent("107")) {
					intent.putExtra("isFromAgenda", true);
				}
				Navigator.openActivity(getActivity(), intent, Navigator.sessionDetailClassName, LocalizationUtil.getStringFromDb("session_title_detail"));
			}
			
		}
		
	}
}
