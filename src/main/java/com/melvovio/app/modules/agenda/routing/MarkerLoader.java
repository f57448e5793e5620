/*
 * A worker thread that builds every marker for one map from the local database: child maps,
 * exhibitors and sessions, in that order. The markers go into a list, and the listener receives
 * that list once, on this worker thread and not on the UI thread. Each marker gets the same
 * fragment and zoom, along with the names of the record fields that hold its coordinates.
 */
package com.melvovio.app.modules.agenda.routing;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class MarkerLoader extends Thread {

    private String mapId;
    private com.melvovio.app.BaseFragment fragment;
    private float zoom;
    private MarkersLoadedListener listener;
    private ArrayList<BaseMarker> markers = new ArrayList<>();

    public interface MarkersLoadedListener{
        void onMarkersLoaded(ArrayList<BaseMarker> markers);
    }

    /*
    MarkerLoader loads all kind of markers (session, exhibitor and map marker)
    listener => implements interface MarkersLoadedListener
    mapId => node id to search markers for
    zoom => passed on to every marker
     */
    public MarkerLoader(com.melvovio.app.BaseFragment fragment, MarkersLoadedListener listener, String mapId, String id, float zoom) {
        this.fragment = fragment;
        this.listener = listener;
        this.mapId = mapId;
        this.zoom = zoom;
    }

    @Override
    public void run() {
        super.run();

        // Child map records are added without a coordinate check.
        List<DataRecord> maps = DatabaseHelper.queryRows("map", "parentId", mapId);
        //get markers on map
        for (DataRecord map : maps) {
            markers.add(new MapMarker(fragment, map, "x", "y", zoom));
        }

        List<DataRecord> exhibitors = DatabaseHelper.queryRows("exhibitors", "mapid", mapId);
        //get exhibitormarkers on map
        for (DataRecord exhibitor : exhibitors) {
            BaseMarker exhibitorMarker = new ExhibitorMarker(fragment, exhibitor, "x1", "y1", zoom);
            // Exhibitors whose x or y ratio is zero are dropped, so they get no marker.
            if (exhibitorMarker.xRatio != 0 && exhibitorMarker.yRatio != 0)
                markers.add(exhibitorMarker);
        }

        // GROUP BY location keeps one session row per location, so a room with many sessions gets
        // one marker, and its dialog lists them all.
        List<DataRecord> sessions = DatabaseHelper.rawQueryAll(String.format("SELECT * FROM sessions WHERE mapid == '%1$s' GROUP BY location", mapId));
        //get sessionmarkers on map
        for (DataRecord session : sessions) {
            BaseMarker sessionMarker = new SessionMarker(fragment, session, "xpos", "ypos", zoom);
            if (sessionMarker.xRatio != 0 && sessionMarker.yRatio != 0)
                markers.add(sessionMarker);
        }

        // The listener is called even when the list is empty.
        if (listener != null)
            listener.onMarkersLoaded(markers);

    }
}
