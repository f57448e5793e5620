/*
 * Shows places in two swipeable tabs, a list and a map, that share one set of selected category
 * names. onActivityCreated reads the arguments and builds both child fragments with the same
 * parentId and checked names. It binds them to a ViewPager and tab strip and asks for location
 * permission. The filter menu item opens a filter screen for a result, and onActivityResult pushes
 * the returned names into both children. The pager adapter stores each page it instantiates back
 * into listFragment and mapFragment, so later updates reach the instances the pager actually
 * shows.
 */
package com.melvovio.app.modules.map;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.filter.FilterList;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class PlacesTabsFragment extends BaseFragment {

    /**
     * Selected category names. This stays null until a groupid argument or a filter result sets
     * it, and the same value is handed to both children.
     */
    private ArrayList<String> checkedItems;
    /**
     * The "0" default is replaced in onActivityCreated by the parentid argument, which may be null
     * if that key is absent.
     */
    private String parentId = "0";
    private PlacesListFragment listFragment;
    private PlaceMapFragment mapFragment;
    private double latitude, longitude;
    private String exhibitorId;

    /**
     * Collects the names of groups whose parent group is named 'placescategories', sorted by name,
     * and opens the filter screen with request code 0. The current selection is passed along when
     * present, and the chosen names come back through onActivityResult.
     */
    public void launchCategoryFilter() {
        ArrayList<String> groups = new ArrayList<>();

        String sql = "SELECT name FROM groups WHERE parentid IN (SELECT id FROM groups WHERE name = 'placescategories')";
        sql += " ORDER BY name";
        List<DataRecord> names = DatabaseHelper.rawQueryAll(sql);
        for (DataRecord name : names) {
            groups.add(name.getText("name"));
        }

        Intent intent = new Intent();
        intent.putStringArrayListExtra("null", groups);

        if (checkedItems != null)
            intent.putStringArrayListExtra("checkeditems", checkedItems);

        Navigator.openForResult(getActivity(),
                intent,
                Navigator.filterClassName,
                LocalizationUtil.getStringFromDb("place_action_filter"),
                0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen is tracked again; getArguments is
        // dereferenced without a null check.
        EventTracker.track("launcher", getArguments().getString("launcherid", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and the filter item would never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only draw filter menu item when there are categories to filter with
        String sql = "SELECT name FROM groups WHERE parentid IN (SELECT id FROM groups WHERE name = 'placescategories')";
        sql += " ORDER BY name";
        List<DataRecord> names = DatabaseHelper.rawQueryAll(sql);
        if (names.size() > 0) {
            // Item id 41 is the value onOptionsItemSelected matches. The icon is tinted with the
            // event's navigation colour.
            MenuItem filter = menu.add(0, 41, 0, LocalizationUtil.getStringFromDb("place_action_filter"));
            filter.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            filter.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.filter, LocalizationUtil.getEventInt("navigationColor")));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The event is still passed to super after launching the filter, so other handlers can see
        // it too.
        if (item.getItemId() == 41) launchCategoryFilter();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // viewReused is set in onCreateView when the cached rootView is returned. The pager,
        // children and permission request are then left as they are instead of being built again.
        if (viewReused) return;

        // Get the bundle
        Bundle bundle = getArguments();

        parentId = bundle.getString("parentid");

        // If the bundle contains a single group, be sure to set this as filter value
        if (bundle.getString("groupid") != null) {
            checkedItems = new ArrayList<>();
            // The group id is turned into its name because filtering works by names. The row
            // returned by getFirstRow is used without a null check.
            checkedItems.add(DatabaseHelper.getFirstRow("groups", "id", bundle.getString("groupid")).getText("name"));
        }

        exhibitorId = bundle.getString("exhibitorid");
        // getDouble yields 0.0 for a missing key, so absent coordinates reach the map fragment as
        // 0.0, 0.0.
        latitude = bundle.getDouble("lat");
        longitude = bundle.getDouble("lon");

        listFragment = PlacesListFragment.newInstance(parentId, checkedItems);
        mapFragment = PlaceMapFragment.newInstance(parentId, exhibitorId, latitude, longitude, checkedItems);

        PlacesPagerAdapter adapter = new PlacesPagerAdapter(getChildFragmentManager());
        ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Bind the tabs to the ViewPager
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setViewPager(pager);

        final View tabscontainer = getView().findViewById(R.id.tabscontainer);

        // If an exhibitorId is set via the arguments, display the map
        if (exhibitorId != null) pager.setCurrentItem(1);

        tabs.setUpTabsContainer(getActivity(), tabscontainer);

        // Both permissions are requested together, with code 185, if either one is missing. Any
        // result that reaches onRequestPermissionsResult is handed on to both children.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    185);
        }

        // The tab container is marked important for accessibility only after a 500 ms delay, once
        // the tab strip has been set up.
        tabscontainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                tabscontainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }, 500);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK changes the selection, and a cancelled filter keeps the previous one. The
        // request code is not checked, and data is assumed non-null on success.
        if (resultCode == Activity.RESULT_OK) {
            checkedItems = data.getStringArrayListExtra(FilterList.RESULT_ITEMS);
            listFragment.setGroupNames(checkedItems);
            mapFragment.setGroupNames(checkedItems);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and reused when the fragment's view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
        } else {
            // The cached view may still be attached to its previous parent, and a view can only have
            // one parent, so it is detached if needed before being returned.
            viewReused = true;
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded by hand so both children see them regardless of which
        // one is currently shown; this relies on onActivityCreated having created them first.
        listFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Maps pager positions to the two prebuilt child fragments and their localized tab titles.
     */
    public class PlacesPagerAdapter extends FragmentStatePagerAdapter {

        public PlacesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // FragmentStatePagerAdapter can return a fragment restored from saved state instead of
            // calling getItem. Reassigning the fields keeps filter updates and permission
            // forwarding aimed at the instance actually shown.
            if (position == 0) listFragment = (PlacesListFragment) fragment;
            else if (position == 1) mapFragment = (PlaceMapFragment) fragment;
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragments built in onActivityCreated rather than new ones. Positions
            // other than 0 and 1 yield null, which getCount keeps out of range.
            switch (position) {
                case 0:
                    return listFragment;
                case 1:
                    return mapFragment;
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return LocalizationUtil.getStringFromDb("place_label_list");
                case 1:
                    return LocalizationUtil.getStringFromDb("place_label_map");
            }
            return null;
        }

        @Override
        public int getCount() {
            // Position 0 is the list and position 1 is the map, matching setCurrentItem(1) when an
            // exhibitorId is given.
            return 2;
        }
    }

}
