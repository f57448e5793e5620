package com.melvovio.app.modules.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.routing.BaseMarker;
import com.melvovio.app.modules.agenda.routing.LabeledValue;
import com.melvovio.app.modules.agenda.routing.MarkerLoader;
import com.melvovio.app.modules.agenda.routing.NextFloorplanMarker;
import com.melvovio.app.modules.agenda.routing.RoutingGraph;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The indoor floorplan (launcher types 5 and 72, "mapClassName"/"floorPlanClassName"): the image of
 * one map (the "mapid" argument, else the event's top map) fitted to the screen width, with the
 * markers MarkerLoader finds on it (sub-maps, exhibitors, session locations), which follow pinch
 * zoom and drag. A route between two routing points (the "startId"/"endId" arguments, or the
 * points nearest to the two markers chosen in the route picker) is drawn with the shortest path of
 * RoutingGraph; where it goes on on another map, a marker leads there with the same route.
 * Marker coordinates are image pixels, so the markers get an image width of 1.
 */
public class FloorplanFragment extends BaseFragment implements MarkerLoader.MarkersLoadedListener {

    private String mapId;
    private String eventId;
    private String startId;
    private String endId;
    private String sessionId;
    private Bitmap mapImage;
    private final Matrix matrix = new Matrix();
    private final ArrayList<BaseMarker> markers = new ArrayList<>();
    private final ArrayList<BaseMarker> routeMarkers = new ArrayList<>();
    private RoutingGraph routingGraph;

    private ImageView imageView;
    private com.melvovio.app.views.PathDrawer pathDrawer;
    private ViewGroup markerLayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_floorplan, container, false);
        imageView = (ImageView) rootView.findViewById(R.id.image);
        pathDrawer = (com.melvovio.app.views.PathDrawer) rootView.findViewById(R.id.pathdrawer);
        markerLayer = (ViewGroup) rootView.findViewById(R.id.markerscontainer);

        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        eventId = args.getString("eventid", EventManager.getInstance().getEventId());
        mapId = args.getString("mapid");
        startId = args.getString("startId");
        endId = args.getString("endId");
        sessionId = args.getString("sessionid");

        if (StringUtil.isNullOrBlank(mapId)) {
            List<DataRecord> topMaps = DatabaseHelper.rawQueryRows("SELECT * FROM map WHERE eventid == ? AND IFNULL(parentId, '') IN ('', '0') ORDER BY id",
                    new String[]{String.valueOf(eventId)});
            if (topMaps.size() > 0)
                mapId = topMaps.get(0).getText("id", false);
        }
        Tracker.trackScreen(this, Tracker.buildScreenName("72", "detail", mapId));

        DataRecord map = DatabaseHelper.getFirstRow("map", "id", mapId);
        if (!map.hasValue("imageurl")) {
            TextView empty = (TextView) rootView.findViewById(R.id.empty);
            empty.setText(LocalizationUtil.getStringFromDb("info_label_no_items"));
            empty.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.routepicker).setVisibility(View.GONE);
            return rootView;
        }

        setUpRoutePicker();
        setUpGestures();
        ImageUtil.loadBitmapAsync(map.getText("imageurl", false), new ImageUtil.BitmapCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (bitmap == null || getActivity() == null) {
                    AppConfig.DebugLog.log("Floorplan", "No image for map " + mapId);
                    return;
                }
                mapImage = bitmap;
                imageView.setImageBitmap(bitmap);
                // The view is measured by then, so the image can be fitted to its width.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        fitImage();
                        new MarkerLoader(FloorplanFragment.this, FloorplanFragment.this, mapId, null, 1f).start();
                        if (startId != null && endId != null)
                            showRoute();
                    }
                });
            }
        });
        return rootView;
    }

    /**
     * Fits the image to the view width; with a session the view is centred on its location.
     */
    private void fitImage() {
        float scale = imageView.getWidth() > 0 ? (float) imageView.getWidth() / mapImage.getWidth() : 1f;
        matrix.setScale(scale, scale);
        DataRecord session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
        if (session.hasValue("xpos") && session.hasValue("ypos")) {
            try {
                float x = Float.parseFloat(session.getText("xpos", false)) * scale;
                float y = Float.parseFloat(session.getText("ypos", false)) * scale;
                matrix.postTranslate(imageView.getWidth() / 2f - x, imageView.getHeight() / 2f - y);
            } catch (NumberFormatException e) {
                // A location that is not a number leaves the image at its origin.
            }
        }
        pathDrawer.setinitScale(1f);
        applyMatrix();
    }

    private void applyMatrix() {
        imageView.setImageMatrix(matrix);
        pathDrawer.setMatrix(matrix);
        for (BaseMarker marker : markers) {
            if (marker.markerView != null)
                marker.positionOnMap(matrix);
        }
        for (BaseMarker marker : routeMarkers) {
            if (marker.markerView != null)
                marker.positionOnMap(matrix);
        }
    }

    private void setUpGestures() {
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        markerLayer.setOnTouchListener(new View.OnTouchListener() {
            private float lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    lastX = event.getX();
                    lastY = event.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    applyMatrix();
                }
                return true;
            }
        });
    }

    /**
     * Called on the loader's thread; the markers are added on the UI thread. Markers without a tap
     * action of their own (sub-maps) are selected by a tap.
     */
    @Override
    public void onMarkersLoaded(final ArrayList<BaseMarker> loaded) {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getView() == null)
                    return;
                for (final BaseMarker marker : loaded) {
                    marker.addToGroup(markerLayer, mapImage, matrix);
                    if (marker.markerView != null && !(marker instanceof View.OnClickListener)) {
                        marker.markerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                marker.onSelected();
                            }
                        });
                    }
                    markers.add(marker);
                }
            }
        });
    }

    private void setUpRoutePicker() {
        View.OnClickListener pick = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (markers.isEmpty())
                    return;
                String[] labels = new String[markers.size()];
                for (int i = 0; i < markers.size(); i++)
                    labels[i] = markers.get(i).contentDescription;
                new AlertDialog.Builder(getActivity()).setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chooseRouteEnd(v.getId() == R.id.routeacontainer, markers.get(which));
                    }
                }).show();
            }
        };
        rootView.findViewById(R.id.routeacontainer).setOnClickListener(pick);
        rootView.findViewById(R.id.routebcontainer).setOnClickListener(pick);
        ((TextView) rootView.findViewById(R.id.routeacontainer)).setText("A");
        ((TextView) rootView.findViewById(R.id.routebcontainer)).setText("B");
    }

    /**
     * Sets one end of the route to the routing point of this map nearest to the marker, and shows
     * the route once both ends are known.
     */
    private void chooseRouteEnd(boolean start, BaseMarker marker) {
        LabeledValue nearest = null;
        for (DataRecord point : DatabaseHelper.queryRows("indoor_routing_points", "mapid", mapId)) {
            try {
                float distance = marker.distanceTo(Float.parseFloat(point.getText("x", false)), Float.parseFloat(point.getText("y", false)));
                if (nearest == null || distance < nearest.value)
                    nearest = new LabeledValue(distance, point.getText("id", false));
            } catch (Exception e) {
                // A point without coordinates can't be the nearest.
            }
        }
        if (nearest == null)
            return;

        TextView label = (TextView) rootView.findViewById(start ? R.id.routeacontainer : R.id.routebcontainer);
        label.setText((start ? "A: " : "B: ") + marker.contentDescription);
        if (start)
            startId = nearest.label;
        else
            endId = nearest.label;
        if (startId != null && endId != null)
            showRoute();
    }

    private void showRoute() {
        if (routingGraph == null)
            routingGraph = new RoutingGraph(mapId, eventId);
        if (!routingGraph.isLoaded()) {
            routingGraph.loadPaths(getActivity(), new RoutingGraph.RoutingCallback() {
                @Override
                public void onLoaded() {
                    if (getView() != null)
                        showRoute();
                }
            });
            return;
        }

        for (BaseMarker marker : routeMarkers)
            marker.removeView2();
        routeMarkers.clear();

        RoutingGraph.RoutingPoint start = routingPoint(startId);
        RoutingGraph.RoutingPoint end = routingPoint(endId);
        if (start == null || end == null)
            return;
        routingGraph.computeShortestPaths(start);
        LinkedList<RoutingGraph.RoutingPoint> route = routingGraph.buildPath(end);
        if (route == null) {
            pathDrawer.setData(null, mapId);
            return;
        }
        pathDrawer.setData(route, mapId);

        // Where the route leaves this map, a marker leads to the map it goes on to.
        for (int i = 0; i + 1 < route.size(); i++) {
            RoutingGraph.RoutingPoint point = route.get(i);
            RoutingGraph.RoutingPoint next = route.get(i + 1);
            if (mapId.equals(point.mapId) && !mapId.equals(next.mapId)) {
                BaseMarker marker = new NextFloorplanMarker(this, point.posX, point.posY, 1f, next.mapId, eventId, startId, endId);
                marker.addToGroup(markerLayer, mapImage, matrix);
                routeMarkers.add(marker);
            }
        }
    }

    private RoutingGraph.RoutingPoint routingPoint(String pointId) {
        DataRecord point = DatabaseHelper.getFirstRow("indoor_routing_points", "id", pointId);
        if (!point.hasValue("id"))
            return null;
        try {
            return new RoutingGraph.RoutingPoint(point.getText("id", false), point.getText("mapid", false),
                    point.getText("x", false), point.getText("y", false));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
