package com.melvovio.app.modules.scavengerhunt;

import static com.melvovio.app.modules.checkin.CheckinTest.code;
import static com.melvovio.app.modules.checkin.CheckinTest.openTile;
import static com.melvovio.app.modules.checkin.CheckinTest.screen;
import static com.melvovio.app.modules.checkin.CheckinTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.checkin.CheckinTest;
import com.melvovio.app.utils.ScannerFragment;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Scavenger hunt (issue 29): from the hunt tile, its items are scanned with the app's barcode
 * scanner screen, whose decoded codes the test hands in as the scanner view does.
 */
@RunWith(RobolectricTestRunner.class)
public class ScavengerHuntTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile(CheckinTest.STAFF_SEED);
        device = new Device(System.out);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private ScavengerHuntFragment openHunt() {
        signIn("sam@example.com", "1001");
        openTile(device, "2112");
        device.runUntil("the hunt items", () -> device.findText("Silver map") != null);
        assertTrue(device.texts().containsAll(java.util.Arrays.asList("Find the two hidden codes", "Golden key")));
        return (ScavengerHuntFragment) screen(device);
    }

    /** Scans a code with the scanner screen the scan button opens, and comes back to the hunt. */
    private void scan(String text) {
        device.tap(device.top().findViewById(R.id.add_button));
        device.runUntil("the scanner", () -> screen(device) instanceof ScannerFragment);
        ((ScannerFragment) screen(device)).handleResult(code(text));
        device.runUntil("the hunt", () -> screen(device) instanceof ScavengerHuntFragment);
    }

    private int iconOf(int row) {
        ImageView icon = ((ListView) device.top().findViewById(android.R.id.list)).getChildAt(row).findViewById(R.id.icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void scanningAnItemsCodeMarksItFound() {
        openHunt();
        assertEquals(R.drawable.scavenger_throphy, iconOf(0));
        scan("HUNT-KEY");
        device.runUntil("the scan sent", () -> !backend.received("scavengerhunt/add").isEmpty());

        assertEquals("4101", backend.received("scavengerhunt/add").get(0).param("catalogid"));
        assertEquals("sam@example.com", backend.received("scavengerhunt/add").get(0).param("email"));
        assertEquals("3201", backend.rows("scavengerhuntscans").get(0).optString("userid"));
        assertEquals(1, DatabaseHelper.countRowsWhere("scavengerhuntscan", "catalogid", "4101"));
        device.runUntil("the found item", () -> iconOf(0) == R.drawable.scavenger_checked);
        assertEquals(R.drawable.scavenger_throphy, iconOf(1));
    }

    /** Each item counts once; when all are found the hunt congratulates. */
    @Test
    public void findingEveryItemCompletesTheHunt() {
        openHunt();
        scan("HUNT-MAP");
        device.runUntil("the first scan", () -> backend.received("scavengerhunt/add").size() == 1);
        scan("HUNT-MAP");
        device.runUntil("the repeat", () -> "scavengerhunt_label_already_scanned".equals(ShadowToast.getTextOfLatestToast()));
        scan("HUNT-KEY");
        device.runUntil("the congratulations", () -> device.dialogTexts().contains("You found them all!"));
        assertEquals(2, backend.received("scavengerhunt/add").size());
    }

    /** A code that is no item of the hunt is refused and nothing is sent. */
    @Test
    public void aCodeOfNoItemIsRefused() {
        openHunt();
        scan("HUNT-NOTHING");
        device.runUntil("the refusal", () -> "scavengerhunt_label_no_results_for_this_code".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, DatabaseHelper.countRows("scavengerhuntscan"));
        assertTrue(backend.received("scavengerhunt/add").isEmpty());
    }
}
