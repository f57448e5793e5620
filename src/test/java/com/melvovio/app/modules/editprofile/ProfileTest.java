package com.melvovio.app.modules.editprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.Splash;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.BackendServer;

/** My profile (issue 32): the profile tile, editing the personal info, interests, status. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void openProfile() throws Exception {
        backend = TestBackend.start(TestBackend.SEED);
        JSONObject app = backend.rows("app").get(0);
        backend.put("app", new JSONObject(app.toString()).put("permissions", "private"));
        device = new Device(System.out);
        logIn(device);
        device.tap(device.findText("My profile"));
        device.runUntil("my profile", () -> device.top() instanceof BaseActivity
                && device.findText(LocalizationUtil.getStringFromDb("profile_label_personal_info")) != null);
    }

    /** Logs in as the seed's attendee and waits for the event launcher. */
    static void logIn(Device device) {
        device.launch(Splash.class);
        device.runUntilOnTop(Login.class);
        ViewGroup fields = device.top().findViewById(R.id.container);
        ((EditText) fields.getChildAt(0)).setText("anna@example.com");
        ((EditText) fields.getChildAt(1)).setText("summit-2031");
        device.tap(device.top().findViewById(R.id.submit));
        device.runUntilOnTop(TileLauncher.class);
        device.runUntil("the launcher tiles", () -> device.findText("My profile") != null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void editingTheNameSendsTheUpdateAndTheProfileShowsIt() {
        device.tap(device.findText(LocalizationUtil.getStringFromDb("profile_label_personal_info")));
        device.runUntil("the edit form", () -> device.top().findViewById(R.id.et_firstname) != null);
        ((EditText) device.top().findViewById(R.id.et_firstname)).setText("Annika");
        device.tapMenu(769);

        device.runUntil("the update", () -> !backend.received("profile/update").isEmpty());
        assertEquals("Annika", backend.received("profile/update").get(0).param("firstname"));
        assertEquals("Annika", backend.rows("registrant", "id", "3101").get(0).optString("firstname"));
        device.runUntil("my profile with the new name", () -> device.top().findViewById(R.id.et_firstname) == null
                && device.texts().contains("Annika"));
    }

    /** The status is required: with the field empty there is no save, once typed it is saved. */
    @Test
    public void anEmptyStatusCannotBeSavedAndATypedOneIs() {
        device.tap(device.findText(LocalizationUtil.getStringFromDb("profile_label_status")));
        device.runUntil("the status form", () -> device.top().findViewById(R.id.editText) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        device.settle();
        assertNull("a save item for an empty status", shadowOf(device.top()).getOptionsMenu().findItem(1));

        device.tap(device.top().findViewById(R.id.preset_2));
        String status = ((EditText) device.top().findViewById(R.id.editText)).getText().toString();
        device.tapMenu(1);

        device.runUntil("the new status", () -> !backend.received("mood/update").isEmpty());
        assertEquals(status, backend.received("mood/update").get(0).param("mood"));
        device.runUntil("my profile with the status", () -> device.top().findViewById(R.id.editText) == null
                && device.findText(status) != null);
    }

    @Test
    public void anAddedInterestIsListed() {
        device.tap(device.findText(LocalizationUtil.getStringFromDb("profile_label_interests")));
        device.runUntil("the interests", () -> device.top().findViewById(R.id.et_interests) != null);
        EditText input = device.top().findViewById(R.id.et_interests);
        input.setText("Robotics");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);

        device.runUntil("the new interest", () -> device.findText("Robotics") != null && !backend.received("interest/add").isEmpty());
        assertEquals("Robotics", backend.rows("interests").get(0).optString("name"));
    }
}
