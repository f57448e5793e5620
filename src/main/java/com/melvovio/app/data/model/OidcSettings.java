/*
 * Holds OpenID Connect settings for an app: client id, the username claim in the token payload, an
 * enablement flag, permissions, and the authorization, token, logout and callback endpoints as Uri
 * values. Objects are loaded through the cursor constructor or filled through string setters, and
 * save hands them to AuthSessionRepository. toContentValues maps the fields back to the same
 * column names the cursor constructor reads.
 */
package com.melvovio.app.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.melvovio.app.oidc.AuthSessionRepository;
import com.melvovio.app.utils.StringUtil;

public class OidcSettings extends AppRecord {

    private String permissions;
    /**
     * Kept as raw text; isOidcEnabled treats only "1" as on.
     */
    private String oidcEnabled;
    private String oidcClientId;
    private Uri authorizationEndpoint;
    private Uri tokenEndpoint;
    private Uri logoutEndpoint;
    private String jwtTokenPayloadUsernameClaim;
    private Uri oidcCallback;

    public Uri getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    /**
     * Uri.parse does not validate the text, and a null argument throws NullPointerException; the
     * other endpoint setters behave the same way.
     */
    public void setLogoutEndpoint(final String url) {
        logoutEndpoint = Uri.parse(url);
    }

    public Uri getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getOidcClientId() {
        return oidcClientId;
    }

    public String getJwtTokenPayloadUsernameClaim() {
        return jwtTokenPayloadUsernameClaim;
    }

    public Uri getOidcCallback() {
        return oidcCallback;
    }

    public void setOidcClientId(String oidcClientId) {
        this.oidcClientId = oidcClientId;
    }

    public void setJwtTokenPayloadUsernameClaim(String jwtTokenPayloadUsernameClaim) {
        this.jwtTokenPayloadUsernameClaim = jwtTokenPayloadUsernameClaim;
    }

    public void setOidcCallback(final String url) {
        oidcCallback = Uri.parse(url);
    }

    public void setOidcEnabled(final String value) {
        oidcEnabled = value;
    }

    public void setTokenEndpoint(final String url) {
        tokenEndpoint = Uri.parse(url);
    }

    public void setAuthorizationEndpoint(final String url) {
        authorizationEndpoint = Uri.parse(url);
    }

    public void setPermissions(final String value) {
        permissions = value;
    }

    public boolean isOidcEnabled() {
        // Blank or missing text counts as disabled; otherwise only exactly "1" enables, so "true"
        // gives false.
        if (StringUtil.isNullOrBlank(oidcEnabled)) {
            return false;
        } else {
            return oidcEnabled.equals("1");
        }
    }

    public void save() {
        AuthSessionRepository.save(this);
    }

    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        // id and appid are always written, as 0 when never set; the string fields can be null, and
        // ContentValues stores them as null.
        values.put("id", recordId);
        values.put("appid", appId);
        values.put("permissions", permissions);
        values.put("oidcenabled", oidcEnabled);
        values.put("oidcclientid", oidcClientId);
        values.put("jwttokenpayloadusernameclaim", jwtTokenPayloadUsernameClaim);

        // Each endpoint is added only when its field is set, so an endpoint never set through a
        // setter is left out of the values.
        if (authorizationEndpoint != null) {
            values.put("authorizationendpoint", authorizationEndpoint.toString());
        }

        if (tokenEndpoint != null) {
            values.put("tokenendpoint", tokenEndpoint.toString());
        }

        if (logoutEndpoint != null) {
            values.put("logoutendpoint", logoutEndpoint.toString());
        }

        if (oidcCallback != null) {
            values.put("oidccallback", oidcCallback.toString());
        }

        return values;
    }

    public OidcSettings() {
        super();
    }

    public OidcSettings(final Cursor dbCursor) {
        // Loads id and appid before the OIDC columns.
        super(dbCursor);

        permissions = this.readString(dbCursor, "permissions");
        oidcEnabled = this.readString(dbCursor, "oidcenabled");
        oidcClientId = this.readString(dbCursor, "oidcclientid");
        // readString turns null columns into "", so each endpoint here is non-null, holding an
        // empty Uri when its column is empty, and toContentValues then writes "" for it.
        authorizationEndpoint = Uri.parse(this.readString(dbCursor, "authorizationendpoint"));
        tokenEndpoint = Uri.parse(this.readString(dbCursor, "tokenendpoint"));
        logoutEndpoint = Uri.parse(this.readString(dbCursor, "logoutendpoint"));
        jwtTokenPayloadUsernameClaim = this.readString(dbCursor, "jwttokenpayloadusernameclaim");
        oidcCallback = Uri.parse(this.readString(dbCursor, "oidccallback"));
    }
}
