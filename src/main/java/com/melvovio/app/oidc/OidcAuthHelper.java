/*
 * Drives the AppAuth authorization-code login from the Splash activity. begin() either jumps to
 * OidcLoginActivity when an authorized state matches the saved client id, reports a config error,
 * or queues initAuthState on a single-thread executor. That step creates a fresh
 * AuthorizationService and makes sure the session holds a service configuration, then switches to
 * the UI thread to build the request. Building the custom tab intent and launching it are then
 * queued on the same executor, joined by a latch. dispose() and shutdown() release the service and
 * stop the executor, and restart() recreates the executor after a shutdown.
 */
package com.melvovio.app.oidc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.melvovio.app.Splash;
import com.melvovio.app.data.model.OidcSettings;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

/*
 * Handles the blocking and non-blocking interactions with AppAuth including setup and login
 */
public final class OidcAuthHelper {

    private final AtomicReference<String> clientId = new AtomicReference<>();
    private final AtomicReference<AuthorizationRequest> authRequest = new AtomicReference<>();
    private final AtomicReference<CustomTabsIntent> customTabsIntent = new AtomicReference<>();
    /**
     * Counted down once the custom tab intent is stored; fetchCustomTabsIntent replaces it for
     * each flow, so a launch waits for its own intent.
     */
    private CountDownLatch authIntentLatch = new CountDownLatch(1);

    private SessionManager authStateManager;
    private AuthConfig authConfig;
    private ExecutorService executor;

    private AuthorizationService authService;
    private OidcAuthListener callback;

    /**
     * Allows caller to respond to configuration errors and login failures
     */
    public interface OidcAuthListener {
        void showOidcCancelledError();
        void onError(String message);
    }

    public OidcAuthHelper(Splash activity, OidcSettings oidcSettings, OidcAuthListener callback) {
        this.callback = callback;
        this.executor = Executors.newSingleThreadExecutor();
        this.authStateManager = SessionManager.getInstance(activity);
        this.authConfig = AuthConfig.getInstance(activity);
    }

    /**
     * Runs on the executor. On interrupt it only logs and carries on, so the launch may use
     * whatever customTabsIntent holds, possibly null. The result comes back to the activity with
     * request code 100.
     */
    private void launchAuthIntent(Splash activity) {
        try {
            authIntentLatch.await();
        } catch (InterruptedException ie) {
            Log.w("OidcHelper", "Interrupted while waiting for auth intent");
        }

        Intent intent = authService.getAuthorizationRequestIntent(
                authRequest.get(),
                customTabsIntent.get());
        activity.startActivityForResult(intent, 100);
    }

    /**
     * The order matters: authRequest must be set before the tab task reads it, and the launch task
     * is queued after the tab task, so on the single-thread executor it runs only after the intent
     * is built.
     */
    private void startAuthFlow(Splash activity) {
        buildAuthRequest();
        fetchCustomTabsIntent();
        launchAuthIntentAsync(activity);
    }

    private void initAuthState(Splash activity) {

        resetAuthService(activity);
        // An existing service configuration in the session is reused; begin() clears the state
        // when the client id changed, so a configuration from an earlier client id is not carried
        // over.
        if (authStateManager.getCurrent().getAuthorizationServiceConfiguration() != null) {
            continueOnUiThread(activity);
            return;
        }
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                authConfig.getAuthorizationEndpoint(),
                authConfig.getLogoutRedirectUri(),
                authConfig.getEndSessionUri());

        authStateManager.replace(new AuthState(config));
        continueOnUiThread(activity);

    }

    private void continueOnUiThread(Splash activity) {

        // With no client id the flow stops here silently, and no callback is invoked.
        if (authConfig.getClientId() != null) {
            clientId.set(authConfig.getClientId());
            activity.runOnUiThread(() -> startAuthFlow(activity));
        }
    }

    /**
     * Releases the authorization service, if one was created.
     */
    public void dispose() {
        if (authService != null) {
            authService.dispose();
        }
    }

    /**
     * Looks at current auth state and determines the appropriate authentication flow. Starts
     * a background thread to avoid any network IO being performed on the UI thread.
     */
    public void begin(Splash activity) {

        // The login UI is skipped only when the session is already authorized and the client id
        // matches the saved marker.
        if (authStateManager.getCurrent().isAuthorized() && !authConfig.hasConfigChanged()) {
            activity.startActivity(new Intent(activity, OidcLoginActivity.class));
            activity.finish();
            return;
        }

        if (!authConfig.isValid()) {
            callback.onError(authConfig.getConfigError());
        } else {

            // Replacing the state drops any earlier tokens, and saving the hash right away makes
            // the next start treat this client id as unchanged.
            if (authConfig.hasConfigChanged()) {
                this.authStateManager.replace(new AuthState());
                authConfig.saveHash();
            }

            // The cancelled notice is shown, but the flow still starts again below.
            if (activity.getIntent().getBooleanExtra("failed", false)) {
                callback.showOidcCancelledError();
            }

            // Kick off initialization request on another thread. There's no blocking here
            executor.submit(() -> initAuthState(activity));
        }
    }

    /**
     * Attempts to free up some resources by stopping the background executor
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Returns a new AuthorizationService
     */
    private AuthorizationService createAuthService(Context context) {
        AppAuthConfiguration.Builder appConfig = new AppAuthConfiguration.Builder()
                .setConnectionBuilder(authConfig.getClientAuthentication());
        return new AuthorizationService(context, appConfig.build());
    }

    /**
     * Kicks off auth intent launch on another thread
     */
    void launchAuthIntentAsync(Splash activity) {
        executor.submit(() -> launchAuthIntent(activity));
    }

    public void restart() {
        // Only a shut-down executor is replaced; a running one is kept so its queued tasks still
        // run.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    private void resetAuthService(Context context) {
        if (authService != null) {
            Log.i("OidcHelper", "Discarding existing AuthService instance");
            authService.dispose();
        }

        this.authService = createAuthService(context);
        // Cleared so that a new flow never reuses a request or intent tied to the discarded
        // service.
        this.authRequest.set(null);
        this.customTabsIntent.set(null);
    }

    /**
     * Builds the custom tabs intent for the authorization request on a background thread
     */
    private void fetchCustomTabsIntent() {
        authIntentLatch = new CountDownLatch(1);
        executor.execute(() -> {
           CustomTabsIntent.Builder ct = authService.createCustomTabsIntentBuilder(authRequest.get().toUri());
           // The toolbar colour is the value LocalizationUtil returns for navbarColor.
           ct.setToolbarColor(LocalizationUtil.getEventInt("navbarColor"));
           customTabsIntent.set(ct.build());
           authIntentLatch.countDown();
        });
    }

    /**
     * Builds up relevant info to include in URL we send to the IdP
     */
    private void buildAuthRequest() {
        // Relies on initAuthState having set a service configuration on the current state; the
        // response type "code" selects the authorization-code flow.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                authStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                clientId.get(),
                "code",
                authConfig.getRedirectUri());

        builder.setScope(authConfig.getScope());

        authRequest.set(builder.build());
    }
}
