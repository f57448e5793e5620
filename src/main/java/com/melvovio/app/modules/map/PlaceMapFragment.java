/*
 * Shows places from the local database as clustered map markers, optionally limited to named
 * groups and with one extra exhibitor marker. onCreateView supplies a FrameLayout with a fixed id,
 * and onActivityCreated puts a MapHostFragment into it. When that host's activity is created it
 * calls initMap, which configures the map once it is ready and starts a MarkerLoadTask. The task
 * queries places in the background, then moves the camera and adds markers on the UI thread,
 * recording each marker's id in markerIds for onInfoWindowClick. setGroupNames restarts the task,
 * and the host clears googleMap when its view is destroyed.
 */
package com.melvovio.app.modules.map;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.androidmapsextensions.MarkerOptions;
import com.melvovio.app.utils.ClusterIconRenderer;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TitleFormatter;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.sqlcipher.Cursor;

public class PlaceMapFragment extends Fragment
        implements com.androidmapsextensions.GoogleMap.OnInfoWindowClickListener {

    // Container view id, also used to look up the map fragment. So, should be != 0
    public static int containerId = 5232813;

    /**
     * Bound to places.parentId in the query used when groupNames is null.
     */
    private String parentId;
    /**
     * When non-null, an extra marker is added at latitude/longitude, the camera zooms to it, and
     * clicks on its info window open nothing.
     */
    private String exhibitorId;
    /**
     * Position of the exhibitor marker and the camera target when exhibitorId is set.
     */
    private double latitude;
    private double longitude;
    private ArrayList<String> groupNames;	// When null, show all markers
    private com.androidmapsextensions.SupportMapFragment mapFragment;
    private FrameLayout containerLayout;
    private MarkerLoadTask markerLoadTask;
    /**
     * Set once onCreateView reuses the existing container, so onActivityCreated does not add a
     * second map fragment.
     */
    private boolean viewRecreated;

    private com.androidmapsextensions.GoogleMap googleMap;
    /**
     * Links each marker on the map to its place or exhibitor id. It is filled in onPostExecute and
     * emptied in onPreExecute, after those markers are removed from the map.
     */
    private HashMap<com.androidmapsextensions.Marker, String> markerIds = new HashMap<>();


    // Called by the map host fragment once it is created; sets up the map as soon as it is ready
    private void initMap() {
        // The callback runs once the map is ready. Every later step, including the first marker
        // load, waits for it.
        mapFragment.getExtendedMapAsync(new com.androidmapsextensions.OnMapReadyCallback() {
            @Override
            public void onMapReady(com.androidmapsextensions.GoogleMap $map) {
                // With no map, nothing is configured and no marker load starts here.
                if($map == null) return;

                googleMap = $map;

                // Enable myLocation layer (blue dot)
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    $map.setMyLocationEnabled(true);

                // Marker clustering settings
                com.androidmapsextensions.ClusteringSettings clusterManager = new com.androidmapsextensions.ClusteringSettings();
                // Nearby markers within this cluster size are merged into one icon drawn by
                // ClusterIconRenderer.
                clusterManager.clusterSize(180.0);

                clusterManager.addMarkersDynamically(true);
                clusterManager.clusterOptionsProvider(new ClusterIconRenderer(getActivity()));
                $map.setClustering(clusterManager);

                // Initialize UI settings
                $map.getUiSettings().setZoomControlsEnabled(true);

                // Start at middle of europe
                $map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.7225468336323, 4.5263671875), 7));


                // Routes info window taps to onInfoWindowClick.
                $map.setOnInfoWindowClickListener(PlaceMapFragment.this);

                // googleMap is already set here, so the task's polling loop ends at once.
                markerLoadTask = new PlaceMapFragment.MarkerLoadTask();
                markerLoadTask.execute();
            }
        });
    }

    /**
     * Three cases. A non-null list becoming null reloads all places under parentId. Any change
     * involving a non-null list, such as null to ["b","a"], sorts the caller's own list in place
     * to ["a","b"] and reloads, even when an equal list was already set. Null to null does
     * nothing. A running task is cancelled first, and AsyncTask then skips its onPostExecute, so
     * its markers are never added.
     */
    public void setGroupNames(ArrayList<String> groupNames) {
        if(this.groupNames != null && groupNames == null) {
            this.groupNames = groupNames;

            if(markerLoadTask != null && markerLoadTask.getStatus() == AsyncTask.Status.RUNNING)
                markerLoadTask.cancel(true);

            markerLoadTask = new PlaceMapFragment.MarkerLoadTask();
            markerLoadTask.execute();
        } else if (this.groupNames != null || groupNames != null) {
            this.groupNames = groupNames;
            // Sorting fixes the order in which groups are queried. seenIds keeps a place only
            // under the first group that returns it.
            Collections.sort(groupNames);

            if(markerLoadTask != null && markerLoadTask.getStatus() == AsyncTask.Status.RUNNING)
                markerLoadTask.cancel(true);

            markerLoadTask = new PlaceMapFragment.MarkerLoadTask();
            markerLoadTask.execute();
        }
    }

    /**
     * The arguments live in fields and in the fragment arguments bundle.
     */
    public static PlaceMapFragment newInstance(String parentId, String exhibitorId, double latitude, double longitude, ArrayList<String> groupNames) {
        // The fields serve this instance directly. The bundle lets onCreate restore the same
        // values after the system recreates the fragment.
        PlaceMapFragment f = new PlaceMapFragment();

        f.parentId = parentId;
        f.exhibitorId = exhibitorId;
        f.latitude = latitude;
        f.longitude = longitude;
        f.groupNames = groupNames;

        Bundle args = new Bundle();
        args.putString("parentId", parentId);
        args.putString("exhibitorId", exhibitorId);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putStringArrayList("groupNames", groupNames);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // On a fresh creation the fields already hold the newInstance values, so the bundle is
        // read only when restoring. A missing "groupNames" entry yields null, meaning all places
        // are shown.
        if (savedInstanceState != null && args != null) {
            parentId = args.getString("parentId");
            exhibitorId = args.getString("exhibitorId");
            latitude = args.getDouble("latitude");
            longitude = args.getDouble("longitude");
            groupNames = args.getStringArrayList("groupNames");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is created once per fragment instance. Its id lets the child map fragment
        // be placed into it by id.
        if (containerLayout == null) {
            containerLayout = new FrameLayout(getActivity());
            containerLayout.setId(containerId);
        } else {
            // Map loading requires container ID to either exist or not exist.
            // Since container GUI may remain when no fragment was added, remove it and create a new instance.
            ViewGroup parent = (ViewGroup) containerLayout.getParent();
            if (parent != null)
                parent.removeView(containerLayout);
            viewRecreated = true;
        }

        return containerLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the container was reused, the map fragment from the first pass is kept and nothing
        // new is added.
        if (viewRecreated)
            return;

        // Mapfragment will be NULL when not loaded yet
		mapFragment = (com.androidmapsextensions.SupportMapFragment)getActivity().getSupportFragmentManager().findFragmentById(containerId);
		if (mapFragment == null) {
            // So, create one
			mapFragment = MapHostFragment.create(this);
			mapFragment.setRetainInstance(true);
			// replace() targets the container's id in this fragment's child manager.
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(containerId, mapFragment);
			fragmentTransaction.commit();
		}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is ignored. Either location permission enables the blue dot, but only
        // once the map exists.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (googleMap != null)
                googleMap.setMyLocationEnabled(true);
        }
    }


    @Override
    public void onInfoWindowClick(com.androidmapsextensions.Marker marker) {
        // The marker's id comes from markerIds, filled when the markers were added.
        String mapId = markerIds.get(marker);

        // The exhibitor's own marker opens no detail screen.
        if(exhibitorId != null && mapId.equals(exhibitorId))
            return;

        // The place id goes in the "id" extra, and the localized "place_title_detail" text is used
        // as the title.
        Intent locationIntent = new Intent();
        locationIntent.putExtra("id", markerIds.get(marker));
        Navigator.openActivity(getActivity(), locationIntent, Navigator.PLACE_DETAIL, LocalizationUtil.getStringFromDb("place_title_detail"));
    }


    /**
     * Each run is a new instance, so seenIds removes duplicates only across the group queries of a
     * single load.
     */
    private class MarkerLoadTask extends AsyncTask<Void, Void, Void> {

        private HashSet<String> seenIds = new HashSet<>();
        /**
         * Built in doInBackground and read in onPostExecute, which runs after it.
         */
        private List<MarkerItem> markers;
        /**
         * Covers every loaded marker, the exhibitor one included.
         */
        private LatLngBounds.Builder bounds;

        @Override
        protected Void doInBackground(Void... params) {

            // The task can be started by setGroupNames before the map callback has stored
            // googleMap, so it polls every 100 ms until it is set. An interrupt is logged and the
            // task ends.
            while(googleMap == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // Preload the marker icons used by places
            for (DataRecord record : DatabaseHelper.rawQueryAll("SELECT value FROM metavalues WHERE parentType == 'place' AND type == 'markericon'")) {
                // Rows without a value are skipped.
                if (record.hasValue("value"))
                    ImageUtil.loadBitmap(record.getText("value", false));
            }

            // With group names, only show places belonging to these groups
            if (groupNames == null) {
                // The LEFT OUTER JOIN keeps places that have no marker icon, giving a null marker
                // column. Places whose coordinates equal '0.000000' are dropped, and rows come
                // back ordered by title.
                String _NewQuery =
                        "SELECT places.id, places.lat, places.title, places.lng AS lon, metavalues.value AS marker " +
                                "FROM places LEFT OUTER JOIN metavalues ON metavalues.parentId == places.id AND metavalues.parentType == 'place' AND metavalues.type == 'markericon' " +
                                "WHERE places.parentId == ? AND lat != '0.000000' AND lon != '0.000000' " +
                                "ORDER BY title";

                // String.valueOf turns a null parentId into the text "null".
                Cursor cursor = DatabaseHelper.getDatabase().rawQuery(_NewQuery, new String[]{String.valueOf(parentId)});
                markers = loadMarkers(cursor);
                cursor.close();

            } else {
                markers = new ArrayList<>();
                // Each group runs its own query, and results are appended in group order. A place
                // found in two groups gets one marker because loadMarkers skips ids it has already
                // seen.
                for (String groupName : groupNames) {

                    String _NewQuery =
                            "SELECT places.id, places.lat, places.title, places.lng AS lon, metavalues.value AS marker " +
                                    "FROM places LEFT OUTER JOIN metavalues ON metavalues.parentId == places.id AND metavalues.parentType == 'place' AND metavalues.type == 'markericon' " +
                                    "WHERE places.id IN (SELECT itemid FROM groupitems WHERE groupid IN (SELECT id FROM groups WHERE groups.name == ?)) AND lat != '0.000000' AND lon != '0.000000' " +
                                    "ORDER BY title";

                    Cursor cursor = DatabaseHelper.getDatabase().rawQuery(_NewQuery, new String[]{String.valueOf(groupName)});
                    markers.addAll(loadMarkers(cursor));
                    cursor.close();
                }
            }

            if(exhibitorId != null) {
                // The icon comes from the localized "navigationMarker" image. marker_premium is
                // the fallback when that value is blank or fails to load.
                String navimarker = LocalizationUtil.getString("navigationMarker");

                Bitmap markerBitmap = null;

                if (StringUtil.isNullOrBlank(navimarker)) {
                    markerBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
                } else {
                    Drawable markerDrawable = ImageUtil.loadDrawable(navimarker);
                    if(markerDrawable == null)
                        markerBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
                    else
                        markerBitmap = ((BitmapDrawable) markerDrawable).getBitmap();
                }

                // The title is the exhibitor's name from the exhibitors table, looked up with the
                // "ex:" prefix removed and with HTML stripped.
                markers.add(new MarkerItem(exhibitorId, new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)).position(new LatLng(latitude, longitude)).title(Html.fromHtml(DatabaseHelper.getFirstRow("exhibitors", "id", exhibitorId.replace("ex:", "")).getText("name")).toString()), new LatLng(latitude, longitude)));
            }

            // Loop over the markers and push them on the bounds instance.
            bounds = new LatLngBounds.Builder();
            // Each marker's position widens the bounds, for example two places yield the box
            // spanning both.
            for (MarkerItem markerItem : markers) {
                bounds.include(markerItem.position);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, removing every marker from the
            // previous load.
            super.onPreExecute();

            // Remove all markers
            for (java.util.Map.Entry<com.androidmapsextensions.Marker, String> entry : markerIds.entrySet()) {
                entry.getKey().remove();
            }

            markerIds.clear();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // If the fragment is no longer attached, nothing is drawn.
            if (getActivity() == null)
                return;

            // With an exhibitor, the camera centers on it at zoom 10 whatever the other places
            // are. Otherwise the view fits all markers with 70 px padding. The size check skips
            // fitting when no markers were loaded, so build() is never called on empty bounds.
            if(exhibitorId != null) {
                if (googleMap != null)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10));
            } else if(markers.size() > 0) {
                // Build the camera update using the bounds and the padding.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 70);

                // Fit the camera to the bounds.
                if (googleMap != null)
                    googleMap.animateCamera(cu);
            }

            // If the map has gone since loading, no markers are added and markerIds stays empty.
            for (MarkerItem markerItem : markers) {
                if (googleMap != null)
                    markerIds.put(googleMap.addMarker(markerItem.options), markerItem.id);
            }
        }

        /**
         * Column indexes are found by name, and "lon" comes from the query's alias. The default
         * bitmap is resolved once per call with the same fallback rule as the exhibitor icon.
         */
        public List<MarkerItem> loadMarkers(android.database.Cursor current) {
            List<MarkerItem> markers = new ArrayList<>();

            int placeidColumn = current.getColumnIndex("id");
            int latitudeColumn = current.getColumnIndex("lat");
            int longitudeColumn = current.getColumnIndex("lon");
            int nameColumn = current.getColumnIndex("title");
            int markerColumn = current.getColumnIndex("marker");

            Bitmap bitmap = null;

            String navimarker = LocalizationUtil.getString("navigationMarker");

            if (StringUtil.isNullOrBlank(navimarker)) {
                bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
            } else {
                Drawable markerDrawable = ImageUtil.loadDrawable(navimarker);
                if(markerDrawable == null)
                    bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
                else
                    bitmap = ((BitmapDrawable) markerDrawable).getBitmap();
            }

            if (current.moveToFirst()) {
                do {
                    // In a do-while, continue jumps to moveToNext, so the loop still advances.
                    if(seenIds.contains(current.getString(placeidColumn)))
                        continue;

                    double latitude = current.getDouble(latitudeColumn);
                    double longitude = current.getDouble(longitudeColumn);
                    // When the place has no usable custom icon and this returns null, the default
                    // bitmap is used below.
                    Bitmap customBitmap = ImageUtil.loadBitmap(current.getString(markerColumn));
                    LatLng position = new LatLng(latitude, longitude);


                    if(customBitmap == null)
                        markers.add( new MarkerItem(current.getString(placeidColumn), new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap)).position(position).title(TitleFormatter.format(Html.fromHtml(current.getString(nameColumn)).toString())), position));
                    else
                        markers.add( new MarkerItem(current.getString(placeidColumn), new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(customBitmap)).position(position).title(TitleFormatter.format(Html.fromHtml(current.getString(nameColumn)).toString())), position));
                    // The id is recorded only after its marker is added, so later rows and later
                    // group queries in this run skip it.
                    seenIds.add(current.getString(placeidColumn));
                } while(current.moveToNext());
            }

            return markers;
        }

        /**
         * The options are passed to addMarker, the position feeds the camera bounds, and the id is
         * stored in markerIds.
         */
        public class MarkerItem {

            public String id;
            public MarkerOptions options;
            public LatLng position;

            public MarkerItem(String id, MarkerOptions options, LatLng latLng) {
                this.id = id;
                this.options = options;
                this.position = latLng;
            }
        }
    }

    /**
     * Hosts the map and links its lifecycle to the owning PlaceMapFragment. Clearing googleMap on
     * view destruction makes any task that starts afterwards poll until a new map is ready.
     */
    public static class MapHostFragment extends com.androidmapsextensions.SupportMapFragment {

        /**
         * Set only through create(). An instance made any other way keeps it null and never calls
         * initMap.
         */
        PlaceMapFragment fragment;

        public static MapHostFragment create(PlaceMapFragment fragment) {
            MapHostFragment mapHostFragment = new MapHostFragment();
            mapHostFragment.fragment = fragment;

            return mapHostFragment;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            if (fragment != null)
                fragment.initMap();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (fragment != null)
                fragment.googleMap = null;
        }
    }
}
