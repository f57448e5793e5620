/*
 * Loads this app's OIDC client settings from the local database and exposes them to the login
 * flow. The constructor runs load(), which reads the client id, callback URI and endpoints, then
 * checks that an activity in this app handles the callback. Any failure is kept as a config error
 * rather than thrown. The client id serves as a change marker, compared against the value that
 * saveHash() last stored in private preferences.
 */
package com.melvovio.app.oidc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvovio.app.data.model.OidcSettings;
import com.melvovio.app.utils.AppConfig;

import java.lang.ref.WeakReference;
import java.util.List;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

/**
 * Configuration shared by all requests
 */
public final class AuthConfig {

    @NonNull
    private final Context context;

    private final SharedPreferences prefs;

    // Endpoints
    private Uri authorizationEndpoint;
    private Uri endSessionUri;

    // Client
    private String clientId;
    private Uri redirectUri;

    // Requested Scopes
    private String scope;
    private Uri logoutRedirectUri;

    // Any error related to config
    private String configError;

    // Determines if the config has changed since last run
    private String configHash;

    /**
     * Weak reference, so the cached instance can be garbage collected when nothing else holds it;
     * getInstance then builds a new one, which reads the database again.
     */
    private static WeakReference<AuthConfig> instance = new WeakReference<>(null);

    /**
     * Returns the singleton instance of this class. If there was no instance yet or the existing
     * instance had already been GC'd, a new instance will be constructed and returned; otherwise
     * the existing instance is reused.
     */
    public static AuthConfig getInstance(@NonNull Context context) {
        AuthConfig config = instance.get();
        if (config == null) {
            config = new AuthConfig(context);
            instance = new WeakReference<>(config);
        }
        return config;
    }

    public boolean supportsCustomTabs() {
        return true;
    }

    /**
     * Because supportsCustomTabs() returns true, the result here is
     * DefaultConnectionBuilder.INSTANCE.
     */
    public ConnectionBuilder getClientAuthentication()
            {

        if (this.supportsCustomTabs()) {
            return DefaultConnectionBuilder.INSTANCE;
        }

        return FeatureFlags.INSTANCE;
    }

    /**
     * Gets the end session URI of the identity provider, if available.
     */
    @Nullable
    public Uri getEndSessionUri() {
        return endSessionUri;
    }

    @Nullable
    public Uri getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    @NonNull
    public Uri getRedirectUri() {
        return redirectUri;
    }

    @NonNull
    public String getScope() {
        return scope;
    }

    public boolean isValid() {
        return configError == null;
    }

    /**
     * A missing stored value is null, and the comparison treats that as a change, so this returns
     * true on a first run until saveHash() has been called.
     */
    public boolean hasConfigChanged() {
        String lastHash = readLastHash();
        return !configHash.equals(lastHash);
    }

    @Nullable
    public String getConfigError() {
        return configError;
    }

    @NonNull
    public String getClientId() {
        return clientId;
    }

    @NonNull
    public Uri getLogoutRedirectUri() {
        return logoutRedirectUri;
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences update at once, so a
     * following hasConfigChanged() returns false.
     */
    public void saveHash() {
        this.prefs.edit().putString("lastHash", this.configHash).apply();
    }

    private String readLastHash() {
        return prefs.getString("lastHash", null);
    }

    public AuthConfig(@NonNull Context context) {

        this.context = context;
        // Private preference file holding the lastHash entry used for change detection.
        this.prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);

        context.getResources();
        try {
            // On failure, fields set before the failing step keep their values and the message is
            // stored for isValid() and getConfigError(); ConfigException never leaves the
            // constructor.
            load();
        } catch (ConfigException e) {
            configError = e.getMessage();
            return;
        }
    }

    /**
     * Verifies that the custom scheme redirect URI requested by the application is handled.
     */
    private boolean isRedirectHandled() {
        // verifies the redirect can be handled by an activity of this app
        Intent redirectIntent = new Intent();
        // Limiting the intent to this package with VIEW and BROWSABLE matches how a browser hands
        // the redirect back; an empty result means no intent filter here accepts redirectUri.
        redirectIntent.setPackage(context.getPackageName());
        redirectIntent.setAction(Intent.ACTION_VIEW);
        redirectIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        redirectIntent.setData(redirectUri);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(redirectIntent, 0);
        if (resolveInfoList.isEmpty()) {
            return false;
        }

        return true;
    }

    private void load() throws ConfigException {

        // The repository parses the id with Integer.parseInt, so a non-numeric id throws
        // NumberFormatException, which is not a ConfigException.
        final OidcSettings settings = AuthSessionRepository.findByAppId(AppConfig.appId);
        if (settings == null) {
            throw new ConfigException("No OIDC settings are stored for this app");
        }

        this.clientId = settings.getOidcClientId();
        this.scope = "openid";
        this.redirectUri = settings.getOidcCallback();

        // Only the client id forms the marker, so a changed callback or endpoint with the same
        // client id does not make hasConfigChanged() return true.
        this.configHash = clientId;

        // This check runs before the endpoints are copied, so when it fails, authorizationEndpoint
        // and logoutRedirectUri stay null.
        if (!isRedirectHandled()) {
            throw new ConfigException("redirect_uri is not handled by any activity in this app! "
                    + "Ensure that the appAuthRedirectScheme in your build.gradle file "
                    + "is correctly configured, or that an appropriate intent filter "
                    + "exists in your app manifest.");
        }

        this.authorizationEndpoint = settings.getAuthorizationEndpoint();
        // The stored token endpoint is kept here; OidcAuthHelper passes it as the token endpoint
        // of the AppAuth service configuration.
        this.logoutRedirectUri = settings.getTokenEndpoint();
    }

    public static final class ConfigException extends Exception {

        ConfigException(String message) {
            super(message);
        }
    }
}
