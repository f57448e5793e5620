/*
 * Shows one level of a group hierarchy from the local database and lets the user drill down or
 * tick groups. onActivityCreated reads the arguments and the shared preferences, then calls
 * loadGroups, which lists the child groups of typeId. If any of those groups has no children, the
 * list becomes multiple-choice and its selection is stored in the "multiplechoice" preferences;
 * otherwise it is a plain list. Tapping a group that has children opens another instance of this
 * screen for that group, and the Done menu item navigates back up to the caller.
 */
package com.melvovio.app.modules.lists;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.Analytics.EventTracker;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.Attendee.AttendeeListAdapter;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.Database2;
import com.melvovio.app.utils.Database2.QueryParams;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.MultipleChoiceAdapter;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.views.SearchMenuController;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupChoiceFragment extends AbstractListFragment {

	private String eventId;
	private String typeId;
	private String type;
	private String mapId;
	private SharedPreferences prefs;
	private MultipleChoiceAdapter choiceAdapter;
	private boolean hasLeafGroups;
	private String callerClazz;

	/**
	 * Builds the query for the child groups of typeId, with single quotes doubled so the id stays
	 * inside its SQL string literal.
	 */
	private String getGridView(){

		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ");
		// Prefixing ids with 'group:' lets loadGroups and onListItemClick split on ':' to get the
		// type and the id.
		builder.append("'group:' || groups.id ");
		builder.append("AS id, ");
		builder.append("groups.name AS text, ");
		builder.append("'' AS sub1, ");
		builder.append("'' AS sub2, ");
		builder.append("groups.imageurl AS img, ");
		builder.append("groups.order_value AS order_value, ");
		builder.append("'' AS premium, ");
		builder.append("'childcount:' || count(g2.id) as childcount ");
		builder.append("FROM groups ");
		//query subcount
		builder.append("LEFT JOIN groups g2 ON groups.id = g2.parentid ");
		builder.append("WHERE groups.parentid == '"+typeId.replace("'", "''")+"' ");
		builder.append("GROUP BY groups.id ");
		// Adding 0 makes order_value sort as a number, so 10 comes before 9 in descending order,
		// with ties ordered by name regardless of case.
		builder.append("ORDER BY groups.order_value +0 DESC, text COLLATE NOCASE");

		return builder.toString();
	}

	private boolean hasImages(){
		List<DataRecord> rawQueryAll = null;
		// For "parentid", the query counts non-empty image URLs among child groups and among the
		// catalog, exhibitor and attendee items linked to the group. Otherwise it counts the
		// images of the groups the item typeId belongs to.
		if (type.equals("parentid")){
			String query = "SELECT SUM(num) AS total FROM (" + 
						   "SELECT COUNT(groups.imageurl) AS num FROM groups WHERE parentid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " + 
						   "UNION " +
						   "SELECT COUNT(catalog.imageurl) AS num FROM catalog INNER JOIN groupitems ON catalog.id = groupitems.itemid WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " + 
						   "UNION " +
						   "SELECT COUNT(exhibitors.imageurl) AS num FROM exhibitors INNER JOIN groupitems ON exhibitors.id = groupitems.itemid WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " + 
						   "UNION " +
						   "SELECT COUNT(attendees.imageurl) AS num FROM attendees INNER JOIN groupitems ON attendees.id = groupitems.itemid WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '')";
			query = String.format(query, typeId.replace("'", "''"));
			rawQueryAll = DatabaseHelper.rawQueryAll(query);
		} else {
			String query = "SELECT COUNT(groups.imageurl) AS total FROM groups " +
						   "INNER JOIN groupitems ON groupitems.groupid == groups.id AND groupitems.itemid == '%1$s' " + 
						   "WHERE imageurl IS NOT NULL AND imageurl != ''";
			query = String.format(query, typeId.replace("'", "''"));
			rawQueryAll = DatabaseHelper.rawQueryAll(query);
		}
		
		String result = rawQueryAll.get(0).getText("total");
        // The total is read as text, so only the exact string "0" means there are no images.
        return !result.equals("0");
	}
	
	@SuppressWarnings("unchecked")
    private void loadGroups(){
		String q = getGridView();
		final QueryParams qp = new QueryParams("text", "sub1", "sub2", "premium", "img", false, null, "childcount");
		final ArrayList<Object> items = Database2.queryItems(q, qp, false);

		// A listed group counts as a leaf when no row in groups has it as parentid.
		hasLeafGroups = false;
		// This local type shadows the field. After the loop it holds the prefix of the last
		// Attendee's key, or "" when there is none.
		String type = "";
		for(Object tmp : items){
			if(tmp instanceof Attendee){
				final String key = ((Attendee) tmp).getKey();
				type = key.split(":")[0];
				if(type.equals("group")){
					String id = key.split(":")[1];
					if(DatabaseHelper.countRowsWhere("groups", "parentid", id) == 0){
						hasLeafGroups = true;
					}
				}
			}
		}

		if(hasLeafGroups){
		    choiceAdapter = new MultipleChoiceAdapter(getActivity(), items, new MultipleChoiceAdapter.OnSelectionChangeListener() {
			    @Override
			    public void onSelectionChanged(List<String> selectedItems) {
				    final String SEPERATOR = ",";
				    // Selections are stored as one comma-joined string, so choices from deeper
				    // levels stay stored next to this level's choices.
				    final ArrayList<String> selected = new ArrayList<String>(Arrays.asList(prefs.getString("selecteditems", "").split(SEPERATOR)));
				    // sync the stored selection with the adapter's current selection
				    for(Object tmp : items){
					    if(tmp instanceof Attendee){
						    final String key = ((Attendee) tmp).getKey();
						    final String type = key.split(":")[0];
						    // Only groups on this screen whose stored state differs from the
						    // adapter's state change. For example, stored "group:1,group:2" and a
						    // selection of group:2 and group:3 gives "group:2,group:3".
						    if(type.equals("group") && (!selected.contains(key)||!selectedItems.contains(key))){
							    if(selected.contains(key)){
								    selected.remove(key);
							    } else if(selectedItems.contains(key)){
								    selected.add(key);
							    }
						    }
					    }
				    }
				    // commit() writes the preference synchronously before the listener returns.
				    prefs.edit().putString("selecteditems", TextUtils.join(SEPERATOR, selected)).commit();
			    }
		    }, true);
			final ArrayList<String> selected = new ArrayList<String>(Arrays.asList(prefs.getString("selecteditems", "").split(",")));
        	choiceAdapter.restoreSelection(selected);
		    setListAdapter(choiceAdapter);
		} else if(type.equals("group")) {
			final int imageId = hasImages() ? R.drawable.l_def_exhibitors : 0;
			setListAdapter(new AttendeeListAdapter(getActivity(), items, imageId));
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 64 is the "Done" entry added in onCreateOptionsMenu. It returns to BaseActivity
		// with the caller class and the event id, and asks that the selection be kept.
		if(item.getItemId() == 64){
			try{
				Intent i = new Intent(getActivity(), BaseActivity.class);
				i.putExtra("clazz", callerClazz);
				i.putExtra("eventid", eventId);
				i.putExtra("doNotRemoveSelection", true);
				if(mapId != null){
					i.putExtra("mapid", mapId);
				}
				androidx.core.app.NavUtils.navigateUpTo(getActivity(), i);
			} catch(Exception e){
				getActivity().finish();
				e.printStackTrace();
			}
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
	    // Releases the adapter and the view so they are not held past the view's lifetime.
	    choiceAdapter = null;
        rootView = null;
    }

	@Override
	public void onResume() {
		super.onResume();
		EventTracker.track("launcher", getArguments().getString("launcherid", null));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu is never called and no Done button appears.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        new SearchMenuController(this).inflateSearchMenu(menu, inflater);
		menu.add(Menu.NONE, 64, 0, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (DeviceUtils.isNotInViewGroup(rootView)){
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup)rootView.getParent()).removeView(rootView);
            viewReused = true;
		}

		return rootView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = getArguments();
        // Without arguments, the screen lists the top-level groups of parent "0".
        type = args.getString("type", "parentid");
        typeId = args.getString("typeid", "0");
        eventId = args.getString("eventid");
	    callerClazz = args.getString("callerClazz");

	    // All instances of this screen share this preferences file, so nested levels read and
	    // write the same selection.
	    prefs = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
	    mapId = args.getString("mapid", null);

        Tracker.attach(this, Tracker.create("2", "list", null));
        getListView().setFastScrollEnabled(false);

        // Called last, because the query and the listener need typeId and prefs to be set.
        loadGroups();
    }

    @Override
    public void onListItemClick(ListView parent, View view, final int pos, long rowId) {
		super.onListItemClick(parent, view, pos, rowId);
		final Object tmp = parent.getItemAtPosition(pos);

	    if (tmp instanceof Attendee){
            final Attendee attendee = (Attendee)tmp;
	        final String key = attendee.getKey();
		    final String type = key.split(":")[0];
		    final String id = key.split(":")[1];

		    // In multiple-choice mode a group with no children is only ticked and not opened.
		    // Every other group opens its own level.
		    if(type.equals("group") && !(hasLeafGroups && attendee.childCountInfo.contains("childcount:" + 0))){

			    Intent intent = new Intent();
			    intent.putExtra("type", "parentid");
			    intent.putExtra("typeid", id);
			    intent.putExtra("eventid", eventId);
			    intent.putExtra("callerClazz", callerClazz);
			    final DataRecord group = DatabaseHelper.getFirstRow("groups", "id", id);
			    // The group's loggingpath is forwarded only when its row has a value for it.
			    if(group.hasValue("loggingpath")) {
				    intent.putExtra("loggingpath", group.getText("loggingpath"));
			    }
			    Navigator.openWithType(getActivity(), intent, Navigator.groupChoiceClassName, attendee.getTitle(), Navigator.NavigationType.ActivityChild, false);
	        }
        }
	}
}
