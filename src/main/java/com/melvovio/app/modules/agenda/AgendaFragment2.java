/*
 * Runs the agenda screen. It shows a ViewPager with up to two AgendaFragment pages: the full
 * session list at position 0 and the personal agenda at position 1. Above them sit a filter bar
 * and a dropdown filter list, plus a horizontal date calendar for the timeline filter. The current
 * filter type and its selection live in fields here: a shared filterName/filterId pair and a
 * separate my-agenda pair for location and track. refreshPager hands these to each page through
 * AgendaPagerAdapter.getItemPosition. Filter choices come from raw SQL over the local sessions,
 * locations, tracks, session groups, myagenda and meetings tables. Taps come back through the
 * FilterAdapter, TopicAdapter and AgendaViewListener callbacks, which update the fields and then
 * refresh the pager.
 */
package com.melvovio.app.modules.agenda;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.agenda.horizontalcalendar.CalendarEvents;
import com.melvovio.app.modules.agenda.horizontalcalendar.HorizontalCalendar;
import com.melvovio.app.modules.agenda.horizontalcalendar.HorizontalCalendarConfig;
import com.melvovio.app.modules.agenda.horizontalcalendar.HorizontalCalendarView;
import com.melvovio.app.utils.Account;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherItem;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.mkusapp300000470.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class AgendaFragment2 extends BaseFragment implements
        FilterAdapter.FilterItemListener, TopicAdapter.SelectionChangeListener,
        View.OnClickListener, AgendaViewListener {
    /**
     * Kinds of filter a page can show. setFilterType switches between them, and
     * selectFilterByIndex maps dialog option ids 0 to 6 onto Day, Location, Topic, TimeLine,
     * Track, Alpha and MEETINGS in that order.
     */
    enum FilterType {
        Day, Alpha, Location, Topic, Track, TimeLine, MEETINGS
    }

    private TextView filterTypeText;
    private TextView filterNameText;
    private ImageView trackColorImage;
    private LinearLayout filterBar;
    private RecyclerView filterList;
    private PagerSlidingTabStrip tabStrip;
    private ImageView filterArrow;
    private ViewPager pager;
    private View overlayView;
    /**
     * Day of today's sessions. getSessionDates sets it only when a session falls on the device's
     * current date, and setupTimeLine uses it as the first calendar selection.
     */
    private Calendar selectedDate;

    /**
     * Pager adapter whose pages are AgendaFragment instances built by createPageFragment. As a
     * state adapter it may destroy pages that are off screen and rebuild them later through
     * getItem.
     */
    public class AgendaPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        /**
         * Number of pages: 2 for displayType both, 1 for myagenda or agenda, and 0 when
         * displayType is null or any other value.
         */
        private int mCount;
        /**
         * The page getItem built most recently, which need not be the page on screen. The inline
         * search box sends its text here.
         */
        private AgendaFragment currentFragment;

        public AgendaPagerAdapter(androidx.fragment.app.FragmentManager fm, String displayType) {
            super(fm);
            // Reads the enclosing fragment's displayType field, so that field must be set before
            // the adapter is made, as setupViews does.
            if (AgendaFragment2.this.displayType != null) {
                if (AgendaFragment2.this.displayType.equalsIgnoreCase("both")) {
                    mCount = 2;
                } else if (AgendaFragment2.this.displayType.equalsIgnoreCase("myagenda")) {
                    mCount = 1;
                } else if (AgendaFragment2.this.displayType.equalsIgnoreCase("agenda")) {
                    mCount = 1;
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Runs for each live page when refreshPager calls notifyDataSetChanged. The current
            // filter is packed into a DataRecord and handed to the page through switchMode.
            // Returning the inherited value keeps the page where it is instead of recreating it.
            if (object instanceof AgendaFragment) {
                DataRecord args = new DataRecord();
                // Only location and track filters keep a separate selection for the personal page.
                // Every other filter type sends the shared pair to both pages.
                if (filterType != FilterType.Location && FilterType.Track != filterType) {
                    args.values.put("filtername", filterName);
                    args.values.put("filterid", filterId);
                } else {
                    AgendaFragment lAgendaFragment = (AgendaFragment) object;
                    if (lAgendaFragment.isMyAgendaMode()) {
                        args.values.put("filtername", myAgendaFilterName);
                        args.values.put("filterid", myAgendaFilterId);
                    } else {
                        args.values.put("filtername", filterName);
                        args.values.put("filterid", filterId);
                    }
                }
                // posX and posY are the values last stored by onFilterSelected. The timeline code
                // stores empty strings there each time the day changes.
                args.values.put("posx", posX);
                args.values.put("posy", posY);
                ((AgendaFragment) object).switchMode(filterType, args);
            }
            return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int pos) {
            // With one page the position is ignored. A myagenda display builds the personal page
            // with createPageFragment(1), and an agenda display builds the full list with
            // createPageFragment(0).
            if (mCount == 1) {
                if (displayType.equalsIgnoreCase("myagenda")) {
                    Fragment fragment = createPageFragment(1);
                    setCurrentFragment(fragment);
                    return fragment;
                } else if (displayType.equalsIgnoreCase("agenda")) {
                    Fragment fragment = createPageFragment(0);
                    setCurrentFragment(fragment);
                    return fragment;
                }
                return null;
            }
            // With two pages the position maps straight onto createPageFragment, so index 1 is the
            // personal page.
            Fragment fragment = createPageFragment(pos);
            setCurrentFragment(fragment);
            return fragment;
        }

        public AgendaFragment getCurrentFragment() {
            return currentFragment;
        }

        private void setCurrentFragment(Fragment fragment) {
            this.currentFragment = (AgendaFragment) fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is titled with the localized sessions string and position 1 with the
            // my-agenda string. Any other position gives a null title.
            String ltitle = null;
            DataRecord launcher2;
            switch (position) {

                case 0:
                    launcher2 = DatabaseHelper.getFirstRowArgs("launchers", "moduletypeid =? AND eventid =?", new String[]{"107", eventId});
                    ltitle = launcher2.getText("title");
                    ltitle = LocalizationUtil.getStringFromDb("agenda_title_sessions");
                    break;
                case 1:
                    ltitle = LocalizationUtil.getStringFromDb("agenda_title_myagenda");
                    break;
            }

            return ltitle;
        }

        @Override
        public int getCount() {
            return mCount;
        }
    }

    /**
     * Current filter type. It is null until setFilterType first applies one, and setFilterType
     * compares against it to skip repeat switches.
     */
    private FilterType filterType;
    /**
     * When true, onResume refreshes the pager. It starts true and is later set from the
     * AGENDA_KEY_REFRESH_DATA result extra.
     */
    private boolean needsRefresh = true;
    /**
     * Shared selection passed to the pages, and its meaning depends on filterType. For Location
     * and Track it is the location or track id, for Topic a comma list of session group ids, and
     * for TimeLine the selected day as yyyy-MM-dd.
     */
    private volatile String filterId;
    /**
     * Shared selection label. For Topic it is a comma list of group names, for TimeLine a comma
     * list of group ids, and for Location and Track the chosen name. setFilterType resets it to an
     * empty string on each switch.
     */
    private volatile String filterName;
    /**
     * Location or track selection of the personal page, kept apart because that page lists only
     * locations and tracks of saved sessions. A null name means the last sync found no matching
     * entry, and callers then pick the first personal entry.
     */
    private volatile String myAgendaFilterId;
    private volatile String myAgendaFilterName;

    private String launcherId;
    private String eventId;
    private DataRecord agendaSettings;
    /**
     * Starts as both. setupViews overwrites it from the displaytype setting, which can make it
     * null.
     */
    private String displayType = "both";
    /**
     * True while the personal page is active. It is set in setupViews for single-page displays and
     * from the page index on each page change.
     */
    private boolean isMyAgendaMode = false;
    private ProgressBar loadingBar;
    /**
     * Whether the dropdown and its overlay are open. hideFilterList, toggleFilterList, onClick and
     * onItemSelected keep it in step with the views.
     */
    private boolean filterListVisible;
    private LinearLayout datesLayout;
    private HorizontalCalendar horizontalCalendar;
    private TextView monthYearText;
    private HorizontalCalendarView calendarView;
    private View rootView3;
    /**
     * Only getSessionDates sets it, and only to true, when one of the session days equals the
     * current date.
     */
    private boolean hasSessionToday;
    private TextView filterTimeLineText;
    private LinearLayout timeLineFilterLayout;


    private LinearLayout noContentLayout;

    /**
     * Values stored by onFilterSelected and forwarded to the pages as posx and posy.
     */
    private String posX;
    private String posY;

    private AgendaPagerAdapter pagerAdapter;
    /**
     * Time zone name from the events row, read in onCreateView. onClear uses it to compute today's
     * date.
     */
    private String timeZone;
    private boolean isPreviousSpeakerDetail, isPreviousChat, isPreviousCheckIn;
    private String speakerId, fromScreen;


    /**
     * Circle layer inside the track colour image. Calling setColor on it recolours the dot shown
     * beside the selected track.
     */
    private GradientDrawable trackCircle;

    /**
     * Filter entries cached for the two pages. Each loader empties the old list with clear() and
     * then points the field at a new list. An adapter still holding the old list therefore sees it
     * empty until refreshLocationFilter or refreshTrackFilter sets a new adapter.
     */
    private ArrayList<DataRecord> locationsMyAgenda = new ArrayList<>();
    private ArrayList<DataRecord> locationsAll = new ArrayList<>();
    private ArrayList<DataRecord> tracksMyAgenda = new ArrayList<>();
    private ArrayList<DataRecord> tracksAll = new ArrayList<>();
    /**
     * Makes onReset act at most once per fragment instance.
     */
    private boolean filterApplied;
    /**
     * Set by createPageFragment just before createFilterFragment reads it. A true value builds the
     * personal page.
     */
    private boolean useFilterFragment;

    /**
     * Closes the dropdown if it is open. onSelectionChanged does not refresh the pager for
     * TimeLine group taps, so for the timeline the pager is refreshed here, when the list closes.
     */
    private void hideFilterList() {
        if (filterListVisible) {
            filterListVisible = false;
            filterList.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
            if (filterType == FilterType.TimeLine) {
                refreshPager();
            }
        }

    }

    /**
     * Uses the launcherid argument first. When that is null or blank, it falls back to the
     * launcher registered for module type 107 in the current event.
     */
    private String resolveLauncherId() {
        String lId = getArguments().getString("launcherid", "");
        if (StringUtil.isNullOrBlank(lId)) {
            lId = LauncherModules.getLauncherIdByModuleType("107", EventManager.getInstance().getEventId());
        }
        return lId;
    }

    /**
     * Collects the days that have sessions for the current display type and notes whether one of
     * them is today. setupTimeLine uses the returned list for the calendar's range and for its
     * enabled days.
     */
    private ArrayList<Calendar> getSessionDates() {
        // Today's date in the same pattern used below to reformat each parsed row, so the two
        // strings can be compared directly.
        String todayDate =
                new SimpleDateFormat(
                        "yyy-M-dd")
                        .format(new Date());

        Cursor c;

        ArrayList<Calendar> dates = new ArrayList<>();
        String dataToInsertIntoSpinner = "";
        // Used for both pages when AgendaSettings.isLauncherVisible() is true. It takes
        // non-meeting sessions of the event plus this attendee's meetings whose status matches
        // '%onfirmed', merged by UNION, which also drops duplicate rows. Rows with zeroed or
        // missing start and end dates are excluded.
        if (AgendaSettings.getForCurrentEvent().getDisplayType().equalsIgnoreCase("both")
                && AgendaSettings.isLauncherVisible()) {
            // query both,meets and schedule
            dataToInsertIntoSpinner = "Select distinct date(startdate) as startdate,starttime,endtime from sessions where meeting='0' AND sessions.eventid= '" + eventId + "' AND sessions.startdate  NOT like '0000-00-00%' AND sessions.enddate  NOT like '0000-00-00%'  AND date(sessions.startdate) IS NOT NULL " +
                    " UNION Select distinct date(startdate) as startdate,starttime,endtime from meetings  JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='" + Account.SessionStore.getAttendeeId(getActivity()) + "' ORDER BY startdate,starttime \n";
        } else if (AgendaSettings.getForCurrentEvent().getDisplayType().equalsIgnoreCase("myagenda") && AgendaSettings.isLauncherVisible()) {
            //query my agenda(favourite-Sesions) plus meets
            dataToInsertIntoSpinner = " " +
                    "Select distinct date(startdate) as startdate,starttime,endtime from sessions JOIN myagenda ON sessions.id=myagenda.sessionid  where  myagenda.registrantid='" + AgendaManager.getRegistrantId() + "' AND sessions.meeting='0' AND sessions.eventid= '" + eventId + "' AND sessions.startdate  NOT like '0000-00-00%' AND sessions.enddate  NOT like '0000-00-00%'  AND date(sessions.startdate) IS NOT NULL " +
                    " UNION Select distinct date(startdate) as startdate,starttime,endtime from meetings  JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='" + Account.SessionStore.getAttendeeId(getActivity()) + "' ORDER BY startdate,starttime \n";


        } else if (AgendaSettings.getForCurrentEvent().getDisplayType().equalsIgnoreCase("agenda") || AgendaSettings.getForCurrentEvent().getDisplayType().equalsIgnoreCase("both")) {
            // Reached for agenda, and for both when isLauncherVisible is false. It returns
            // non-meeting sessions of the event only, excluding zeroed or missing dates.
            dataToInsertIntoSpinner = "Select distinct date(startdate) as startdate,starttime,endtime from sessions where meeting='0' AND eventid= '" + eventId + "' AND sessions.startdate  NOT like '0000-00-00%'AND sessions.enddate  NOT like '0000-00-00%'  AND date(sessions.startdate) IS NOT NULL ORDER BY startdate,starttime  ";


        } else if (AgendaSettings.getForCurrentEvent().getDisplayType().equalsIgnoreCase("myagenda")) {
            dataToInsertIntoSpinner = " " +
                    "Select distinct date(startdate) as startdate,starttime,endtime from sessions JOIN myagenda ON sessions.id=myagenda.sessionid  where  myagenda.registrantid='" + AgendaManager.getRegistrantId() + "' AND sessions.meeting='0' AND sessions.eventid= '" + eventId + "' AND sessions.startdate  NOT like '0000-00-00%'AND sessions.enddate  NOT like '0000-00-00%'  AND date(sessions.startdate) IS NOT NULL";


        }


        // Each row holds one day together with a start and end time. DISTINCT applies to the whole
        // row, so the same day can appear several times; the loop below removes those repeats.
        c = DatabaseHelper.getDatabase().rawQuery(dataToInsertIntoSpinner, null);
        if (c != null) {
            if( c.moveToNext() ) {
                do {
                    final DataRecord lRecord = new DataRecord(c);
                    SimpleDateFormat format1 = new SimpleDateFormat("yyy-M-dd");
                    Date dt1 = null;
                    try {
                        // date(startdate) is parsed back to a Date at midnight, so every row of
                        // the same day produces the same instant.
                        dt1 = format1.parse(lRecord.getText("startdate"));
                    } catch (ParseException e) {
                        AppConfig.DebugLog.log("AgendaFragment : getSessionAndMeetingDates() : " + e.getMessage());
                    }

                    String todayAsString = format1.format(dt1);

                    // When a row falls on today, selectedDate is set to that day. With several
                    // rows for today, each one sets it to the same value.
                    if (todayDate.equals(todayAsString)) {
                        hasSessionToday = true;
                        selectedDate = null;
                        selectedDate = Calendar.getInstance();


                        selectedDate.setTime(dt1);
                    }

                    Calendar selDate = Calendar.getInstance();
                    selDate.setTime(dt1);
                    // Calendar.equals compares the instant and calendar settings, so two midnight
                    // rows of one day count as equal and only the first is kept. Example: rows for
                    // day D at 09:00 and 14:00 plus one row for day E give a list of two
                    // calendars, D then E.
                    if (!dates.contains(selDate)) {
                        dates.add(selDate);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return dates;
    }


    /**
     * Fills locationsAll with each named location used by a top-level, dated, non-meeting session
     * of the event. Locations are ordered numerically by sortorder (sortorder+0, so 10 sorts above
     * 9) and then by name. A not-defined entry is appended when some such session has no usable
     * location.
     */
    private void loadLocations() {
        String selectQuery = "Select  locationid,locationname COLLATE NOCASE as  locationname from (" +
                "Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder " +
                "from sessions JOIN locations ON sessions.locationid = locations.id " +
                "WHERE sessions.eventid  =='" + eventId + "' AND  NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND   sessions.meeting != '1' AND  (sessions.parentid = 0 OR sessions.parentid IS NULL) AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00') " +
                "ORDER BY  sortorder+0 desc,locationname ASC";


        Cursor c = DatabaseHelper.getDatabase().rawQuery(selectQuery, null);
        ArrayList<DataRecord> locations = new ArrayList<>();
        DataRecord lOther = new DataRecord();
        if (c != null) {

            if( c.moveToNext() ) {
                do {

                    locations.add(new DataRecord(c));
                } while (c.moveToNext());
            }

            c.close();
        }
        // The second query is made by rewriting the first. LEFT JOIN keeps sessions with no
        // location row, and deleting every NOT turns each IS NOT NULL into IS  NULL with two
        // spaces. The last replace matches that two-space text and also accepts locationid '0'.
        // The result finds sessions whose location id is empty or '0' and that have no named
        // location.
        selectQuery = selectQuery.replace("JOIN locations", "LEFT JOIN locations");
        selectQuery = selectQuery.replace("NOT", "");
        selectQuery = selectQuery.replace(" NULLIF(sessions.locationid, '') IS  NULL", "(NULLIF(sessions.locationid, '') IS  NULL OR sessions.locationid='0')");
        c = DatabaseHelper.getDatabase().rawQuery(selectQuery, null);
        if (c != null) {
            // Any one row is enough to append a single extra entry. Its name is the localized
            // not-defined label, and its id is that label with id appended.
            if( c.moveToNext() ) {
                lOther.values.put("locationname", LocalizationUtil.getStringFromDb("session_label_location_not_defined"));
                lOther.values.put("locationid", LocalizationUtil.getStringFromDb("session_label_location_not_defined") + "id");
                locations.add(lOther);
            }
            c.close();
        }
        // clear() empties the previous list object before the field is pointed at the new one.
        locationsAll.clear();
        locationsAll = locations;

    }

    /**
     * Same two-step load as loadLocations, but limited to sessions saved in myagenda, with the
     * result stored in locationsMyAgenda. When isLauncherVisible is true, this attendee's
     * confirmed meeting locations are added by UNION. Each such location uses its trimmed text as
     * both id and name, with a null sortorder.
     */
    private void loadMyAgendaLocations() {
        String select;
        if (AgendaSettings.isLauncherVisible()) {
            select = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname, locations.sortorder from sessions " +
                    "JOIN myagenda ON sessions.id=myagenda.sessionid JOIN locations ON sessions.locationid=locations.id" +
                    " WHERE sessions.eventid  =='" + eventId + "' AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND sessions.meeting = '0' AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'" +
                    "UNION Select DISTINCT TRIM(meetings.location) AS locationid, TRIM(meetings.location) AS locationname,Null AS sortorder from sessions meetings " +
                    "JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='" + Account.SessionStore.getAttendeeId(getActivity()) + "' WHERE meetings.eventid  =='" + eventId + "' AND NULLIF(meetings.location, '') IS NOT NULL GROUP BY locationname COLLATE NOCASE ORDER BY locationid desc ,locationname DESC) ORDER BY sortorder+0 DESC ,locationname ASC";

        } else {
            select = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder from sessions " +
                    "JOIN myagenda ON sessions.id=myagenda.sessionid JOIN locations ON sessions.locationid = locations.id" +
                    " WHERE sessions.eventid  =='" + eventId + "' AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND sessions.meeting = '0' AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'" +
                    "ORDER BY locationid desc ,locationname DESC) ORDER BY sortorder+0 DESC ,locationname ASC";
        }
        Cursor c = DatabaseHelper.getDatabase().rawQuery(select, null);
        ArrayList<DataRecord> locations = new ArrayList<>();
        DataRecord lOther = new DataRecord();

        if (c != null) {
            if (c.moveToNext()) {
                do {

                    locations.add(new DataRecord(c));
                } while (c.moveToNext());
            }
            c.close();
        }


        // Same rewrite as in loadLocations. Here it also flips the meeting branch's location check
        // to IS NULL.
        select = select.replace("JOIN locations", "LEFT JOIN locations");
        select = select.replace("NOT", "");
        select = select.replace(" NULLIF(sessions.locationid, '') IS  NULL", "(NULLIF(sessions.locationid, '') IS  NULL OR sessions.locationid='0')");

        c = DatabaseHelper.getDatabase().rawQuery(select, null);
        if (c != null) {
            if (c.moveToNext()) {

                lOther.values.put("locationname", LocalizationUtil.getStringFromDb("session_label_location_not_defined"));
                lOther.values.put("locationid", LocalizationUtil.getStringFromDb("session_label_location_not_defined") + "id");
                locations.add(lOther);

            }
            c.close();
        }

        locationsMyAgenda.clear();
        locationsMyAgenda = locations;

    }

    /**
     * notifyDataSetChanged makes the adapter call getItemPosition for each live page, which is
     * where the current filter fields reach the pages.
     */
    private void refreshPager() {
        pager.getAdapter().notifyDataSetChanged();
        AppConfig.DebugLog.log("Notify View PAGER iSMYFragment ", "" + isMyAgendaMode);

    }

    /**
     * Opens or closes the dropdown. Opening is refused when the adapter holds exactly one entry,
     * unless the filter is Topic. The overlay is shown only when an adapter is set.
     */
    private void toggleFilterList() {
        if (filterListVisible) {
            filterListVisible = false;
            filterList.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);

            if (filterType == FilterType.TimeLine) {
                refreshPager();
            }

        } else {
            if (filterList.getAdapter() != null && filterList.getAdapter().getItemCount() == 1
                    && filterType != FilterType.Topic) {
                return;
            }
            filterListVisible = true;
            filterList.setVisibility(View.VISIBLE);
            if (filterList.getAdapter() != null) {
                filterList.getAdapter().notifyDataSetChanged();
                overlayView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Builds a page fragment from the filter fields. useFilterFragment must already have been set
     * by createPageFragment.
     */
    private Fragment createFilterFragment() {

        DataRecord args = new DataRecord();
        BaseFragment lFragment;
        if (useFilterFragment) {
            String lFilterName;
            String lFilterId;
            // The personal page uses the my-agenda pair for location and track and the shared pair
            // for all other types. This is the same split as in getItemPosition.
            if (filterType == FilterType.Location || filterType == FilterType.Track) {
                lFilterName = myAgendaFilterName;
                lFilterId = myAgendaFilterId;
            } else {
                lFilterName = filterName;
                lFilterId = filterId;

            }
            args.values.put("filtername", lFilterName);
            args.values.put("filterid", lFilterId);
            lFragment = new AgendaFragment().newInstance(filterType, lFilterName, lFilterId, eventId, true, this, args, null, isPreviousChat, fromScreen);
            lFragment.disableTitle();
            return lFragment;

        }
        // The full-list page gets the shared pair and the speakerid argument. The personal page is
        // built with null in that argument's place.
        lFragment = new AgendaFragment().newInstance(filterType, filterName, filterId, eventId, false, this, args, speakerId, isPreviousChat, fromScreen);
        lFragment.disableTitle();

        return lFragment;
    }

    /**
     * Redraws the location filter bar for the active page. An empty list hides the bar, and a
     * single entry hides the arrow and the list. Otherwise a new FilterAdapter is set that marks
     * the page's current location id.
     */
    private void refreshLocationFilter() {
        ArrayList<DataRecord> locationMyAgenda = locationsMyAgenda;
        ArrayList<DataRecord> locationAll = locationsAll;

        String filterIdString;
        if (isMyAgendaMode) {
            filterNameText.setText(myAgendaFilterName);
            filterIdString = myAgendaFilterId;
            // In my agenda mode the bar is made visible and its text set before the size check,
            // and is hidden again if the list is empty.
            filterBar.setVisibility(View.VISIBLE);
            //reload - If no items for My Agenda - hide
            if (locationMyAgenda.size() == 0) {
                filterBar.setVisibility(View.GONE);
                return;
            }
        } else {
            filterIdString = filterId;
            //reload - If no items for All - hide
            if (locationAll.size() == 0) {
                filterBar.setVisibility(View.GONE);
                return;
            }
            filterBar.setVisibility(View.VISIBLE);
            filterNameText.setText(filterName);

        }


        ArrayList<DataRecord> activeList = isMyAgendaMode ? locationMyAgenda : locationAll;
        //to hide list if its only displaying one item

        if (activeList.size() == 1) {
            // One location leaves nothing to choose, so the arrow and list are hidden and the
            // adapter is dropped.
            filterArrow.setVisibility(View.GONE);
            filterList.setVisibility(View.GONE);
            filterList.setAdapter(null);
        } else {
            setupFilterList();
            filterArrow.setVisibility(View.VISIBLE);
            // If the dropdown was open, it stays open across the adapter swap that follows.
            if (filterListVisible) {

                filterList.setVisibility(View.VISIBLE);
                if (filterList.getAdapter() != null) filterList.getAdapter().notifyDataSetChanged();
                overlayView.setVisibility(View.VISIBLE);
            }
            filterList.setAdapter(null);

            filterList.setAdapter(
                    new FilterAdapter(this, activeList, filterType, filterIdString));
        }


    }


    /**
     * Builds the timeline header: a horizontal calendar limited to days with sessions, the month
     * label, and a multi-select list of session groups. It sets filterId to the chosen day.
     * Through onSelectionChanged it also sets filterName to the ids of all groups.
     */
    private void setupTimeLine() {
        LinkedHashMap<String, String> sesssionGroup = new LinkedHashMap<String, String>();
        ArrayList<Calendar> dates = getSessionDates();
        // Array copy passed to builder.setEnabledDates, so only days with sessions can be picked.
        Calendar[] datesForCalendar = dates.toArray(new Calendar[dates.size()]);

        // With no session days both timeline rows are hidden and nothing else is set up, so
        // filterId keeps the empty value set by setFilterType.
        if (dates.size() == 0) {
            datesLayout.setVisibility(View.GONE);
            timeLineFilterLayout.setVisibility(View.GONE);
            return;
        }
        datesLayout.setVisibility(View.VISIBLE);
        timeLineFilterLayout.setVisibility(View.VISIBLE);
        datesLayout.setBackgroundColor(LocalizationUtil.getEventInt("navbarColor"));

        // For the queries with ORDER BY the days come back ascending, so the first and last
        // entries bound the calendar range.
        Calendar firstDate = dates.get(0);
        Calendar lastDate = dates.get(dates.size() - 1);

        Calendar selDate = null;
        // A calendar already exists when the timeline is chosen again on the same view. It is
        // scrolled back to the first day, and today is reselected if today has sessions.
        if (horizontalCalendar != null) {
            monthYearText.setVisibility(View.VISIBLE);
            horizontalCalendar.scrollTo(firstDate, true);
            monthYearText.setText(DateFormat.format("MMMM yyyy", firstDate.getTime()).toString().toUpperCase());

            if (hasSessionToday) {
                Calendar currentDate = Calendar.getInstance();
                horizontalCalendar.selectToday(true);
                filterId = DateFormat.format("yyyy-MM-dd", currentDate.getTime()).toString();
                onFilterSelected("", "");
                selDate = selectedDate;
            } else {
                selDate = firstDate;
            }
        } else {
            if (hasSessionToday) {
                selDate = selectedDate;

            } else {
                selDate = firstDate;
            }
        }
        // The label and filterId follow selDate. That is today's session day when one exists and
        // otherwise the first session day.
        monthYearText.setText(DateFormat.format("MMMM yyyy", selDate.getTime()).toString().toUpperCase());
        filterId = DateFormat.format("yyyy-MM-dd", selDate.getTime()).toString();
        // The calendar is built once per fragment view. Its range and enabled days come from
        // the first timeline setup and are not rebuilt later.
        if (horizontalCalendar == null) {
            // Built against rootView3 and the calendar view's id, showing seven days at a time.
            // onDestroyView nulls both, so the next view gets a new calendar.
            HorizontalCalendar.Builder hCalBuilder = new HorizontalCalendar.Builder(rootView3, calendarView.getId());
            hCalBuilder.setRange(firstDate, lastDate);
            hCalBuilder.setDaysToShow(7);
            HorizontalCalendarConfig config = hCalBuilder.configure();
            config.setWeekdayFormat("EEE");
            config.setDayFormat("d");
            config.setHeaderFormat("EEE");
            config.setHeaderVisible(true);
            config.setDividersVisible(false);
            config.setColors(LocalizationUtil.getEventInt("navigationColor"), LocalizationUtil.getEventInt("navigationColor"));
            config.setTodayTextColor(LocalizationUtil.getEventInt("navigationColor"));
            config.setSelectedTextColor(Color.WHITE);

            HorizontalCalendar.Builder builder = config.done();
            builder.setSelectedDate(selDate);
            builder.setEnabledDates(datesForCalendar);
            builder.setSelectedTextColor(Color.WHITE);

            horizontalCalendar = builder.build();
            monthYearText.setVisibility(View.VISIBLE);
            // After building, today is selected explicitly when it has sessions, and the month
            // label and filterId switch to today.
            if (hasSessionToday) {
                Calendar currentDate = Calendar.getInstance();
                horizontalCalendar.selectToday(true);

                monthYearText.setText(DateFormat.format("MMMM yyyy", currentDate.getTime()).toString().toUpperCase());
                filterId = DateFormat.format("yyyy-MM-dd", currentDate.getTime()).toString();
                onFilterSelected("", "");

            }
            horizontalCalendar.setOnDateSelectedListener(new CalendarEvents.DateSelectionListener() {

                // A tapped day becomes the day filter, stored as yyyy-MM-dd in filterId, and the
                // month label follows it. posX and posY are cleared and the pager is refreshed at
                // once.
                @Override
                public void onDateSelected(Calendar date, int position) {
                    String selectedDateStr = DateFormat.format("EEE, MMM d, yyyy", date).toString();
                    monthYearText.setText(DateFormat.format("MMMM yyyy", date).toString().toUpperCase());
                    filterId = DateFormat.format("yyyy-MM-dd", date).toString();
                    onFilterSelected("", "");
                    refreshPager();
                }

                @Override
                public void onScrolled() {

                }

            });
        }


        // Session groups of the event that have sessions, one row per group id, ordered by
        // order_value as stored and then by name. The WHERE on sessiongroups.eventid also drops
        // sessions with no matching group row.
        String selectQuery = "Select sessiongroups.id,sessiongroups.name,sessiongroups.order_value,sessions.sessiongroupid " +
                " FROM sessions  LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid WHERE sessiongroups.eventid == '" + eventId + "'  GROUP BY sessions.sessiongroupid order by sessiongroups.order_value DESC,sessiongroups.name COLLATE NOCASE ASC ";

        Cursor c = DatabaseHelper.getDatabase().rawQuery(selectQuery, null);
        ArrayList<DataRecord> sessionGroups = new ArrayList<>();
        DataRecord lOther = new DataRecord();
        boolean hasDefault = false;
        if (c != null) {
            if( c.moveToNext() ) {
                do {
                    DataRecord record = new DataRecord(c);

                    // Groups with a blank name collapse into one not-defined entry. If there are
                    // several, the entry keeps the id of the last one read.
                    if (StringUtil.isNullOrBlank(record.getText("name"))) {
                        hasDefault = true;
                        lOther.values.put("id", record.getText("id"));
                        lOther.values.put("name", LocalizationUtil.getStringFromDb("session_label_sessiongroup_not_defined"));
                    } else {
                        sesssionGroup.put(record.getText("id"), record.getText("name"));
                        sessionGroups.add(record);
                    }

                } while (c.moveToNext());
            }
            c.close();

            if (hasDefault) {
                sessionGroups.add(lOther);
                sesssionGroup.put(lOther.getText("id"), lOther.getText("name"));

            } else {
                // Without blank-named groups, a not-defined entry with no id is still offered when
                // the attendee has confirmed meetings and isLauncherVisible is true.
                if (AgendaSettings.hasConfirmedMeetings(getActivity())) {
                    if (AgendaSettings.isLauncherVisible()) {
                        lOther.values.put("name", LocalizationUtil.getStringFromDb("session_label_sessiongroup_not_defined"));
                        sesssionGroup.put(lOther.getText("id"), lOther.getText("name"));
                        sessionGroups.add(lOther);
                    }
                }
            }
            // With no groups the topic row is hidden and filterName keeps the empty value set by
            // setFilterType.
            if (sessionGroups.size() == 0) {
                timeLineFilterLayout.setVisibility(View.GONE);
                return;

            }
            timeLineFilterLayout.setVisibility(View.VISIBLE);
            // Every group starts selected. Passing the full map sets filterName to the comma list
            // of ids. refresh is false because setFilterType refreshes the pager after this method
            // returns.
            onSelectionChanged(sesssionGroup, false);

            // setupFilterList resets the list to vertical with a divider before the TopicAdapter
            // is set.
            setupFilterList();
            filterList.setAdapter(null);
            filterList.setAdapter(
                    new TopicAdapter(sessionGroups, this, filterType));

            // A single group leaves nothing to filter, so the Filter text that opens the list is
            // hidden.
            if (sessionGroups.size() == 1) {
                filterTimeLineText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Redraws the track filter bar for the active page and tints the track dot with the selected
     * track's colour. It rebuilds the FilterAdapter unless the list has only one entry.
     */
    private void refreshTrackFilter() {
        ArrayList<DataRecord> trackList = new ArrayList<>();
        ArrayList<DataRecord> filterIdString = new ArrayList<>();

        if(isMyAgendaMode){
            trackList = tracksMyAgenda;
        }else {
            trackList = tracksAll;
        }


        String filterNameString;
        if (isMyAgendaMode) {
            filterBar.setVisibility(View.VISIBLE);
            filterNameText.setText(myAgendaFilterName);

            if (trackList.size() == 0) {
                filterBar.setVisibility(View.GONE);
                return;
            }
        } else {
            filterBar.setVisibility(View.VISIBLE);
            filterNameText.setText(filterName);
            if (trackList.size() == 0) {
                filterBar.setVisibility(View.GONE);
                return;
            }
        }
        trackColorImage.setVisibility(View.VISIBLE);

        filterNameString = isMyAgendaMode ? myAgendaFilterName : filterName;

        AppConfig.DebugLog.log("Selected Track ismyagenda ", isMyAgendaMode + " " + filterNameString);

        if (trackList.size() < 1) {
            return;
        }

        if (trackList.size() > 0) {
            // Walks the list until a name matches the page's selection, ignoring case. A matching
            // row with a colour tints the dot through Color.parseColor; a matching row without one
            // tints it black. Each non-matching row passed on the way also sets black. Example:
            // selection Blue with rows Red, then Blue(#3366CC) ends at #3366CC; a selection
            // missing from the list ends black.
            for (DataRecord row : trackList) {
                if (row.getTextOrDefault("name", "").equalsIgnoreCase(filterNameString)) {
                    if (row.hasValue("color")) {
                        trackCircle.setColor(Color.parseColor(row.getText("color")));
                        break;
                    }
                    trackCircle.setColor(ContextCompat.getColor(getActivity(), R.color.black));
                    break;
                }
                trackCircle.setColor(ContextCompat.getColor(getActivity(), R.color.black));
            }


        } else {
            trackCircle.setColor(ContextCompat.getColor(getActivity(), R.color.black));
        }

        // This adapter marks the selected entry by name, whereas the location filter marks it by
        // id.
        ArrayList<DataRecord> activeList = trackList;
        //to hide list if its only displaying one item
        if (activeList.size() == 1) {
            filterArrow.setVisibility(View.GONE);
            filterList.setVisibility(View.GONE);
            filterList.setAdapter(null);
        } else {
            setupFilterList();
            filterArrow.setVisibility(View.VISIBLE);
            if (filterListVisible) {
                filterList.setVisibility(View.VISIBLE);
                if (filterList.getAdapter() != null) filterList.getAdapter().notifyDataSetChanged();
                overlayView.setVisibility(View.VISIBLE);
            }
            filterList.setAdapter(null);

            filterList.setAdapter(
                    new FilterAdapter(this, activeList, filterType, filterNameString));
        }
    }

    /**
     * Resets the dropdown to a vertical list with a one-pixel divider in the event's cell
     * separator colour. A decoration already at index 0 is removed first, so repeated calls don't
     * stack dividers. The cast expects that decoration to be a DividerItemDecoration.
     */
    private void setupFilterList() {
        filterList.setAdapter(null);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        filterList.setLayoutManager(llm);

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                filterList.getContext(),
                llm.getOrientation()
        );
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setSize(1, 1);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(LocalizationUtil.getEventInt("cellSeparator"));

        mDividerItemDecoration.setDrawable(gradientDrawable);
        if (filterList.getItemDecorationCount() > 0) {
            DividerItemDecoration removePreviousDecoration = (DividerItemDecoration) filterList.getItemDecorationAt(0);

            filterList.removeItemDecoration(removePreviousDecoration);
        }
        filterList.addItemDecoration(mDividerItemDecoration);
    }

    /**
     * Offers every supported filter type except the current one, testing support by substring on
     * the supportedfilteroptions setting. Location, topic, track and meetings are offered only
     * when the database has entries for them. Each option's identifier is the index that
     * selectFilterByIndex maps to a type.
     */
    private void showFilterDialog() {
        List<LauncherItem> options = new ArrayList<>();

        String filerOptions = agendaSettings.getText("supportedfilteroptions");
        if (filerOptions != null) {
            if (filerOptions.contains("AGENDA_FILTER_BYDATE") && filterType != FilterType.Day) {
                options.add(new LauncherItem(0, LocalizationUtil.getStringFromDb("session_action_date_hour")));
            }
            if (filerOptions.contains("AGENDA_FILTER_BYLOCATION") && filterType != FilterType.Location) {
                if (hasLocationFilters())
                    options.add(new LauncherItem(1, LocalizationUtil.getStringFromDb("session_action_location")));
            }
            if (filerOptions.contains("AGENDA_FILTER_BYTOPIC") && filterType != FilterType.Topic) {
                String queryBlock = "Select sessiongroups.id,sessiongroups.name,sessiongroups.order_value,sessions.sessiongroupid " +
                        " FROM sessions  LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid WHERE sessiongroups.eventid == '" + eventId + "'  GROUP BY sessions.sessiongroupid order by sessiongroups.order_value DESC,sessiongroups.name COLLATE NOCASE ASC ";
                // Same session group query as setupTimeLine; only the row count matters here.
                int sizeOfGroups = DatabaseHelper.rawQueryAll(queryBlock).size();
                if (sizeOfGroups > 0)
                    options.add(new LauncherItem(2, LocalizationUtil.getStringFromDb("session_action_type")));


            }
            if (filerOptions.contains("AGENDA_FILTER_TIMELINE") && filterType != FilterType.TimeLine) {
                options.add(new LauncherItem(3, LocalizationUtil.getStringFromDb("session_action_timeline")));
            }
            if (filerOptions.contains("AGENDA_FILTER_BYTRACK") && filterType != FilterType.Track) {


                int sizeoftracks = DatabaseHelper.rawQueryAll("SELECT  * FROM sessiontracks where eventid == '" + eventId + "'").size();
                if (sizeoftracks > 0)
                    options.add(new LauncherItem(4, LocalizationUtil.getStringFromDb("session_action_track")));
            }
            if (filerOptions.contains("AGENDA_FILTER_BYALPHA") && filterType != FilterType.Alpha) {
                options.add(new LauncherItem(5, LocalizationUtil.getStringFromDb("session_action_alfabetical")));
            }
            // Meetings are offered only on the personal page, when isLauncherVisible is true and
            // this attendee has at least one meeting whose status matches '%onfirmed'.
            if (isMyAgendaMode) {
                // Meetings
                if (AgendaSettings.isLauncherVisible()) {
                    if (filterType != FilterType.MEETINGS) {
                        String select = "SELECT  * FROM meetings  JOIN persprog ON persprog.sessionid == meetings.id  " +
                                "AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='" + Account.SessionStore.getAttendeeId(getActivity()) + "' " +
                                "where meetings.eventid == '" + eventId + "'";
                        int sizeOfMeetings = DatabaseHelper.rawQueryAll(select).size();
                        if (sizeOfMeetings > 0)
                            options.add(new LauncherItem(6, LocalizationUtil.getStringFromDb("agenda_label_meetings")));
                    }
                }

            }
        }

        // Choosing an option closes any open dropdown first, then switches the filter type.
        DialogHelper.showOptions(getContext(), options, new DialogHelper.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int identifier, String option) {
                hideFilterList();
                selectFilterByIndex(identifier);
            }
        });

    }

    /**
     * Ends the busy state started by onApply. It hides the spinner and clears FLAG_NOT_TOUCHABLE
     * so the window accepts touches again.
     */
    @Override
    public void onDismiss() {
        loadingBar.setVisibility(View.GONE);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timeline calendar builder holds this root view. Clearing it lets a new view be
        // passed on recreation. horizontalCalendar is cleared too, so it is built on the new view.
        rootView3 = null;
        horizontalCalendar = null;

    }

    /**
     * Asks for options-menu callbacks and starts the meeting sync through a new AgendaManager
     * before the base class runs its own onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        AgendaManager lAgendaManager = new AgendaManager(getActivity());
        lAgendaManager.startMeetingSync(getActivity());
        super.onCreate(savedInstanceState);


    }

    /**
     * Looks up every widget used later and styles the static ones from event colours and localized
     * strings. It must run before setupViews, which uses these fields. It ends with
     * setupFilterList so the list has a layout manager before any adapter is set.
     */
    private void bindViews(View view) {
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.frame_for_fragment);
        final RelativeLayout pTabs = (RelativeLayout) view.findViewById(R.id.rel_tabs);
        View line = view.findViewById(R.id.line);
        int lTableSeperator = LocalizationUtil.getEventInt("cellSeparator");
        line.setBackgroundColor(lTableSeperator);

        filterBar = (LinearLayout) view.findViewById(R.id.linear_layout_Filter);
        filterTypeText = (TextView) view.findViewById(R.id.tv_filter_type);
        filterNameText = (TextView) view.findViewById(R.id.tv_filter_name);

        trackColorImage = (ImageView) view.findViewById(R.id.track_color);

        filterList = (RecyclerView) view.findViewById(R.id.recycle_view_filters);

        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs_pager);
        filterArrow = (ImageView) view.findViewById(R.id.iv_down_arrow);
        pager = (ViewPager) view.findViewById(R.id.pager);
        overlayView = view.findViewById(R.id.view_over);
        loadingBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        datesLayout = (LinearLayout) view.findViewById(R.id.linear_dates);
        monthYearText = (TextView) view.findViewById(R.id.text_month_year);
        calendarView = (HorizontalCalendarView) view.findViewById(R.id.calendarView);
        filterTimeLineText = view.findViewById(R.id.text_view_filter_time_line);
        timeLineFilterLayout = view.findViewById(R.id.linear_filter_time_line);
        noContentLayout = (LinearLayout) view.findViewById(R.id.linear_layout_no_content);
        TextView oopsTextView = (TextView) view.findViewById(R.id.text_view_oops);
        TextView contentNotAvailableTextView = (TextView) view.findViewById(R.id.text_view_no_content_available);
        // Clicks on the overlay, the filter bar and the timeline Filter text are all handled in
        // onClick.
        overlayView.setOnClickListener(this);
        filterBar.setOnClickListener(this);
        filterTimeLineText.setOnClickListener(this);


        filterTimeLineText.setText(LocalizationUtil.getStringFromDb("session_action_filter"));
        int textColor = LocalizationUtil.getEventInt("textcolor");

        ViewUtils.setTextViewColor(R.id.tv_content_not_available, textColor, view);
        contentNotAvailableTextView.setText(LocalizationUtil.getStringFromDb("empty_label_nothing_found"));
        oopsTextView.setText(LocalizationUtil.getStringFromDb("empty_label_oops"));
        ViewUtils.applyFont(oopsTextView);
        ViewUtils.applyFont(contentNotAvailableTextView);
        ViewUtils.setTextViewColor(R.id.text_view_oops, textColor, view);
        ViewUtils.setTextViewColor(R.id.text_view_no_content_available, textColor, view);

        // The track colour image must hold a LayerDrawable with a track_circle GradientDrawable
        // layer; otherwise either cast throws ClassCastException.
        LayerDrawable layerDrawable = (LayerDrawable) trackColorImage.getDrawable();
        trackCircle = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.track_circle);
        ViewUtils.applyFont(filterTimeLineText);
        ViewUtils.setTextViewColor(R.id.text_month_year, LocalizationUtil.getEventInt("navigationColor"), view);
        // The month label is drawn at 30% opacity.
        monthYearText.setAlpha(0.3f);

        ViewUtils.applyFont(monthYearText);
        setupFilterList();
    }




    /**
     * Stores the values the pages receive as posx and posy. The timeline code calls this with
     * empty strings whenever the day changes.
     */
    @Override
    public void onFilterSelected(String x, String y) {
        posX = x;
        posY = y;


    }

    /**
     * Works out the page count and mode from the display setting, then attaches the pager and tab
     * strip and registers the page listener. It also preloads the location lists and applies the
     * initial filter type. bindViews must have run, and agendaSettings and the isPrevious flags
     * must be read, before this is called.
     */
    private void setupViews(View view) {
        noContentLayout.setVisibility(View.GONE);

        if (agendaSettings != null) {
            // A null display type is handled further down.
            displayType = agendaSettings.getText("displaytype");

        }

        // When arriving from speaker detail, chat or check-in, only the full-list page is shown.
        if (isPreviousSpeakerDetail || isPreviousChat || isPreviousCheckIn) {
            displayType = "agenda";
        }
        pagerAdapter = new AgendaPagerAdapter(getChildFragmentManager(), displayType);


        pager.setAdapter(null);
        pager.setAdapter(pagerAdapter);


        tabStrip.setShouldExpand(true);
        tabStrip.setViewPager(pager);
        View tabscontainer = view.findViewById(R.id.tabscontainer);


        tabStrip.setupContainer(getActivity(), tabscontainer);
        tabscontainer.setVisibility(View.VISIBLE);

        // A null display type gave the first adapter zero pages. If isLauncherVisible is false,
        // the tabs are hidden and the empty state shown. Otherwise both pages are used and the
        // adapter is rebuilt.
        if (displayType == null) {
            if (!AgendaSettings.isLauncherVisible()) {
                tabscontainer.setVisibility(View.GONE);
                hideLoading(true);
                return;
            }
            displayType = "both";
            pagerAdapter = new AgendaPagerAdapter(getChildFragmentManager(), displayType);
            pager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(pager);
        }
        // Tabs appear only with two pages. A single page sets isMyAgendaMode here, because no page
        // change will ever set it.
        if (displayType.equalsIgnoreCase("both")) {
            tabscontainer.setVisibility(View.VISIBLE);
        } else {
            tabscontainer.setVisibility(View.GONE);
            if (displayType.equalsIgnoreCase("agenda")) {
                isMyAgendaMode = false;
            } else if (displayType.equalsIgnoreCase("myagenda")) {
                isMyAgendaMode = true;
            }
        }


        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }


            @Override
            public void onPageSelected(int i) {
                // Page 1 is the personal agenda; page 0 is the full list.
                isMyAgendaMode = i == 1;


                if (isMyAgendaMode) {
                    // Each page switch is logged to analytics with the launcherid argument.
                    String launcherid = getArguments().getString("launcherid", "");
                    Analytics.EventTracker.trackEvent("launcher", launcherid, "myagenda");
                } else {
                    String launcherid = getArguments().getString("launcherid", "");
                    Analytics.EventTracker.trackEvent("launcher", launcherid, "agenda");
                }

                // Location and track selections are re-synced between the pages on each switch,
                // since each page keeps its own pair.
                if (FilterType.Location == filterType) {

                    if (isMyAgendaMode) {
                        // Reloads only when the personal selection differs from the shared one.
                        // reloadLocations nulls myAgendaFilterName when the shared location id is
                        // missing from the personal list. In that case the first personal location
                        // is picked and mapped back onto the full list.
                        if (myAgendaFilterName != null) {

                            if (!myAgendaFilterName.equalsIgnoreCase(filterName))

                            {
                                reloadLocations(true);
                                if (myAgendaFilterName == null) {
                                    selectLocationFilter(true);
                                    restoreAgendaLocation(true);
                                }
                                refreshPager();
                            }
                        } else {
                            // With no personal selection yet, the first personal location is
                            // chosen and then mapped onto the full list.
                            selectLocationFilter(true);
                            restoreAgendaLocation(true);
                            refreshPager();

                        }


                    } else {

                        filterNameText.setText(filterName);

                    }
                    // The bar is redrawn for the new page even when nothing was reloaded, and the
                    // dropdown is closed.
                    refreshLocationFilter();
                    hideFilterList();
                }

                if (FilterType.Track == filterType) {
                    if (isMyAgendaMode) {
                        if (myAgendaFilterName != null) {

                            // Same pattern for tracks. loadMyAgendaTracks clears
                            // myAgendaFilterName when the shared track name is not among the saved
                            // tracks. That makes selectTrackFilter(true) pick the first personal
                            // track before loadTrackFilters aligns the shared pair with it.
                            if (!myAgendaFilterName.equalsIgnoreCase(filterName))

                            {
                                loadMyAgendaTracks(true, isMyAgendaMode);

                                if (myAgendaFilterName == null) {
                                    selectTrackFilter(true);
                                    loadTrackFilters(true, isMyAgendaMode);

                                }
                                loadTrackFilters(true, isMyAgendaMode);
                                refreshPager();
                            }
                        } else {
                            // With no personal selection, selectTrackFilter(false) picks the first
                            // entry of both lists, and then the shared pair is aligned with the
                            // personal one.
                            selectTrackFilter(false);
                            loadTrackFilters(true, isMyAgendaMode);
                            refreshPager();
                        }


                    } else {

                        filterNameText.setText(filterName);

                    }
                    refreshTrackFilter();
                    hideFilterList();
                    AppConfig.DebugLog.log("NTRACK mFilterNameStringMyAgenda ", myAgendaFilterName);
                    AppConfig.DebugLog.log("NTRACK mFilterNameString ", filterName);

                }
                // The meetings filter exists only on the personal page. On leaving that page the
                // event's initial filter option is reapplied, and the true flag forces the switch
                // even when the types compare equal.
                if (filterType == FilterType.MEETINGS) {

                    if (!isMyAgendaMode) {
                        setFilterType(AgendaSettings.getForCurrentEvent().getInitialFilterOption(), true);

                    }
                }
            }

        });
        // Both location lists are loaded only if hasLocationFilters finds at least one location.
        if (hasLocationFilters()) {
            loadLocations();
            loadMyAgendaLocations();
        }

        if (isPreviousSpeakerDetail || isPreviousChat || isPreviousCheckIn) {
            setFilterType(FilterType.Day);
        } else {
            // Maps the initialfilteroption setting to a filter type, using Day for unknown values.
            // When the setting is missing, no type is applied here and filterType stays null.
            String initialFilterOption = agendaSettings.getText("initialfilteroption");
            if (initialFilterOption != null) {
                if (initialFilterOption.equalsIgnoreCase("AGENDA_FILTER_BYDATE")) {
                    setFilterType(FilterType.Day);
                } else if (initialFilterOption.equalsIgnoreCase("AGENDA_FILTER_BYALPHA")) {
                    setFilterType(FilterType.Alpha);
                } else if (initialFilterOption.equalsIgnoreCase("AGENDA_FILTER_BYLOCATION")) {
                    setFilterType(FilterType.Location);
                } else if (initialFilterOption.equalsIgnoreCase("AGENDA_FILTER_TIMELINE")) {
                    setFilterType(FilterType.TimeLine);
                } else if (initialFilterOption.equalsIgnoreCase("AGENDA_FILTER_BYTOPIC")) {
                    setFilterType(FilterType.Topic);
                } else if (initialFilterOption.equalsIgnoreCase("AGENDA_FILTER_BYTRACK")) {
                    setFilterType(FilterType.Track);
                } else {
                    setFilterType(FilterType.Day);
                }
            }

            // Tracks whose colour is blank or the text null get the app's black colour as a hex
            // string, so the track code's Color.parseColor has a value to read. If that resource
            // is opaque black, Integer.toHexString gives ff000000 and the stored value is
            // #ff000000, an #AARRGGBB form that parseColor accepts. Any exception from the update
            // is ignored.
            try {
                ContentValues lValues = new ContentValues();
                int lBlackColor = getActivity().getResources().getColor(R.color.black);
                String hexColor = "#" + Integer.toHexString(lBlackColor);
                lValues.put("color", hexColor);
                DatabaseHelper.updateWhere("tracks", lValues, "NULLIF(tracks.color, '') IS NULL OR tracks.color like 'null' ");
            } catch (Exception e) {
            }
        }

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without a parent and kept in rootView3, because the timeline calendar builder
        // and setFilterType's colour calls look up children in it.
        rootView3 = inflater.inflate(R.layout.fragment_agenda, null, false);
        Bundle bundle = getArguments();
        // The arguments must hold eventid. The agendasettings row for that event drives the
        // display type, the filter options and the initial filter.
        eventId = bundle.getString("eventid");
        agendaSettings = DatabaseHelper.getFirstRow("agendasettings", "eventid", eventId);
        isPreviousSpeakerDetail = bundle.getBoolean("isPreviousScreenSpeakerDetail");
        isPreviousCheckIn = bundle.getBoolean("isPreviousCheckInScreen");
        isPreviousChat = bundle.getBoolean("isPreviousScreenChat");
        speakerId = bundle.getString("speakerid");
        // bindViews must come before setupViews, which applies the initial filter and writes to
        // the bound widgets.
        bindViews(rootView3);
        setupViews(rootView3);
        // Used by the analytics calls in setFilterType and onResume.
        launcherId = resolveLauncherId();
        // Records which screen led here. createFilterFragment passes it to both page fragments.
        if (isPreviousCheckIn) {
            fromScreen = AgendaManager.checkinType;
        } else if (isPreviousChat) {
            fromScreen = AgendaManager.chatType;
        } else if (isPreviousSpeakerDetail) {
            fromScreen = AgendaManager.speakerType;
        }

        // The time zone comes from the row of EventManager's current event, not from the eventid
        // argument.
        DataRecord lEvent = DatabaseHelper.getFirstRow("events", "id", EventManager.getInstance().getEventId());
        timeZone = lEvent.getText("timezone");
        return rootView3;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 carries the refresh extras. Request code 1 is the search screen started
        // from the options menu.
        switch (requestCode) {
            case 0:
                // Only result code 6989 with an AGENDA_KEY_REFRESH_DATA extra is handled.
                // needsRefresh takes that extra's value, so a false value also stops the refresh
                // in onResume.
                if (6989 == resultCode) {

                    if (data == null || !data.hasExtra("AGENDA_KEY_REFRESH_DATA")) {
                        return;
                    }
                    needsRefresh = data.getBooleanExtra("AGENDA_KEY_REFRESH_DATA", false);
                    boolean settingsModified = data.getBooleanExtra("AGENDA_KEY_STATUS", false);
                    // The location lists are rebuilt and the personal selection matched to the
                    // shared one. With reloadLocationSelection(true) the shared pair is then
                    // mapped back from the personal one. With false, locationsAll is refreshed but
                    // the shared selection is left as it is.
                    if (filterType == FilterType.Location && needsRefresh) {
                        if (isMyAgendaMode && !settingsModified) {
                            reloadLocations(true);

                            if (myAgendaFilterName == null) {
                                selectLocationFilter(true);
                            }
                            reloadLocationSelection(true);
                        } else {
                            reloadLocations(true);
                            if (myAgendaFilterName == null) {
                                selectLocationFilter(true);
                            }
                            reloadLocationSelection(false);
                        }

                        refreshLocationFilter();
                    }
                    // Tracks follow a similar rule. The personal list is always reloaded and
                    // matched to the shared track name, and the shared pair is re-synced only when
                    // the personal page is active.
                    if (filterType == FilterType.Track && needsRefresh) {

                        if (isMyAgendaMode && !settingsModified) {
                            loadMyAgendaTracks(true, isMyAgendaMode);

                            if (myAgendaFilterName == null) {
                                selectTrackFilter(true);

                            }
                            loadTrackFilters(true, isMyAgendaMode);

                        } else {

                            loadMyAgendaTracks(true, isMyAgendaMode);
                            if (myAgendaFilterName == null) {
                                selectTrackFilter(true);
                            }
                            if (isMyAgendaMode) {
                                loadTrackFilters(true, isMyAgendaMode);
                            }
                        }
                        refreshTrackFilter();

                    }
                }
                break;
            case 1:
                // A true AGENDA_KEY_SEARCH extra refreshes the pager.
                if (data != null) {
                    boolean isFilterApplied = data.getBooleanExtra("AGENDA_KEY_SEARCH", false);
                    if (isFilterApplied)
                        refreshPager();
                }
                break;
        }

    }

    /**
     * Resets the timeline to today. The calendar selects today, and filterId becomes today's date,
     * in the event's time zone when one is set. horizontalCalendar is built only by setupTimeLine,
     * so this relies on the timeline having been set up.
     */
    @Override
    public void onClear() {
        Calendar currentDate = Calendar.getInstance();
        if (!StringUtil.isNullOrBlank(timeZone)) {
            currentDate.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        horizontalCalendar.selectToday(true);
        filterId = DateFormat.format("yyyy-MM-dd", currentDate.getTime()).toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Attaches tracking with a tag built for module type 107 and the list screen once the
        // activity exists.
        super.onActivityCreated(savedInstanceState);
        Tracker.attach(this, Tracker.buildTag("107", "list", null));
    }


    @Override
    public void onResume() {
        super.onResume();
        // needsRefresh starts true, so the first resume refreshes. After that it holds the value
        // from the last refresh result.
        if (needsRefresh) {
            refreshPager();
        }

        //Analytics
        if (isMyAgendaMode) {
            Analytics.EventTracker.trackEvent("launcher", launcherId, "myagenda");
        } else {
            Analytics.EventTracker.trackEvent("launcher", launcherId, "agenda");
        }
    }


    /**
     * Clears the busy state first. Becoming visible hides the spinner and, outside the timeline,
     * the month label; becoming hidden refreshes the pager.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible) {

        onDismiss();
        if (isVisible) {
            hideLoading(false);
        } else {
            refreshPager();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With both pages the action bar shows the sessions title. Otherwise the existing title is
        // passed through Html.fromHtml and set again.
        String dtype = AgendaSettings.getForCurrentEvent().getDisplayType();
        if (dtype == null) {
            dtype = "both";
        }
        if (dtype.equalsIgnoreCase("both")) {
            // meets and agenda
            String title = LocalizationUtil.getStringFromDb("agenda_title_sessions");

            // Html.fromHtml takes a mode flag from Android N (API 24) on; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(title));
            } else {
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
            }

        } else {
            // myagenda or agenda tab
            String title = ((TCActivity) getActivity()).getSupportActionBar().getTitle().toString();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(title));
            } else {
                ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 8912 and 8911 are the ids given to the search and filter items in onCreateOptionsMenu.
        switch (item.getItemId()) {

            case 8912:
                hideFilterList();
                Intent i = new Intent();
                i.putExtra("issearch", true);
                i.putExtra("eventid", eventId);
                // Search opens AgendaFragment in search mode with request code 1, whose result
                // onActivityResult handles.
                Navigator.startForResult(getActivity(), i, AgendaFragment.class.getCanonicalName(), "Search", 1);

                break;
            case 8911:
                showFilterDialog();
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    private void setFilterType(FilterType type) {
        setFilterType(type, false);
    }

    /**
     * Switches the filter type and loads its data. A repeat call with the same type returns early
     * unless reloadFromMyAgendaDisabled is true. The shared selection is cleared before the
     * type-specific branch runs. The pager is refreshed at the end so the pages pick up the new
     * type and selection.
     */
    private void setFilterType(FilterType type, boolean reloadFromMyAgendaDisabled) {
        //check for reload
        if (filterType == type && !reloadFromMyAgendaDisabled) {
            return;
        }

        // Every filter row starts hidden, and each branch shows only the rows its type uses.
        timeLineFilterLayout.setVisibility(View.GONE);
        datesLayout.setVisibility(View.GONE);
        filterType = type;

        filterList.setVisibility(View.GONE);
        overlayView.setVisibility(View.GONE);
        trackColorImage.setVisibility(View.GONE);
        // Location, Topic and Track use the filter bar, themed with the event's navbar and
        // navigation colours.
        if (type == FilterType.Location || type == FilterType.Topic || type == FilterType.Track) {
            filterBar.setVisibility(View.VISIBLE);

            filterBar.setBackgroundColor(LocalizationUtil.getEventInt("navbarColor"));


            ViewUtils.setTextViewColor(R.id.tv_filter_type, LocalizationUtil.getEventInt("navigationColor"), rootView3);
            ViewUtils.setTextViewColor(R.id.tv_filter_name, LocalizationUtil.getEventInt("navigationColor"), rootView3);
            ViewUtils.setThemeTextColor(R.id.iv_down_arrow, LocalizationUtil.getEventInt("navigationColor"), rootView3);

        } else {
            filterBar.setVisibility(View.GONE);
        }


        // Day, Alpha and MEETINGS keep these empty values; the other types fill them below.
        filterName = "";
        filterId = "";

        switch (type) {
            case Day:
                Analytics.EventTracker.trackAction("switchviewtype", "launcher", launcherId, "datetime");
                break;
            case Location:
                Analytics.EventTracker.trackAction("switchviewtype", "launcher", launcherId, "location");
                filterTypeText.setText(LocalizationUtil.getStringFromDb("session_title_by_location"));

                // With both pages and the personal page active, the personal list is loaded first
                // and its first entry picked if the match failed. The full list is then mapped
                // onto it. Otherwise the personal list is reloaded, and
                // selectLocationFilter(false) takes the first entry of each cached list.
                if (AgendaSettings.getForCurrentEvent().getDisplayType().equalsIgnoreCase("both") && isMyAgendaMode) {
                    reloadLocations(true);
                    if (myAgendaFilterName == null) {
                        selectLocationFilter(true);

                    }
                    reloadLocationSelection(true);
                } else {

                    reloadLocations(false);
                    selectLocationFilter(false);
                }
                refreshLocationFilter();


                break;
            case Alpha:
                Analytics.EventTracker.trackAction("switchviewtype", "launcher", launcherId, "alphabetical");
                break;
            case TimeLine:
                Analytics.EventTracker.trackAction("switchviewtype", "launcher", launcherId, "timeline");
                datesLayout.setVisibility(View.VISIBLE);
                timeLineFilterLayout.setVisibility(View.VISIBLE);
                datesLayout.setBackgroundColor(LocalizationUtil.getEventInt("navbarColor"));

                // setupTimeLine may hide these rows again when there are no session days.
                setupTimeLine();
                break;

            case Topic:
                Analytics.EventTracker.trackAction("switchviewtype", "launcher", launcherId, "type");
                filterTypeText.setText(LocalizationUtil.getStringFromDb("session_title_by_sessiongroup"));
                // false keeps onSelectionChanged from refreshing, since the pager is refreshed at
                // the end of this method.
                loadSessionGroups(false);

                break;

            case Track:
                Analytics.EventTracker.trackAction("switchviewtype", "launcher", launcherId, "track");

                filterTypeText.setText(LocalizationUtil.getStringFromDb("session_action_track"));

                // Mirrors the location branch. On the personal page of a two-page display, the
                // saved tracks are loaded and matched first and the full list is aligned with
                // them. Otherwise both lists are reloaded and the first entry of each is chosen.
                if (AgendaSettings.getForCurrentEvent().getDisplayType().equalsIgnoreCase("both") && isMyAgendaMode) {
                    loadMyAgendaTracks(true, isMyAgendaMode);

                    if (myAgendaFilterName == null) {
                        selectTrackFilter(true);
                    }
                    loadTrackFilters(true, isMyAgendaMode);
                } else {
                    reloadTracks(false);
                    selectTrackFilter(false);

                }
                refreshTrackFilter();
                break;
            case MEETINGS:
                Analytics.EventTracker.trackAction("switchviewtype", "launcher", launcherId, "meetings");
                break;
        }

        refreshPager();
    }

    /**
     * Maps showFilterDialog option identifiers to filter types. Unknown identifiers do nothing.
     */
    private void selectFilterByIndex(int index) {
        switch (index) {
            case 0:
                setFilterType(FilterType.Day);
                break;
            case 1:
                setFilterType(FilterType.Location);
                break;
            case 2:
                setFilterType(FilterType.Topic);
                break;
            case 3:
                setFilterType(FilterType.TimeLine);
                break;
            case 4:
                setFilterType(FilterType.Track);
                break;
            case 5:
                setFilterType(FilterType.Alpha);
                break;
            case 6:
                setFilterType(FilterType.MEETINGS);
                break;
        }
    }

    /**
     * Position 0 builds the full-list page and position 1 the personal page. useFilterFragment is
     * set first because createFilterFragment reads it. Other positions return null.
     */
    private Fragment createPageFragment(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                useFilterFragment = false;
                fragment = createFilterFragment();
                break;
            case 1:
                useFilterFragment = true;
                fragment = createFilterFragment();
                break;

        }
        return fragment;
    }


    /**
     * Loads session groups for the Topic filter into a horizontal TopicAdapter, with every group
     * selected at the start. Unlike setupTimeLine it orders by order_value+0, so values compare as
     * numbers. It hides the filter bar when no group is found.
     */
    private void loadSessionGroups(boolean fromFilterSelected) {

        LinkedHashMap<String, String> sesssionGroup = new LinkedHashMap<String, String>();
        String selectQuery = "Select sessiongroups.id,sessiongroups.name,sessiongroups.order_value,sessions.sessiongroupid " +
                " FROM sessions  LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid WHERE sessiongroups.eventid == '" + eventId + "'  GROUP BY sessions.sessiongroupid order by sessiongroups.order_value+0 DESC,sessiongroups.name COLLATE NOCASE ASC ";

        Cursor c = DatabaseHelper.getDatabase().rawQuery(selectQuery, null);
        ArrayList<DataRecord> sessionGroups = new ArrayList<>();
        DataRecord lOther = new DataRecord();
        boolean hasDefault = false;
        if (c != null) {
            if( c.moveToNext() ) {
                do {
                    DataRecord record = new DataRecord(c);

                    // Blank-named groups collapse into one not-defined entry carrying the id of
                    // the last such group.
                    if (StringUtil.isNullOrBlank(record.getText("name"))) {
                        hasDefault = true;
                        lOther.values.put("id", record.getText("id"));
                        lOther.values.put("name", LocalizationUtil.getStringFromDb("session_label_sessiongroup_not_defined"));
                    } else {
                        sesssionGroup.put(record.getText("id"), record.getText("name"));

                        sessionGroups.add(record);
                    }

                } while (c.moveToNext());
            }

            c.close();

            if (hasDefault) {
                sessionGroups.add(lOther);
                sesssionGroup.put(lOther.getText("id"), lOther.getText("name"));

            } else {
                if (AgendaSettings.hasConfirmedMeetings(getActivity())) {
                    //Add Meetings to filter
                    if (AgendaSettings.isLauncherVisible()) {
                        // The entry is added to the list before its name is set. The list holds
                        // the same object, so the name still shows.
                        sessionGroups.add(lOther);
                        lOther.values.put("name", LocalizationUtil.getStringFromDb("session_label_sessiongroup_not_defined"));


                        sesssionGroup.put(lOther.getText("id"), lOther.getText("name"));
                    }
                }
            }
            if (sesssionGroup.size() == 0) {
                filterBar.setVisibility(View.GONE);
                return;

            }
            filterBar.setVisibility(View.VISIBLE);
            filterArrow.setVisibility(View.VISIBLE);

            // Selecting all groups sets filterName and filterId to the comma lists of names and
            // ids. With fromFilterSelected true, the pager is also refreshed when the label
            // changes.
            onSelectionChanged(sesssionGroup, fromFilterSelected);
            // The topic list scrolls horizontally on a light grey background with 15 px of left
            // padding. A later setupFilterList call switches it back to vertical.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            filterList.setLayoutManager(linearLayoutManager);
            filterList.setBackgroundColor(Color.parseColor("#F4F6F8"));
            filterList.setClipToPadding(false);
            filterList.setPadding(15, 0, 0, 0);
            filterList.setAdapter(null);
            filterList.setAdapter(
                    new TopicAdapter(sessionGroups, this, filterType));
        }


    }

    /**
     * Reloads the personal page's locations into locationsMyAgenda using the same queries as
     * loadMyAgendaLocations. It then matches the shared selection against them through
     * restoreLocationSelection, which nulls myAgendaFilterName when there is no match.
     */
    private void reloadLocations(boolean selectFirst) {
        String selectQuery;
        if (AgendaSettings.isLauncherVisible()) {
            selectQuery = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname, locations.sortorder from sessions " +
                    "JOIN myagenda ON sessions.id=myagenda.sessionid JOIN locations ON sessions.locationid=locations.id" +
                    " WHERE sessions.eventid  =='" + eventId + "' AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND sessions.meeting = '0' AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'" +
                    "UNION Select DISTINCT TRIM(meetings.location) AS locationid, TRIM(meetings.location) AS locationname,Null AS sortorder from sessions meetings " +
                    "JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='" + Account.SessionStore.getAttendeeId(getActivity()) + "' WHERE meetings.eventid  =='" + eventId + "' AND NULLIF(meetings.location, '') IS NOT NULL GROUP BY locationname COLLATE NOCASE ORDER BY locationid desc ,locationname DESC) ORDER BY sortorder+0 DESC ,locationname ASC";


        } else {
            selectQuery = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder from sessions " +
                    "JOIN myagenda ON sessions.id=myagenda.sessionid JOIN locations ON sessions.locationid = locations.id" +
                    " WHERE sessions.eventid  =='" + eventId + "' AND NULLIF(sessions.locationid, '') IS NOT NULL AND  NULLIF(locations.name, '') IS NOT NULL AND sessions.meeting = '0' AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'" +
                    "ORDER BY locationid desc ,locationname DESC) ORDER BY sortorder+0 DESC ,locationname ASC";
        }
        Cursor c = DatabaseHelper.getDatabase().rawQuery(selectQuery, null);
        ArrayList<DataRecord> locations = new ArrayList<>();
        DataRecord lOther = new DataRecord();

        if (c != null) {
            if (c.moveToNext()) {
                do {

                    locations.add(new DataRecord(c));
                } while (c.moveToNext());
            }
            c.close();
        }

        selectQuery = selectQuery.replace("JOIN locations", "LEFT JOIN locations");
        selectQuery = selectQuery.replace("NOT", "");
        selectQuery = selectQuery.replace(" NULLIF(sessions.locationid, '') IS  NULL", "(NULLIF(sessions.locationid, '') IS  NULL OR sessions.locationid='0')");
        c = DatabaseHelper.getDatabase().rawQuery(selectQuery, null);
        if (c != null) {
            if (c.moveToNext()) {
                lOther.values.put("locationname", LocalizationUtil.getStringFromDb("session_label_location_not_defined"));
                lOther.values.put("locationid", LocalizationUtil.getStringFromDb("session_label_location_not_defined") + "id");
                locations.add(lOther);
            }
            c.close();
        }

        locationsMyAgenda.clear();
        locationsMyAgenda = locations;
        restoreLocationSelection(selectFirst);

    }

    /**
     * Rebuilds locationsAll, then maps the personal selection onto it.
     */
    private void reloadLocationSelection(boolean selectFirst) {

        loadLocations();
        restoreAgendaLocation(selectFirst);

    }

    /**
     * Copies the personal location into the shared pair when the full list has the same id, and
     * updates the bar label. If the id is missing, it falls back to the first full-list entry.
     * This happens only when selectFirst is true. Below API 24 a loop matches ids ignoring case,
     * and only in my agenda mode; from 24 on a stream matches them exactly.
     */
    private void restoreAgendaLocation(boolean selectFirst) {
        boolean locationFound = false;
        DataRecord filterLocation = new DataRecord();
        filterLocation.setValue("locationname", myAgendaFilterName);
        filterLocation.setValue("locationid", myAgendaFilterId);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            for (DataRecord row : locationsAll) {
                if (selectFirst &&
                        isMyAgendaMode && row.getTextOrDefault("locationid", "").equalsIgnoreCase(myAgendaFilterId)) {
                    filterName = row.getTextOrDefault("locationname", "");
                    locationFound = true;
                    filterId = row.getTextOrDefault("locationid", "");
                    filterNameText.setText(myAgendaFilterName);
                    break;
                }


            }

        } else {

            if (selectFirst && locationsAll.size() > 0) {

                locationFound = locationsAll.stream().filter(locationsAllFilter -> locationsAllFilter.getTextOrDefault("locationid", "").equals(myAgendaFilterId)).findFirst().isPresent();
                if (locationFound) {
                    filterName = filterLocation.getTextOrDefault("locationname", "");
                    filterId = filterLocation.getTextOrDefault("locationid", "");
                    filterNameText.setText(myAgendaFilterName);
                }
            }
        }
        // Example: a personal id 12 missing from a full list whose first entry has id 4 sets the
        // shared pair to that entry.
        if (!locationFound && selectFirst && locationsAll.size() > 0) {
            filterName = locationsAll.get(0).getText("locationname");
            filterId = locationsAll.get(0).getText("locationid");
        }

    }

    /**
     * The reverse of restoreAgendaLocation. When the shared location id is also in the personal
     * list, the personal pair takes that entry. Otherwise myAgendaFilterName becomes null, which
     * callers read as a request to pick the first personal entry.
     */
    private void restoreLocationSelection(boolean selectFirst) {

        boolean locationFound = false;
        DataRecord filterLocation = new DataRecord();
        filterLocation.setValue("locationname", filterName);
        filterLocation.setValue("locationid", filterId);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            for (DataRecord row : locationsMyAgenda) {
                if ((row.getTextOrDefault("locationid", "").equalsIgnoreCase(filterId))) {
                    myAgendaFilterName = row.getTextOrDefault("locationname", "");
                    myAgendaFilterId = row.getTextOrDefault("locationid", "");
                    locationFound = true;
                    filterNameText.setText(filterName);
                    if (row.getTextOrDefault("locationid", "").equalsIgnoreCase(myAgendaFilterId)) {
                        break;
                    } else {
                        locationFound = false;
                    }
                }


            }

        } else {
            if (locationsMyAgenda.size() > 0) {
                locationFound = locationsMyAgenda.stream().filter(locationsMyAgendafilter -> locationsMyAgendafilter.getTextOrDefault("locationid", "").equals(filterId)).findFirst().isPresent();
                if (locationFound) {
                    myAgendaFilterName = filterLocation.getTextOrDefault("locationname", "");
                    myAgendaFilterId = filterLocation.getTextOrDefault("locationid", "");
                    filterNameText.setText(filterName);
                    boolean locFound = locationsMyAgenda.size() > 0 && locationsMyAgenda.stream().filter(locationsMyAgendafilter -> locationsMyAgendafilter.getTextOrDefault("locationid", "").equals(myAgendaFilterId)).findFirst().isPresent();
                    locationFound = locFound;
                } else {
                    locationFound = false;
                }
            }
        }
        // An empty personal list leaves locationFound false, so the personal name is nulled in
        // that case too.
        if (!locationFound) {
            myAgendaFilterName = null;
        }
    }

    /**
     * Reloads both track lists. With selectFirst false the shared pair is left as it is, and
     * loadMyAgendaTracks always ends with myAgendaFilterName null.
     */
    private void reloadTracks(boolean selectFirst) {
        loadTrackFilters(selectFirst, isMyAgendaMode);
        loadMyAgendaTracks(selectFirst, isMyAgendaMode);

    }

    /**
     * Picks the first track of each relevant list. true sets only the personal pair. false also
     * sets the shared pair, or hides the bar and returns when there are no tracks at all. The
     * label shows the pair of the active page.
     */
    private void selectTrackFilter(boolean isMyAgenda) {
        if (isMyAgenda) {

            if (tracksMyAgenda.size() > 0) {
                myAgendaFilterName = tracksMyAgenda.get(0).getText("name");
                myAgendaFilterId = tracksMyAgenda.get(0).getText("id");
            }
            if (isMyAgendaMode) {
                filterNameText.setText(myAgendaFilterName);
            }

        } else {
            if (tracksAll.size() == 0) {

                filterBar.setVisibility(View.GONE);
                AppConfig.DebugLog.log("Notify ", "Track blacnk");
                return;
            }
            filterBar.setVisibility(View.VISIBLE);
            filterName = tracksAll.get(0).getText("name");
            filterId = tracksAll.get(0).getText("id");
            if (tracksMyAgenda.size() > 0) {
                myAgendaFilterName = tracksMyAgenda.get(0).getText("name");
                myAgendaFilterId = tracksMyAgenda.get(0).getText("id");
            }
            if (isMyAgendaMode) {
                filterNameText.setText(myAgendaFilterName);
            } else {
                filterNameText.setText(filterName);
            }
        }


    }

    /**
     * Works like selectTrackFilter for locations, except that an empty full list leaves the shared
     * pair unchanged instead of hiding the bar.
     */
    private void selectLocationFilter(boolean isMyAgenda) {

        if (isMyAgenda) {

            if (locationsMyAgenda.size() > 0) {
                myAgendaFilterName = locationsMyAgenda.get(0).getText("locationname");
                myAgendaFilterId = locationsMyAgenda.get(0).getText("locationid");
            }
            if (isMyAgendaMode) {
                filterNameText.setText(myAgendaFilterName);
            }

        } else {
            if (locationsAll.size() > 0) {
                filterName = locationsAll.get(0).getText("locationname");
                filterId = locationsAll.get(0).getText("locationid");
            }
            if (locationsMyAgenda.size() > 0) {
                myAgendaFilterName = locationsMyAgenda.get(0).getText("locationname");
                myAgendaFilterId = locationsMyAgenda.get(0).getText("locationid");
            }
            if (isMyAgendaMode) {
                filterNameText.setText(myAgendaFilterName);
            } else {
                filterNameText.setText(filterName);
            }
        }
    }

    /**
     * Fills tracksAll with tracks used by top-level non-meeting sessions, ordered numerically by
     * sortorder and then by name. A not-defined entry coloured #EEEEEE is added when a dated
     * non-meeting session has no track. With selectFirst true, the shared selection is aligned
     * with the personal track if the isMyAgendaMode argument is true and that name is in the list;
     * otherwise it takes the first track.
     */
    private void loadTrackFilters(boolean selectFirst, boolean isMyAgendaMode) {
        String selectQuery = "SELECT * FROM tracks where tracks.id IN (Select sessiontracks.trackid from sessiontracks JOIN  sessions ON sessiontracks.sessionid= sessions.id  AND (sessions.parentid = 0 OR sessions.parentid IS NULL) AND   sessions.meeting != '1' ) AND  tracks.eventid == '" + eventId + "' " +
                "ORDER BY tracks.sortorder+0 DESC,tracks.name";

        Cursor c = DatabaseHelper.getDatabase().rawQuery(selectQuery, null);
        ArrayList<DataRecord> trackList = new ArrayList<>();
        DataRecord lOther = new DataRecord();
        if (c != null) {
            if( c.moveToNext() ) {
                do {
                    DataRecord record = new DataRecord(c);
                    trackList.add(record);


                } while (c.moveToNext());
            }
            c.close();
        }
        // A single session without a sessiontracks row is enough to add the not-defined entry.
        selectQuery = "Select * from sessions where  sessions.id NOT IN  (Select sessionid from sessiontracks where sessiontracks.eventid  =='" + eventId + "' )  AND sessions.eventid  =='" + eventId + "' AND   sessions.meeting != '1'  AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'";
        c = DatabaseHelper.getDatabase().rawQuery(selectQuery, null);
        if (c != null) {
            if( c.moveToNext() ) {
                lOther.values.put("name", LocalizationUtil.getStringFromDb("session_action_track_not_defined"));
                lOther.values.put("color", "#EEEEEE");

                trackList.add(lOther);
            }
            c.close();
        }
        tracksAll.clear();
        tracksAll = trackList;

        boolean isTrackExistInList = false;

        if (selectFirst && isMyAgendaMode) {
            // Names are compared ignoring case, and the loop does not stop at a match. A match
            // copies the whole personal pair into the shared pair, id included.
            for (DataRecord row : trackList) {
                if (row.getTextOrDefault("name", "").equalsIgnoreCase(myAgendaFilterName)) {
                    filterName = myAgendaFilterName;
                    filterId = myAgendaFilterId;
                    if (!isMyAgendaMode) {

                        filterNameText.setText(myAgendaFilterName);
                    }
                    isTrackExistInList = true;
                    AppConfig.DebugLog.log("Selected Track ismyagenda ", isMyAgendaMode + " " + filterName + "" + " REFRESH Agenda");

                }


            }

        }

        // Example: with no personal match and tracks Keynote then Design, the shared pair becomes
        // Keynote.
        if (!isTrackExistInList && selectFirst) {
            if (tracksAll.size() > 0) {
                filterName = tracksAll.get(0).getText("name");
                filterId = tracksAll.get(0).getText("id");
            }
        }

    }


    /**
     * Fills tracksMyAgenda with tracks of saved sessions, then matches the shared track name
     * against them. A not-defined entry coloured #EEEEEE is added when a dated saved session has
     * no track, or when there are confirmed meetings and isLauncherVisible is true. If selectFirst
     * is false or no name matches, myAgendaFilterName ends null, which callers use to trigger
     * selectTrackFilter.
     */
    private void loadMyAgendaTracks(boolean selectFirst, boolean isMyAgendaMode) {
        String selectQuery = "SELECT * FROM tracks where tracks.id IN (Select sessiontracks.trackid from sessiontracks JOIN  myagenda ON sessiontracks.sessionid= myagenda.sessionid) AND tracks.eventid == '" + eventId + "' ORDER BY tracks.sortorder+0 DESC,tracks.name";

        Cursor c = DatabaseHelper.getDatabase().rawQuery(selectQuery, null);
        ArrayList<DataRecord> trackList = new ArrayList<>();
        DataRecord lOther = new DataRecord();
        boolean lisTrackSelectExist = false;
        if (c != null) {
            if( c.moveToNext() ) {
                do {
                    DataRecord record = new DataRecord(c);

                    trackList.add(record);


                } while (c.moveToNext());
            }
            c.close();
        }
        boolean hasDefault = false;
        selectQuery = "Select * from sessions  JOIN myagenda ON sessions.id=myagenda.sessionid where  sessions.id NOT IN  (Select sessionid from sessiontracks where sessiontracks.eventid  =='" + eventId + "' )  AND sessions.eventid  =='" + eventId + "'" +
                "  AND sessions.startdate!='0000-00-00 00:00:00' AND sessions.enddate!='0000-00-00 00:00:00'";
        c = DatabaseHelper.getDatabase().rawQuery(selectQuery, null);
        if (c != null) {
            if( c.moveToNext() ) {

                hasDefault = true;
                lOther.values.put("name", LocalizationUtil.getStringFromDb("session_action_track_not_defined"));
                lOther.values.put("color", "#EEEEEE");


            }
            c.close();

        }

        if (hasDefault) {
            trackList.add(lOther);
        } else {

            if (AgendaSettings.hasConfirmedMeetings(getActivity())) {
                //Add Meetings to filter
                if (AgendaSettings.isLauncherVisible()) {
                    lOther.values.put("name", LocalizationUtil.getStringFromDb("session_action_track_not_defined"));
                    lOther.values.put("color", "#EEEEEE");
                    trackList.add(lOther);
                }
            }
        }


        tracksMyAgenda.clear();
        tracksMyAgenda = trackList;


        // A match copies that row's name and id into the personal pair and shows filterName on the
        // bar. Names compare ignoring case. Example: a shared name design with saved tracks Design
        // and Keynote sets the personal pair to Design.
        for (DataRecord row : trackList) {
            if (selectFirst && row.getTextOrDefault("name", "").equalsIgnoreCase(filterName)) {
                myAgendaFilterName = row.getTextOrDefault("name", "");
                myAgendaFilterId = row.getTextOrDefault("id", "");
                filterNameText.setText(filterName);
                AppConfig.DebugLog.log("Selected Track ismyagenda ", isMyAgendaMode + " " + myAgendaFilterName + "" + " REFRESH MYAGENDA");


                if (row.getTextOrDefault("name", "").equalsIgnoreCase(myAgendaFilterName)) {
                    lisTrackSelectExist = true;

                }
            }


        }
        if (!lisTrackSelectExist) {
            myAgendaFilterName = null;
            AppConfig.DebugLog.log("Selected Track isTrackExistInList", "" + lisTrackSelectExist);
        }

    }


    /**
     * Blocks all touches and shows the spinner while a page applies a filter. onDismiss
     * reverses both.
     */
    @Override
    public void onApply() {
        loadingBar.setVisibility(View.VISIBLE);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Acts once per instance, and only when the current filter type equals the event's initial
     * filter option and is Track or Location. It then reloads the personal list, resets each page
     * to its first entry, redraws the bar and refreshes the pager.
     */
    @Override
    public void onReset() {
        FilterType initFilter = AgendaSettings.getForCurrentEvent().getInitialFilterOption();

        if (filterType == FilterType.Track && initFilter == FilterType.Track && !filterApplied) {
            filterApplied = true;
            loadMyAgendaTracks(false, isMyAgendaMode);
            selectTrackFilter(false);
            refreshTrackFilter();

            refreshPager();
        }

        if (filterType == FilterType.Location && initFilter == FilterType.Location && !filterApplied) {
            filterApplied = true;
            reloadLocations(false);
            selectLocationFilter(false);
            refreshLocationFilter();

            refreshPager();
        }
    }

    /**
     * The filter bar and the timeline Filter text both open or close the dropdown. A tap on the
     * visible overlay closes it; for the timeline this also refreshes the pager, applying the
     * group choices made while it was open.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.linear_layout_Filter || id == R.id.text_view_filter_time_line) {
            toggleFilterList();
        } else if (id == R.id.view_over) {
            if (v.getVisibility() == View.VISIBLE) {
                overlayView.setVisibility(View.GONE);
                filterList.setVisibility(View.GONE);
                filterListVisible = false;
                if (filterType == FilterType.TimeLine) {
                    refreshPager();
                }
            }
        }

    }

    /**
     * Receives the selected session groups from TopicAdapter, or all groups from the loaders, in
     * insertion order and joins them with commas. Example: {3=Talks, 7=Labs} gives names
     * Talks,Labs and ids 3,7. Null or empty input changes nothing.
     */
    @Override
    public void onSelectionChanged(LinkedHashMap<String, String> selectedItem, boolean refresh) {
        if (selectedItem == null) {
            return;
        }
        if (selectedItem.size() == 0) {
            return;
        }
        String names = "";
        String ids = "";

        int index = 0;
        Iterator it = selectedItem.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry keyValue = (Map.Entry) it.next();
            String itemId = (String) keyValue.getKey();
            String itemName = (String) keyValue.getValue();
            if (selectedItem.size() > 1) {
                if (index == selectedItem.size() - 1) {
                    names += itemName;
                    ids += itemId;
                } else {
                    names += itemName + ",";
                    ids += itemId + ",";
                }
            } else {
                names = itemName;
                ids = itemId;
            }
            index++;
        }

        // For the timeline, filterId already holds the day, so the group ids go into filterName.
        // If the not-defined label is among the names and not yet in filterName, the label text is
        // appended to the id list without a comma. Example: ids 3,7 and label L give 3,7L.
        if (filterType == FilterType.TimeLine) {
            filterName = ids;
            if (names.contains(LocalizationUtil.getStringFromDb("session_label_sessiongroup_not_defined"))) {

                if (StringUtil.isNullOrBlank(filterName)) {
                    filterName += LocalizationUtil.getStringFromDb("session_label_sessiongroup_not_defined");
                }
                if (!filterName.contains(LocalizationUtil.getStringFromDb("session_label_sessiongroup_not_defined"))) {
                    filterName += LocalizationUtil.getStringFromDb("session_label_sessiongroup_not_defined");
                }


            }

        } else {
            filterName = names;
            filterId = ids;
            // Other filters update the label only when the joined names differ from what the bar
            // shows. They refresh the pager only in that case, and only if refresh is true.
            if (!filterName.equalsIgnoreCase(filterNameText.getText().toString())) {
                filterNameText.setText(filterName);


                if (refresh) {
                    refreshPager();
                }
            }

        }


    }

    /**
     * Handles a tap in the FilterAdapter list. A location tap sets the active page's pair and maps
     * it onto the other page's list. For any other filter type the tap is treated as a track
     * choice.
     */
    @Override
    public void onItemSelected(DataRecord item) {

        if (filterType == FilterType.Location) {
            filterListVisible = false;
            String locationName = item.getText("locationname");
            String locationid = item.getText("locationid");
            if (isMyAgendaMode) {
                myAgendaFilterName = locationName;
                myAgendaFilterId = locationid;
                filterNameText.setText(myAgendaFilterName);
                // The personal choice is mapped onto the full list, falling back to its first
                // entry.
                restoreAgendaLocation(true);
            } else {
                filterName = locationName;
                filterId = locationid;
                filterNameText.setText(filterName);
                // The shared choice is looked up in the personal list. If it is missing,
                // myAgendaFilterName becomes null.
                restoreLocationSelection(true);

            }

            refreshPager();
        } else {
            filterListVisible = false;

            String trackName = item.getText("name");
            String trackId = item.getText("id");
            // Tapping the track already shown on the bar changes nothing.
            if (!item.getText("name").equalsIgnoreCase(filterNameText.getText().toString())) {


                // Choosing the not-defined track first blanks the shared name.
                if (item.getText("name").equalsIgnoreCase(LocalizationUtil.getStringFromDb("session_action_track_not_defined"))) {
                    filterName = "";
                }
                trackColorImage.setVisibility(View.VISIBLE);
                // An entry without a colour tints the dot black. An entry with one passes it to
                // Color.parseColor.
                if (item.hasValue("color")) {
                    trackCircle.setColor(Color.parseColor(item.getText("color")));
                } else {
                    trackCircle.setColor(ContextCompat.getColor(getActivity(), R.color.black));
                }


                // The tapped track becomes the active page's pair. The other page's selection is
                // then re-synced by name through the loader of the other list.
                if (isMyAgendaMode) {
                    myAgendaFilterName = trackName;
                    myAgendaFilterId = trackId;

                    filterNameText.setText(myAgendaFilterName);
                    loadTrackFilters(true, isMyAgendaMode);
                    AppConfig.DebugLog.log("Selected Track ismyagenda ", isMyAgendaMode + " " + myAgendaFilterName + "" + " ON CHANGE mFilterNameStringMyAgenda");


                } else {
                    filterName = trackName;
                    filterId = trackId;

                    filterNameText.setText(filterName);

                    loadMyAgendaTracks(true, isMyAgendaMode);

                    AppConfig.DebugLog.log("Selected Track ismyagenda ", isMyAgendaMode + " " + filterName + "" + " ON CHANGE mFilterNameString");

                }

                refreshPager();
            }


        }
        overlayView.setVisibility(View.GONE);

    }


    /**
     * When arriving from chat or check-in, a collapsible SearchView from menu_search filters the
     * current page directly as text is typed or submitted. Otherwise a search icon item with id
     * 8912 opens the separate search screen. A filter item with id 8911 is always added but is
     * hidden in the cases below.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem searchItem;
        if (isPreviousChat || isPreviousCheckIn) {


            inflater.inflate(R.menu.menu_search, menu);
            searchItem = menu.findItem(R.id.search);

            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchItem.setVisible(true);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // getCurrentFragment is the page getItem built most recently, and it is null
                    // before any page exists.
                    AgendaFragment lFragment = pagerAdapter.getCurrentFragment();
                    if (lFragment != null)
                        lFragment.setSearchText(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    AgendaFragment lFragment = pagerAdapter.getCurrentFragment();
                    if (lFragment != null)
                        lFragment.setSearchText(newText);

                    return true;
                }
            });

        } else {
            searchItem = menu.add(0, 8912, 0, LocalizationUtil.getStringFromDb("general_label_search"));
            searchItem.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_search, LocalizationUtil.getEventInt("navigationColor")));
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }


        MenuItem moreoption1 = menu.add(0, 8911, 0, LocalizationUtil.getStringFromDb("session_action_filter"));
        moreoption1.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        moreoption1.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_sessionfilter, LocalizationUtil.getEventInt("navigationColor")));
        // The filter item is hidden when there is no initial filter option or when the supported
        // option list has no comma, meaning a single option. Example: AGENDA_FILTER_BYDATE alone
        // hides it; AGENDA_FILTER_BYDATE,AGENDA_FILTER_BYTRACK shows it.
        String initFilter = agendaSettings.getText("initialfilteroption");
        String supportedFilterOption = agendaSettings.getTextOrDefault("supportedfilteroptions", "");
        boolean multiFilterOptionSelected = supportedFilterOption.contains(",");
        if (initFilter == null || !multiFilterOptionSelected) {
            moreoption1.setVisible(false);
        }
        // From speaker detail both search and filter are hidden; from chat or check-in only the
        // filter is hidden.
        if (isPreviousSpeakerDetail) {
            searchItem.setVisible(false);
            moreoption1.setVisible(false);
        }
        if (isPreviousChat || isPreviousCheckIn) {
            moreoption1.setVisible(false);
        }
    }


    /**
     * Reports whether the event has at least one session location. For agenda-only displays it
     * counts distinct locations of all sessions. For both and myagenda it counts non-meeting
     * session locations plus this attendee's confirmed meeting locations. Unlike the loaders, it
     * requires neither a location name nor valid dates.
     */
    private boolean hasLocationFilters() {
        String select;
        if (!AgendaSettings.getForCurrentEvent().getDisplayType().equalsIgnoreCase("both") && !AgendaSettings.getForCurrentEvent().getDisplayType().equalsIgnoreCase("myagenda")) {
            select = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder from sessions LEFT OUTER " +
                    " JOIN locations ON sessions.locationid=locations.id" +
                    " WHERE sessions.eventid  =='" + eventId + "' AND  NULLIF(sessions.locationid, '') IS NOT NULL ) GROUP BY locationname COLLATE NOCASE ORDER BY  sortorder+0 desc,locationname ASC";

        } else {
            select = "Select  locationid,locationname COLLATE NOCASE as  locationname from (Select DISTINCT  sessions.locationid AS locationid, locations.name AS locationname,locations.sortorder from sessions LEFT OUTER " +
                    " JOIN locations ON sessions.locationid=locations.id" +
                    " WHERE sessions.eventid  =='" + eventId + "' \n" +
                    "AND  NULLIF(sessions.locationid, '') IS NOT NULL AND sessions.meeting = '0' UNION Select DISTINCT meetings.location AS locationid,meetings.location AS locationname,Null AS sortorder from sessions meetings " +
                    "JOIN persprog ON persprog.sessionid == meetings.id  AND persprog.meetingstatus LIKE '%onfirmed' AND persprog.attendeeid =='" + Account.SessionStore.getAttendeeId(getActivity()) + "' WHERE meetings.eventid  =='" + eventId + "' AND NULLIF(meetings.location, '') IS NOT NULL AND meetings.meeting = '1' ORDER BY locationid desc ,locationname DESC) GROUP BY locationname COLLATE NOCASE ORDER BY sortorder+0 DESC ,locationname ASC";
        }
        int sizeOfLocations = DatabaseHelper.rawQueryAll(select).size();
        if (sizeOfLocations > 0) {
            return true;
        }
        return false;
    }

    /**
     * Hides the spinner, and also the month label unless the timeline is showing it. noData true
     * also shows the empty-content layout.
     */
    private void hideLoading(boolean noData) {
        loadingBar.setVisibility(View.GONE);
        if(filterType != FilterType.TimeLine) {
            monthYearText.setVisibility(View.GONE);
        }
        if (noData) {
            noContentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parameter name hides the field, so the posted code reads the field through
     * AgendaFragment2.this. Handler.post runs the block on a later turn of the looper, after the
     * caller returns.
     */
    @Override
    public void onEnabledChanged(boolean isMyAgendaMode) {

        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // that has one, such as the main thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                //Refetch Filter Adapter locations table
                if (filterType == FilterType.Location) {
                    // Personal page: reload and match the personal list, pick its first entry if
                    // the match failed, then map it onto the full list.
                    if (AgendaFragment2.this.isMyAgendaMode) {
                        reloadLocations(true);

                        if (myAgendaFilterName == null) {
                            selectLocationFilter(true);
                        }
                        reloadLocationSelection(true);
                    } else {
                        // Full page: refresh locationsAll while keeping the shared selection, then
                        // reload the personal list and match it to the shared one.
                        reloadLocationSelection(false);
                        reloadLocations(true);
                        if (myAgendaFilterName == null) {
                            selectLocationFilter(true);
                        }

                    }

                    refreshLocationFilter();

                }

                if (filterType == FilterType.Track) {
                    // Tracks follow the same split. The personal page loads its tracks first and
                    // then aligns the shared pair; the full page reloads the full list without
                    // selecting and then matches the personal list to it.
                    if (AgendaFragment2.this.isMyAgendaMode) {

                        loadMyAgendaTracks(true, AgendaFragment2.this.isMyAgendaMode);

                        if (myAgendaFilterName == null) {
                            selectTrackFilter(true);
                        }
                        loadTrackFilters(true, AgendaFragment2.this.isMyAgendaMode);

                    } else {

                        loadTrackFilters(false, AgendaFragment2.this.isMyAgendaMode);

                        loadMyAgendaTracks(true, AgendaFragment2.this.isMyAgendaMode);

                        if (myAgendaFilterName == null) {
                            selectTrackFilter(true);
                        }
                    }
                    refreshTrackFilter();

                }

                // Other filter types are not refreshed here.
                if (filterType == FilterType.Track || filterType == FilterType.Location) {
                    refreshPager();
                }
            }

        });
    }

}
