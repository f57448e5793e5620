/*
 * Shows the events that share an access code with the stored event id. Events whose date range
 * covers today go into a horizontal carousel, and the rest go into a list grouped under month-year
 * headers. onCreate builds both collections once and attaches each event's first venue name as its
 * address. The inner adapter draws event rows itself and hands header rows to its parent class.
 * The search action filters the list by name or address, and tapping an event stores its id in
 * EventManager and opens LoopdSplashActivity. A banner offers a store link when an app update
 * should be announced.
 */
package com.melvovio.app.loopdcontainer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.EventOpener;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UpdateChecker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import cz.intik.overflowindicator.OverflowPagerIndicator;
import cz.intik.overflowindicator.SimpleSnapHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoopdEventTimelineActivity extends BaseActivity {

    /**
     * Created in onCreate. Search queries go through its filter, which puts a new adapter on
     * listView instead of replacing this field.
     */
    private EventAdapter adapter;
    private ListView listView;
    /**
     * Mixed list: String month headers, each followed by the DataRecord events of that month, in
     * the order the events were returned.
     */
    private List items = new ArrayList();
    /**
     * Today as a yyyyMMdd integer, so comparing it with a dash-stripped event date follows
     * calendar order.
     */
    private int todayDate;
    /**
     * Event id the screen was opened for. It is kept in the saved-state bundle because
     * EventManager's copy is cleared in onCreate.
     */
    private String accountId = null;
    private TextView updateTextView;
    private Button updateButton;
    private LinearLayout updateBox;

    /**
     * Search matches, shared with the click listener. While it holds any entries, clicked
     * positions are looked up in it instead of in items.
     */
    private List filteredItems = new ArrayList<>();

    /**
     * Turns a yyyy-MM-dd or yyyyMMdd string into a localized month-and-year label, which also
     * serves as the header key. Blank input returns an empty string without parsing.
     */
    private String formatMonthYear(String dateString) {
        if (StringUtil.isNullOrBlank(dateString))
            return "";
        Date date = parseDate(dateString);
        return TimeFormatter.formatWithPattern(getApplicationContext(),date, "MMMM yyyy");
    }

    /**
     * Uses the same parsing as formatMonthYear but yields a short weekday and day-of-month label
     * for the list cells.
     */
    private String formatDayLabel(String dateString) {
        if (StringUtil.isNullOrBlank(dateString))
            return "";
        Date date = parseDate(dateString);
        return TimeFormatter.formatWithPattern(getApplicationContext(),date, "EEE d");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The event id is read here and then cleared; a second onCreate (for example after
        // rotation) restores it from the saved state.
        accountId = savedInstanceState != null ? savedInstanceState.getString("accountId")
                : EventManager.getInstance().getEventId();
        initialized = true;
        EventManager.getInstance().clearEventId();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loopd_events);
        ViewUtils.setupActionBar(this);
        getActionBarHelper().setHomeButtonEnabled(true);

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
                java.util.Locale.ENGLISH);
        // The ENGLISH locale keeps the formatted digits ASCII whatever the device locale is, so
        // parseInt accepts them.
        todayDate = Integer.parseInt(sdf.format(cal.getTime()));

        List<DataRecord> currentLoopdEvents = new ArrayList<>();

        // The list follows the order of this result; no sorting is done here.
        List<DataRecord> events = EventOpener.getEventsWithSameAccessCode(accountId, true);

        // events running today go to the carousel, the others are listed under month headers
        for (DataRecord event : events)
        {
            String eventId = event.getTextOrDefault("id", "");
            // Only the first venue row of the event is used, and its name becomes the "address"
            // value that the cell and the search filter read.
            DataRecord location = DatabaseHelper.getFirstRow("venues", "eventid", eventId);
            event.values.put("address", location.getTextOrDefault("name", null));

            // Dashes are stripped so a yyyy-MM-dd value becomes an eight-digit integer. A missing
            // datefrom counts as 0 and never fails the lower bound, while a missing dateto counts
            // as 0 and keeps the event out of the carousel. Non-digit text throws
            // NumberFormatException.
            int dateFrom = Integer.parseInt(event.getTextOrDefault("datefrom", "0").replace("-", ""));
            int dateTo = Integer.parseInt(event.getTextOrDefault("dateto", "0").replace("-", ""));

            // Both ends are inclusive, so an event that starts or ends today counts as current.
            if (dateFrom <= todayDate && todayDate <= dateTo)
            {

                currentLoopdEvents.add(event);

            }
            else
            {

                // A missing getText("datefrom") gives an empty header; otherwise it must be at
                // least eight digits after dashes are removed, or parseDate throws.
                String formattedDate = formatMonthYear(event.getText("datefrom"));

                // A header string is added only once, when the first list event of that month is
                // met. Each event is appended at the current end of the list, so events must
                // already arrive in date order to fall under their own header.
                if (!items.contains(formattedDate))
                {
                    items.add(formattedDate);
                }

                items.add(event);
            }
        }

        listView = (ListView) findViewById(R.id.listView);
        // The adapter holds this same list, so headers and events render in the order built above.
        adapter = new EventAdapter(LoopdEventTimelineActivity.this, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Object object;
                DataRecord jr;
                // Positions come from the list on screen: filteredItems after a search that found
                // matches, items otherwise.
                if(filteredItems.size()>0){
                     object = filteredItems.get(position);
                }
                else{
                     object = items.get(position);
                }
                // Header rows are Strings, and tapping them does nothing.
                if (!(object instanceof DataRecord))
                    return;

                jr = (DataRecord)object;

                Intent intent = new Intent(LoopdEventTimelineActivity.this, LoopdSplashActivity.class);
                intent.putExtra(LoopdSplashActivity.fromEventListExtra, true);
                intent.putExtra("eventid", jr.getText("id"));

                // The id goes into EventManager as well as into the intent extra, and the splash
                // screen is flagged as opened from this list.
                EventManager.getInstance().setEventId(LoopdEventTimelineActivity.this, jr.getText("id"));

                startActivity(intent);
            }
        });

        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerView);
        rv.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv.setLayoutManager(llm);

        LoopdTimelineAdapter myRvAdapter = new LoopdTimelineAdapter(this, currentLoopdEvents);
        rv.setAdapter(myRvAdapter);

        OverflowPagerIndicator pagerIndicator = (OverflowPagerIndicator) findViewById(R.id.view_pager_indicator);
        // With one current event or none, the page indicator is hidden and no snap helper is
        // attached.
        if(currentLoopdEvents.size()>1)
        {
            pagerIndicator.attachToRecyclerView(rv);
            new SimpleSnapHelper(pagerIndicator).attachToRecyclerView(rv);
        }
        else
        {
            pagerIndicator.setVisibility(View.GONE);
        }

        updateTextView = (TextView) findViewById(R.id.text_view_update_text);
        ViewUtils.applyFont(updateTextView);
        updateTextView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
        updateTextView.setText(LocalizationUtil.getStringFromDb("update_app_label_update_available_android"));

        updateButton = (Button) findViewById(R.id.button_update_text);
        updateButton.setText(LocalizationUtil.getStringFromDb("update_app_action_update"));
        updateButton.setTextColor(LocalizationUtil.getEventInt("textcolorButtons"));
        updateButton.setBackgroundColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));

        updateBox = (LinearLayout) findViewById(R.id.linear_update_box);

        // The update banner is shown only when UpdateChecker says a notice is due. Its texts and
        // colors come from the localized event settings.
        if (UpdateChecker.shouldNotifyUpdate(this))
        {
            updateBox.setVisibility(View.VISIBLE);
        }
        else
        {
            updateBox.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                final String appPackageName = view.getContext().getPackageName();
                try {
                    // Tries the store app's market URI first. If no activity handles it, the
                    // ActivityNotFoundException branch opens the store's web page for the same
                    // package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back as accountId in onCreate.
        outState.putString("accountId", accountId);
    }

    private MenuItem searchItem;
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater mMenuInflater;
        mMenuInflater = getMenuInflater();
        mMenuInflater.inflate(R.menu.menu_search, menu);
        searchItem = menu.findItem(R.id.search);

        Drawable icon = searchItem.getIcon();
        int colour = LocalizationUtil.getEventInt("navigationColor");

        // Tinted with the event's navigation color so the icon matches the themed action bar.
        icon = ViewUtils.tintDrawableInPlace(icon, colour);
        searchItem.setIcon(icon);

        // The search field is a collapsible action view: expanding it hides the top_part view, and
        // collapsing it shows that view again.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchItem.setVisible(true);

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                findViewById(R.id.top_part).setVisibility(View.GONE);

                return true; // Must return true to expand the item

            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                findViewById(R.id.top_part).setVisibility(View.VISIBLE);

                return true; // Must return true to collapse the item
            }
        });

        // Both a submitted query and every keystroke filter the list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                if(adapter!=null){
                    adapter.filter(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if(adapter!=null){
                    adapter.filter(newText);
                }

                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Accepts yyyy-MM-dd or yyyyMMdd and reads the first eight characters after dashes are
     * removed. The deprecated Date constructor counts years from 1900 and months from zero, hence
     * the offsets. Shorter strings throw StringIndexOutOfBoundsException, and non-digits throw
     * NumberFormatException.
     */
    private Date parseDate(String dateString) {
        dateString = dateString.replace("-", "");
        int year = Integer.parseInt(dateString.substring(0, 4));
        int month = Integer.parseInt(dateString.substring(4, 6));
        int day = Integer.parseInt(dateString.substring(6, 8));
        return new Date(year - 1900, month - 1, day); 
    }

    /**
     * Adapter for the mixed header and event list. Event rows use their own cell layout, and every
     * other row is drawn by Attendee.AttendeeListAdapter.
     */
    private class EventAdapter extends Attendee.AttendeeListAdapter {

        private List items;
        private LayoutInflater inflater;

        public EventAdapter(Context context, List items) {
            super(context, items);
            this.items = items;
            this.inflater = LoopdEventTimelineActivity.this.getLayoutInflater();
        }

        /**
         * Replaces the whole adapter instead of changing this one's data, so the new list is drawn
         * from scratch.
         */
        public void updateItems(List newItems) {
            listView.setAdapter(null);
            listView.setAdapter(new EventAdapter(getContext(), newItems));
        }

        @SuppressWarnings("ResourceType")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object rowData = items.get(position);
            View row = convertView;

            // Exact class check, so subclasses of DataRecord are passed to the parent adapter.
            if (rowData.getClass() == DataRecord.class) {
                DataRecord jr = (DataRecord) rowData;
                // convertView is not reused for event rows; each event cell is inflated fresh.
                row = inflater.inflate(R.layout.cell_loopd_event_cell, parent, false);

                TextView name = (TextView) row.findViewById(R.id.text);
                TextView location = (TextView) row.findViewById(R.id.location);
                TextView dateStart = (TextView) row.findViewById(R.id.event_start_date);
                TextView dateEnd = (TextView) row.findViewById(R.id.event_end_date);
                ImageView eventLogo = (ImageView) row.findViewById(R.id.icon);
                TextView initialText = (TextView) row.findViewById(R.id.initial);

                name.setText(jr.getText("name"));

                // Without an address, the whole location wrapper is hidden.
                if (jr.hasValue("address")) {
                    location.setText(jr.getText("address"));
                } else {
                    View eventLocationWrapper = row.findViewById(R.id.location_wrapper);
                    eventLocationWrapper.setVisibility(View.GONE);
                }

                String dateFromText = jr.getTextOrDefault("datefrom", "");
                String dateToText = jr.getTextOrDefault("dateto", "");

                String formattedStartDate = formatDayLabel(dateFromText);
                dateStart.setText(formattedStartDate);

                // Single-day events have equal raw date strings and show only the start label.
                // Otherwise the end label goes on a new line after a dash.
                if (dateFromText.equals(dateToText)) {
                    dateEnd.setVisibility(View.GONE);
                } else {
                    String dash = "-\n";
                    String formattedEndDate = formatDayLabel(dateToText);
                    dateEnd.setText(dash + formattedEndDate);
                }

                // A logo replaces the initials badge. Without a logo, the upper-cased initials of
                // the name are shown on a rounded background, and nothing is shown when they are
                // blank.
                if (jr.hasValue("eventlogo")) {
                    initialText.setVisibility(View.GONE);
                    eventLogo.setVisibility(View.VISIBLE);
                    ImageUtil.showImage(eventLogo, jr.getText("eventlogo"));
                } else {
                    eventLogo.setVisibility(View.GONE);
                    String name1 = jr.getText("name");
                    String initial1 = DensityUtils.getInitials(name1).toUpperCase();
                    if (!StringUtil.isNullOrBlank(initial1)) {
                        initialText.setVisibility(View.VISIBLE);
                        initialText.setText(initial1);
                        initialText.setBackgroundResource(R.drawable.initial_bg_rounded_rectangle);
                    }
                }
            } else {
                return super.getView(position, convertView, parent);
            }
            return row;

        }

        /**
         * An empty query restores the full list. Otherwise it matches case-insensitive substrings
         * of the name or address, skipping headers, so the result is a flat list of events without
         * month headers.
         */
        public void filter(String charText) {
            filteredItems.clear();
            if (charText.isEmpty()) {
                // Show all events if the search text is empty
                updateItems(LoopdEventTimelineActivity.this.items);
            } else {
                String lowerCaseQuery = charText.toLowerCase();
                for (Object item : LoopdEventTimelineActivity.this.items) {
                    if (item instanceof DataRecord) {
                        DataRecord event = (DataRecord) item;
                        // Filter by event name or venue (address)
                        if ((event.getText("name") != null && event.getText("name").toLowerCase().contains(lowerCaseQuery)) ||
                                (event.getText("address") != null && event.getText("address").toLowerCase().contains(lowerCaseQuery))) {
                            if (!filteredItems.contains(event)) {
                                filteredItems.add(event);
                            }
                        }
                    }
                    // Update the list with filtered results
                    updateItems(filteredItems);
                }
            }
        }
    }


}
