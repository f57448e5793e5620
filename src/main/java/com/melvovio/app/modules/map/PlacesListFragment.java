package com.melvovio.app.modules.map;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DistanceUnit;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.LocationFinder;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.TitleFormatter;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The list tab of PlacesTabsFragment: the places of one parent, or of the chosen categories, by
 * title with their address. Once the user's location is known (location permission granted), each
 * row also shows its distance in the unit of the settings and the nearest place comes first. A row
 * opens the place detail screen.
 */
public class PlacesListFragment extends AbstractListFragment {

    private String parentId;
    private ArrayList<String> groupNames;	// When null, show all places
    private Location location;
    private LocationFinder locationFinder = new LocationFinder();

    /**
     * The arguments live only in fields, as for PlaceMapFragment.
     */
    public static PlacesListFragment newInstance(String parentId, ArrayList<String> groupNames) {
        PlacesListFragment f = new PlacesListFragment();
        f.parentId = parentId;
        f.groupNames = groupNames;
        return f;
    }

    public void setGroupNames(ArrayList<String> groupNames) {
        this.groupNames = groupNames;
        loadPlaces();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DeviceUtils.isNotInViewGroup(rootView)) {
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadPlaces();
        requestLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        requestLocation();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = l.getItemAtPosition(position);
        if (item instanceof Attendee) {
            Intent intent = new Intent();
            intent.putExtra("id", ((Attendee) item).getId());
            Navigator.openActivity(getActivity(), intent, Navigator.PLACE_DETAIL, LocalizationUtil.getStringFromDb("place_title_detail"));
        }
    }

    /**
     * Asks for the user's location when either location permission is granted; the list is
     * rebuilt with distances when one arrives.
     */
    private void requestLocation() {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        locationFinder.requestLocation(activity, new LocationFinder.LocationCallback() {
            @Override
            public void onLocation(final Location found) {
                // The fallback answers on a timer thread, so the list is rebuilt on the UI thread.
                if (found == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        location = found;
                        loadPlaces();
                    }
                });
            }
        });
    }

    private void loadPlaces() {
        if (getView() == null || getActivity() == null)
            return;

        List<DataRecord> places = new ArrayList<>();
        if (groupNames == null) {
            places.addAll(DatabaseHelper.rawQueryRows("SELECT * FROM places WHERE parentId == ? ORDER BY title",
                    new String[]{String.valueOf(parentId)}));
        } else {
            // One query per group, as on the map; a place in several chosen groups is listed once.
            HashSet<String> seenIds = new HashSet<>();
            for (String groupName : groupNames) {
                for (DataRecord place : DatabaseHelper.rawQueryRows("SELECT * FROM places WHERE id IN (SELECT itemid FROM groupitems WHERE groupid IN (SELECT id FROM groups WHERE groups.name == ?)) ORDER BY title",
                        new String[]{String.valueOf(groupName)})) {
                    if (seenIds.add(place.getText("id", false)))
                        places.add(place);
                }
            }
        }

        final HashMap<String, Float> distances = new HashMap<>();
        if (location != null) {
            for (DataRecord place : places) {
                try {
                    float[] result = new float[1];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            Double.parseDouble(place.getText("lat", false)), Double.parseDouble(place.getText("lng", false)), result);
                    distances.put(place.getText("id", false), result[0]);
                } catch (Exception e) {
                    // A place without coordinates keeps no distance and goes to the end.
                }
            }
            Collections.sort(places, new Comparator<DataRecord>() {
                @Override
                public int compare(DataRecord a, DataRecord b) {
                    Float da = distances.get(a.getText("id", false));
                    Float db = distances.get(b.getText("id", false));
                    return Float.compare(da == null ? Float.MAX_VALUE : da, db == null ? Float.MAX_VALUE : db);
                }
            });
        }

        DistanceUnit unit = EmailSettings.getDistanceUnit(getActivity());
        List<Object> items = new ArrayList<>();
        for (DataRecord place : places) {
            String distance = null;
            Float meters = distances.get(place.getText("id", false));
            if (meters != null) {
                float value = DistanceUnit.IMPERIAL.equals(unit.toString()) ? meters / 1609.344f : meters / 1000f;
                distance = String.format(Locale.getDefault(), "%.1f %s", value, unit.getShortName(getActivity()));
            }
            items.add(new Attendee(place.getText("id", false), TitleFormatter.format(place.getTextOrDefault("title", "")),
                    place.getText("addr"), null, distance, place.getText("imageurl", false)));
        }

        setListAdapter(new Attendee.AttendeeListAdapter(getActivity(), items));
        getView().findViewById(R.id.emptycontainer).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
