package com.melvovio.app.modules.exhibitorlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.Splash;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.PeopleApp;
import com.melvovio.app.modules.catalog.CatalogDetailFragment;
import com.melvovio.app.modules.exhibitor.ExhibitorDetailFragment;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import backend.BackendServer;

/**
 * Exhibitors, sponsors and catalog (issue 15): their tiles, details, category drill-down and the
 * no-content view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PeopleApp.NavigateUp.class)
public class ExhibitorsTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(PeopleApp.SEED);
        device = new Device(System.out);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void exhibitorsTileListsTheExhibitorsAndARowOpensTheDetail() {
        PeopleApp.start(device, null);
        ExhibitorsFragment list = (ExhibitorsFragment) PeopleApp.open(device, "Exhibitors");
        assertEquals(Arrays.asList("Acme Robotics", "Brightline", "Gold Partner Bank"), PeopleApp.rows(list));

        assertTrue(PeopleApp.open(device, "Acme Robotics") instanceof ExhibitorDetailFragment);
        assertTrue(device.texts().toString(), device.texts().containsAll(Arrays.asList("Acme Robotics", "A12",
                "Robots for the office.", "Hardware", "North hall")));
    }

    @Test
    public void sponsorsAndCatalogTilesShowTheirRows() {
        PeopleApp.start(device, null);
        assertEquals(Collections.singletonList("Gold Partner Bank"), PeopleApp.rows(PeopleApp.open(device, "Sponsors")));
        device.top().onBackPressed();
        device.settle();

        assertEquals(Collections.singletonList("Desk robot"), PeopleApp.rows(PeopleApp.open(device, "Catalog")));
        assertTrue(PeopleApp.open(device, "Desk robot") instanceof CatalogDetailFragment);
        assertTrue(device.texts().containsAll(Arrays.asList("Desk robot", "A robot for each desk.")));
    }

    @Test
    public void categoryNarrowsTheListUntilTheFiltersAreCleared() {
        PeopleApp.start(device, null);
        PeopleApp.open(device, "Exhibitors");
        device.tapMenu(0);
        assertEquals(Arrays.asList("Software", "Hardware"), PeopleApp.rows(PeopleApp.content(device)));

        device.tap(device.findText("Software"));
        device.tapMenu(64);
        assertEquals(Collections.singletonList("Brightline"), PeopleApp.rows(PeopleApp.content(device)));
        device.tapMenu(2);
        assertEquals(3, PeopleApp.rows(PeopleApp.content(device)).size());
    }

    @Test
    public void groupLinkListsTheGroupsContent() {
        PeopleApp.start(device, null);
        device.backOutOfApp();
        device.open(new Intent(Intent.ACTION_VIEW, Uri.parse("loopdevents://launcherid:2106/groupid:9201"))
                .setClass(RuntimeEnvironment.getApplication(), Splash.class));
        device.runUntilOnTop(BaseActivity.class);
        assertEquals(Arrays.asList("Software", "Hardware"), PeopleApp.rows(PeopleApp.content(device)));
        assertEquals(Collections.singletonList("Acme Robotics"), PeopleApp.rows(PeopleApp.open(device, "Hardware")));
    }

    @Test
    public void contentLinkOpensTheCatalogItem() {
        PeopleApp.start(device, null);
        // the launcher follows the link a notification brings (a catalog item of the catalog tile)
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), TileLauncher.class)
                .putExtra("linktomodule", "/launcherId:2108/detailId:9001").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.runUntil("the catalog item", () -> device.findText("A robot for each desk.") != null);
        assertTrue(PeopleApp.content(device) instanceof ExhibitorsFragment);
    }

    @Test
    public void emptyListShowsTheNoContentView() throws Exception {
        backend.put("launchers", new JSONObject("{id: 2114, eventid: 1001, moduletypeid: 15, title: Brochures, icon: b.png, groupid: 9204}"));
        PeopleApp.start(device, null);
        PeopleApp.open(device, "Brochures");
        assertEquals(View.VISIBLE, device.top().findViewById(R.id.emptycontainer).getVisibility());
        assertTrue(device.texts().contains("catalog_label_no_items"));
    }
}
