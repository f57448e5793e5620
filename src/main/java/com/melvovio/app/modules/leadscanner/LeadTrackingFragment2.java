/*
 * Shows a list of scanned leads from the local "leads" table, joined to registrant data, as
 * Attendee rows with search text and a time-since-scan label. In scanner mode it lists every
 * user's leads and can group them under per-scanner header rows; otherwise it lists only the
 * logged-in user's leads and starts a sync once the activity is created. The email button either
 * sends the leads to the saved address or, while unsynced rows exist, asks to sync first. onResume
 * rebuilds the list and the email button each time, and the sync and email callbacks share one
 * progress dialog.
 */
package com.melvovio.app.modules.leadscanner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.modules.emailprompt.EmailPromptDialog;
import com.melvovio.app.modules.leadscanner.sync.LeadManager;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.SearchMenuController;
import com.melvovio.mkusapp300000470.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.ListProperty;
import ezvcard.property.SimpleProperty;
import ezvcard.property.Title;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class LeadTrackingFragment2 extends AbstractListFragment {
	/**
	 * Replaced with a new adapter on every loadLeads call, so it always reflects the latest query
	 * and sort order.
	 */
	private Attendee.AttendeeListAdapter leadsAdapter;
	private ProgressDialog progressDialog;
	/**
	 * Chosen in newInstance; decides which query runs, whether scanner names are shown, and
	 * whether the sort menu item exists.
	 */
	private boolean scannerMode;
	private MenuItem searchMenuItem;
	private String eventId;

	/**
	 * Only read in scanner mode; toggled by the sort menu item between newest-first and
	 * grouped-by-scanner.
	 */
	private boolean sortByTime = true;

	private MenuItem syncMenuItem;

	/**
	 * Runs after a sync finishes, whether started on creation or from the sync prompt.
	 */
	private LeadManager.LeadCallback syncListener = new LeadManager.LeadCallback() {
		@Override
		public void onResult(String result) {
			// The dialog is dismissed before the isAdded check so it never stays up after the
			// screen has gone.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// The screen may have been left while the sync ran.
			if (!isAdded())
				return;

			// Any leads still flagged synced = '0' after the sync mean some were not uploaded, so
			// the user is told.
			if (DatabaseHelper.countRowsWhere("leads", "synced", "0") != 0) {
				Toast.makeText(getActivity(),
						LocalizationUtil.getStringFromDb("leadtracking_alert_message_not_synced"),
						Toast.LENGTH_SHORT).show();
			}

			((LeadTrackingFragment) getParentFragment()).refreshTabs();
		}
	};

	/**
	 * Handles the server reply to sendLeadEmail, which is expected to be JSON with a string
	 * "status".
	 */
	private LeadManager.LeadCallback emailListener = new LeadManager.LeadCallback() {
		@Override
		public void onResult(String result) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (!isAdded())
				return;

			try {
				JSONObject json = new JSONObject(result);

				// Only a status of exactly "200" counts as success; any other value shows the
				// generic error.
				if (json.getString("status").equals("200"))
					showEmailSentMessage();
				else
					showErrorMessage();

			} catch (Exception e) {
				// A reply that is not JSON, or has no "status" key, ends up here and is reported
				// as an error.
				e.printStackTrace();
				showErrorMessage();
			}
		}

		private void showErrorMessage() {
			DialogHelper.showMessage(getActivity(), false, "",
					LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"));
		}

		private void showEmailSentMessage() {
			DialogHelper.showMessage(getActivity(), false, "",
					LocalizationUtil.getStringFromDb("leadtracking_alert_message_email_has_been_sent"));
		}
	};

	/**
	 * With no saved email, a prompt is shown first, and saving it calls this method again to send.
	 * The progress dialog must already exist, which onActivityCreated ensures unless the view was reused.
	 */
	private void emailLeads() {
		Context context = getActivity().getApplicationContext();

		String email = SessionStore.getSavedEmail(context);

		if (StringUtil.isNullOrBlank(email)) {
			new EmailPromptDialog(getActivity(), new EmailPromptDialog.EmailSavedListener() {
				@Override
				public void onEmailSaved() {
					emailLeads();
				}
			}, "general_alert_label_need_email_leadcapture").show();
		} else {
			progressDialog.show();

			// The progress dialog stays up until emailListener dismisses it.
			LeadManager.sendLeadEmail(getActivity(), emailListener, email);

			String moduleId = LauncherModules.getLauncherIdByModuleType("91", eventId);
			EventTracker.trackEvent("sendleads", "launcher", moduleId, email);
		}
	}

	/**
	 * Runs one of three queries, then turns each row into an Attendee: registrant-linked leads use
	 * the registrant's name fields, and the rest use the scanned code, which may be a vCard or a
	 * mailto value. The result replaces the list adapter and toggles the empty-state view.
	 */
	private void loadLeads() {
		Context context = getContext();
		String userid = SessionStore.getUserId(getContext());

		List<DataRecord> data;

		if (scannerMode) {
			if (sortByTime) {
				// Scanner mode sorted by time: every non-deleted lead from every user, newest
				// first.
				data = DatabaseHelper.rawQueryAll(
						"SELECT *, leads.guid AS guid, leads.scannedcode "
								+ "FROM leads "
								+ "LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id "
								+ "WHERE leads.deleted == '0' "
								+ "ORDER BY DATETIME(timestampcreated) DESC");
			} else {
				// Scanner mode sorted by scanner: the order by scanner name and then user id keeps
				// each user's leads adjacent, which the header logic below relies on.
				data = DatabaseHelper.rawQueryAll(
						"SELECT leads.*, registrant.*, leads.guid AS guid, leads.scannedcode "
								+ "FROM leads "
								+ "LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id "
								+ "LEFT JOIN scanner ON leads.userid = scanner.id "
								+ "WHERE leads.deleted == '0' "
								+ "ORDER BY scanner.firstname, scanner.name, scanner.username, leads.userid, DATETIME(timestampcreated) DESC");
			}
		} else {
			// quotes are doubled so the user id stays inside the SQL string literal
			data = DatabaseHelper.rawQueryAll(
					"SELECT *, leads.guid AS guid, leads.scannedcode " +
							"FROM leads " +
							"LEFT JOIN registrant ON leads.scannedregistrantid == registrant.id " +
							"WHERE leads.deleted = '0' " +
							"AND leads.userid = '" + String.valueOf(userid).replace("'", "''") + "' " +
							"ORDER BY DATETIME(timestampcreated) DESC");
		}

		List<Attendee> attendees = new ArrayList<>();

		// Holds the user id of the last header emitted, so a header is added only when the id
		// changes; for leads sorted as A, A, B the list becomes header A, lead, lead, header B,
		// lead.
		String lastScannerId = "";

		// Creation timestamps are read as GMT in the form "yyyy-MM-dd HH:mm:ss"; a value that
		// fails to parse leaves the elapsed-time label empty rather than dropping the row.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		for (DataRecord r : data) {
			// get the user belonging to this lead
			DataRecord leadUser = DatabaseHelper.getFirstRow("scanner", "userid", r.getText("userid", ""));

			// Search text starts with the raw scanned code and the scanner's names, so a lead can
			// be found by who scanned it; registrant leads append their title later.
			String leadSearch = r.getText("scannedcode") + " "
					+ leadUser.getText("username") + " "
					+ leadUser.getText("firstname") + " "
					+ leadUser.getText("name");
			// show labels to split up leads based on the user (this relies on the leads being sorted by scanner)
			if (scannerMode && !sortByTime && !r.getText("userid", "").equals(lastScannerId)) {
				String scannerTitle = scannerName(leadUser);

				// The header reuses the lead's guid, but onListItemClick ignores header rows, so
				// it never opens this lead.
				Attendee sectionAttendee = new Attendee(r.getText("guid"), scannerTitle, "", null, null, leadUser.getText("imageurl"));

				sectionAttendee.markAsHeader();
				attendees.add(sectionAttendee);

				lastScannerId = r.getText("userid", "");
			}

			String timeAgo = "";
			try {
				Date date = formatter.parse(r.getText("timestampcreated"));

				timeAgo = TimeFormatter.formatElapsedSince(date.getTime(), getActivity());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// With no registrant first name or surname, the lead is shown from its scanned code; a
			// blank or missing code adds no row at all.
			if (!r.hasValue("firstname") && !r.hasValue("name")) {

				String value = r.getText("scannedcode");

				if (value != null && !value.equals("")) {

					// A non-empty "extra" column takes precedence over the raw scanned code for
					// display.
					if (r.hasValue("extra"))
						value = r.getText("extra");

					// The whole value is lowercased before the prefix is removed, so
					// "MAILTO:Someone" is shown as "someone".
					if (value.toLowerCase().startsWith("mailto:"))
						value = value.toLowerCase().replace("mailto:", "");

					String company = null;
					String function = null;

					// For a vCard the displayed name comes from the formatted name, the company
					// from the first organization value, and the function from the first title;
					// any of these may be absent.
					if (value.startsWith("BEGIN:VCARD")) {
						VCard vcard = Ezvcard.parse(value).first();

						ListProperty organization = vcard.getOrganization();
						if (organization != null && organization.getValues().size() > 0)
							company = (String) organization.getValues().get(0);

						SimpleProperty note = vcard.getFormattedName();
						if (note != null)
							value = (String) note.getValue();

						if (vcard.getTitles().size() > 0)
							function = ((Title) vcard.getTitles().get(0)).getValue();
					}

					if (scannerMode) {

						// A known function gets the "scanned by" text on a second line; a null
						// function, or the literal text "null", is replaced by that text alone. An
						// empty function is left empty.
						if (function != null && !function.isEmpty())
							function += "<br>" + StringUtil.buildScannedByText(context, scannerName(leadUser));

						if (function == null || function.equals("null"))
							function = StringUtil.buildScannedByText(context, scannerName(leadUser));

						Attendee a = new Attendee(r.getText("guid"), value, company, function, timeAgo,
								"");

						a.setSearchText(leadSearch);

						attendees.add(a);
					} else {
						Attendee a = new Attendee(r.getText("guid"), value, company, function, timeAgo, "");

						a.setSearchText(leadSearch);

						attendees.add(a);
					}

				}

			} else {
				// Title collects name, company and function and is used only for search; subtitle,
				// the name alone, is what the row shows.
				String title;
				String subtitle;

				if (r.hasValue("firstname") && r.hasValue("name")) {
					title = StringUtil.joinWith(" ", r.getText("firstname"), r.getText("name"), r.getText("company"), r.getText("function"));
					subtitle = StringUtil.joinWith(" ", r.getText("firstname"), r.getText("name"));
				} else if (r.hasValue("firstname")) {
					title = StringUtil.joinWith(" ", r.getText("firstname"), r.getText("company"), r.getText("function"));
					subtitle = r.getText("firstname");
				} else {
					title = StringUtil.joinWith(" ", r.getText("name"), r.getText("company"), r.getText("function"));
					subtitle = r.getText("name");
				}

				leadSearch += " " + title;

				// In scanner mode the company slot also carries the "scanned by" line, or only
				// that line when the registrant has no company.
				if (scannerMode) {
					String company;

					if (r.hasValue("company"))
						company = r.getText("company") + "<br>" + StringUtil.buildScannedByText(context, scannerName(leadUser));
					else
						company = StringUtil.buildScannedByText(context, scannerName(leadUser));

					// Here function and company are passed in the opposite order to the
					// scanned-code rows above.
					Attendee a = new Attendee(r.getText("guid"), subtitle, r.getText("function"), company,
							timeAgo, r.getText("imageurl", ""));

					a.setSearchText(leadSearch);

					attendees.add(a);
				} else {
					Attendee a = new Attendee(r.getText("guid"), subtitle, r.getText("function"),
							r.getText("company"), timeAgo, r.getText("imageurl", ""));

					a.setSearchText(leadSearch);

					attendees.add(a);
				}
			}

		}

		// The list is built even after detach, but it is applied only while a context exists, so
		// views are not touched off-screen.
		if (getContext() != null) {
			leadsAdapter = new Attendee.AttendeeListAdapter(getActivity(), attendees, R.drawable.icon_file);
			leadsAdapter.setCellLayout(R.layout.cell_tcobject_with_right_text);

			setListAdapter(leadsAdapter);
			// The empty-state view counts header rows too, so it shows only when there are no rows
			// at all.
			getView().findViewById(R.id.no_content).setVisibility(
					leadsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

			ViewUtils.setLabelOrHide(R.id.leadtracking_label_explain_scan_code,
					LocalizationUtil.getStringFromDb("leadtracking_label_explain_scan_code"),
					rootView);
			ViewUtils.setLabelOrHide(R.id.leadtracking_label_explain_email_leads,
					LocalizationUtil.getStringFromDb("leadtracking_label_explain_email_leads"),
					rootView);
		}
	}

	/**
	 * Asks before syncing; confirming starts the sync and shows the progress dialog, which
	 * syncListener later dismisses.
	 */
	private void promptSync() {
		InfoDialog.PositiveClickListener pcListener = new InfoDialog.PositiveClickListener() {
			@Override
			public void onPositiveClick(View view, InfoDialog dialog) {
				dialog.dismiss();

				LeadManager.syncLeads(getActivity(), syncListener, 64);

				progressDialog.show();
			}
		};

		DialogHelper.showConfirmDialog(getActivity(), false, "",
				LocalizationUtil.getStringFromDb("leadtracking_alert_message_not_synced"),
				LocalizationUtil.getStringFromDb("leadtracking_alert_button_sync_now"),
				LocalizationUtil.getStringFromDb("general_alert_button_cancel"),
				pcListener, null);
	}

	private void updateMenuItems() {
		// Search is hidden when the list is empty; before the first load the adapter is null and
		// visibility is left unchanged.
		if (leadsAdapter != null && searchMenuItem != null)
			searchMenuItem.setVisible(leadsAdapter.getCount() != 0);

		if (syncMenuItem == null)
			return;

		DatabaseHelper.countRowsWhere("leads", "synced", "0");
	}

	/**
	 * Re-binds the email button on each resume, so it tracks whether any lead is still unsynced.
	 */
	private void updateEmailButton() {
		int unsyncedLeadCount = DatabaseHelper.countRowsWhere("leads", "synced", "0");

		if (unsyncedLeadCount != 0) {
			// While unsynced leads exist, a tap prompts for a sync instead of sending, and a
			// different icon marks that state.
			ViewUtils.setupNavButton(this, R.id.email_button, R.drawable.ic_not_sync,
					LocalizationUtil.getStringFromDb("general_action_mail"), new View.OnClickListener() {
				public void onClick(View v) {
					promptSync();
				}
			});
		} else {
			ViewUtils.setupNavButton(this, R.id.email_button, R.drawable.icon_email,
					LocalizationUtil.getStringFromDb("general_action_mail"), new View.OnClickListener() {
				public void onClick(View v) {
					emailLeads();
				}
			});
		}
	}

	/**
	 * Uses "firstname name" only when both are present; otherwise the username, which may itself
	 * be empty.
	 */
	private String scannerName(DataRecord user) {
		if (user.hasValue("firstname") && user.hasValue("name")) {
			return user.getText("firstname") + " " + user.getText("name");
		} else {
			return user.getText("username");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Menu visibility is checked against the adapter from the previous load, since loadLeads
		// runs after it.
		updateMenuItems();

		loadLeads();
		// Runs after onActivityCreated has set the email button, so its listener replaces that
		// initial one.
		updateEmailButton();
	}

	/**
	 * The event id and mode are set on the instance rather than in the arguments, so they are lost
	 * if the system recreates the fragment. onActivityCreated then falls back to the "eventid" argument.
	 */
	public static LeadTrackingFragment2 newInstance(String eid, boolean scannerMode) {
		LeadTrackingFragment2 f = new LeadTrackingFragment2();

		f.eventId = eid;
		f.scannerMode = scannerMode;

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		Tracker.trackPage(this,
				Tracker.buildPageName("91", "list", null));
		// A fragment brought back keeps its inflated view, which is detached from its old parent
		// and flagged so onActivityCreated skips setup.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_lead_tracking, container, false);
		} else {
			viewReused = true;
			if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		ViewUtils3.setLabelText(rootView, R.id.no_items, "leadtracking_label_no_items");

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the host knows this fragment adds options-menu items.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Id 649 starts the sync prompt; id 648 is the sort toggle added in onCreateOptionsMenu.
		if (649 == item.getItemId()) {
			promptSync();
		} else if (item.getItemId() == 648) {
			// The title is set before the flag flips, so it names the order the next tap will
			// switch to.
			if (sortByTime) {
				item.setTitle(LocalizationUtil.getStringFromDb("leadtracking_action_sort_by_time"));
			} else {
				item.setTitle(LocalizationUtil.getStringFromDb("leadtracking_action_sort_by_scanner"));
			}

			sortByTime = !sortByTime;
			loadLeads();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object selectedItem = l.getItemAtPosition(position);

		// Only exact Attendee instances are handled, and header rows are ignored.
		if (selectedItem.getClass() == Attendee.class) {
			Attendee a = (Attendee) selectedItem;

			if (a.isHeader())
				return;


			DataRecord r = DatabaseHelper.getFirstRow("leads", "guid", a.getGuid());

			// Registrant detail opens only when the lead has a non-zero registrant id that still
			// exists locally; otherwise a vCard code opens the vCard view and any other code opens
			// the plain lead view.
			if (r.hasValue("scannedregistrantid") && !r.getText("scannedregistrantid").equals("0") &&
					DatabaseHelper.countRowsWhere("registrant", "id", r.getText("scannedregistrantid")) > 0) {
				Intent intent = new Intent();
				intent.putExtra("id", r.getText("scannedregistrantid"));
				Navigator.openActivity(getActivity(), intent, Navigator.registrantDetailClassName,
						LocalizationUtil.getStringFromDb("registrant_title_detail"));
			} else if (r.getText("scannedcode", "").startsWith("BEGIN:VCARD")) {
				String vcard = r.getText("scannedcode");

				Intent intent = new Intent();
				intent.putExtra("vcard", vcard);
				Navigator.openActivity(getActivity(), intent, Navigator.vcardDetailClassName,
						LocalizationUtil.getStringFromDb("attendee_title_detail"));
			} else {
				Intent intent = new Intent();
				intent.putExtra("description", r.getText("scannedcode"));
				Navigator.openActivity(getActivity(), intent, Navigator.leadDetailClassName,
						LocalizationUtil.getStringFromDb("lead_title_detail"));
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();

		// newInstance fields do not survive recreation, so the "eventid" argument is the fallback;
		// this needs arguments to be set when eventId is null.
		if (eventId == null)
			eventId = args.getString("eventid");

		// With a reused view, the progress dialog and nav buttons from the first creation are kept
		// as they are.
		if (viewReused)
			return;

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(LocalizationUtil.getStringFromDb("general_alert_message_loading"));
		// Cannot be cancelled, so it stays up until one of the callbacks dismisses it.
		progressDialog.setCancelable(false);

		ViewUtils.setupNavButton(this, R.id.add_button, R.drawable.icon_qr,
				LocalizationUtil.getStringFromDb("general_action_scan"), new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("eventid", eventId);
						Navigator.openActivity(getActivity(), intent, Navigator.scannerClassName, "Scan");
					}
				});

		ViewUtils.setupNavButton(this, R.id.email_button, R.drawable.icon_email,
				LocalizationUtil.getStringFromDb("general_action_mail"), new View.OnClickListener() {
					public void onClick(View v) {
						emailLeads();
					}
				});

		// Only the current user's list syncs on creation; scanner mode syncs only when the user
		// asks.
		if (!scannerMode)
			LeadManager.syncLeads(getActivity(), syncListener, 64);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		SearchMenuController searchController = new SearchMenuController(this);
		searchController.inflateSearchMenu(menu, inflater);
		searchMenuItem = searchController.getSearchItem();

		// The sort toggle exists only in scanner mode, and its first title names the scanner
		// grouping because the list starts sorted by time.
		if (scannerMode) {
			MenuItem item = menu.add(0, 648, 0, LocalizationUtil.getStringFromDb("leadtracking_action_sort_by_scanner"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			item.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_sessionfilter,
					LocalizationUtil.getEventInt("navigationColor")));
		}

		updateMenuItems();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (!SessionStore.isLoggedIn())
			ensureLoggedIn();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 650 is ignored; for other codes, result 415 without data passes the event
		// id, and the launcher id when arguments exist, to the host activity and closes it.
		switch (requestCode) {
			case 650:
				break;
			default:
				if (resultCode == 415) {
					if (data == null) {
						Bundle args = getArguments();

						Activity parentActivity = getActivity();
						if (parentActivity != null) {
							Intent intent = new Intent();
							intent.putExtra("eventid", eventId);

							if (args != null)
								intent.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));

							parentActivity.setResult(415, intent);
							parentActivity.finish();
						}
					}
				} else {
					// Any other result closes the host activity if the current event can no longer
					// be accessed.
					if (!SessionStore.isEventAccessible(getContext(), EventManager.getInstance().getEventId())) {
						getActivity().finish();
					}
				}
		}
	}

}
