/*
 * Shows an event's attendees in a sectioned, searchable list built from the local database.
 * onCreateView inflates or reuses the root view and creates the progress dialog, and onViewCreated
 * reads the eventid and sessionid arguments and starts the loader chosen by sortMode. getGridView
 * handles the company sort and loadAttendees handles the name sort; each runs SQL on a worker
 * thread, interleaves header strings with Attendee objects, builds an AttendeeAdapter and posts
 * message 0 so handler installs it on the main thread. For meeting events, a submitted search
 * stores server results locally and posts message 1 so handler reloads. Menu items flip the sort
 * flags, open categories or clear the saved group selection.
 */
package com.melvovio.app.modules.attendeedetail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.Diacritics;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.localization.NavbarImages;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.SearchMenuController;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the attendees of an event.
 */

public class AttendeeListFragment extends AbstractListFragment {

	/**
	 * Created in onCreateView and shown by each loader and by search submit. handler dismisses it;
	 * onDestroyView dismisses it and drops it only when it is showing.
	 */
	ProgressDialog progressDialog;
	/**
	 * searchQuery is reset to empty in onCreateView and set by search submit; onResume returns
	 * early while it holds real text. A non-null sessionId restricts every query to attendees
	 * linked to that session through persprog, and it also suppresses the category and search
	 * menus.
	 */
	String searchQuery,sessionId;
	AttendeeAdapter adapter;
	/**
	 * Last text the AttendeeFilter ran with. It is written on the filter's worker thread and read
	 * in onResume to keep the filtered title.
	 */
	String filterText;
	/**
	 * viewRecreated is set when onCreateView hands back the kept root view instead of inflating a
	 * new one. loadAttendees sets noPriority to false when any row has a positive order_value.
	 */
	boolean viewRecreated, noPriority;
	String eventId;
	/**
	 * Kept across view destruction so onCreateView can detach it from its old parent and return it
	 * again.
	 */
	View rootView15;
	/**
	 * Chooses the loader that onViewCreated and the post-search reload run. Menu item 4 sets it to
	 * 1 and menu item 1 sets it to 2.
	 */
	private int sortMode = 2; // 1 = company , 2 = lastname, firstname
	/**
	 * Used by loadAttendees. When true, rows sort by last name then first name and headers use the
	 * last name's initial. When false, first name comes first in both. Menu item 1 flips it, and
	 * turning sortByCompany off resets it to true.
	 */
	boolean lastnameFirst = true;
	/**
	 * Used by getGridView and by cell styling. When true, rows sort by name then company and
	 * headers are last-name initials. When false, rows with a company come first, then empty
	 * company, then null company, and headers are whole upper-cased company names.
	 */
	boolean sortByCompany  = true;

	/**
	 * Kept so the sort cases in onOptionsItemSelected can retitle both items after a toggle.
	 */
	MenuItem firstnameSortItem,companySortItem;
	/**
	 * Only created when sessionId is null; handler reads its query text to reapply a filter after
	 * a reload.
	 */
	SearchMenuController searchMenu;

