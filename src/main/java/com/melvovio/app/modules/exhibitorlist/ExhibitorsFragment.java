package com.melvovio.app.modules.exhibitorlist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.modules.catalog.CatalogDetailFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.SearchMenuController;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The exhibitors of an event, the screen of the exhibitors (2) and sponsors (19) tiles: one row per
 * exhibitor with its logo and booth, under a header per first letter, sponsored rows (a "premium"
 * row names them) in the premium colours. A launcher with a "groupid" lists only the exhibitors
 * filed in that group, and the categories picked on the category screen narrow the list further.
 * A row opens the exhibitor's detail.
 * Opened with an "id" (a catalog item link, as the conference bag, the module lists and the deep
 * links send), the screen shows that catalog item instead.
 * Subclasses list the rows of another table the same way (catalog, content types).
 */
public class ExhibitorsFragment extends AbstractListFragment {

	/** Menu ids. */
	private static final int MENU_CATEGORIES = 0;
	private static final int MENU_CLEAR_FILTERS = 2;

	protected String eventId;
	protected String itemId;
	private SearchMenuController searchMenu;

	/**
	 * The table whose rows are listed; its rows have name, imageurl and the column of
	 * getSubtitleColumn.
	 */
	protected String getTable() {
		return "exhibitors";
	}

	protected String getSubtitleColumn() {
		return "booth";
	}

	/**
	 * The module type the screen is tracked under: the launcher's, else exhibitors.
	 */
	protected String getModuleTypeId() {
		Bundle args = getArguments();
		String moduleTypeId = args == null ? null : args.getString("moduletypeid");
		return StringUtil.isNullOrBlank(moduleTypeId) ? "2" : moduleTypeId;
	}

	/**
	 * Name of the group whose child groups are the categories of this list.
	 */
	protected String getCategoriesGroupName() {
		return "19".equals(getModuleTypeId()) ? "sponsorcategories" : "exhibitorcategories";
	}

	protected String getDetailClassName() {
		return Navigator.exhibitorDetailClassName;
	}

	protected String getDetailTitle() {
		return LocalizationUtil.getStringFromDb("exhibitor_title_detail");
	}

	protected String getEmptyText() {
		return LocalizationUtil.getStringFromDb("exhibitor_label_no_items");
	}

	/**
	 * Extra condition on the listed rows ("t" is the table), with its values; none by default.
	 */
	protected String getExtraWhere(List<String> args) {
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			eventId = args.getString("eventid");
			itemId = args.getString("id");
		}
		if (StringUtil.isNullOrBlank(eventId)) {
			eventId = EventManager.getInstance().getEventId();
		}
		if (eventId == null) {
			eventId = "";
		}
		setHasOptionsMenu(itemId == null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (itemId != null) {
			// The catalog item is shown by its own screen, hosted in this one.
			FrameLayout frame = new FrameLayout(inflater.getContext());
			frame.setId(R.id.content);
			return frame;
		}
		if (DeviceUtils.isNotInViewGroup(rootView)) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
			viewReused = true;
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (itemId != null && getChildFragmentManager().findFragmentById(R.id.content) == null) {
			Fragment detail = new CatalogDetailFragment();
			detail.setArguments(getArguments());
			getChildFragmentManager().beginTransaction().replace(R.id.content, detail).commit();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The category selection of an earlier visit is dropped unless the category screen sent
		// the user back here with it.
		if (itemId == null && !getActivity().getIntent().hasExtra("doNotRemoveSelection")) {
			getSelectionPrefs().edit().putString("selecteditems", "").commit();
		}
		super.onActivityCreated(savedInstanceState);
		if (itemId != null || viewReused) {
			return;
		}
		Tracker.attach(this, Tracker.create(getModuleTypeId(), "list", null));
		loadItems();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getArguments() != null) {
			Analytics.EventTracker.track("launcher", getArguments().getString("launcherid", null));
		}
	}

	private SharedPreferences getSelectionPrefs() {
		return getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
	}

	/**
	 * The ids of the categories picked on the category screen ("group:12,group:14" stored).
	 */
	private List<String> getSelectedGroupIds() {
		List<String> ids = new ArrayList<>();
		for (String key : getSelectionPrefs().getString("selecteditems", "").split(",")) {
			if (key.startsWith("group:")) {
				ids.add(key.substring("group:".length()));
			}
		}
		return ids;
	}

