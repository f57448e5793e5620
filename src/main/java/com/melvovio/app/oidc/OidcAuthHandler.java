/*
 * Completes an OpenID Connect sign-in for the Splash activity with the AppAuth library and reports
 * the outcome through AuthCallback. The constructor picks the path. A changed configuration ends
 * at onAuthorized, and an already authorized session goes straight to ID token processing.
 * Otherwise the authorization response or error carried by the intent is recorded in
 * SessionManager and an authorization code is exchanged for tokens. Once the token response leaves
 * the state authorized, the username claim from the ID token is saved with the access token before
 * onFinished.
 */
package com.melvovio.app.oidc;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.melvovio.app.Splash;
import com.melvovio.app.data.model.OidcSettings;
import com.melvovio.app.oidc.AuthConfig;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.SessionStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.AuthState;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class OidcAuthHandler {

    private Splash activity;
    private ExecutorService executor;
    private SessionManager authStore;
    private AuthorizationService authService;
    private AuthCallback callback;

    /**
     * The whole flow starts here, so on the config-changed, already-authorized and error paths the
     * callback fires before the constructor returns.
     */
    public OidcAuthHandler(Intent authIntent, Splash intentCallback, AuthCallback callback) {
        new AtomicReference<>();
        this.callback = callback;

        this.activity = intentCallback;
        authStore = SessionManager.getInstance(activity);
        executor = Executors.newSingleThreadExecutor();

        AuthConfig.getInstance(activity);
        AuthConfig authStateStore = AuthConfig.getInstance(activity);

        // A configuration that changed since the sign-in started short-circuits the flow, so in
        // that case authService is never built and no intent parsing happens.
        if (authStateStore.hasConfigChanged()) {
            callback.onAuthorized();
            return;
        }

        AppAuthConfiguration.Builder configurationBuilder = new AppAuthConfiguration.Builder();
        configurationBuilder.setConnectionBuilder(authStateStore.getClientAuthentication());
        AppAuthConfiguration configuration = configurationBuilder.build();
        authService = new AuthorizationService(activity, configuration);

        if(executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        // An existing authorized state skips intent parsing and finishes with the stored ID token.
        if (authStore.getAuthState().isAuthorized()) {
            processIdToken();
            return;
        }

        AuthorizationResponse response = AuthorizationResponse.fromIntent(authIntent);
        AuthorizationException ex = AuthorizationException.fromIntent(authIntent);


        if (response != null || ex != null) {
            authStore.updateFromAuthResponse(response, ex);
        }

        // Only a response carrying an authorization code leads to the token exchange; an error
        // reports its message, and an intent with neither reports that reauthorization is needed.
        if (response != null && response.authorizationCode != null) {
            // authorization code exchange is required
            authStore.updateFromAuthResponse(response, ex);
            exchangeCode(response);
        } else if (ex != null) {
            showError("Authorization flow failed: " + ex.getMessage());
        } else {
            showError("No authorization state retained - reauthorization required");
        }
    }

    private void exchangeCode(AuthorizationResponse authorizationResponse) {
        OidcAuthHandler instance = this;
        performTokenRequest(
                authorizationResponse.createTokenExchangeRequest(),
                (response, ex) -> instance.onTokenResponse(response, ex));
    }

    private void showError(String string) {
        callback.onError(string);
    }

    /**
     * Always ends with onFinished, even when there is no ID token, no settings for the app, no
     * matching claim or the payload is not valid JSON.
     */
    private void processIdToken() {
        AuthState authState = authStore.getAuthState();
        String idToken = authState.getIdToken();

        if(idToken != null) {
            // A JWT is dot-separated header, payload and signature; index 1 is the payload, so at
            // least two segments are required.
            String[] splitToken = idToken.split("\\.");
            if (splitToken.length > 1) {
                try {
                    OidcSettings oidcConfig = AuthSessionRepository.findByAppId(AppConfig.appId);

                    if(oidcConfig != null) {
                        // the JWT payload is base64url encoded
                        String payloadDecoded = new String(Base64.decode(splitToken[1].getBytes(), Base64.URL_SAFE));
                        JSONObject payload = new JSONObject(payloadDecoded);
                        // The claim name is configured per app; the username is stored only when
                        // the payload contains that claim.
                        if (payload.has(oidcConfig.getJwtTokenPayloadUsernameClaim())) {
                            String username = payload.getString(oidcConfig.getJwtTokenPayloadUsernameClaim());
                            SessionStore.storeUsername(activity, username, authState.getAccessToken());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        callback.onFinished();
    }

    /**
     * The replacement keeps only the service configuration and, if any, the last registration
     * response, so tokens and authorization results of the current state are not carried over.
     */
    public void saveAuthState() {
        // store a fresh auth state built from the current one
        AuthState authState = authStore.getAuthState();
        AuthState copy = new AuthState(authState.getAuthorizationServiceConfiguration());

        if (authState.getLastRegistrationResponse() != null) {
            copy.update(authState.getLastRegistrationResponse());
        }

        authStore.setAuthState(copy);
    }

    // ------------------------------------------------------------------------------------------------------------
    // ----------------------------------- Token helpers --------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------------

    private void performTokenRequest(
            TokenRequest request,
            AuthorizationService.TokenResponseCallback listener) {
        net.openid.appauth.ClientAuthentication clientAuthentication;
        try {
            // If the stored state's client authentication method is unsupported, the failure is
            // logged and reported through the callback and no request is sent.
            clientAuthentication = authStore.getAuthState().getClientAuthentication();
        } catch (net.openid.appauth.ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.d("OidcTokenHelper",
                    "Token request cannot be made, client " +
                            "authentication for the token endpoint could not be constructed (%s)", ex);
            showError("Client authentication method is unsupported");
            return;
        }
        authService.performTokenRequest(request, clientAuthentication, listener);
    }

    private void onTokenResponse(TokenResponse response, AuthorizationException ex) {
        // The stored state is updated first so that isAuthorized below reflects this token
        // response.
        authStore.updateFromTokenResponse(response, ex);

        if (!authStore.getAuthState().isAuthorized()) {
            final String message = "Authorization Code exchange failed"
                    + ((ex != null) ? ex.errorDescription : "");

            // Both outcomes are posted to the UI thread, whichever thread delivers the token
            // response.
            activity.runOnUiThread(() -> showError(message));

        } else {
            activity.runOnUiThread(() -> processIdToken());
        }
    }

    /**
     * onFinished follows ID token processing, onAuthorized is used only when the configuration has
     * changed, and onError carries a readable failure message.
     */
    public interface AuthCallback {

        public void onFinished();

        public void onAuthorized();

        public void onError(String error);

    }
}