	/**
	 * Quotes a value as an SQL string literal: DatabaseUtils.sqlEscapeString doubles inner single
	 * quotes and wraps the result, so O'Neil becomes 'O''Neil'. String.valueOf turns a null
	 * argument into the text null, so a missing id still yields a quoted literal.
	 */
	private static String sqlText(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Turns comma-separated ids into a quoted list for an IN clause, e.g. 12,15 becomes '12','15'.
	 * The -1 split limit keeps empty pieces, so a trailing comma adds an empty '' entry.
	 */
	private static String sqlInList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",", -1)) {
			if (sb.length() > 0) sb.append(',');
			sb.append(DatabaseUtils.sqlEscapeString(id));
		}
		return sb.toString();
	}

	/**
	 * Loader for the company sort. It shows the dialog on the calling thread and returns at once;
	 * the query and list building run on a new thread, and the result reaches the UI only through
	 * handler message 0. It needs rootView15 and progressDialog from onCreateView.
	 */
	public void getGridView(){

		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Activity activity =  getActivity();

				ListView listView = (ListView) rootView15.findViewById(android.R.id.list);
				listView.setFastScrollEnabled(true);

				// Selected groups are stored as comma-separated entries. Example:
				// ",group:3,group:7" loses the leading comma, then the prefixes, giving 3,7, which
				// sqlInList turns into '3','7'.
				SharedPreferences prefs = activity.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
				String groupids = prefs.getString("selecteditems", "");
				if (groupids.startsWith(",")) groupids = groupids.replaceFirst(",","");
				if (!groupids.equals("")) groupids = sqlInList(groupids.replaceAll("group:", ""));

				// order_value+1 DESC puts higher order values first in every mode; the name or
				// company ordering only breaks ties within equal order values.
				String attSort = "ORDER BY attendees.order_value+1 DESC, " + (sortByCompany ? "attendees.name COLLATE NOCASE, attendees.company COLLATE NOCASE" : "CASE WHEN attendees.company IS NULL then 3 WHEN attendees.company = '' THEN 2 ELSE 1 END, attendees.company COLLATE NOCASE  ASC,attendees.name COLLATE NOCASE");

				// With a session, only attendees joined through persprog for that session are
				// listed. Without selected groups, every attendee of the event is listed along
				// with its grouped tags. With groups, meeting events ignore the selection, and
				// other events inner-join groupitems on the selected ids.
				String query;
				if(sessionId != null) {
					query = "SELECT attendees.id, attendees.firstname, attendees.name, attendees.company, " +
							"attendees.imageurl, attendees.order_value, attendees.company || ' ' || attendees.country || ' ' " +
							"|| IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag " +
							"FROM attendees INNER JOIN persprog ON attendees.id == persprog.attendeeid " +
							"AND persprog.sessionid == %1$s LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id " +
							"AND tagsv2.itemtype == 'attendees' " + "WHERE attendees.eventid == %2$s GROUP BY attendees.id " + attSort;
					query = String.format(query, sqlText(sessionId), sqlText(eventId));
				}
				else if(groupids.isEmpty()) {
					query = "SELECT attendees.id, attendees.firstname, attendees.name, attendees.company, " +
							"attendees.imageurl, attendees.order_value, attendees.company || ' ' || attendees.country || ' ' " +
							"|| IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag " +
							"FROM attendees LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id " +
							"AND tagsv2.itemtype == 'attendees' " +
							"WHERE (attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND attendees.eventid == %1$s GROUP BY attendees.id " + attSort;
					query = String.format(query, sqlText(eventId));
				} else {
					if (LauncherModules.isMeetingEvent(eventId)) {
						query = "SELECT attendees.id, attendees.firstname, attendees.name, attendees.company, " +
								"attendees.imageurl, attendees.order_value, attendees.company || ' ' || attendees.country || ' ' " +
								"|| '' AS tag " +
								"FROM attendees " +
								"WHERE (attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND attendees.eventid == %1$s GROUP BY attendees.id " + attSort;
						query = String.format(query, sqlText(eventId));
					} else {

						query = "SELECT attendees.id, attendees.firstname, attendees.name, attendees.company, " +
								"attendees.imageurl, attendees.order_value, attendees.company || ' ' || attendees.country || ' ' " +
								"|| '' AS tag " +
								"FROM attendees " +
								"INNER JOIN groupitems g ON g.itemid = attendees.id AND g.itemtable = 'attendees' AND g.groupid IN (%2$s) " +
								"WHERE attendees.eventid == %1$s GROUP BY attendees.id " + attSort;
						// groupids was already quoted by sqlInList, so it is inserted without
						// sqlText.
						query = String.format(query, sqlText(eventId), groupids);
					}
				}

				// The meetingAttendee clause is kept only for meeting events; for others the exact
				// text is cut out, leaving just the eventid condition. The match is on the literal
				// string, so any change to the clause text in the queries must be copied here.
				if(query.contains("(attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND") && !LauncherModules.isMeetingEvent(eventId)) {
					query = query.replace("(attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND", "");
				}

				// Runs on this worker thread and returns every row at once.
				List<DataRecord> records = DatabaseHelper.rawQueryAll(query);

				List<Object> list = new ArrayList<>();

				// A header string is added only when a row's section key differs from the previous
				// row's key. Example: Adams, Allen, Baker gives "A", Adams, Allen, "B", Baker.
				// prevTag starts empty, so leading rows whose key is empty get no header.
				String prevTag = "";
				for (DataRecord cursor : records) {
					String nameStr = "";
					if(sortByCompany){
						if (cursor.hasValue("name")) {
							// This takes the first letter of the last name. Rows with neither a
							// name nor a company get an empty key.
							nameStr = cursor.getText("name").substring(0, 1).toUpperCase();
						} else if (cursor.hasValue("company")) {
							nameStr = cursor.getText("company").toUpperCase();
						}
					}else {
						if (cursor.hasValue("company")) {
							nameStr = cursor.getText("company").toUpperCase();
						}
					}

					// Normalizing makes accented and plain letters share one header, so É and E
					// both file under E.
					nameStr = Diacritics.normalize(nameStr); // Remove any accented characters.

					if (!prevTag.equals(nameStr)){
						list.add(nameStr);
						prevTag = nameStr;
					}

					Attendee a = new Attendee(
							cursor.getText("id"),
							cursor.getText("firstname"),
							cursor.getText("name"),
							cursor.getText("company"),
							cursor.getText("imageurl")
					);

					// First name, last name and company are joined with no separator between them.
					a.setSearchKey(cursor.getText("firstname") + cursor.getText("name") + cursor.getText("company"));

					list.add(a);
				}

				// For meeting events, when the attendees table holds exactly 100 rows, a notice
				// string is appended. The adapter draws it as a separator row, and it counts rows
				// across the whole table, not only this event.
				if (LauncherModules.isMeetingEvent(eventId)) {
					if (DatabaseHelper.countRows("attendees") == 100) {
						list.add(LocalizationUtil.getStringFromDb("attendees_label_showing_first_100_results"));
					}
				}

				// The adapter field is replaced here on the worker thread, and handler installs it
				// when message 0 arrives. Nothing is posted once the fragment has lost its
				// activity.
				if(getActivity() != null){
					adapter = new AttendeeAdapter(getActivity(), list, R.drawable.icon_attendee);

					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	/**
	 * Loader for the name sort. It mirrors getGridView but selects every attendee column plus a
	 * metaData column, fills more Attendee fields, and clears noPriority. The fragment is read
	 * through a weak reference before the preferences lookup and before the adapter is built.
	 */
	public void loadAttendees() {
		progressDialog.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				WeakReference<AttendeeListFragment> weakAct = new WeakReference<>(AttendeeListFragment.this);
				ListView listView = (ListView) rootView15.findViewById(android.R.id.list);
				listView.setFastScrollEnabled(true);

				String groupids = "";

				if(weakAct.get() != null) {
					Context context = weakAct.get().getContext();
					SharedPreferences prefs = context.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
					groupids = prefs.getString("selecteditems", "");
				}
				if (groupids.startsWith(",")) groupids = groupids.replaceFirst(",","");
				if (!groupids.equals("")) groupids = sqlInList(groupids.replaceAll("group:", "")); 
				
				// Priority comes first, then last name and first name in the order set by
				// lastnameFirst, both compared case-insensitively.
				String attSort = "ORDER BY attendees.order_value+1 DESC, " + (lastnameFirst ?"attendees.name COLLATE NOCASE, attendees.firstname COLLATE NOCASE":"attendees.firstname COLLATE NOCASE, attendees.name COLLATE NOCASE");

				String query;
				if(sessionId != null) {
					query = "SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag FROM attendees " +
							"INNER JOIN persprog ON attendees.id == persprog.attendeeid AND persprog.sessionid == %1$s " +
							"LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' " +
							"WHERE attendees.eventid == %2$s GROUP BY attendees.id " + attSort;
					query = String.format(query, sqlText(sessionId), sqlText(eventId));
				}
				else if(groupids.isEmpty()) {

					// metaData concatenates the text-type metavalues belonging to each attendee;
					// populateFrom copies it into the Attendee.
					query = "SELECT attendees.*, (attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '')) AS tag, (SELECT GROUP_CONCAT(metavalues.value)) AS metaData FROM attendees " +
							"LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' " +
							"LEFT OUTER JOIN metavalues ON ((attendees.id == metavalues.parentId) AND (metavalues.parentType == 'attendees') AND (metavalues.type == 'text')) " +
							" WHERE (attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND attendees.eventid == %1$s GROUP BY attendees.id " + attSort;
					query = String.format(query, sqlText(eventId));
				}
				else {
					if (LauncherModules.isMeetingEvent(eventId)) {
						query = "SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || '' AS tag FROM attendees " +
								"WHERE (attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND attendees.eventid == %1$s GROUP BY attendees.id " + attSort;
						query = String.format(query, sqlText(eventId));
					} else {
						query = "SELECT attendees.*, (attendees.company || ' ' || attendees.country || ' ' || '') AS tag, (SELECT GROUP_CONCAT(metavalues.value)) AS metaData FROM attendees " +
								"INNER JOIN groupitems g ON g.itemid = attendees.id AND g.itemtable = 'attendees' AND g.groupid IN (%2$s) " +
								"LEFT OUTER JOIN metavalues ON ((attendees.id == metavalues.parentId) AND (metavalues.parentType == 'attendees') AND (metavalues.type == 'text')) " +
								" WHERE attendees.eventid == %1$s GROUP BY attendees.id " + attSort;
						query = String.format(query, sqlText(eventId), groupids);
					}
				}

				if(query.contains("(attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND") && !LauncherModules.isMeetingEvent(eventId)) {
					query = query.replace("(attendees.meetingAttendee == '0' OR attendees.meetingAttendee IS NULL) AND", "");
				}
				List<DataRecord> records = DatabaseHelper.rawQueryAll(query);

				List<Object> list = new ArrayList<>();
				
				String prevTag = "";
				for (DataRecord cursor : records) {
					String nameStr = "";
					// This chooses the header initial from the same name part that leads the sort.
					// It falls back to the other part, and the key stays empty when both are
					// missing.
					if(lastnameFirst){
						if (cursor.hasValue("name")) {
							nameStr = cursor.getText("name").substring(0, 1).toUpperCase();
						} else if (cursor.hasValue("firstname")) {
							nameStr = cursor.getText("firstname").substring(0, 1).toUpperCase();
						}
					}else {
						if (cursor.hasValue("firstname")) {
							nameStr = cursor.getText("firstname").substring(0, 1).toUpperCase();
						} else if (cursor.hasValue("name")) {
							nameStr = cursor.getText("name").substring(0, 1).toUpperCase();
						}
					}
					nameStr = Diacritics.normalize(nameStr); // Remove any accented characters.

					if (!prevTag.equals(nameStr)){
						list.add(nameStr);
						prevTag = nameStr;
					}

					Attendee a = new Attendee(
							cursor.getText("id"),
							cursor.getText("firstname"),
							cursor.getText("name"),
							cursor.getText("company"),
							cursor.getText("imageurl")
					);

					// These columns are copied into the Attendee. The filter later matches on the
					// country set here.
					a.populateFrom(cursor, "firstname", "name", "company", "country",
							"function", "email", "phonenr", "metaData");

					list.add(a);

					// order_value must be numeric text; when the column is absent,
					// getTextOrDefault supplies "0", which counts as no priority.
					if (Integer.parseInt(cursor.getTextOrDefault("order_value", "0")) > 0) {
						noPriority = false;
					}

				}

				if (LauncherModules.isMeetingEvent(eventId)) {
					if (DatabaseHelper.countRows("attendees") == 100) {
						list.add(LocalizationUtil.getStringFromDb("attendees_label_showing_first_100_results"));
					}
				}
				
				if(weakAct.get() != null && weakAct.get().getActivity() != null){
					adapter = new AttendeeAdapter(weakAct.get().getActivity(), list, R.drawable.icon_attendee);
					
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
	/**
	 * Stays true until handler installs the first adapter, and onResume sets it true again. It
	 * keeps the no-results dialog from showing on a fresh display.
	 */
	private boolean firstLoad = true;
	
	/**
	 * It is created with the default constructor, so it runs on the looper of the thread that
	 * builds the fragment. Message 1 means a search finished and the list must be reloaded; any
	 * other value means a loader has set a new adapter. Messages arriving after the view is gone
	 * are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getView() == null)
				return;

			// This starts the loader that matches sortMode, and that loader later posts message 0
			// with the fresh adapter.
			if(msg.what == 1){
				if(1 == sortMode){ // if sort by company
					getGridView();
				} else {
					loadAttendees();
				}
				if(progressDialog != null)
					if(progressDialog.isShowing())
						progressDialog.dismiss();
				return;
			}
			// This reapplies any text still in the search box to the new adapter. Filtering runs
			// asynchronously, and visibleItems is replaced once the results are published.
			if(searchMenu != null){
				SearchView searchView = searchMenu.getSearchView();
				if(searchView != null){
					CharSequence query = searchView.getQuery();
					if(query.length() > 0){
						adapter.getFilter().filter(query);
					}
				}
			}
			
			setListAdapter(adapter);
			
			// An empty list shows the empty container without its image. Meeting events show a
			// larger start-typing prompt, and other events show the no-items label.
			if (adapter.getCount() == 0) {
				getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
				if (LauncherModules.isMeetingEvent(eventId)) {
					((TextView) getView().findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("attendees_label_start_typing"));
					((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
				} else {
					((TextView) getView().findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("attendee_label_no_items"));
				}
			} else {
				getView().findViewById(R.id.emptycontainer).setVisibility(View.GONE);
			}
			
			if(progressDialog != null)
				progressDialog.dismiss();

			// After the first display, a meeting event whose attendees table is empty shows a
			// no-results dialog.
			if (LauncherModules.isMeetingEvent(eventId) && !firstLoad) {
				if(DatabaseHelper.countRows("attendees") == 0) {
					DialogHelper.showDialog(getActivity(), false, "", LocalizationUtil.getStringFromDb("attendees_label_no_results"));
				}
			}

			if (firstLoad) {  // First display of this fragment
				firstLoad = false;
			}
		}
	};
	
	/**
	 * allItems holds everything given at construction, and visibleItems holds the current filter
	 * result, which is what getCount, getItem and getView read. Items are Attendee for person
	 * cells, String for separators, or a plain Object for the show-on-floorplan cell; any other
	 * type renders as an empty View.
	 */
	public class AttendeeAdapter extends ArrayAdapter<Object> {
		
		private int placeholderRes;
		private int cellLayout = R.layout.cell_tcobject_person;
		/**
		 * Positions below this index all share the section key *. Both shorter constructors pass
		 * 0, so no position uses that key.
		 */
		private int sectionThreshold;
		private LayoutInflater inflater;
		private List<Object> visibleItems, allItems;
		public boolean indexed = false;
		/**
		 * Maps each section letter to the first position of a header string starting with that
		 * letter; sectionLetters holds the sorted keys.
		 */
		private HashMap<String, Integer> sectionPositions;
		private String[] sectionLetters = new String[0];
		private Filter cachedFilter;

		private int textColor;
		private int premiumTextColor;
		private int premiumBgColor;
		private int placeholderOverlayColor; //init in constuctor
		private int separatorBgColor; //init in constuctor
		private int separatorTextColor; //init in constuctor


		public AttendeeAdapter(Context context, List<Object> attendees, int placeholderRes) {
			this(context, attendees, placeholderRes, true);
		}

		public AttendeeAdapter(Context context, List<Object> attendees, int placeholderRes, boolean indexed) {
			this(context, attendees, placeholderRes, indexed, 0);
		}

		/**
		 * The colours are read once from event settings here. The section index is built from the
		 * full list before any filtering.
		 */
		public AttendeeAdapter(Context context, List<Object> attendees, int placeholderRes, boolean indexed, int sectionThreshold) {
			super(context, 0, attendees);
			this.indexed = indexed;
			this.allItems = new ArrayList<>();
			this.visibleItems = new ArrayList<>();
			this.allItems.addAll(attendees);
			this.visibleItems.addAll(attendees);
			this.inflater = LayoutInflater.from(context);
			this.placeholderRes = placeholderRes;
			this.sectionThreshold = sectionThreshold;

			this.textColor = LocalizationUtil.getEventInt("textcolor");

			this.premiumTextColor = LocalizationUtil.getEventInt("premiumCellTextColor");
			this.premiumBgColor = LocalizationUtil.getEventInt("premiumCellBgColor");
			this.placeholderOverlayColor = LocalizationUtil.getEventInt("placeholderOverlayColor");
			this.separatorBgColor = LocalizationUtil.getEventInt("seperatorBackgroundColor");
			this.separatorTextColor = LocalizationUtil.getEventInt("separatorTextColor");

			this.rebuildSectionIndex();
		}
		
		@Override
		public void add(Object o) {
			this.allItems.add(o);
			this.visibleItems.add(o);
		}
		
		@Override
		public void remove(Object o) {
			this.allItems.remove(o);
			this.visibleItems.remove(o);
		}

		@Override
		public int getCount() {
			return this.visibleItems.size();
		}

		@Override
		public Filter getFilter() {
			// Created lazily and reused, so each adapter has one AttendeeFilter.
			if (cachedFilter == null) {
				cachedFilter = new AttendeeFilter();
			}

			return cachedFilter;
		}

		@Override
		public Object getItem(int idx) {
			return this.visibleItems.get(idx);
		}

		@Override
		public boolean areAllItemsEnabled(){
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return (visibleItems.get(position) instanceof Attendee) || (visibleItems.get(position) instanceof Object);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Object o = this.visibleItems.get(position);

			// The checks compare exact classes, so a subclass of Attendee or String would reach
			// the final branch and get a blank view.
			if (o.getClass() == Attendee.class) {
				Attendee obj = (Attendee) o;

				View v = inflater.inflate(cellLayout, null);
				
				ViewUtils.applyFont((TextView) v.findViewById(R.id.text));
				ViewUtils.applyFont((TextView) v.findViewById(R.id.initial));
				ViewUtils.applyFont((TextView) v.findViewById(R.id.sub1));
				ViewUtils.applyFont((TextView) v.findViewById(R.id.sub2));

				ViewUtils.setTextViewColor(R.id.text,textColor,v);
				ViewUtils.setTextViewColor(R.id.sub1,textColor,v);
				ViewUtils.setTextViewColor(R.id.sub2,textColor,v);

				TextView names = (TextView) v.findViewById(R.id.text);
				TextView initials = (TextView) v.findViewById(R.id.initial);
				TextView name1 = (TextView) v.findViewById(R.id.sub1);
				TextView name2 = (TextView) v.findViewById(R.id.sub2);
				TextView name3 = (TextView) v.findViewById(R.id.sub3);
				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				try {
					// Premium cells get the premium text colour and a drawable background. Other
					// cells reset to the normal colour and a transparent background, because a new
					// cell is inflated on every call.
					if(obj.premium) {

						names.setTextColor(premiumTextColor);
						name1.setTextColor(premiumTextColor);
						name2.setTextColor(premiumTextColor);
						v.setBackgroundDrawable(ViewUtils.loadIconDrawable(premiumBgColor));

					} else {
						names.setTextColor(textColor);
						name1.setTextColor(textColor);
						name2.setTextColor(textColor);
						v.setBackgroundColor(Color.TRANSPARENT);
					}

					if (obj.getFirstName() == null) {
						names.setVisibility(View.GONE);
					} else {
						// The first name always goes in the text view with a trailing space. It is
						// bold only when the first name leads the sort.
						names.setText(DensityUtils.cleanText(Html.fromHtml(obj.getFirstName()).toString()) + " ");
						if(lastnameFirst){
							names.setTypeface(null, Typeface.NORMAL);
						}else{
							names.setTypeface(null, Typeface.BOLD);
						}
					}
					if (obj.getLastName() != null && !obj.getLastName().equals("")) {
						name1.setVisibility(View.VISIBLE);
						CharSequence text = DensityUtils.cleanText(Html.fromHtml(obj.getLastName()).toString());
						name1.setText(text);
						if(lastnameFirst){
							name1.setTypeface(null, Typeface.BOLD);
						}else{
							name1.setTypeface(null, Typeface.NORMAL);
						}
						// In the company sort mode the company line is bold and the last name is
						// plain; otherwise the company line stays plain.
						if (sortByCompany == true) {
							name2.setTypeface(null, Typeface.NORMAL);
						} else {
							name2.setTypeface(null, Typeface.BOLD);
							name1.setTypeface(null, Typeface.NORMAL);
						}

					} else {
						name1.setVisibility(View.GONE);
					}
					if (obj.getCompany() == null) {
						name2.setVisibility(View.GONE);
					} else {
						if (obj.getCompany().equals("")) {
							name2.setVisibility(View.GONE);
						} else {
							name2.setVisibility(View.VISIBLE);
							CharSequence text2 = DensityUtils.cleanText(Html.fromHtml(obj.getCompany()).toString());
							
							name2.setText(text2);
						}
					}

					if (name3 != null) {
						if (obj.getSubtitle() != null) {
							name3.setText(DensityUtils.cleanText(Html.fromHtml(obj.getSubtitle()).toString()));
							name3.setVisibility(View.VISIBLE);
						} else {
							name3.setVisibility(View.GONE);
						}
					}

					// A null URL shows initials. A blank URL shows initials when the layout has an
					// initial view; without one it shows the tinted placeholder, and with
					// placeholderRes 0 it hides the image. Any other URL loads at the icon's
					// layout size.
					if (obj.getImageUrl() == null) {
						icon.setVisibility(View.GONE);

						// Java string concatenation turns a null name part into the text null
						// before getInitials sees it.
						initials.setText(DensityUtils.getInitials(obj.getFirstName() + " " + obj.getLastName()).toUpperCase());
						initials.setVisibility(View.VISIBLE);

					} else {
						icon.setVisibility(View.VISIBLE);
						if (initials != null) {
							initials.setVisibility(View.GONE);
						}
						if (StringUtil.isNullOrBlank(obj.getImageUrl())) {
							if(placeholderRes == 0) {
								icon.setVisibility(View.GONE);
							} else {
								icon.setVisibility(View.GONE);
								if (initials != null) {
									initials.setVisibility(View.VISIBLE);
									initials.setText(DensityUtils.getInitials(obj.getFirstName() + " " + obj.getLastName()).toUpperCase());
								} else {
									icon.setVisibility(View.VISIBLE);
									icon.setImageDrawable(ViewUtils.tintDrawableMultiply(getContext(), placeholderRes, placeholderOverlayColor));
									if (icon instanceof RoundedImageView) {
										((RoundedImageView) icon).setIconType(2);
									}
								}
							}
						} else {
							int height = icon.getLayoutParams().height;
							int width = icon.getLayoutParams().width;
							ImageUtil.showResizedCallback(icon, obj.getImageUrl(), height, width, new ImageUtil.ImageLoadCallback() {
								@Override
								public void onSuccess() {

								}

								@Override
								public void onError() {
									// When loading fails, the placeholder URL from localization is
									// used; if that is blank, a placeholderRes above 1 is used;
									// otherwise the icon is hidden.
									String placeHolderUrl = LocalizationUtil.getString("placeholder");
									if (StringUtil.isNullOrBlank(placeHolderUrl)) {
										if (placeholderRes > 1) {
											icon.setImageResource(placeholderRes);
										} else {
											icon.setVisibility(View.GONE);
										}
									} else {
										ImageUtil.showImage(icon, placeHolderUrl);
									}
								}
							});
						}
					}

					// Color.parseColor throws on a malformed hex value, and the catch below then
					// returns a blank cell. A freshly inflated view has a measured height of 0, so
					// the bar's height is set in a posted runnable that runs after layout.
					if(obj.getColorHex() != null && v.findViewById(R.id.color) != null) {
						final View colorView = v.findViewById(R.id.color);
						colorView.setBackground(ViewUtils.loadIconDrawable(Color.parseColor(obj.getColorHex())));
						if (v.getMeasuredHeight() != 0) {
							//make the colour bar match the cell height
							RelativeLayout.LayoutParams colorParams = (RelativeLayout.LayoutParams) colorView.getLayoutParams();
							colorParams.height = v.getMeasuredHeight();
							colorView.setLayoutParams(colorParams);
						} else {
							v.post(new Runnable() {
								@Override
								public void run() {
									RelativeLayout.LayoutParams colorParams = (RelativeLayout.LayoutParams) colorView.getLayoutParams();
									colorParams.height = v.getMeasuredHeight();
									colorView.setLayoutParams(colorParams);
								}
							});
						}
					}

					return v;
				} catch(Exception e){
					e.printStackTrace();
					View view = new View(getContext());
					return view;
				}
			} else if (o.getClass() == String.class) {
				String objString = (String) o;
				
				View section = inflater.inflate(R.layout.separator, null);
				TextView headline = (TextView) section.findViewById(R.id.text);

				// The tag marks separator rows for code that inspects list children.
				section.setTag("sep");
				
				ViewUtils.applyFont(headline);

                headline.setBackgroundColor(separatorBgColor);
                headline.setTextColor(separatorTextColor);

				headline.setText(objString);
				return section;
			} else if (o.getClass() == Object.class) {
				View section = inflater.inflate(R.layout.cell_showonfloorplan, null);
				
				section.setTag("floorplan");
				
				TextView name = (TextView) section.findViewById(R.id.showon);
				ViewUtils.applyFont(name);

				// The title comes from the first launcher with moduletypeid 72. If that row has no
				// title, the first launcher with moduletypeid 5 is used instead.
				DataRecord floorplan = DatabaseHelper.getFirstRow("launchers", "moduletypeid", "72");

				if (!floorplan.hasValue("title")) {
					floorplan = DatabaseHelper.getFirstRow("launchers", "moduletypeid", "5");
				}
				
				name.setText(StringUtil.joinWithSpace(new String[]{
						LocalizationUtil.getStringFromDb("exhibitor_action_show_on"),
						floorplan.getText("title")
				}));
				
				return section;
			} else {
				View view = new View(getContext());
				return view;
			}
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Both notify methods rebuild the section index before the list is told to redraw, so
			// fast-scroll sections match visibleItems.
			this.rebuildSectionIndex();
			super.notifyDataSetChanged();
		}
		
		@Override
		public void notifyDataSetInvalidated() {
			this.rebuildSectionIndex();
			super.notifyDataSetInvalidated();
		}
		
		/**
		 * Walks visibleItems backwards, so a later put for the same letter overwrites with a
		 * smaller index and each key ends at its first position. Example: ["A", Adams, "B", Baker]
		 * gives A→0 and B→2. Attendee rows give a blank key and are skipped, and an empty header
		 * string throws inside the try and is skipped too.
		 */
		private void rebuildSectionIndex() {
			this.sectionPositions = new HashMap<>();
			
			if(this.indexed) {
				for(int i = this.visibleItems.size() - 1; i >= 0; i--) {
					// Every position under the threshold writes *, and the backward walk leaves it
					// at 0.
					if(i < this.sectionThreshold) {
						this.sectionPositions.put("*", i);
					} else {
						Object o = this.visibleItems.get(i);
						String sectionLetter;
						try {
							if (o.getClass() == String.class) {
								sectionLetter = ((String) o).substring(0, 1).toUpperCase();
							} else {
								sectionLetter = " ";
							}
						} catch (Exception e){
							sectionLetter = " ";
						}

						if(!sectionLetter.equals(" ")){
							this.sectionPositions.put(sectionLetter, i);
						}
					}
				}
			
				Set<String> sectionSet = this.sectionPositions.keySet();
				ArrayList<String> sectionList = new ArrayList<>(sectionSet);
				// Natural String order puts * before the letters.
				Collections.sort(sectionList);
				sectionLetters = new String[sectionList.size()];
				sectionList.toArray(this.sectionLetters);
			} else {
				// A non-indexed adapter has one blank section per visible row.
				this.sectionLetters = new String[this.getCount()];
				
				for(int i = 0, j = this.sectionLetters.length; i < j; i++) {
					this.sectionLetters[i] = " ";
				}
			}
		}
		
		/**
		 * performFiltering runs on the Filter's worker thread, and publishResults runs on the main
		 * thread.
		 */
		private class AttendeeFilter extends Filter {

			@Override
			protected Filter.FilterResults performFiltering(CharSequence search) {
				filterText = search.toString();
				String searchstring = search.toString().toLowerCase();
				FilterResults results = new FilterResults();
				List<Object> list = new ArrayList<>();
				List<Object> oldlist = new ArrayList<>();

				// An empty query returns allItems itself rather than a copy, so visibleItems then
				// refers to the same list.
				if (searchstring == null || searchstring.toString().length() == 0) {
					results.count = allItems.size();
					results.values = allItems;
				} else {
					// If the query has any character above 127, the attendee text is compared
					// without normalization, so accented queries match accented names. A plain
					// ASCII query is compared against normalized text, so jose matches José.
					boolean containsUnicode = false;

					for (int i = 0, l = searchstring.length(); i < l; i++) {
						char c = searchstring.charAt(i);

						if (c > 127) {
							containsUnicode = true;
						}
					}

					for (int i = 0, l = allItems.size(); i < l; i++) {
						if(allItems.get(i).getClass() == Attendee.class) {

							Attendee item = (Attendee) allItems.get(i);

							// First name, last name, company and country are matched here. A
							// missing name part counts as empty text.
							String filterString = ((item.getFirstName() != null ? item.getFirstName() : "") + " "
									+ (item.getLastName() != null ? item.getLastName() : "") + " "
									+ (item.getCompany() != null ? item.getCompany() : "")).toLowerCase();

							if (!containsUnicode) {
								filterString = Diacritics.normalize(filterString);
							}

							// Example: smi matches John Smith through the joined names, and a
							// query matching only the country also keeps the attendee.
							if (filterString.contains(searchstring) || (item.getCountry() != null && item.getCountry().toLowerCase().contains(searchstring))){
								oldlist.add(item);
							}
						} else {
							// Headers and other non-Attendee items are kept for now; the next pass
							// decides which headers remain.
							oldlist.add(allItems.get(i));
						}
					}
					// Each header string is kept only when the very next kept item is an Attendee,
					// so sections emptied by the search disappear. Example: ["A", Adams, "B", "C",
					// Cole] with Baker filtered out drops "B". A trailing notice string has no
					// successor, so it is dropped too.
					for(int i = 0, j = oldlist.size(); i <j; i++){
						Object object = oldlist.get(i);
						if(object.getClass() == String.class) {
							if((i + 1) < j) {
								Object secondObject = oldlist.get(i + 1);
								if(secondObject.getClass() == Attendee.class) {
									list.add(object);
								}
							}
						} else {
							list.add(object);
						}
					}

					results.count = list.size();
					results.values = list;
				}
				return results;
			}



			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Both notify calls rebuild the section index before the list redraws.
				visibleItems = (List<Object>) results.values;
				
				notifyDataSetChanged();
				notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();

		// Dismissing it here keeps the dialog from outliving the view; rootView15 is kept for
		// reuse.
		if(progressDialog != null){
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		// The launcherid argument may be absent, in which case null is tracked.
		Analytics.EventTracker.track("launcher", getArguments().getString("launcherid",null));

		// While a search query or filter text is active, the title bar and the meeting reload are
		// left alone. The literal text null counts as no query.
		if((searchQuery != null && !searchQuery.isEmpty()) && !"null".equals(searchQuery)){
			return;
		}

		if((filterText != null && !filterText.isEmpty()) && ! "null".equals(filterText)) {
			return;
		}

		String title = ActionBarTitles.getActionBarTitle(getActivity());

		// A missing stored title falls back to the title of this event's launcher with
		// moduletypeid 14. A stored title instead rebuilds the options menu so the clear-filters
		// item appears.
		if(title.isEmpty()){
			title = DatabaseHelper.getFirstRow("launchers", "moduletypeid = '14' AND eventid", EventManager.getInstance().getEventId()).getText("title");

		}
		else{
			getActivity().invalidateOptionsMenu();
		}

		ActionBar bar = ((TCActivity) getActivity()).getSupportActionBar();
		bar.setTitle(title);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setBackgroundDrawable(new BitmapDrawable(getResources(), new NavbarImages().createNavbarBitmap(getActivity())));

		// Meeting events reload on every resume, and firstLoad is reset so that reload shows no
		// no-results dialog.
		firstLoad = true;
		if (LauncherModules.isMeetingEvent(eventId)) {
			loadAttendees();
		}
	}

	/**
	 * The loaders fill the list view and show the progress dialog that onCreateView makes, so they
	 * start once the view exists.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle bundle = this.getArguments();
		// The arguments must carry eventid; sessionid is optional.
		eventId = bundle.getString("eventid");
		sessionId = bundle.getString("sessionid");

		// For a meeting event without a session, this removes exactly the rows the meeting queries
		// select, so the list starts empty until a search stores new rows.
		if(sessionId == null && LauncherModules.isMeetingEvent(eventId)) {
			DatabaseHelper.getDatabase().delete("attendees", "meetingAttendee =? OR meetingAttendee IS NULL", new String[]{"0"}); //cleanup
		}

		Tracker.attach(this, Tracker.create("14", "list", null));

		// Only the loader for the current sortMode runs and posts its adapter.
		if (1 == sortMode) {
			getGridView();
		} else {
			loadAttendees();
		}

		if (viewRecreated) {

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// A fresh open clears the saved group selection unless the launching intent carries
		// doNotRemoveSelection. commit writes synchronously.
		if(!getActivity().getIntent().hasExtra("doNotRemoveSelection")){
			SharedPreferences prefs = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
			prefs.edit().putString("selecteditems","").commit();
		}

		// A non-empty title is stored in the arguments before the superclass call.
		String title = ActionBarTitles.getActionBarTitle(getActivity());
		if(!title.isEmpty()){
			getArguments().putString("title",title);
		}

		super.onActivityCreated(savedInstanceState);

		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.searchQuery = "";

		// When DeviceUtils.isNotInViewGroup reports true, a new root is inflated. Otherwise the
		// kept root is detached from its old parent so it can be returned again, and viewRecreated
		// is set.
		if (DeviceUtils.isNotInViewGroup(rootView15)) {
			rootView15 = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup) rootView15.getParent()).removeView(rootView15);
			viewRecreated = true;
		}
		// Each view creation gets a new non-cancelable dialog, replacing any earlier one.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(LocalizationUtil.getStringFromDb("general_alert_message_loading"));
		progressDialog.setCancelable(false);

		return rootView15;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item ids are 0 for categories, 1 for the name sort toggle, 2 for clearing filters
		// and 4 for the company sort toggle. onOptionsItemSelected switches on them.
		super.onCreateOptionsMenu(menu, inflater);

		String title = ActionBarTitles.getActionBarTitle(getActivity());

		if(!title.isEmpty()){
			menu.add(Menu.NONE, 2, Menu.NONE, LocalizationUtil.getStringFromDb("attendee_clear_filters")).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}

		if(sessionId == null) {
			// The categories item appears only when the event's attendeecategories group has at
			// least one child group.
			String groupParentsId = DatabaseHelper.getFirstRow("groups", "eventid == " + sqlText(eventId) + " AND name", "attendeecategories").getText("id");

			Integer linkedTagCount = DatabaseHelper.countRowsWhere("groups", "parentid", groupParentsId);

			if (linkedTagCount > 0) {
				MenuItem item = menu.add(Menu.NONE, 0, Menu.NONE, LocalizationUtil.getStringFromDb("attendee_action_categories"));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				item.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_categories, LocalizationUtil.getEventInt("navigationColor")));
			}
		}

		companySortItem = menu.add(Menu.NONE, 4, Menu.NONE, LocalizationUtil.getStringFromDb("attendees_sort_company"));
		firstnameSortItem = menu.add(Menu.NONE, 1, Menu.NONE, LocalizationUtil.getStringFromDb("attendees_sort_firstname"));

        firstnameSortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        firstnameSortItem.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_sort, LocalizationUtil.getEventInt("navigationColor")));

        // The search menu exists only without a session, which keeps searchMenu non-null for the
        // meeting branch below.
        if(sessionId == null) {
			searchMenu = new SearchMenuController(this);
			searchMenu.inflateSearchMenu(menu,inflater);
		}

		// Meeting events search on the server through searchListener. When a title is stored, an
		// empty search is submitted at once.
		if (LauncherModules.isMeetingEvent(eventId) && sessionId == null) {
			SearchView searchView = searchMenu.getSearchView();
			searchView.setOnQueryTextListener(searchListener);

			if (!title.isEmpty()){
				searchListener.onQueryTextSubmit("");
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case 0:
				// Opens the category list for children of the event's attendeecategories group.
				Intent intent = new Intent();
				intent.putExtra("eventid", eventId);
				intent.putExtra("type","parentid");
				intent.putExtra("typeid", DatabaseHelper.getFirstRow("groups", "eventid == " + sqlText(eventId) + " AND name", "attendeecategories").getText("id"));
				intent.putExtra("callerClazz", Navigator.speakersClassName);

				Navigator.openWithType(getActivity(), intent, Navigator.categoryListClassName, LocalizationUtil.getStringFromDb("attendee_action_categories"), Navigator.NavigationType.Activity, false);


				break;
			case 1:
				// This switches to the name loader and flips the name order. When first names now
				// lead, sortByCompany is reset to true and the items are retitled; each title
				// names the order the next tap would pick.
				sortMode = 2; // sort by first/lastname
				lastnameFirst = !lastnameFirst;
				loadAttendees();
				if(lastnameFirst == true){
					firstnameSortItem.setTitle(LocalizationUtil.getStringFromDb("attendees_sort_firstname"));
				}else {
					sortByCompany = true;
					firstnameSortItem.setTitle(LocalizationUtil.getStringFromDb("attendees_sort_lastname"));
					companySortItem.setTitle(LocalizationUtil.getStringFromDb("attendees_sort_company"));
				}
				break;
			case 2:
				// Clears the saved group selection and stores the title of the first launcher with
				// moduletypeid 14. It then replaces this fragment through Navigator so the list
				// rebuilds unfiltered.
				String title = DatabaseHelper.getFirstRow("launchers", "moduletypeid", "14").getText("title");
				getArguments().putString("title",title);
				SharedPreferences prefs = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
				prefs.edit().putString("selecteditems","").commit();

				Navigator.replaceFragment(getActivity(), this);
				break;
			case 4:
				// This mirrors case 1 for the company loader. Turning sortByCompany off resets
				// lastnameFirst to true and retitles both items.
				sortMode = 1; // sort by company
				sortByCompany = !sortByCompany;
				getGridView();
				if(sortByCompany == true){
					companySortItem.setTitle(LocalizationUtil.getStringFromDb("attendees_sort_company"));
				}else {
					lastnameFirst = true;
					companySortItem.setTitle(LocalizationUtil.getStringFromDb("attendees_sort_lastname"));
					firstnameSortItem.setTitle(LocalizationUtil.getStringFromDb("attendees_sort_firstname"));
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only Attendee rows open the detail screen; headers, notices and the floorplan cell
		// ignore taps.
		Object attendee =  l.getItemAtPosition(position);

		if (attendee.getClass() == Attendee.class) {
			Attendee a = (Attendee)attendee;
			
			Intent intent = new Intent();
			intent.putExtra("id", a.getId());

            Navigator.openActivity(getActivity(), intent, Navigator.attendeesClassName, LocalizationUtil.getStringFromDb("attendee_title_detail"));
		}
	}



	/**
	 * Used only by meeting events: text changes do nothing, and a submit fetches matches from the
	 * server into the local database.
	 */
	SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String paramString) {
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(final String query) {
			// Stored so onResume keeps the search state instead of resetting the title.
			searchQuery = query;

			progressDialog.show();
			// Old meeting rows are removed on the main thread before the request starts, so only
			// the new results remain.
			DatabaseHelper.getDatabase().delete("attendees", "meetingAttendee =? OR meetingAttendee IS NULL", new String[]{"0"}); //cleanup
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Unlike the local queries, the group ids are sent as plain comma-separated
					// text without quoting.
					List<NameValuePair> params = new ArrayList<>();

					params.add(new BasicNameValuePair("eventid", eventId));
					params.add(new BasicNameValuePair("search", query));
					params.add(new BasicNameValuePair("lang", EmailSettings.resolveLanguage(getContext(),eventId)));
					params.add(new BasicNameValuePair("userid", SessionStore.getUserId(getContext())));

					SharedPreferences prefs = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
					String groupids = prefs.getString("selecteditems", "");
					if (groupids.startsWith(",")) groupids = groupids.replaceFirst(",", "");
					if (!groupids.equals("")) {
						groupids = groupids.replaceAll("group:", "");
						params.add(new BasicNameValuePair("groupids", groupids));
					}
					String response = ApiClient.requestWithContext("attendees/search", params, getContext());
					// An empty response stores nothing, but the reload message is still sent.
					if(!response.isEmpty()){
						try {
							// The whole batch runs in one transaction. Each attendee's old
							// metavalues are deleted before it is parsed, and a failing attendee
							// is logged and skipped. The transaction is marked successful only
							// after the loop and the metavalues save finish, and it is always
							// ended.
							DatabaseHelper.beginTransaction();
							JSONObject json = new JSONObject(response).getJSONObject("data");

							JSONArray attendees = json.getJSONArray("attendees");
							for(int i = 0; i < attendees.length(); i++){
								try {
									JSONObject jsonAttendee = attendees.getJSONObject(i);

									if (jsonAttendee != null) {
										DatabaseHelper.deleteRows("metavalues", "parentId", jsonAttendee.optString("id"));
										JsonSyncParser.parseAttendee(jsonAttendee, false);

                                    }
                                } catch (Exception e) {
									AppConfig.DebugLog.log("AttendeeList", "Error while parsing the attendee 1 : " + e.getMessage());
								}
							}

							JSONArray meta = json.optJSONArray("metavalues");
							if(meta != null && meta.length() > 0){
								JsonSyncParser.saveArray("metavalues",meta);
							}
							DatabaseHelper.setTransactionSuccessful();
						}catch(Exception exception){
							AppConfig.DebugLog.log("AttendeeList", "Error while parsing the attendee 2 : " + exception.getMessage());
						} finally {
							DatabaseHelper.endTransaction();
						}
					}
					// Message 1 makes handler rerun the loader for the current sortMode.
					handler.sendEmptyMessage(1);
				}
			}).start();

			// Returning false lets SearchView perform its default submit handling as well.
			return false;
		}
	};

}