	/**
	 * The rows of the list: the event's rows of the table, those of the launcher's group and of
	 * the picked categories only, by name.
	 */
	protected List<Object> queryItems() {
		String table = getTable();
		List<String> args = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT t.*, premium.title AS premium FROM " + table + " t ")
				.append("LEFT JOIN premium ON LOWER(premium.tablename) = ? AND premium.tableId = t.id ")
				.append("WHERE t.eventid = ? ");
		args.add(table);
		args.add(eventId);

		String launcherId = getArguments() == null ? null : getArguments().getString("launcherid");
		String launcherGroup = StringUtil.isNullOrBlank(launcherId) ? null
				: DatabaseHelper.getFirstRow("launchers", "id", launcherId).getValue("groupid");
		if (!StringUtil.isNullOrBlank(launcherGroup) && !"0".equals(launcherGroup)) {
			sql.append("AND t.id IN (SELECT itemid FROM groupitems WHERE groupid = ? AND LOWER(itemtable) = ?) ");
			args.add(launcherGroup);
			args.add(table);
		}

		List<String> groups = getSelectedGroupIds();
		if (!groups.isEmpty()) {
			StringBuilder marks = new StringBuilder();
			for (String group : groups) {
				marks.append(marks.length() == 0 ? "?" : ",?");
				args.add(group);
			}
			sql.append("AND t.id IN (SELECT itemid FROM groupitems WHERE groupid IN (" + marks + ") AND LOWER(itemtable) = ?) ");
			args.add(table);
		}

		sql.append(getExtraWhere(args));
		sql.append("GROUP BY t.id ORDER BY t.name COLLATE NOCASE");

		List<Object> items = new ArrayList<>();
		String section = null;
		for (DataRecord row : DatabaseHelper.rawQueryRows(sql.toString(), args.toArray(new String[0]))) {
			String name = row.getTextOrDefault("name", "");
			String letter = name.trim().isEmpty() || !Character.isLetter(name.trim().charAt(0)) ? "#"
					: name.trim().substring(0, 1).toUpperCase();
			if (!letter.equals(section)) {
				items.add(letter);
				section = letter;
			}
			Attendee item = new Attendee(row.getText("id"), name, row.getText(getSubtitleColumn()), null, row.getValue("imageurl"));
			item.values.putAll(row.values);
			item.premium = row.hasValue("premium");
			items.add(item);
		}
		return items;
	}

	/**
	 * Shows the rows; a subclass may show them in another form.
	 */
	protected void showItems(List<Object> items) {
		setListAdapter(new Attendee.AttendeeListAdapter(getActivity(), items, 0, true));
	}

	protected void loadItems() {
		List<Object> items = queryItems();
		showItems(items);

		View view = getView();
		View empty = view == null ? null : view.findViewById(R.id.emptycontainer);
		if (empty != null) {
			empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
			ViewUtils.hideView(R.id.emptyimg, view);
			((TextView) view.findViewById(R.id.empty)).setText(getEmptyText());
		}
		// The search text stays applied to the new rows.
		if (searchMenu != null && searchMenu.getSearchView() != null && getListAdapter() instanceof Attendee.AttendeeListAdapter) {
			CharSequence query = searchMenu.getSearchView().getQuery();
			if (query != null && query.length() > 0) {
				((Attendee.AttendeeListAdapter) getListAdapter()).getFilter().filter(query);
			}
		}
	}

	/**
	 * Opens the detail screen of a tapped row.
	 */
	protected void openItem(Object item) {
		if (item instanceof Attendee) {
			Intent intent = new Intent();
			intent.putExtra("id", ((Attendee) item).getId());
			intent.putExtra("eventid", eventId);
			Navigator.openActivity(getActivity(), intent, getDetailClassName(), getDetailTitle());
		}
	}

	/**
	 * The id of the group holding this list's categories, or null when the event has none with
	 * child groups.
	 */
	private String getCategoriesGroupId() {
		DataRecord parent = DatabaseHelper.getFirstRowArgs("groups", "eventid = ? AND name = ?",
				new String[]{eventId, getCategoriesGroupName()});
		String id = parent.getValue("id");
		return id != null && DatabaseHelper.countRowsWhere("groups", "parentid", id) > 0 ? id : null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (getCategoriesGroupId() != null) {
			MenuItem item = menu.add(Menu.NONE, MENU_CATEGORIES, Menu.NONE, LocalizationUtil.getStringFromDb("exhibitor_action_categories"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_categories, LocalizationUtil.getEventInt("navigationColor")));
			if (!getSelectedGroupIds().isEmpty()) {
				menu.add(Menu.NONE, MENU_CLEAR_FILTERS, Menu.NONE, LocalizationUtil.getStringFromDb("attendee_clear_filters"))
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}
		}
		searchMenu = new SearchMenuController(this);
		searchMenu.inflateSearchMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_CATEGORIES:
				Intent intent = new Intent();
				intent.putExtra("eventid", eventId);
				intent.putExtra("type", "parentid");
				intent.putExtra("typeid", getCategoriesGroupId());
				intent.putExtra("callerClazz", getClass().getName());
				Navigator.openWithType(getActivity(), intent, Navigator.categoryListClassName,
						LocalizationUtil.getStringFromDb("exhibitor_action_categories"), Navigator.NavigationType.Activity, false);
				break;
			case MENU_CLEAR_FILTERS:
				getSelectionPrefs().edit().putString("selecteditems", "").commit();
				loadItems();
				getActivity().invalidateOptionsMenu();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		openItem(l.getItemAtPosition(position));
	}
}
