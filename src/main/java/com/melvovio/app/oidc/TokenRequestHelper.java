/*
 * Refreshes the stored OpenID Connect tokens through AppAuth using the application context, so no
 * activity is needed.
 */
package com.melvovio.app.oidc;

import android.content.Context;

import com.melvovio.app.TCApplication;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationService;

public class TokenRequestHelper {

    public void requestToken() {
        Context context = TCApplication.getInstance().getApplicationContext();
        SessionManager authSessionManager = SessionManager.getInstance(context);

        try {

            net.openid.appauth.ClientAuthentication clientAuth = authSessionManager.getAuthState().getClientAuthentication();
            AuthConfig authStateStore = AuthConfig.getInstance(context);

            AppAuthConfiguration.Builder configurationBuilder = new AppAuthConfiguration.Builder();
            configurationBuilder.setConnectionBuilder(authStateStore.getClientAuthentication());
            AppAuthConfiguration configuration = configurationBuilder.build();

            AuthorizationService authService = new AuthorizationService(context, configuration);

            // The refresh request is built from the current auth state, and the response or error
            // goes straight into SessionManager; nothing is returned to the caller.
            authService.performTokenRequest(
                    authSessionManager.getAuthState().createTokenRefreshRequest(),
                    clientAuth,
                    authSessionManager::updateFromTokenResponse); // callback to update auth state
        } catch (net.openid.appauth.ClientAuthentication.UnsupportedAuthenticationMethod e) {
            // An unsupported client authentication method only prints the stack trace, and no
            // request is sent.
            e.printStackTrace();
        }
    }

}
