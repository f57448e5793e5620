package com.melvovio.app.oidc;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.melvovio.app.Splash;
import com.melvovio.app.config.AuthConfig;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.SessionStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.ergbrbfbfbbbbfb;
import net.openid.appauth.skjfnskeroirteq_2;
import net.openid.appauth.sviapqwqwpteorp_2;
import net.openid.appauth.svvbndkjvnslavs_2;
import net.openid.appauth.vbwweoiruweroum;
import net.openid.appauth.wergeegkjgrgern;
import net.openid.appauth.woxcmvbeorowrrw;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the sign-in step for the splash screen and reports the outcome through AuthCallback:
 * onAuthorized, onFinished or onError.
 */
public class OidcAuthHandler {

    private Splash activity;
    private ExecutorService executor;
    private SessionManager authStore;
    private skjfnskeroirteq_2 authService;
    private AuthCallback callback;

    public OidcAuthHandler(Intent authIntent, Splash intentCallback, AuthCallback callback) {
        new AtomicReference<>();
        this.callback = callback;

        this.activity = intentCallback;
        authStore = SessionManager.getInstance(activity);
        executor = Executors.newSingleThreadExecutor();

        AuthStateStore.getInstance(activity);
        AuthStateStore authStateStore = AuthStateStore.getInstance(activity);

        // An already authorized store short-circuits the flow, so in that case authService is
        // never built and no intent parsing happens.
        if (authStateStore.isAuthorized()) {
            callback.onAuthorized();
            return;
        }

        ergbrbfbfbbbbfb.ergbrbfbfbbbbfb_2 configurationBuilder = new ergbrbfbfbbbbfb.ergbrbfbfbbbbfb_2();
        configurationBuilder.begkelgelgbkewg(authStateStore.getConfigJson());
        ergbrbfbfbbbbfb configuration = configurationBuilder.begkelgelgbkewg();
        authService = new skjfnskeroirteq_2(activity, configuration);

        if(executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        // When the session's stored state passes this check, the redirect intent is ignored and
        // only the ID token is read.
        if (authStore.getAuthState().wpeoijqpwdvdfbq()) {
            processIdToken();
            return;
        }

        svvbndkjvnslavs_2 response = svvbndkjvnslavs_2.begkelgelgbkewg(authIntent);
        sviapqwqwpteorp_2 ex = sviapqwqwpteorp_2.begkelgelgbkewg(authIntent);


        // Any response or error from the redirect is recorded in the session before branching, so
        // the stored state reflects the failure too.
        if (response != null || ex != null) {
            authStore.updateFromAuthResponse(response, ex);
        }

        // Only a response carrying this field leads to a token request; an error intent, or an
        // intent with neither, ends in onError.
        if (response != null && response.wergeegkjgrgern != null) {
            // authorization code exchange is required
            authStore.updateFromAuthResponse(response, ex);
            exchangeCode(response);
        } else if (ex != null) {
            showError("Authorization flow failed: " + ex.getMessage());
        } else {
            showError("No authorization state retained - reauthorization required");
        }
    }

    /**
     * The listener is bound to this handler, so the token result updates this instance's session
     * and callback.
     */
    private void exchangeCode(svvbndkjvnslavs_2 authorizationResponse) {
        OidcAuthHandler instance = this;
        performTokenRequest(
                authorizationResponse.begkelgelgbkewg(),
                (response, ex) -> instance.onTokenResponse(response, ex));
    }

    private void showError(String string) {
        callback.onError(string);
    }

    /**
     * Reads the username from the ID token's payload, the second dot-separated segment, using the
     * claim name from the app's OIDC config.
     */
    private void processIdToken() {
        wergeegkjgrgern authState = authStore.getAuthState();
        String idToken = authState.kvnkasjvnaksdsj();

        // A missing token, a token without a dot, a missing config or claim, or unparsable JSON
        // all skip storing the username but still fall through to onFinished.
        if(idToken != null) {
            String[] splitToken = idToken.split("\\.");
            if (splitToken.length > 1) {
                try {
                    AuthConfig.OidcConfig oidcConfig = AuthSessionRepository.getOidcConfig(AppConfig.appId);

                    if(oidcConfig != null) {
                        // the JWT payload is base64url encoded
                        String payloadDecoded = new String(Base64.decode(splitToken[1].getBytes(), Base64.URL_SAFE));
                        JSONObject payload = new JSONObject(payloadDecoded);
                        if (payload.has(oidcConfig.getUsernameClaim())) {
                            String username = payload.getString(oidcConfig.getUsernameClaim());
                            SessionStore.storeUsername(activity, username, authState.ergbrbfbfbbbbfb());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        callback.onFinished();
    }

    public void saveAuthState() {
        // store a fresh auth state built from the current one
        wergeegkjgrgern authState = authStore.getAuthState();
        // Starts a new state from a single value of the current one, so anything else the old
        // state held is not carried over.
        wergeegkjgrgern copy = new wergeegkjgrgern(authState.wergergesddfbwq());

        // The second value is copied only when present, leaving the copy's default otherwise.
        if (authState.svvbndkjvnslavs() != null) {
            copy.begkelgelgbkewg(authState.svvbndkjvnslavs());
        }

        authStore.setAuthState(copy);
    }

    // ------------------------------------------------------------------------------------------------------------
    // ----------------------------------- Token helpers --------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------------

    private void performTokenRequest(
            vbwweoiruweroum request,
            skjfnskeroirteq_2.ergbrbfbfbbbbfb listener) {
        net.openid.appauth.dasdvswewpowieq_2 clientAuthentication;
        try {
            // If client authentication cannot be built, no request is sent and the caller is told
            // through onError instead.
            clientAuthentication = authStore.getAuthState().wergeegkjgrgern();
        } catch (net.openid.appauth.dasdvswewpowieq_2.begkelgelgbkewg ex) {
            Log.d("OidcTokenHelper",
                    "Token request cannot be made, client " +
                            "authentication for the token endpoint could not be constructed (%s)", ex);
            showError("Client authentication method is unsupported");
            return;
        }
        authService.begkelgelgbkewg(request, clientAuthentication, listener);
    }

    private void onTokenResponse(woxcmvbeorowrrw response, sviapqwqwpteorp_2 ex) {
        authStore.updateFromTokenResponse(response, ex);

        // The outcome is judged from the updated session state, not from response or ex directly.
        if (!authStore.getAuthState().wpeoijqpwdvdfbq()) {
            // The error detail is appended with no separator, and nothing is appended when ex is
            // null.
            final String message = "Authorization Code exchange failed"
                    + ((ex != null) ? ex.wpeoijqpwdvdfbq : "");

            // Both outcomes are posted to the UI thread, so callbacks run there regardless of
            // which thread delivers the token response.
            activity.runOnUiThread(() -> showError(message));

        } else {
            activity.runOnUiThread(() -> processIdToken());
        }
    }

    public interface AuthCallback {

        public void onFinished();

        public void onAuthorized();

        public void onError(String error);

    }
}
