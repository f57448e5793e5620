package com.melvovio.app.oidc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.melvovio.app.Device;
import com.melvovio.app.Splash;
import com.melvovio.app.TCApplication;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import backend.BackendServer;
import backend.IdentityProvider;

/**
 * Single sign-on with OpenID Connect through AppAuth, and the token refresh (issue 8), from Splash
 * for an app whose settings turn OIDC on, against the identity provider stand-in. A browser is
 * installed on the device; the test plays its part.
 */
@RunWith(RobolectricTestRunner.class)
public class OidcTest {

    /** An account of the identity provider; the event platform holds no password for it. */
    private static final String LOGIN = "sso.user@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private IdentityProvider provider;
    private Device device;

    @Before
    public void startServers() throws Exception {
        backend = TestBackend.start(TestBackend.SEED);
        provider = IdentityProvider.start(backend);
        JSONObject appRow = backend.rows("app").get(0);
        backend.put("app", new JSONObject(appRow.toString()).put("permissions", "private"));
        backend.put("accounts", new JSONObject().put("login", LOGIN).put("userid", "3102")
                .put("userregistrantid", "3102").put("role", "attendee"));
        backend.seed(new JSONObject().put("settings", new JSONObject().put("id", "1")
                .put("appid", app.getString(R.string.appId)).put("oidcenabled", "1").put("oidcclientid", "event-app")
                .put("authorizationendpoint", provider.authorizationEndpoint()).put("tokenendpoint", provider.tokenEndpoint())
                .put("oidccallback", "com.melvovio.mkusapp300000470:/oauth2redirect")
                .put("jwttokenpayloadusernameclaim", "preferred_username")).toString());
        installBrowser();
        device = new Device(System.out);
    }

    @After
    public void stopServers() {
        // the process ends: its timers, the token refresh among them, stop
        if (TCApplication.getInstance() != null) {
            TCApplication.getInstance().onAppDestroy();
        }
        provider.stop();
        backend.stop();
    }

    @Test
    public void aSignInExchangesTheCodeAndOpensTheEvent() throws Exception {
        signIn();
        device.runUntilOnTop(TileLauncher.class);
        device.runUntil("the launcher tiles", () -> device.findText("Agenda") != null);

        assertTrue(SessionManager.getInstance(app).getCurrent().isAuthorized());
        assertEquals(LOGIN, SessionStore.getLogin(device.top()));
    }

    @Test
    public void aCancelledSignInShowsTheRetryDialog() {
        device.launch(Splash.class);
        backFromTheBrowser(device.runUntilOnTop(AuthorizationManagementActivity.class), null);
        device.runUntil("the retry dialog", () -> device.dialogTexts().contains("splashscreen_error_oidc_cancelled"));

        device.tap(device.findText(LocalizationUtil.getStringFromDb("splashscreen_error_try_again")));
        device.runUntilOnTop(AuthorizationManagementActivity.class);
    }

    @Test
    public void theRefreshTaskGetsANewTokenFromTheProvider() throws Exception {
        signIn();
        device.runUntilOnTop(TileLauncher.class);
        SessionManager session = SessionManager.getInstance(app);
        String token = session.getCurrent().getAccessToken();

        new TokenRequestHelper().requestToken();
        device.runUntil("a new access token", () -> !token.equals(session.getCurrent().getAccessToken()));
        assertTrue(session.getCurrent().isAuthorized());
    }

    /**
     * Starts the app, which sends the browser to the provider's sign-in page; the page signs the
     * account in and sends the browser back to the app's redirect URI with the code and state.
     */
    private void signIn() throws Exception {
        device.launch(Splash.class);
        Activity appAuth = device.runUntilOnTop(AuthorizationManagementActivity.class);
        Intent browser = appAuth.getIntent().getParcelableExtra("authIntent");
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getData() + "&login="
                + URLEncoder.encode(LOGIN, "UTF-8")).openConnection();
        page.setInstanceFollowRedirects(false);
        backFromTheBrowser(appAuth, Uri.parse(page.getHeaderField("Location")));
    }

    /**
     * The browser leaves the screen to AppAuth's activity: with the redirect URI, which AppAuth's
     * receiver hands on to that activity (Android delivers it to the open one, a new intent);
     * without one, as after the back key.
     */
    private void backFromTheBrowser(Activity appAuth, Uri redirect) {
        Instrumentation android = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        android.callActivityOnPause(appAuth);
        if (redirect != null) {
            Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).create();
            android.callActivityOnNewIntent(appAuth, shadowOf(app).getNextStartedActivity());
        }
        android.callActivityOnResume(appAuth);
        device.settle();
    }

    /** A browser on the device: an activity that shows http and https links. */
    private void installBrowser() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.versionName = "1.0";
        browser.signatures = new Signature[] {new Signature(new byte[] {1})};
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(browser);
        ComponentName page = new ComponentName(browser.packageName, browser.packageName + ".Page");
        packages.addActivityIfNotPresent(page);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        packages.addIntentFilterForActivity(page, links);
    }
}
