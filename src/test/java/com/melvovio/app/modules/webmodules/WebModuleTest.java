package com.melvovio.app.modules.webmodules;

import static com.melvovio.app.modules.checkin.CheckinTest.openTile;
import static com.melvovio.app.modules.checkin.CheckinTest.screen;
import static com.melvovio.app.modules.checkin.CheckinTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import com.melvovio.app.Device;
import com.melvovio.app.Splash;
import com.melvovio.app.modules.agenda.AgendaSeed;
import com.melvovio.app.modules.checkin.CheckinTest;
import com.melvovio.app.modules.help.HelpFragment;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.modules.leadscanner.LeadScanFragment;
import com.melvovio.app.modules.sessiondetail.SessionDetailFragment;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/**
 * Web pages and help screens (issue 24), on the agenda and staff seeds: a web tile of the launcher
 * with its page and the app links in it, and the help the lead scanner opens. Robolectric's WebView
 * loads no page, so a link of the page is handed to the web view's client as the WebView does on a
 * tap.
 */
@RunWith(RobolectricTestRunner.class)
public class WebModuleTest {

    private static final File PAGE = new File("src/test/resources/seed/venue.html");

    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = AgendaSeed.start();
        backend.put("app", backend.rows("app", "id", "300000470").get(0).put("cookiedomain", "melvovio.example"));
        backend.put("launchers", new JSONObject().put("id", "2120").put("eventid", "1001").put("moduletypeid", "0")
                .put("title", "Venue guide").put("icon", "web.png").put("mobileurl", PAGE.toURI().toString()));
        device = new Device(System.out);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aWebTileLoadsItsPageAndAPathLinkOpensTheScreenItNames() throws Exception {
        device.launch(Splash.class);
        device.runUntilOnTop(TileLauncher.class);
        device.runUntil("the launcher tiles", () -> device.findText("Venue guide") != null);
        device.tap(device.findText("Venue guide"));
        device.runUntil("the web tile", () -> screen(device) instanceof WebModuleFragment);
        WebView web = device.top().findViewById(R.id.webview);
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(PAGE.toURI() + "?lang="));

        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(PAGE.toPath()), "UTF-8"));
        assertTrue(link.find());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        device.runUntil("the session of the link", () -> screen(device) instanceof SessionDetailFragment
                && device.findText("Opening Keynote") != null);
    }

    @Test
    public void theLeadScannersHelpShowsTheScanningTips() throws Exception {
        backend.seedFile(CheckinTest.STAFF_SEED);
        signIn("sam@example.com", "1001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openTile(device, "2111");
        device.tap(device.top().findViewById(R.id.add_button));
        device.runUntil("the scanner", () -> screen(device) instanceof LeadScanFragment);

        device.tapMenu(65);
        device.runUntil("the help", () -> screen(device) instanceof HelpFragment);
        assertTrue(device.texts().containsAll(Arrays.asList("leadtracking_label_explain_reflection_title",
                "leadtracking_label_explain_manual_input_text")));
        // one help screen opens: back returns to the scanner
        device.top().onBackPressed();
        device.settle();
        assertEquals(LeadScanFragment.class, screen(device).getClass());
    }
}
