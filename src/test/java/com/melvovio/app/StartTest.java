package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.modules.agenda.AgendaFragment2;
import com.melvovio.app.modules.attendeedetail.AttendeeListFragment;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.EventsLauncher;
import com.melvovio.app.modules.launcher.LauncherFragment2;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * Start-up (issue 6): from Splash, through the app and event download from the backend stand-in,
 * to the event launcher and its tiles, and from a tile (or a link) to its module screen.
 *
 * startReachesTheLauncherWithTheSeedTiles is also the start command of the README: run alone
 * with -Dseed=FILE it starts the app on that seed and prints each screen until the launcher shows
 * its tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void startDevice() {
        device = new Device(System.out);
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * The start command: Splash, the app and event download, then the event launcher with the
     * tiles of the seed event (with several events, the event list).
     */
    @Test
    public void startReachesTheLauncherWithTheSeedTiles() throws Exception {
        backend = TestBackend.start(System.getProperty("seed", TestBackend.SEED));
        List<String> expected = tilesOfTheSeed();

        device.launch(Splash.class);
        assertTrue("the start-up check ran and refused this build", TestTCApplication.exitRefused);
        device.runUntil("the launcher showing " + expected,
                () -> device.top() instanceof BaseLauncher && device.texts().containsAll(expected));
    }

    /** The launcher's tile titles take the colour of the appearance the app asks the server for. */
    @Test
    public void theLauncherShowsTheServersAppearance() throws Exception {
        backend = TestBackend.start(TestBackend.SEED);
        backend.put("appearance", new JSONObject().put("id", "9001").put("appid", "300000470")
                .put("controlname", "launcherTextColor").put("value", "c0392b"));

        int red = Color.parseColor("#c0392b");
        device.launch(Splash.class);
        device.runUntil("the launcher tiles", () -> device.top() instanceof TileLauncher && device.findText("Agenda") != null);
        // the appearance arrives in the background; tiles drawn before it keep the default colour
        device.runUntil("the server's colour", () -> LocalizationUtil.getEventInt("launcherTextColor") == red);
        device.launch(Splash.class);
        device.runUntil("the server's colour on the tiles", () -> device.findText("Agenda") != null
                && ((TextView) device.findText("Agenda")).getCurrentTextColor() == red);
        assertEquals("300000470", backend.received("appearance/get").get(0).param("appid"));
    }

    @Test
    public void aTileOpensItsModuleScreen() throws Exception {
        backend = TestBackend.start(TestBackend.SEED);
        device.launch(Splash.class);
        TileLauncher launcher = device.runUntilOnTop(TileLauncher.class);
        device.runUntil("the launcher tiles", () -> device.findText("Agenda") != null);
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.contentbox1) instanceof LauncherFragment2);

        device.tap(device.findText("Agenda"));
        BaseActivity module = device.runUntilOnTop(BaseActivity.class);
        Fragment screen = module.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        assertTrue(String.valueOf(screen), screen instanceof AgendaFragment2);
    }

    @Test
    public void aLinkOpensTheModuleOfItsLauncher() throws Exception {
        backend = TestBackend.start(TestBackend.SEED);
        device.launch(Splash.class);
        device.runUntilOnTop(TileLauncher.class);
        device.backOutOfApp();

        device.open(new Intent(Intent.ACTION_VIEW, Uri.parse("loopdevents://launcherid:2102"))
                .setClass(RuntimeEnvironment.getApplication(), Splash.class));
        BaseActivity module = device.runUntilOnTop(BaseActivity.class);
        Fragment screen = module.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        assertTrue(String.valueOf(screen), screen instanceof AttendeeListFragment);
    }

    @Test
    public void severalEventsShowTheEventListFirst() throws Exception {
        backend = TestBackend.start(TestBackend.SEED);
        backend.put("events", new JSONObject().put("id", "1002").put("appid", "300000470")
                .put("name", "Green Cities Forum").put("launcherview", "tile"));
        backend.put("launchers", new JSONObject().put("id", "2105").put("eventid", "1002")
                .put("moduletypeid", "1").put("title", "News").put("icon", "news.png").put("order_value", "1"));

        device.launch(Splash.class);
        device.runUntilOnTop(EventsLauncher.class);
        device.runUntil("the event list", () -> device.findText("Green Cities Forum") != null);
        assertNotNull(device.findText("Future of Work Summit"));

        device.tap(device.findText("Green Cities Forum"));
        device.runUntilOnTop(TileLauncher.class);
        device.runUntil("the tiles of the chosen event", () -> device.findText("News") != null);
        assertEquals(null, device.findText("Agenda"));
    }

    /**
     * The titles the launcher shows for the seed: the visible tiles of its event or, with several
     * events, the event names.
     */
    private List<String> tilesOfTheSeed() {
        List<String> titles = new ArrayList<>();
        List<JSONObject> events = backend.rows("events", "appid", RuntimeEnvironment.getApplication().getString(R.string.appId));
        if (events.size() != 1) {
            for (JSONObject event : events) {
                titles.add(event.optString("name"));
            }
            return titles;
        }
        for (JSONObject launcher : backend.rows("launchers", "eventid", events.get(0).optString("id"))) {
            if (!"0".equals(launcher.optString("visible")) && launcher.optString("reg_roles").isEmpty()) {
                titles.add(launcher.optString("title"));
            }
        }
        return titles;
    }
}
