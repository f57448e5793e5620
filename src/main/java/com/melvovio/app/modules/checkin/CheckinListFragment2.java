/*
 * Lists registrants for a check-in screen and lets the user narrow the list with search text.
 * onCreateView reads the check-in type, session id and event id from the host activity's intent
 * and picks the parent: the session if a session id is present, otherwise the event. onViewCreated
 * then starts the background "get_list" task, which empties tmp_checkins and syncs the matching
 * server list before postTask reloads the rows. buildRegistrantQuery reads tmp_checkins when
 * offline usage is off, and otherwise reads the local checkins table with a filter chosen by
 * check-in type. createIntent builds the extras that onCreateView expects.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;

import com.melvovio.app.modules.checkin.flow.CheckinManager;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.views.SearchMenuController;

public class CheckinListFragment2 extends CheckInSearchFragment implements BackgroundTaskUtil.TaskCallback, SearchMenuController.SearchTextListener {

	private int checkinType;
	private String sessionId;
	private String eventId;

	/**
	 * A blank parentType makes the parent the current event and ignores the passed id. A "session"
	 * parent goes into the sessionId extra and any other type into eventId. For example,
	 * createIntent(2, "", "x") yields checkinType 2 with eventId set to the current event id.
	 */
	public static Intent createIntent(int checkinType, String parentType, String parentId) {
		Intent intent = new Intent();
		intent.putExtra("checkinType", checkinType);
		if (StringUtil.isNullOrBlank(parentType)) {
			parentId = EventManager.getInstance().getEventId();
			parentType = "event";
		}
		if (parentType.equals("session")) {
			intent.putExtra("sessionId", parentId);
		}
		else {
			intent.putExtra("eventId", parentId);
		}

		return intent;
	}

	@Override
	protected String buildRegistrantQuery() {
		String query = null;
		String eventId = EventManager.getInstance().getEventId();
		// When not offline, rows come only from tmp_checkins, which performTask refills from the
		// server. The format arguments are ignored because the SQL has no placeholders.
		if (!SecurePrefs.CheckinOffline.isOfflineUsage(getContext(), eventId)) {
			query = String.format("SELECT registrant.id, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS name, registrant.company, registrant.imageurl, checkins.scancode " +
					"FROM registrant INNER JOIN tmp_checkins as checkins ON checkins.registrantid = registrant.id " +
					"ORDER BY registrant.firstname, registrant.name", eventId);
		}
		else {
			// Type 1 is the case that performTask syncs from currentlyInRegistrants. The parent is
			// the session when a session id is set and the current event otherwise.
			if (checkinType == 1){
				String type = "session";

				if (StringUtil.isNullOrBlank(sessionId)) {
					type = "event";
				}

				// sqlEscapeString returns the id already wrapped in quotes. That is why the
				// parentid placeholder has no quotes around it while parenttype does.
				String id = DatabaseUtils.sqlEscapeString(!StringUtil.isNullOrBlank(sessionId) ? sessionId : eventId);

				// Only the event-level variant limits rows to timestamps strictly between
				// CheckinManager's today start and today end. The session-level variant below has
				// no date bound.
				if(type.equalsIgnoreCase("event")) {
					query =  String.format("" +
							"SELECT registrant.id, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS name, registrant.company, registrant.imageurl, checkins.scancode " +
							"FROM registrant INNER JOIN checkins ON checkins.registrantid = registrant.id " +
							"WHERE checkins.eventid = %1$s AND checkins.timestamp > '%2$s' AND checkins.timestamp < '%3$s' " +
							"AND checkins.parenttype = '%4$s' AND checkins.parentid = %5$s " +
							"GROUP BY  " +
							"checkins.registrantid  " +
							"HAVING MAX(timestamp) AND action = 'checkin' " +
							"ORDER BY timestamp DESC"
							, eventId, CheckinManager.getTodayStart(), CheckinManager.getTodayEnd(), type, id);
				} else {
					query = String.format("" +
									"SELECT registrant.id, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS name, registrant.company, registrant.imageurl, checkins.scancode " +
									"FROM registrant INNER JOIN checkins ON checkins.registrantid = registrant.id " +
									"WHERE checkins.eventid = %1$s " +
									"AND checkins.parenttype = '%2$s' AND checkins.parentid = %3$s " +
									"GROUP BY  " +
									"checkins.registrantid  " +
									"HAVING MAX(timestamp) AND action = 'checkin' " +
									"ORDER BY timestamp DESC"
							, eventId, type, id);
				}
			} else {
				// Type 0 filters on action 'checkin' and every other type that reaches this branch
				// filters on 'checkout'.
				String action = checkinType == 0 ? "checkin" : "checkout";

				String type = "session";

				if (StringUtil.isNullOrBlank(sessionId)) {
					type = "event";
					}

				String id = DatabaseUtils.sqlEscapeString(!StringUtil.isNullOrBlank(sessionId) ? sessionId : eventId);

				query = String.format("" +
								"SELECT registrant.id, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS name, registrant.company, registrant.imageurl, checkins.scancode " +
								"FROM registrant INNER JOIN checkins ON checkins.registrantid = registrant.id " +
								"WHERE checkins.eventid = %1$s " +
								"AND checkins.action = '%2$s' " +
								"AND checkins.parenttype = '%5$s' AND checkins.parentid = %6$s " +
								"GROUP BY checkins.registrantid " +
								"ORDER BY registrant.name ASC" +
								",registrant.firstname  ASC"
						, eventId, action, CheckinManager.getTodayStart(), CheckinManager.getTodayEnd(), type, id);

			}
		}
		return query;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Tracker.track(this, Tracker.createEvent("93", "list", null));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showAllWhenEmpty = false;
		showRefreshItem = false;
	}

	@Override
	public void onQuerySubmit(String query){

	}

	/**
	 * Every text change refilters the list with the full current text; the int argument is not
	 * used.
	 */
	@Override
	public void onTextChanged(CharSequence charSequence, int query) {
		filterRegistrants(charSequence.toString());
	}


	@Override
	public void postTask(String taskid, Object params) {
		if ("get_list".equals(taskid)) {
			// loadRegistrants runs in postTask so the query reads the tmp_checkins rows stored by
			// the finished sync.
			loadRegistrants();
			if(loadingDialog != null){
				loadingDialog.dismiss();
			}
		}
		else {
			super.postTask(taskid, params);
		}
	}

	@Override
	public void preTask(String taskid) {
		// Only "get_list" shows the dialog here, and other task ids are not passed on. The dialog
		// is optional, so a null loadingDialog is skipped.
		if ("get_list".equals(taskid)) {
			if(loadingDialog != null){
				loadingDialog.show();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();

		if (activity != null) {
			Intent intent = activity.getIntent();

			if (intent != null) {
				// These extras are the ones createIntent writes, and a missing checkinType falls
				// back to 0. parentType and parentId are set before super.onCreateView runs.
				// Without an activity or intent, all of them keep their previous values.
				sessionId = intent.getStringExtra("sessionId");

				eventId = intent.getStringExtra("eventId");
				checkinType = intent.getIntExtra("checkinType", 0);

				if (StringUtil.isNullOrBlank(sessionId)) {
					parentType = "event";
					parentId = eventId;
				}
				else {
					parentType = "session";
					parentId = sessionId;
				}
			}
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Submitting hides the soft keyboard and filters by the submitted text. A text change only
		// resets the filter when the box becomes blank, so this listener does nothing with partial
		// input.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                filterRegistrants(query);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (StringUtil.isNullOrBlank(newText)) {
                    filterRegistrants("");
                }

                return true;
            }
        });
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The sync starts once the view exists, because postTask touches the list and the loading
		// dialog.
		BackgroundTaskUtil.runTaskObserved(this, this, "get_list", null);
	}

	@Override
	public Object performTask(String taskid, Object params) {
		if ("get_list".equals(taskid)) {
			String thisPatentId;
			String thisParentType;
			if (StringUtil.isNullOrBlank(sessionId)) {
				thisPatentId = eventId;
				thisParentType = "event";
			}
			else {
				thisPatentId = sessionId;
				thisParentType = "session";
			}

			// The table is emptied before the request so that the online query in
			// buildRegistrantQuery only sees rows from this sync.
			DatabaseHelper.deleteAllRows("tmp_checkins");

			String url;

			// Type 0 uses the checked-in list and type 2 the checked-out list. Any other value,
			// including 1, uses the currently-in list.
			if(checkinType == 0){
				url = "checkin/checkedInRegistrants";
			} else if(checkinType == 2){
				url = "checkin/checkedOutRegistrants";
			} else {
				url = "checkin/currentlyInRegistrants";
			}

			// The three column names line up, in order, with the three placeholders of the
			// registranteseatingdata selection passed below.
			String [] tableSpec = new String[] {"registrantid", "tableid" ,"seatnumber"};

			RequestBuilder builder = new RequestBuilder(getContext(), url);
			// The parent is computed again from the fields rather than from the inherited
			// parentType and parentId, with the same session-over-event rule.
			builder.addParam("parenttype", thisParentType);
			builder.addParam("parentid", thisPatentId);
			builder.addParam("lastsynctimestamp", "0");
			builder.addParam("pagesize", "500");
			builder.addParam("lang", EmailSettings.resolveLanguage(getContext(),eventId));
			builder.enableAutoStore();
			builder.enableTempTables();
			builder.addAlias("eseating", "registranteseatingdata");
			builder.addTableSpec("registranteseatingdata", "registrantid =? AND tableid =? AND seatnumber=?", tableSpec);
			builder.addTableSpec("registrantcategory", "registrantid =? AND categoryid =?", new String[] {"registrantid", "categoryid"});
			// The sync runs on the task's background thread. Nothing is returned because postTask
			// reads the stored rows instead.
			builder.runSync();


			return null;
		}
		else {
			return super.performTask(taskid, params);
		}
	}
}
