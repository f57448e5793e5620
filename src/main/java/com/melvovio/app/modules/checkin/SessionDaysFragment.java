/*
 * Shows a check-in session schedule as swipeable pages, with one page per event day that has
 * sessions. onActivityCreated queries the distinct session dates for the event and builds a
 * SessionListFragment for each date. It keeps only the dates whose session count is above zero and
 * hands them to DayPagerAdapter, while dayLabels holds the header text at the same index. The prev
 * and next arrows and page swipes both move currentPage, and onPageSelected updates the header
 * text and arrow visibility. Each SessionListFragment turns its day's sessions into group headers
 * and session items, lists premium sessions again at the top, and opens the check-in screen for a
 * tapped session.
 */
package com.melvovio.app.modules.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventLaunchRouter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedLabelView;
import com.melvovio.app.views.SwipeEnablerViewpager;
import com.melvovio.mkusapp300000470.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SessionDaysFragment extends BaseFragment
		implements ViewPager.OnPageChangeListener, View.OnClickListener
{
	private SwipeEnablerViewpager pager;
	private DayPagerAdapter adapter;
	/**
	 * Index of the page on screen. It is changed by the arrow buttons and by onPageSelected, and
	 * it is what stops nextPage and previousPage at the ends.
	 */
	private int currentPage = 0;
	private String eventId;
	/**
	 * Header text for each page, in the same order as the adapter's fragments, so index i labels
	 * page i. A day whose date fails to parse gets an empty label.
	 */
	private List<String> dayLabels;

	/**
	 * Serves a fixed list of day fragments that is built up front; the page count is the size of
	 * that list.
	 */
	private static class DayPagerAdapter extends FragmentPagerAdapter
	{
		List<Fragment> fragments;

		public DayPagerAdapter (FragmentManager supportFragmentManager, List<Fragment> fragments) {
			super(supportFragmentManager);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}

	/**
	 * Moves forward one page unless already on the last one, so the next arrow never goes past the
	 * end.
	 */
	public void nextPage() {
		if(currentPage == adapter.getCount() - 1)
			return;
		currentPage++;
		pager.setCurrentItem(currentPage);
	}

	/**
	 * Moves back one page, stopping at the first one.
	 */
	public void previousPage() {
		if(currentPage == 0)
			return;
		currentPage--;
		pager.setCurrentItem(currentPage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated layout is kept and returned again on later calls. A reused view is first
		// removed from its old parent, because Android does not let a view be added to a second
		// parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.session_viewpager, container, false);
		}
		else {
			viewReused = true;
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}

		return rootView;
	}

	/**
	 * Lists the sessions of one event day, grouped under session-group headers.
	 */
	public static class SessionListFragment extends ListFragment {
		private String date;
		private String eventId;
		private boolean registrationRequired;

		/**
		 * The day, event and registration flag are set on fields and also put in an arguments
		 * Bundle, so a restored instance can read them back.
		 */
		public static SessionListFragment newInstance(String date, String eventid, boolean reqRegistration) {
			SessionListFragment f = new SessionListFragment();
			f.date = date;
			f.eventId = eventid;
			f.registrationRequired = reqRegistration;
			Bundle args = new Bundle();
			args.putString("date", date);
			args.putString("eventid", eventid);
			args.putBoolean("registrationrequired", reqRegistration);
			f.setArguments(args);
			return f;
		}

		/**
		 * Counts session rows for this fragment's event and day. The single COUNT row is read as
		 * text and parsed to an int, and the day pager only uses the result to drop days where it
		 * is zero.
		 */
		public int countSessions() {
			String query = "SELECT COUNT(sessions.id) AS count FROM sessions " +
                    "LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid" +
					" WHERE sessions.eventid == '" + eventId + "' AND date == '"+ date + "'";
			List<DataRecord> records = DatabaseHelper.rawQueryAll(query);
			String s = records.get(0).getText("count");
			int n = Integer.parseInt(s);
			return n;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Fields set by newInstance are lost when the system recreates the fragment, so they
			// are read back from the arguments Bundle here.
			Bundle args = getArguments();
			if (args != null) {
				date = args.getString("date");
				eventId = args.getString("eventid");
				registrationRequired = args.getBoolean("registrationrequired");
			}

			// Loads the day's non-meeting sessions with their group name, space-joined tags,
			// comma-joined speaker names sorted by last then first name, and any premium title.
			// GROUP BY gives one row per session, ordered by group order value (numeric, highest
			// first), then group name, start time and end time.
			Cursor cursor = DatabaseHelper.getDatabase().rawQuery(
					"SELECT sessiongroups.name AS groupname, sessions.*, sessions.starttime, sessions.endtime, GROUP_CONCAT(tagsv2.tag, ' ') AS tag, " +
                            "(SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') " +
                                "FROM (SELECT  * FROM speakers " +
                                "JOIN speaker_session ON speakers.id = speaker_session.speakerid " +
                                "WHERE speaker_session.sessionid = sessions.id " +
                                "ORDER BY speakers.name COLLATE NOCASE, " +
                                "speakers.firstname COLLATE NOCASE)) AS speakernames, " +
                            "premium.title AS premium" +
                            " FROM sessions LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session' LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session' WHERE sessions.meeting == '0' AND sessions.eventid == '"
							+ eventId
							+ "' AND date == '"+ date +"' GROUP BY sessions.id ORDER BY sessiongroups.order_value +0 DESC, groupname, sessions.starttime, sessions.endtime" , null);

			Attendee.AttendeeListAdapter adapter = new Attendee.AttendeeListAdapter(
					getActivity(), buildSessionItems(cursor), 0, false);
			// buildSessionItems copies everything it needs into the list, so the cursor can be
			// closed right after it returns.
			cursor.close();
			adapter.setCellLayout(R.layout.cell_session);
			setListAdapter(adapter);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View v = inflater.inflate(R.layout.listview, container, false);
			// The title of the shared listview layout is hidden, since the outer pager already
			// shows the day header.
			v.findViewById(R.id.title).setVisibility(View.GONE);
			ListView lv = (ListView) v.findViewById(android.R.id.list);
			lv.setFastScrollEnabled(true);
			return v;
		}

		/**
		 *
		 * @param cursor
		 *            This is the returned result of the SQL query
		 * @return List of sessions and group headers for display in the adapterlist.
		 */
        public List<Object> buildSessionItems(Cursor cursor) {
            // A mixed list: String items are group headers and Attendee items are sessions.
            List<Object> rv = new ArrayList<Object>();
            // Premium titles and their sessions, which are prepended to rv at the end so they come
            // first.
            List<Object> premRv = new ArrayList<Object>();
            String language = EmailSettings.resolveLanguage(getActivity(), EventManager
                    .getInstance().getEventId());
            String labelFull = LocalizationUtil.getStringFromDb("session_label_full");
            // Full and closed use the same red, requires-registration is orange and registered is
            // green.
            int colorFull = Color.rgb(231, 76, 60);
            String labelClosed = LocalizationUtil.getStringFromDb("session_label_closed");
            int colorClosed = Color.rgb(231, 76, 60);
            String labelReqReg = LocalizationUtil.getStringFromDb("session_label_registrationrequired");
            int colorReqReg = Color.rgb(243, 156, 18);
            String labelRegistered = LocalizationUtil.getStringFromDb("session_label_registered");
            int colorRegistered = Color.rgb(46, 204, 113);

            if (cursor.moveToFirst()) {
                int colDate = -1;
                int colName = -1;
                int colSessionGroup = -1;
                int colSpeaker = -1;
                int colStartTime = -1;
                int colEndTime = -1;
                int colId = -1;
                int colTag = -1;
                int colPremium = -1;
                do {
                    // Column indices are looked up on the first row only, since every row of the
                    // cursor has the same columns.
                    if (colDate == -1) {
                        colDate = cursor.getColumnIndex("date");
                        colName = cursor.getColumnIndex("name");
                        colSessionGroup = cursor.getColumnIndex("groupname");
                        colSpeaker = cursor.getColumnIndex("speakernames");
                        colStartTime = cursor.getColumnIndex("starttime");
                        colEndTime = cursor.getColumnIndex("endtime");
                        colId = cursor.getColumnIndex("id");
                        colTag = cursor.getColumnIndex("tag");
                        colPremium = cursor.getColumnIndex("premium");
                    }
                    String id = cursor.getString(colId);
                    String name = cursor.getString(colName);
                    String tag = cursor.getString(colTag);
                    String speaker = cursor.getString(colSpeaker);
                    // A time stored like 09h30 becomes 09:30 before it is reformatted as HH:mm in
                    // the resolved language.
                    String startTime = cursor.getString(colStartTime).replace(
                            "h", ":");
                    String endTime = cursor.getString(colEndTime).replace("h",
                            ":");
					String premium = cursor.getString(colPremium);

                    // Despite its name, date holds the session group name here. HTML is stripped
                    // so the header shows plain text.
                    String date = cursor.getString(colSessionGroup);
                    if (date == null || date.isEmpty())
                        date = "";
                    date = Html.fromHtml(date).toString();

                    // Each non-empty group name is added once, just before the first session of
                    // that group; this relies on the query ordering sessions group by group.
                    if (!rv.contains(date) && !date.equals(""))
                        rv.add(date);

                    Attendee adp = new Attendee(id, name,
                            TimeFormatter.reformatDateWithPattern(getActivity(), startTime, "HH:mm", language) + " - "
                                    + TimeFormatter.reformatDateWithPattern(getActivity(), endTime, "HH:mm", language), speaker,  null,  null);
                    adp.setTags(tag);

                    // Labels are only added when the event has a registration launcher, and then
                    // only for sessions whose registrationrequired column is "1".
                    if (registrationRequired) {

                        boolean sessionRegReq = false;

                        //Finding out if the session requires registration
                        if (cursor != null) {
                            int reqRegCol = cursor
                                    .getColumnIndex("registrationrequired");
                            if (reqRegCol > -1
                                    && cursor.getString(reqRegCol) != null
                                    && reqRegCol > -1
                                    && cursor.getString(reqRegCol).equals("1"))
                                sessionRegReq = true;
                        }

                        if (sessionRegReq) {

                            boolean isRegistered = DatabaseHelper.countRowsWhere("persprog", "sessionid", id) > 0;
                            boolean isClosed = "1".equals(cursor.getString(
                                    cursor.getColumnIndex("isclosed")));
                            boolean isFull = "1".equals(cursor.getString(
                                    cursor.getColumnIndex("isfull")));

                            // Worked cases: a full session the user is not registered for gets
                            // only the full label, and a registered full session gets full and
                            // registered. An open session the user has not registered for gets the
                            // requires-registration label.
                            if (isFull) {
                                RoundedLabelView labelView = new RoundedLabelView(getContext().getApplicationContext(), labelFull, Color.WHITE, colorFull);
                                adp.addLabel(labelView);
                            }
                            if (isClosed) {
                                RoundedLabelView labelView = new RoundedLabelView(getContext().getApplicationContext(), labelClosed, Color.WHITE, colorClosed);
                                adp.addLabel(labelView);
                            }
                            if (isRegistered) {
                                RoundedLabelView labelView = new RoundedLabelView(getContext().getApplicationContext(), labelRegistered, Color.WHITE, colorRegistered);
                                adp.addLabel(labelView);
                            } else if (!isFull && !isClosed) {
                                RoundedLabelView labelView = new RoundedLabelView(getContext().getApplicationContext(), labelReqReg, Color.WHITE, colorReqReg);
                                adp.addLabel(labelView);
                            }
                        }
                    }

                    // A session colour comes from the first matching metavalues row. A value
                    // without a leading "#" gets one added, so a1b2c3 becomes #a1b2c3.
                    List<DataRecord> data = DatabaseHelper.queryRows(
                            "metavalues",
                            "parentType == 'session' AND type == 'color' AND parentId", id);
                    if(data.size() > 0) {
                        String color = data.get(0).getText("value");
                        if(!StringUtil.isNullOrBlank(color)) {
                            if(!color.startsWith("#")) {
                                color = "#" + color;
                            }
                            adp.setColor(color);
                        }
                    }

                    rv.add(adp);

                    // Premium sessions are marked highlighted and also copied to the premium
                    // section under a header for each distinct premium title, so they appear both
                    // there and in their group.
                    if (premium != null) {
						adp.highlighted = true;
						if (!premRv.contains(premium))
							premRv.add(premium);
                        premRv.add(adp);
                    }
                } while (cursor.moveToNext());
            }
            // The premium section goes in at index 0, ahead of all group headers and sessions;
            // with no premium sessions this adds nothing.
            rv.addAll(0, premRv);
            return rv;
        }

		@Override
		public void onListItemClick(ListView parent, View view, int position, long id) {
			// Only session rows open a screen and header strings are ignored. The session id is
			// passed as parentid, with parenttype set to session.
			Object obj = parent.getItemAtPosition(position);
			if (obj instanceof Attendee) {
				Attendee attendee = (Attendee) obj;
				Intent intent = new Intent();
				intent.putExtra("parenttype", "session");
				intent.putExtra("parentid", attendee.getId());
				intent.putExtra("eventid", eventId);
				Navigator.openActivity(getActivity(), intent, Navigator.checkinClassName, attendee.getType());
			}

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Tracker.trackScreen(this, Tracker.createEvent("93", "list", null));

		// eventId must be present in the arguments, since getArguments() is not null-checked here.
		eventId = getArguments().getString("eventid");

		pager = (SwipeEnablerViewpager) getView().findViewById(R.id.pager);
		pager.setOnPageChangeListener(this);

		// Both arrow drawables are tinted with the event's top tab text colour before they are set
		// on the buttons.
		ViewUtils.tintDrawable(getActivity(), R.drawable.icon_menu_back, LocalizationUtil.getEventInt("topTabTextColor"));
		ViewUtils.tintDrawable(getActivity(), R.drawable.icon_menu_forward, LocalizationUtil.getEventInt("topTabTextColor"));

		((ImageView)getView().findViewById(R.id.prev)).setImageResource(R.drawable.icon_menu_back);
		((ImageView)getView().findViewById(R.id.next)).setImageResource(R.drawable.icon_menu_forward);
		((TextView)getView().findViewById(R.id.group)).setTextColor(LocalizationUtil.getEventInt("topTabTextColor"));
		getView().findViewById(R.id.navigation).setBackgroundColor(LocalizationUtil.getEventInt("topTabBackgroundcolorHigh"));
		((ImageView)getView().findViewById(R.id.prev)).setImageResource(R.drawable.icon_menu_back);
		getView().findViewById(R.id.prev).setOnClickListener(this);
		((ImageView)getView().findViewById(R.id.next)).setImageResource(R.drawable.icon_menu_forward);
		getView().findViewById(R.id.next).setOnClickListener(this);

		SimpleDateFormat formatWithDate = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
		SimpleDateFormat formatDate = new SimpleDateFormat("EEE dd MMMM", Locale.ENGLISH);
		int dayNr = 0;
		int nr = 0;
		// Registration labels are turned on for every day page when the current event has a
		// launcher of type "43".
		boolean registrationRequired = EventLaunchRouter.hasLauncherOfType(EventManager.getInstance()
				.getEventId(), "43");

		// Each date is returned once, ordered by startdate, and each becomes a candidate page.
		List<DataRecord> records = DatabaseHelper.rawQueryAll("SELECT DISTINCT date FROM sessions WHERE eventid == '" + eventId + "' AND meeting = '0' ORDER BY startdate ASC");
		List<Fragment> fragments = new ArrayList<Fragment>();
		dayLabels = new ArrayList<String>();
		for (DataRecord dr : records) {
			SessionListFragment f = SessionListFragment.newInstance(dr.getText("date"), eventId,
					registrationRequired);
			String label = "";
			try {
				// A stored date in dd/MM/yyyy form becomes a label made of the abbreviated
				// weekday, the day and the full month name in English. If parsing fails the label
				// stays empty, and the day is still kept when it has sessions.
				Date date = formatWithDate.parse(dr.getText("date"));
				label = formatDate.format(date);
				Calendar fragmentCalendar = Calendar.getInstance();
				fragmentCalendar.setTime(date);

				Calendar today = Calendar.getInstance();
				// Only the day of the year is compared. dayNr takes nr before this day's session
				// count is checked, so it is the index this day gets if kept, and otherwise the
				// index of the next kept day.
				if (fragmentCalendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
					dayNr = nr;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Days with zero sessions are dropped, and nr only advances for kept days so that it
			// matches the adapter index.
			if (f.countSessions() > 0) {
				dayLabels.add(label);
				fragments.add(f);
				nr++;
			}
		}

		if (dayLabels.size() > 0 && dayLabels.get(0) != null)
			((TextView)getView().findViewById(R.id.group)).setText(dayLabels.get(0));

		// The arrow state set here matches page 0: prev is hidden, and next is hidden when there
		// is at most one page.
		getView().findViewById(R.id.prev).setVisibility(View.INVISIBLE);
		if (fragments.size() <= 1) {
			getView().findViewById(R.id.next).setVisibility(View.INVISIBLE);
		} else {
			ViewUtils.showView(R.id.next, rootView);
		}

		adapter = new DayPagerAdapter(getChildFragmentManager(), fragments);
		pager.setAdapter(adapter);

		// Opens on today's page when one was found, otherwise on page 0. onPageSelected is what
		// refreshes the header and arrows when the page changes.
		pager.setCurrentItem(dayNr);

		// The offline broadcast shows a red loading overlay with the no-internet message, and the
		// online broadcast hides it.
		offlineReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ViewUtils.showLoading(getActivity(), LocalizationUtil.getStringFromDb("checkin_label_no_internet"), Color.parseColor("#F44336"));
			}
		};
		onlineReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ViewUtils.hideLoading(getActivity());
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			nextPage();
			break;

		case R.id.prev:
			previousPage();
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Logs the launcher id from the arguments, or null when none was passed.
		Analytics.EventTracker.track("launcher",
				getArguments().getString("launcherid", null));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Declares that this fragment adds options menu items.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps currentPage in step with swipes, so the arrow buttons continue from the page on
		// screen. The size check skips header and arrow updates for an index that has no label.
		currentPage = arg0;
		if (dayLabels.size() > arg0 && dayLabels.get(arg0) != null) {
			((TextView) getView().findViewById(R.id.group)).setText(dayLabels.get(arg0));
			if (arg0 == 0)
				getView().findViewById(R.id.prev).setVisibility(View.INVISIBLE);
			else
				getView().findViewById(R.id.prev).setVisibility(View.VISIBLE);

			// Next is hidden on the last page and shown on every other page.
			if (arg0 == adapter.getCount() - 1)
				getView().findViewById(R.id.next).setVisibility(View.INVISIBLE);
			else
				getView().findViewById(R.id.next).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}
}
