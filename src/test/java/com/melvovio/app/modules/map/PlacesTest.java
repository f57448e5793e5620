package com.melvovio.app.modules.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.agenda.AgendaSeed;
import com.melvovio.app.modules.agenda.routing.RoutingGraph;
import com.melvovio.app.views.PathDrawer;
import com.melvovio.mkusapp300000470.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * Places and the floorplan (issue 16): the places tile with its list and map tabs, the place
 * detail, the category filter, and the floorplan's shortest route between two markers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PlacesTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void loadEvent() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile("src/test/resources/seed/places.json");
        device = new Device(System.out);
        AgendaSeed.loadEvent();
    }

    @After
    public void stopBackend() {
        backend.stop();
        ShadowPausedAsyncTask.reset();
    }

    private Activity openPlaces() {
        Activity places = AgendaSeed.openTile(device, "2501");
        device.runUntil("the places", () -> device.findText("Harbour Hotel") != null);
        return places;
    }

    @Test
    public void theTileListsTheSeedPlacesAndARowOpensTheDetail() {
        Activity places = openPlaces();
        assertNotNull(device.findText("Central Station"));
        assertNotNull(device.findText("Station Square 1"));

        device.tap(device.findText("Harbour Hotel"));
        device.runUntil("the place detail", () -> device.top() != places && device.findText("Quay 7") != null);
        assertTrue(device.screen(), device.texts().contains("Rooms for speakers."));
    }

    @Test
    public void theFilterNarrowsTheListByGroup() {
        // The map tab's marker task waits for a map, which can't start here (no Play services):
        // it waits on a thread of its own instead of AsyncTask's shared queue.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            thread.start();
        });
        Activity places = openPlaces();
        device.tapMenu(41);
        device.runUntil("the categories", () -> device.findText("Hotels") != null);
        assertNotNull(device.findText("Transport"));
        device.tap(device.findText("Hotels"));
        device.tapMenu(64);

        device.runUntil("the hotels", () -> device.top() == places && device.findText("Central Station") == null);
        assertNotNull(device.findText("Harbour Hotel"));
    }

    @Test
    public void theRoutingGraphFindsTheShortestPathAndNoneToAPointNoPathReaches() {
        RoutingGraph graph = new RoutingGraph("2701", AgendaSeed.EVENT);
        graph.loadPaths(Robolectric.buildActivity(FragmentActivity.class).setup().get(), () -> { });
        device.runUntil("the paths", graph::isLoaded);

        graph.computeShortestPaths(new RoutingGraph.RoutingPoint("2731", "2701", "10", "10"));
        List<String> route = new ArrayList<>();
        for (RoutingGraph.RoutingPoint point : graph.buildPath(new RoutingGraph.RoutingPoint("2733", "2701", "90", "80"))) {
            route.add(point.pointId);
        }
        assertEquals(List.of("2731", "2732", "2733"), route);
        assertNull(graph.buildPath(new RoutingGraph.RoutingPoint("2735", "2701", "95", "5")));
    }

    @Test
    public void theFloorplanDrawsTheRouteBetweenTheTwoChosenMarkers() {
        Activity floorplan = AgendaSeed.openTile(device, "2502");
        device.runUntil("the markers", () -> device.findText("Coffee corner") != null);
        chooseEnd(floorplan, R.id.routeacontainer, "WorkLab booth");
        chooseEnd(floorplan, R.id.routebcontainer, "Coffee corner");

        PathDrawer drawer = floorplan.findViewById(R.id.pathdrawer);
        device.runUntil("the route", () -> !drawn(drawer).isEmpty());
        float[] matrix = new float[9];
        ((ImageView) floorplan.findViewById(R.id.image)).getImageMatrix().getValues(matrix);
        List<String> expected = new ArrayList<>();
        for (int[] point : new int[][]{{10, 10}, {50, 10}, {90, 80}}) {
            expected.add((point[0] * matrix[0] + matrix[2]) + "," + (point[1] * matrix[4] + matrix[5]));
        }
        assertEquals(expected, drawn(drawer));
    }

    /** Taps one end of the route picker and chooses the marker in the dialog it opens. */
    private void chooseEnd(Activity floorplan, int end, String marker) {
        device.tap(floorplan.findViewById(end));
        device.tap(device.findText(marker));
    }

    /** The points of the line the drawer draws, in order, as "x,y". */
    private static List<String> drawn(PathDrawer drawer) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        drawer.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> points = new ArrayList<>();
        if (shadow.getPathPaintHistoryCount() == 0) {
            return points;
        }
        ShadowLegacyPath path = Shadow.extract(shadow.getDrawnPath(0));
        for (ShadowPath.Point point : path.getPoints()) {
            String xy = point.getX() + "," + point.getY();
            if (points.isEmpty() || !points.get(points.size() - 1).equals(xy)) {
                points.add(xy);
            }
        }
        return points;
    }
}
