package com.melvovio.app.modules.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ApiResponseParser;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/**
 * Check-in (issue 30): from the check-in tile to the event's counters and the badge scanner, on
 * the staff seed. The camera can't run here, so the tests hand decoded codes to the scanner
 * screen the way its scanner view does.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

    /** The staff seed (staff account, module tiles, registrants with badges, hunt items). */
    public static final String STAFF_SEED = "src/test/resources/seed/staff.json";

    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile(STAFF_SEED);
        device = new Device(System.out);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Signs in with a seed account and loads the event as Login does: the login is stored, and
     * getEvent's answer goes through ApiResponseParser.
     */
    public static void signIn(String login, String eventId) {
        Application app = RuntimeEnvironment.getApplication();
        EventManager.getInstance().setEventId(app, eventId);
        SessionStore.storeLogin(app, login, SessionStore.hashPassword(app, "summit-2031"), true, true);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", eventId));
        new ApiResponseParser(app).parseLoginResponse(ApiClient.postStream("getEvent", params, false), true);
    }

    /** Opens a launcher's module as a tile tap does (ActionBarTitles, then BaseActivity). */
    public static BaseActivity openTile(Device device, String launcherId) {
        Application app = RuntimeEnvironment.getApplication();
        Navigator.NavigationTarget target = ActionBarTitles.resolveLauncherTarget(app, launcherId);
        Intent intent = new Intent(app, BaseActivity.class).putExtras(target.intent)
                .putExtra("clazz", target.clazz).putExtra("title", target.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        return device.runUntilOnTop(BaseActivity.class);
    }

    /** The module screen of the activity on top. */
    public static Fragment screen(Device device) {
        return ((BaseActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    /** A code as the scanner view decodes it. */
    public static Result code(String text) {
        return new Result(text, null, null, BarcodeFormat.QR_CODE);
    }

    private String shown(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    /**
     * From the tile: the event target, its counters (with the offline switch shown, the registrants
     * downloaded first), and the scanner with its check-in tab.
     */
    private ScanTabsFragment openEventScanner() {
        signIn("sam@example.com", "1001");
        openTile(device, "2113");
        assertTrue(String.valueOf(screen(device)), screen(device) instanceof CheckinListFragment);
        device.tap(device.findText("Future of Work Summit"));
        device.runUntil("the event's counters", () -> screen(device) instanceof CheckinDetailFragment);
        assertEquals("0", shown(R.id.checkins_total));
        View offline = device.top().findViewById(R.id.offline_switch);
        if (offline.isShown()) {
            device.tap(offline);
            device.runUntil("the registrants downloaded", () -> offline.isEnabled() && !backend.received("registrant/downloadlist").isEmpty());
        }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        device.tap(device.top().findViewById(R.id.scan));
        device.runUntil("the scanner", () -> screen(device) instanceof ScanTabsFragment);
        return (ScanTabsFragment) screen(device);
    }

    @Test
    public void scanningABadgeChecksTheRegistrantInAndTheCounterRises() {
        ScanTabsFragment scanner = openEventScanner();
        scanner.handleResult(code("usr3202"));
        device.runUntil("the check-in", () -> !backend.received("checkin/checkinRegistrant").isEmpty());
        device.runUntil("the counter", () -> "1".equals(shown(R.id.checkins_total)));

        BackendServer.Request sent = backend.received("checkin/checkinRegistrant").get(0);
        assertEquals("usr3202", sent.param("scancode"));
        assertEquals("event", sent.param("parenttype"));
        assertEquals("1001", sent.param("parentid"));
        assertEquals("1", shown(R.id.checkins_in));
        assertTrue(device.texts().contains("LENA FISCHER CHECKIN_LABEL_CHECKED_IN"));

        device.tap(device.top().findViewById(R.id.checkins_in_ll));
        device.runUntil("the list of those in", () -> screen(device) instanceof CheckinListFragment2
                && device.findText("Lena Fischer") != null);
        assertEquals("1001", backend.received("checkin/currentlyInRegistrants").get(0).param("parentid"));
    }

    /** A second scan of a registrant who is in is answered as already checked in, not counted. */
    @Test
    public void aRepeatedScanShowsAlreadyCheckedInAndCountsOnce() {
        ScanTabsFragment scanner = openEventScanner();
        scanner.handleResult(code("usr3202"));
        device.runUntil("the counter", () -> "1".equals(shown(R.id.checkins_total)));
        scanner.handleResult(code("3202"));
        device.runUntil("the repeat", () -> device.texts().contains("LENA FISCHER CHECKIN_LABEL_ALREADYCHECKED_IN"));

        assertEquals(2, backend.received("checkin/checkinRegistrant").size());
        assertEquals(1, backend.rows("checkinlog").size());
        assertEquals("1", shown(R.id.checkins_total));
    }

    /** A code of no registrant is refused: the scanner says so and keeps no check-in. */
    @Test
    public void anUnknownBadgeIsRefused() {
        ScanTabsFragment scanner = openEventScanner();
        scanner.handleResult(code("usr9999"));
        device.runUntil("the refusal", () -> device.findText("checkin_label_invalid_code") != null);
        assertEquals(0, DatabaseHelper.countRows("checkins"));
        assertEquals("0", shown(R.id.checkins_total));
    }

    /**
     * Search by name finds a registrant, who is checked out from the result row; the row opens the
     * registrant's detail with e-mail address and seat. The scan shows the registrant's category.
     */
    @Test
    public void searchByNameFindsARegistrantChecksThemOutAndShowsTheirDetail() {
        openEventScanner().handleResult(code("usr3204"));
        device.runUntil("the check-in", () -> "1".equals(shown(R.id.checkins_in)));
        assertTrue(device.texts().contains("MIA CHEN CHECKIN_LABEL_CHECKED_IN\nVIP"));
        device.top().onBackPressed();
        device.runUntil("the event's counters", () -> screen(device) instanceof CheckinDetailFragment);
        device.tap(device.top().findViewById(R.id.search));
        device.runUntil("the search", () -> screen(device) instanceof CheckInSearchFragment);
        SearchView search = (SearchView) shadowOf(device.top()).getOptionsMenu().findItem(R.id.search).getActionView();
        search.setQuery("Chen", true);
        device.runUntil("the result", () -> device.findText("Mia Chen") != null);
        assertEquals("Chen", backend.received("registrant/checkinsearch").get(0).param("search"));
        assertEquals(null, device.findText("Lena Fischer"));

        View row = (View) device.findText("Mia Chen").getParent();
        while (row.findViewById(R.id.iv_check_out) == null) {
            row = (View) row.getParent();
        }
        device.tap(row.findViewById(R.id.iv_check_out));
        device.runUntil("the check-out", () -> !backend.received("checkin/checkoutRegistrant").isEmpty());
        device.runUntil("the counters", () -> "0".equals(shown(R.id.checkins_in)) && "1".equals(shown(R.id.checkins_out)));
        assertEquals("usr3204", backend.received("checkin/checkoutRegistrant").get(0).param("scancode"));

        device.tap(device.findText("Mia Chen"));
        device.runUntil("the detail", () -> screen(device) instanceof CheckInRegistrantDetailFragment);
        assertTrue(device.texts().toString(), device.texts().containsAll(Arrays.asList("Mia Chen", "mia@example.com",
                "MAIN HALL", "TABLE 4", "12")));
    }

    /**
     * After the download, the check-in screens go on without a network and say so; check-ins made
     * then are kept and sent when the network returns.
     */
    @Test
    public void offlineCheckinsAreSentWhenTheNetworkReturns() throws Exception {
        backend.put("checkinsettings", new JSONObject(backend.rows("checkinsettings").get(0).toString()).put("supportofflinebehaviour", "1"));
        ScanTabsFragment scanner = openEventScanner();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.runUntil("the no-internet notice", () -> device.findText("checkin_label_no_internet") != null);

        scanner.handleResult(code("usr3202"));
        device.runUntil("the local check-in", () -> device.texts().contains("LENA FISCHER CHECKIN_LABEL_CHECKED_IN"));
        assertEquals(1, DatabaseHelper.countRowsWhere("checkins", "synced", "0"));
        assertTrue(backend.received("checkin/checkinRegistrant").isEmpty());

        shadowOf(network).setActiveNetworkInfo(connected);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.runUntil("the sync", () -> DatabaseHelper.countRowsWhere("checkins", "synced", "0") == 0);
        assertEquals(1, backend.rows("checkinlog").size());
        assertEquals("usr3202", backend.rows("checkinlog").get(0).optString("scancode"));
        device.runUntil("the counter", () -> "1".equals(shown(R.id.checkins_total)));
    }

    /**
     * The check-out tab asks once: "no" stays on check-in, "yes" goes on. Offline, a check-out is
     * kept there also when the event limits late check-ins.
     */
    @Test
    public void theCheckOutTabAsksOnceAndKeepsOfflineCheckOuts() throws Exception {
        backend.put("checkinsettings", new JSONObject(backend.rows("checkinsettings").get(0).toString())
                .put("supportofflinebehaviour", "1").put("sessionlastallowedcheckinpercentage", "80"));
        ScanTabsFragment scanner = openEventScanner();
        ViewPager pager = device.top().findViewById(R.id.pager);
        device.tap(device.findText("checkin_label_check_out"));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        device.tap(device.findText("general_alert_button_no"));
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

        device.tap(device.findText("checkin_label_check_out"));
        device.tap(device.findText("general_alert_button_yes"));
        assertEquals(1, pager.getCurrentItem());
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        scanner.handleResult(code("usr3202"));
        device.runUntil("the local check-out", () -> DatabaseHelper.countRowsWhere("checkins", "action", "checkout") == 1);
    }

    /** Today's bounds of the offline count are the event's day in UTC, the stored timestamps' zone. */
    @Test
    public void theEventsMidnightIsComparedInUtc() {
        signIn("sam@example.com", "1001");
        ContentValues zone = new ContentValues();
        zone.put("timezone", "Asia/Tokyo");
        DatabaseHelper.updateWhere("events", zone, null);
        assertEquals("2031-05-11 15:00:00", TimeFormatter.convertToTimezone("1001", "2031-05-12 00:00:00"));
    }

    /** A session of the day pages opens its check-in under the session's name. */
    @Test
    public void aSessionOfTheDayPagesOpensItsCheckinUnderItsName() throws Exception {
        backend.seed("{\"launchers\": [{\"id\": \"2101\", \"eventid\": \"1001\", \"moduletypeid\": \"10\","
                + " \"title\": \"Sessions\"}]}");
        signIn("sam@example.com", "1001");
        openTile(device, "2113");
        device.tap(device.findText("Sessions"));
        device.runUntil("the day pages", () -> screen(device) instanceof SessionDaysFragment
                && device.findText("Robotics keynote") != null);
        device.tap(device.findText("Robotics keynote"));
        device.runUntil("the session's check-in", () -> screen(device) instanceof CheckinDetailFragment);
        assertEquals("Robotics keynote", ((BaseActivity) device.top()).getSupportActionBar().getTitle());
        assertEquals("4401", screen(device).getArguments().getString("parentid"));
    }

    /** With self-service session check-in, the session detail offers to check in. */
    @Test
    public void theSessionDetailOffersSelfServiceCheckin() {
        signIn("sam@example.com", "1001");
        openTile(device, "2101");
        device.runUntil("the agenda", () -> device.findText("Robotics keynote") != null);
        device.tap(device.findText("Robotics keynote"));
        device.runUntil("the check-in cell", () -> device.findText("checkin_label_check_in") != null);
    }
}
