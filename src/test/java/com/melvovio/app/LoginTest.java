package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvovio.app.loopdcontainer.FingerprintActivity;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.EventsLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.modules.settings.SettingsFragment;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;

import backend.BackendServer;

/**
 * Login, account activation, logout and session timeout (issue 7), from Splash against the
 * backend stand-in, for an app that asks for a login.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String LOGIN = "anna@example.com";
    private static final String PASSWORD = "summit-2031";

    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(TestBackend.SEED);
        JSONObject app = backend.rows("app").get(0);
        backend.put("app", new JSONObject(app.toString()).put("permissions", "private"));
        device = new Device(System.out);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void goodCredentialsOpenTheEventLauncher() {
        logIn(PASSWORD);
        device.runUntilOnTop(TileLauncher.class);
        device.runUntil("the launcher tiles", () -> device.findText("Agenda") != null);

        assertTrue(SessionStore.isLoggedIn(device.top()));
        assertEquals("3101", SessionStore.getUserId(device.top()));
    }

    @Test
    public void aMissingOrWrongPasswordShowsTheLoginError() {
        String incorrect = "login_alert_message_incorrect_credentials";

        fillIn("");
        device.tap(device.top().findViewById(R.id.submit));
        assertTrue(device.dialogTexts().contains(LocalizationUtil.getStringFromDb(incorrect)));
        assertEquals("nothing is sent without a password", 1, backend.received("getApp").size());
        device.tap(device.findText(LocalizationUtil.getStringFromDb("general_alert_button_ok")));

        logIn("not-the-password");
        device.runUntil("the login error", () -> device.dialogTexts().contains(LocalizationUtil.getStringFromDb(incorrect)));
        assertEquals(LOGIN, backend.received("getApp").get(1).param("login"));
        assertTrue(device.top() instanceof Login);
        assertFalse(SessionStore.isLoggedIn(device.top()));
    }

    @Test
    public void logoutFromTheSettingsAsksForTheLoginAgain() {
        logIn(PASSWORD);
        device.runUntilOnTop(TileLauncher.class);

        logOutInTheSettings();

        device.runUntilOnTop(Login.class);
        assertFalse(SessionStore.isLoggedIn(device.top()));
    }

    @Test
    public void fingerprintIsOfferedAfterAPasswordLoginThenLogsIn() throws Exception {
        backend.put("loginsettings", new JSONObject().put("id", "2201").put("eventid", "1001").put("fingerprintenabled", "1"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        ((ShadowKeyguardManager) Shadow.extract(app.getSystemService(KeyguardManager.class))).setIsKeyguardSecure(true);

        // the first login knows no event yet; the next one, after a logout, is for the event
        logIn(PASSWORD);
        device.runUntilOnTop(TileLauncher.class);
        logOutInTheSettings();
        logIn(PASSWORD);
        FingerprintActivity enrolment = device.runUntilOnTop(FingerprintActivity.class);
        device.tap(enrolment.findViewById(R.id.button));
        device.runUntilOnTop(TileLauncher.class);

        logOutInTheSettings();
        Login login = device.runUntilOnTop(Login.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.fingerprint_container).getVisibility());
        sensor.authenticationSucceeds();
        device.runUntilOnTop(TileLauncher.class);
        assertTrue(SessionStore.isLoggedIn(device.top()));
    }

    @Test
    public void theSessionTimesOutWhenTheAppComesBack() throws Exception {
        backend.put("loginsettings", new JSONObject().put("id", "2201").put("eventid", "1001").put("timeoutenabled", "1"));
        logIn(PASSWORD);
        device.runUntilOnTop(TileLauncher.class);

        device.backOutOfApp();
        device.launch(Splash.class);

        device.runUntilOnTop(Login.class);
        assertFalse(SessionStore.isLoggedIn(device.top()));
    }

    @Test
    public void accountActivationMailsTheAddressThenAsksForTheLogin() throws Exception {
        backend.seed("{\"settings\": {\"accountregistration\": \"1\"}}");
        device.launch(Splash.class);
        ActivateAccountActivity activation = device.runUntilOnTop(ActivateAccountActivity.class);

        ((EditText) activation.findViewById(R.id.etEmail)).setText("nobody@example.com");
        device.tap(activation.findViewById(R.id.btActivate));
        device.runUntil("the server's answer", () -> device.dialogTexts().contains("No account has the address nobody@example.com"));
        device.tap(device.findText(LocalizationUtil.getStringFromDb("general_alert_button_ok")));

        ((EditText) activation.findViewById(R.id.etEmail)).setText(LOGIN);
        device.tap(activation.findViewById(R.id.btActivate));
        device.runUntil("the mail sent", () -> device.dialogTexts().contains(LocalizationUtil.getStringFromDb("activation_label_email_sent")));
        assertEquals(LOGIN, backend.rows("activations").get(0).optString("email"));
        device.tap(device.findText(LocalizationUtil.getStringFromDb("general_alert_button_ok")));
        device.runUntilOnTop(Login.class);
    }

    @Test
    public void pinCodesAndPasswordRecoveryShowOnTheLoginScreen() throws Exception {
        backend.seed("{\"settings\": {\"pincodes\": \"1\"}}");
        device.launch(Splash.class);
        device.runUntilOnTop(Login.class);
        assertEquals(1, ((ViewGroup) device.top().findViewById(R.id.container)).getChildCount());
        assertTrue(device.texts().contains("[RIZIV / BIG]"));
        device.backOutOfApp();

        backend.seed("{\"settings\": {\"passwordrecovery\": \"1\"}}");
        device.launch(Splash.class);
        device.runUntilOnTop(Login.class);
        assertTrue(device.texts().contains(LocalizationUtil.getStringFromDb("login_label_forgot_password")));
    }

    @Test
    public void aNotificationTapInAnEventWithoutAChatTileStaysOnTheTiles() {
        logIn(PASSWORD);
        device.runUntilOnTop(TileLauncher.class);
        device.open(new Intent(RuntimeEnvironment.getApplication(), Splash.class)
                .putExtra("notificationClicked", true).putExtra("eventid", "1001"));
        device.runUntil("the tiles", () -> device.top() instanceof TileLauncher && device.findText("Agenda") != null);
        device.settle();
        assertTrue(device.top() instanceof TileLauncher);
    }

    @Test
    public void aPinLoginLogsInAgainAfterALogout() throws Exception {
        backend.seed("{\"settings\": {\"pincodes\": \"1\"}}");
        backend.put("accounts", new JSONObject().put("login", "4711").put("password", "4711")
                .put("userid", "3101").put("userregistrantid", "3101").put("role", "attendee"));
        // the first login knows no event yet; the next one, after a logout, is kept for the event
        device.launch(Splash.class);
        for (int login = 0; login < 3; login++) {
            device.runUntilOnTop(Login.class);
            ((EditText) ((ViewGroup) device.top().findViewById(R.id.container)).getChildAt(0)).setText("4711");
            device.tap(device.top().findViewById(R.id.submit));
            device.runUntilOnTop(TileLauncher.class);
            logOutInTheSettings();
        }
    }

    @Test
    public void afterLogoutAPrivateEventOfTheListAsksForTheLoginAgain() throws Exception {
        // a public app with a second event that asks for a login
        backend.put("app", new JSONObject(backend.rows("app").get(0).toString()).put("permissions", "public"));
        backend.put("events", new JSONObject().put("id", "1002").put("appid", "300000470")
                .put("name", "Green Cities Forum").put("launcherview", "tile").put("permissions", "private"));
        backend.put("launchers", new JSONObject().put("id", "2105").put("eventid", "1002")
                .put("moduletypeid", "1").put("title", "News").put("icon", "news.png").put("order_value", "1"));
        device.launch(Splash.class);
        device.runUntil("the event list", () -> device.findText("Green Cities Forum") != null);
        device.tap(device.findText("Green Cities Forum"));
        logIn(PASSWORD);
        device.runUntil("the private event", () -> device.findText("News") != null);
        assertEquals("the event logged into is the selected one", "1002", SessionStore.getStoredEventValue(device.top()));
        // its launcher, where the menu has the settings, opens from the list once loaded
        device.top().onBackPressed();
        device.runUntilOnTop(EventsLauncher.class);
        device.tap(device.findText("Green Cities Forum"));
        device.runUntilOnTop(TileLauncher.class);
        logOutInTheSettings();
        device.runUntil("the event list", () -> device.findText("Green Cities Forum") != null);
        device.tap(device.findText("Green Cities Forum"));
        device.runUntilOnTop(Login.class);
    }

    /** Logs out with the logout of the settings page, opened from the launcher's menu. */
    private void logOutInTheSettings() {
        device.tapMenu(BaseLauncher.MENU_SETTINGS);
        device.runUntil("the settings page", () -> device.top() instanceof BaseActivity
                && device.top().findViewById(R.id.logout) != null);
        assertTrue(((BaseActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.contentbox1) instanceof SettingsFragment);
        device.tap(device.top().findViewById(R.id.logout));
        device.tap(device.findText(LocalizationUtil.getStringFromDb("general_alert_button_yes")));
    }

    /** Logs in with the password, at the login screen the app asks for at its start. */
    private void logIn(String password) {
        fillIn(password);
        device.tap(device.top().findViewById(R.id.submit));
    }

    private void fillIn(String password) {
        if (device.top() == null) {
            device.launch(Splash.class);
        }
        device.runUntilOnTop(Login.class);
        ViewGroup fields = device.top().findViewById(R.id.container);
        ((EditText) fields.getChildAt(0)).setText(LOGIN);
        ((EditText) fields.getChildAt(1)).setText(password);
    }
}
