package com.melvovio.app.modules.conferencebag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.conferencebag.FavoritesListFragment.FavoritesType;
import com.melvovio.app.modules.conferencebag.FavoritesListFragment.ItemType;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites screen of the personal programme launcher (module type 43). One tab per list
 * that holds items: first the personal programme (persprog rows of sessions, exhibitors and
 * catalog items), then the conference bag (personal rows of type confbag that are not marked
 * deleted). Each tab is a FavoritesListFragment, which opens an item's detail on a tap and removes
 * it on a long press. With nothing saved, one empty conference bag tab shows the hint to add
 * content.
 */
public class ConfbagFragment extends BaseFragment {

    private final List<Fragment> pages = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private String eventId;

    private static class FavoritesPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> pages;
        private final List<String> titles;

        FavoritesPagerAdapter(FragmentManager fm, List<Fragment> pages, List<String> titles) {
            super(fm);
            this.pages = pages;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);
        view.findViewById(R.id.add_button).setVisibility(View.GONE);
        view.findViewById(R.id.fab).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Tracker.trackScreen(this, Tracker.buildKey("43", "list", null));

        eventId = getArguments() != null ? getArguments().getString("eventid") : null;
        if (StringUtil.isNullOrBlank(eventId)) {
            eventId = EventManager.getInstance().getEventId();
        }

        pages.clear();
        titles.clear();
        addPersonalProgramPage(ItemType.Session, "sessionid", "sessions", "107");
        addPersonalProgramPage(ItemType.Exhibitor, "exhibitorsid", "exhibitors", "2");
        addPersonalProgramPage(ItemType.Catalog, "catalogid", "catalog", "15");
        addConferenceBagPage(ItemType.Session, "sessions", "107");
        addConferenceBagPage(ItemType.Exhibitor, "exhibitors", "2");
        addConferenceBagPage(ItemType.Attendee, "attendees", "14");
        addConferenceBagPage(ItemType.Catalog, "catalog", "15");
        addConferenceBagPage(ItemType.Other, "other", "43");
        if (pages.isEmpty()) {
            addPage(new ArrayList<Attendee>(), ItemType.Session, FavoritesType.ConferenceBag, "43");
        }

        ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(new FavoritesPagerAdapter(getChildFragmentManager(), pages, titles));

        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabStrip.setShouldExpand(true);
        tabStrip.setViewPager(pager);
        View tabsView = getView().findViewById(R.id.tabscontainer);
        tabStrip.attachTo(getActivity(), tabsView);
        // A single list needs no tab bar.
        if (pages.size() < 2) {
            tabsView.setVisibility(View.GONE);
        }
    }

    /**
     * The items of one column of persprog (e.g. sessionid), read from the table they point at.
     */
    private void addPersonalProgramPage(ItemType itemType, String column, String table, String moduleTypeId) {
        List<DataRecord> rows = DatabaseHelper.rawQueryRows(
                "SELECT DISTINCT " + table + ".* FROM persprog JOIN " + table + " ON " + table + ".id = persprog." + column
                        + " WHERE persprog.eventid = ?" + orderOf(table), new String[]{eventId});
        List<Attendee> items = new ArrayList<>();
        for (DataRecord row : rows) {
            items.add(toItem(table, row, row.getText("id")));
        }
        if (!items.isEmpty()) {
            addPage(items, itemType, FavoritesType.PersonalProgram, moduleTypeId);
        }
    }

    /**
     * The conference bag items of one table. Items of other content keep the personal row's id and
     * show the link stored with them.
     */
    private void addConferenceBagPage(ItemType itemType, String table, String moduleTypeId) {
        List<Attendee> items = new ArrayList<>();
        if (itemType == ItemType.Other) {
            for (DataRecord row : DatabaseHelper.queryRowsArgs("personal",
                    "type = 'confbag' AND table_value = ? AND eventid = ? AND IFNULL(deleted, '0') != '1'",
                    new String[]{table, eventId})) {
                items.add(new Attendee(row.getText("id"), row.getTextOrDefault("extra", ""), null, null, null));
            }
        } else {
            List<DataRecord> rows = DatabaseHelper.rawQueryRows(
                    "SELECT DISTINCT " + table + ".* FROM personal JOIN " + table + " ON " + table + ".id = personal.tableid"
                            + " WHERE personal.type = 'confbag' AND personal.table_value = ? AND personal.eventid = ?"
                            + " AND IFNULL(personal.deleted, '0') != '1'" + orderOf(table), new String[]{table, eventId});
            for (DataRecord row : rows) {
                items.add(toItem(table, row, row.getText("id")));
            }
        }
        if (!items.isEmpty()) {
            addPage(items, itemType, FavoritesType.ConferenceBag, moduleTypeId);
        }
    }

    private static String orderOf(String table) {
        if ("sessions".equals(table)) {
            return " ORDER BY sessions.startdate, sessions.starttime, sessions.name COLLATE NOCASE";
        }
        if ("attendees".equals(table)) {
            return " ORDER BY attendees.name COLLATE NOCASE, attendees.firstname COLLATE NOCASE";
        }
        return " ORDER BY " + table + ".name COLLATE NOCASE";
    }

    /**
     * A list row: sessions show their date and times, people their company, exhibitors their booth.
     */
    private static Attendee toItem(String table, DataRecord row, String id) {
        if ("sessions".equals(table)) {
            String times = StringUtil.joinWith(" - ", row.getTextOrDefault("starttime", "").replace("h", ":"),
                    row.getTextOrDefault("endtime", "").replace("h", ":"));
            return new Attendee(id, row.getText("name"), row.getTextOrDefault("date", ""), times, null);
        }
        if ("attendees".equals(table)) {
            return new Attendee(id, StringUtil.joinWithSpace(row.getText("firstname"), row.getText("name")),
                    row.getTextOrDefault("company", ""), row.getTextOrDefault("function", ""), row.getText("imageurl"));
        }
        if ("exhibitors".equals(table)) {
            return new Attendee(id, row.getText("name"), row.getTextOrDefault("booth", ""), null, row.getText("imageurl"));
        }
        return new Attendee(id, row.getTextOrDefault("name", row.getTextOrDefault("title", "")), null, null, row.getText("imageurl"));
    }

    private void addPage(List<Attendee> items, ItemType itemType, FavoritesType favoritesType, String moduleTypeId) {
        Attendee.AttendeeListAdapter adapter = new Attendee.AttendeeListAdapter(getActivity(), items);
        pages.add(FavoritesListFragment.newInstance(adapter, itemType, favoritesType));
        String title = LauncherModules.getLauncherTitle(moduleTypeId, eventId);
        titles.add(StringUtil.isNullOrBlank(title) ? itemType.toString() : title);
    }
}
