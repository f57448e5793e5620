package com.melvovio.app.oidc;

import android.content.Context;

import com.melvovio.app.TCApplication;

import net.openid.appauth.ergbrbfbfbbbbfb;
import net.openid.appauth.skjfnskeroirteq_2;

public class TokenRequestHelper {

    /**
     * Builds the service configuration from the stored config JSON on every call rather than
     * reusing one.
     */
    public void requestToken() {
        Context context = TCApplication.getInstance().getApplicationContext();
        SessionManager authSessionManager = SessionManager.getInstance(context);

        try {

            net.openid.appauth.dasdvswewpowieq_2 clientAuth = authSessionManager.getAuthState().wergeegkjgrgern();
            AuthStateStore authStateStore = AuthStateStore.getInstance(context);

            ergbrbfbfbbbbfb.ergbrbfbfbbbbfb_2 configurationBuilder = new ergbrbfbfbbbbfb.ergbrbfbfbbbbfb_2();
            configurationBuilder.begkelgelgbkewg(authStateStore.getConfigJson());
            ergbrbfbfbbbbfb configuration = configurationBuilder.begkelgelgbkewg();

            skjfnskeroirteq_2 authService = new skjfnskeroirteq_2(context, configuration);

            authService.begkelgelgbkewg(
                    authSessionManager.getAuthState().begkelgelgbkewg(),
                    clientAuth,
                    authSessionManager::updateFromTokenResponse); // callback to update auth state
        } catch (net.openid.appauth.dasdvswewpowieq_2.begkelgelgbkewg e) {
            e.printStackTrace();
        }
    }

}
