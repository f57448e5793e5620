package com.melvovio.app.modules.leadscanner;

import static com.melvovio.app.modules.checkin.CheckinTest.code;
import static com.melvovio.app.modules.checkin.CheckinTest.openTile;
import static com.melvovio.app.modules.checkin.CheckinTest.screen;
import static com.melvovio.app.modules.checkin.CheckinTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.checkin.CheckinTest;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendServer;

/**
 * Lead scanner (issue 31): from the lead scanner tile to the scanner and back to the lead list, on
 * the staff seed. Decoded codes are handed to the scanner screen as its scanner view does.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadScannerTest {

    private static final String VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Rita Gomez\r\nORG:Acme Robotics\r\n"
            + "TITLE:CTO\r\nEMAIL:rita@acme.example\r\nEND:VCARD\r\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile(CheckinTest.STAFF_SEED);
        device = new Device(System.out);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The lead list of the tile, after its first sync. */
    private LeadTrackingFragment openLeads() {
        // the sync ends with its launcher update, after it has replaced the synced leads
        AtomicBoolean synced = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced.compareAndSet(false, "91".equals(intent.getStringExtra("MODULE_TYPE_ID")));
            }
        }, new IntentFilter(app.getPackageName() + "ACTION_UPDATE_LAUNCHER"));
        signIn("sam@example.com", "1001");
        openTile(device, "2111");
        assertTrue(String.valueOf(screen(device)), screen(device) instanceof LeadTrackingFragment);
        device.runUntil("the first sync", synced::get);
        return (LeadTrackingFragment) screen(device);
    }

    /** Scans the codes one after the other, then goes back to the lead list. */
    private void scan(String... codes) {
        device.tap(device.top().findViewById(R.id.add_button));
        device.runUntil("the scanner", () -> screen(device) instanceof LeadScanFragment);
        LeadScanFragment scanner = (LeadScanFragment) screen(device);
        for (String text : codes) {
            int before = DatabaseHelper.countRows("leads");
            scanner.handleResult(code(text));
            // a scan while the last one is still being added is dropped
            device.runUntil("the lead of " + text, () -> DatabaseHelper.countRows("leads") > before
                    && !BackgroundTaskUtil.isTaskRunning("TASK_ID_LEAD_ADD"));
        }
        device.top().onBackPressed();
        device.runUntil("the lead list", () -> screen(device) instanceof LeadTrackingFragment);
    }

    @Test
    public void scanningABadgeAddsTheLeadToTheList() {
        openLeads();
        scan("usr3202");
        device.runUntil("the lead", () -> device.findText("Lena Fischer") != null);
        assertTrue(device.texts().contains("Northwind"));

        BackendServer.Request sent = backend.received("lead/add").get(0);
        assertEquals("usr3202", sent.param("leadcode"));
        assertEquals("3201", sent.param("userid"));
        assertEquals("3202", backend.rows("leadlog").get(0).optString("scannedregistrantid"));
    }

    /** A vCard code is listed by its name and company, and opens as a card. */
    @Test
    public void aScannedVCardShowsItsNameAndCompany() {
        openLeads();
        scan(VCARD);
        device.runUntil("the card's lead", () -> device.texts().contains("Rita Gomez"));
        assertTrue(device.texts().contains("Acme Robotics"));

        device.tap(((ListView) device.top().findViewById(android.R.id.list)).getChildAt(0));
        device.runUntil("the card", () -> screen(device) instanceof AttendeeDetailFragment);
        assertEquals(Arrays.asList("RG", "Rita Gomez"), device.texts().subList(0, 2));
        assertTrue(device.texts().get(2), device.texts().get(2).matches("CTO ?, Acme Robotics"));
    }

    /** A code scanned before is refused as already scanned, and not sent again. */
    @Test
    public void aCodeScannedTwiceIsRefused() {
        openLeads();
        device.tap(device.top().findViewById(R.id.add_button));
        device.runUntil("the scanner", () -> screen(device) instanceof LeadScanFragment);
        LeadScanFragment scanner = (LeadScanFragment) screen(device);
        scanner.handleResult(code("usr3204"));
        device.runUntil("the lead", () -> DatabaseHelper.countRowsWhere("leads", "synced", "1") == 1);
        scanner.handleResult(code("3204"));
        device.runUntil("the refusal", () -> device.findText("leadtracking_label_already_scanned") != null);
        assertEquals(1, backend.received("lead/add").size());
        assertEquals(1, DatabaseHelper.countRows("leads"));
    }

    /**
     * Leads scanned without a network wait as unsynced (the tile's badge counts them); the sync the
     * mail button asks for sends them, and the badge drops.
     */
    @Test
    public void syncingSendsUnsyncedLeadsAndTheBadgeDrops() {
        openLeads();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        scan("usr3202", "usr3205");
        assertEquals("2", ActionBarTitles.getBadgeText(app, "91"));
        assertTrue(backend.received("lead/add").isEmpty());

        shadowOf(network).setActiveNetworkInfo(connected);
        device.tap(device.top().findViewById(R.id.email_button));
        Dialog confirm = ShadowDialog.getLatestDialog();
        device.tap(confirm.findViewById(R.id.bt_positive));
        device.runUntil("the sync", () -> ActionBarTitles.getBadgeText(app, "91") == null);
        assertEquals(2, backend.received("lead/add").size());
        assertEquals(2, backend.rows("leadlog").size());
        device.runUntil("the synced list", () -> device.findText("Tom Weber") != null);
    }

    /** A lead the server refuses waits in the list through a sync, and the badge still counts it. */
    @Test
    public void aLeadTheServerRefusesStaysAfterASync() {
        openLeads();
        backend.on("lead/add", request -> BackendServer.error(500, "Lead not saved"));
        scan("usr3202");
        assertEquals("1", ActionBarTitles.getBadgeText(app, "91"));

        device.tap(device.top().findViewById(R.id.email_button));
        device.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_positive));
        Dialog progress = ShadowDialog.getLatestDialog();
        device.runUntil("the sync", () -> !progress.isShowing());
        assertEquals(2, backend.received("lead/add").size());
        assertTrue(String.valueOf(device.texts()), device.texts().contains("usr3202"));
        assertEquals("1", ActionBarTitles.getBadgeText(app, "91"));
    }

    /** Mailing the leads asks for an address once, keeps it, and sends the request. */
    @Test
    public void mailingTheLeadsSavesTheAddressAndSendsTheRequest() {
        openLeads();
        scan("usr3202");
        device.runUntil("the lead", () -> device.findText("Lena Fischer") != null);

        device.tap(device.top().findViewById(R.id.email_button));
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.et_input)).setText("sam.ortiz@example.com");
        device.tap(prompt.findViewById(R.id.bt_positive));
        device.runUntil("the mail request", () -> !backend.received("lead/mail").isEmpty());

        assertEquals("sam.ortiz@example.com", SessionStore.getSavedEmail(app));
        BackendServer.Request sent = backend.received("lead/mail").get(0);
        assertEquals("sam.ortiz@example.com", sent.param("email"));
        assertEquals("3201", sent.param("userid"));
        assertEquals(1, backend.rows("leadmails").get(0).optInt("leads"));
        device.runUntil("the confirmation", () -> device.dialogTexts().contains("leadtracking_alert_message_email_has_been_sent"));
    }

    /**
     * Leaving the lead list while its sync still waits for the server, with a refused lead unsynced:
     * the late answer neither crashes the app nor drops the lead.
     */
    @Test
    public void leavingTheLeadsWhileTheySyncDoesNotCrash() throws Exception {
        openLeads();
        backend.on("lead/add", request -> BackendServer.error(500, "Lead not saved"));
        scan("usr3202");
        device.top().onBackPressed();
        device.runUntil("the lead list closed", () -> device.top() == null);

        CountDownLatch answer = new CountDownLatch(1);
        backend.on("lead/get", request -> {
            answer.await(30, TimeUnit.SECONDS);
            return BackendServer.ok(new JSONArray());
        });
        openTile(device, "2111");
        device.runUntil("the sync", () -> backend.received("lead/get").size() == 2);
        device.top().onBackPressed();
        device.runUntil("the lead list closed", () -> device.top() == null);

        answer.countDown();
        device.runUntil("the sync's end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getSimpleName().equals("SyncLeadsThread")));
        device.settle();
        assertEquals(1, DatabaseHelper.countRowsWhere("leads", "synced", "0"));
        assertEquals("1", ActionBarTitles.getBadgeText(app, "91"));
    }

    /** An exhibitor with a lead form fills it in after a scan; the answers go out with the lead. */
    @Test
    public void aScanOpensTheLeadFormWhoseAnswersAreSentWithTheLead() throws Exception {
        signIn("kai@example.com", "1001");
        openTile(device, "2111");
        device.tap(device.top().findViewById(R.id.add_button));
        device.runUntil("the scanner", () -> screen(device) instanceof LeadScanFragment);
        ((LeadScanFragment) screen(device)).handleResult(code("usr3202"));
        device.runUntil("the lead form", () -> device.findText("Interest") != null);

        ((EditText) device.top().findViewById(R.id.et_input)).setText("Robot arms");
        device.tap(device.top().findViewById(R.id.bt_submit));
        device.runUntil("the lead form at the backend", () -> !backend.rows("leadforms").isEmpty());
        JSONObject sent = backend.rows("leadforms").get(0);
        assertEquals("7001", sent.optString("formid"));
        assertEquals("usr3202", sent.optString("leadcode"));
        assertEquals("Robot%20arms", new JSONArray(sent.optString("fields")).getJSONObject(0).optString("value"));
        device.runUntil("the confirmation", () -> device.findText("Lead saved.") != null);
    }
}
