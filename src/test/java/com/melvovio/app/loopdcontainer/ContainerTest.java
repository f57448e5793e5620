package com.melvovio.app.loopdcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.melvovio.app.Device;
import com.melvovio.app.Splash;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import backend.BackendServer;

/**
 * Container app (issue 9): access codes, lost code, app info and event timeline, on the container
 * build variant, started from Splash as its users start it.
 */
@RunWith(ContainerTest.ContainerBuild.class)
public class ContainerTest {

    /**
     * Runs a test class on the container build variant: Robolectric loads the resource package
     * that tools/prepare-android.sh links with src/container/res over src/main/res.
     */
    public static class ContainerBuild extends RobolectricTestRunner {

        public ContainerBuild(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            try (InputStream in = getClass().getResourceAsStream("/com/android/tools/container/test_config.properties")) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return properties;
        }
    }

    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(TestBackend.SEED);
        backend.put("appcontainer", new JSONObject().put("id", "1").put("accesscode", "SUMMIT31")
                .put("tcappid", "300000470").put("tceventid", "1001").put("email", "anna@example.com"));
        // the server's events carry their access code, which the timeline groups them by
        JSONObject event = backend.rows("events").get(0);
        backend.put("events", new JSONObject(event.toString()).put("accesscode", "SUMMIT31"));
        device = new Device(System.out);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void enterCode(String code) {
        if (!(device.top() instanceof LoopdAccessCodeActivity)) {
            device.launch(Splash.class);
            device.runUntilOnTop(LoopdAccessCodeActivity.class);
        }
        ((EditText) device.top().findViewById(R.id.access_code_input)).setText(code);
        device.tap(device.top().findViewById(R.id.access_code_ok));
    }

    @Test
    public void aValidCodeOpensItsEventTimeline() {
        enterCode("SUMMIT31");
        device.runUntilOnTop(LoopdEventTimelineActivity.class);
        device.runUntil("the event card", () -> device.findText("Future of Work Summit") != null);
        assertEquals(1, backend.received("app/get").size());
    }

    @Test
    public void aLinkWithItsCodeInCapitalsOpensTheTimelineOnce() {
        device.open(new Intent(Intent.ACTION_VIEW, Uri.parse("loopdevents://accesscode:SUMMIT31"))
                .setClass(RuntimeEnvironment.getApplication(), Splash.class));
        device.runUntilOnTop(LoopdEventTimelineActivity.class);

        // back at the code screen, the link's code is not sent again
        device.top().onBackPressed();
        EditText code = device.runUntilOnTop(LoopdAccessCodeActivity.class).findViewById(R.id.access_code_input);
        assertEquals("", code.getText().toString());
        assertEquals(1, backend.received("containerapps").size());
    }

    @Test
    public void anUnknownOrEmptyCodeShowsTheCodeError() {
        String error = LocalizationUtil.getStringFromDb("homescreen_error_invalid_code");
        enterCode("");
        assertTrue(device.dialogTexts().contains(error));
        assertTrue(backend.received("containerapps").isEmpty());
        device.tap(device.findText(LocalizationUtil.getStringFromDb("general_alert_button_ok")));

        enterCode("NOPE");
        device.runUntil("the code error", () -> device.dialogTexts().contains(error));
        assertEquals("NOPE", backend.received("containerapps").get(0).param("accesscode"));
        assertTrue(device.top() instanceof LoopdAccessCodeActivity);
    }

    /** A code the server finds no apps for leaves the code screen usable for another code. */
    @Test
    public void afterACodeWithNoAppsAnotherCodeGetsIn() {
        backend.on("containerapps", request -> BackendServer.ok(new JSONArray(
                backend.rows("appcontainer", "accesscode", request.param("accesscode")))));
        enterCode("NOPE");
        View ok = device.top().findViewById(R.id.access_code_ok);
        device.runUntil("the code screen to take taps again", () -> !backend.received("containerapps").isEmpty()
                && ok.isEnabled()
                && (device.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);

        enterCode("SUMMIT31");
        device.runUntilOnTop(LoopdEventTimelineActivity.class);
    }

    @Test
    public void aLostCodeRequestSendsTheEmail() {
        device.launch(Splash.class);
        device.tap(device.runUntilOnTop(LoopdAccessCodeActivity.class).findViewById(R.id.access_code_lost));
        device.runUntilOnTop(LoopdLostAccessCodeActivity.class);
        ((EditText) device.top().findViewById(R.id.access_code_lost_email_input)).setText("anna@example.com");
        device.tap(device.top().findViewById(R.id.access_code_lost_submit_button));

        device.runUntil("the answer", () -> device.dialogTexts().contains(LocalizationUtil.getStringFromDb("lostcode_label_email_sent")));
        assertEquals("anna@example.com", backend.received("accesscode/lost").get(0).param("email"));
    }

    @Test
    public void anAppOpeningOnItsEventDetailGoesToTheEventLauncher() throws Exception {
        JSONObject app = backend.rows("app").get(0);
        backend.put("app", new JSONObject(app.toString()).put("initialbrandscreen", "eventdetail"));
        enterCode("SUMMIT31");
        device.runUntilOnTop(TileLauncher.class);
        device.runUntil("the launcher tiles", () -> device.findText("Agenda") != null);
        assertFalse(backend.received("getEvent").isEmpty());
    }
}
