package com.melvovio.app.oidc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Keeps the OpenID Connect session (AppAuth's AuthState) of the app and stores it in the shared
 * preferences, so that a sign-in and its tokens outlive the process. Every change is written at
 * once.
 */
public class SessionManager {

    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    private static SessionManager instance;

    private final SharedPreferences prefs;
    private AuthState current;

    private SessionManager(Context context) {
        prefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SessionManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new SessionManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The session in memory, read from the preferences on first use; an empty state when none was
     * stored.
     */
    @NonNull
    public synchronized AuthState getCurrent() {
        if (current == null) {
            current = readState();
        }
        return current;
    }

    @NonNull
    public AuthState getAuthState() {
        return getCurrent();
    }

    public void setAuthState(@NonNull AuthState state) {
        replace(state);
    }

    public synchronized void replace(@NonNull AuthState state) {
        current = state;
        prefs.edit().putString(KEY_STATE, state.jsonSerializeString()).apply();
    }

    /**
     * Records the answer of the authorization step (the code, or the error) in the session.
     */
    public synchronized void updateFromAuthResponse(@Nullable AuthorizationResponse response,
                                                    @Nullable AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        replace(state);
    }

    /**
     * Records the answer of a token request (code exchange or refresh) in the session.
     */
    public synchronized void updateFromTokenResponse(@Nullable TokenResponse response,
                                                     @Nullable AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        replace(state);
    }

    /**
     * Drops the session: the next start signs in again.
     */
    public void clearSession() {
        replace(new AuthState());
    }

    private AuthState readState() {
        String json = prefs.getString(KEY_STATE, null);
        if (json == null) {
            return new AuthState();
        }
        try {
            return AuthState.jsonDeserialize(json);
        } catch (JSONException e) {
            Log.w("SessionManager", "Stored auth state could not be read, starting a new one");
            return new AuthState();
        }
    }
}
