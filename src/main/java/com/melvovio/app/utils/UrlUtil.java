/*
 * Builds the URLs that the app calls. Most methods first pick an environment name, either from the
 * environment string resource or, when the feature flag is on, from database rows for the current
 * event and app. They then map that name to per-environment string resources. Any environment name
 * not matched falls back to a default resource. Relative paths are joined onto these bases with
 * joinUrl, which leaves absolute http or https URLs untouched. parseJson is a separate helper that
 * reads a whole stream into a JSONObject.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.text.TextTransformer;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.views.ColouredToolbar;
import com.melvovio.mkusapp300000470.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlUtil {
    public static String resolveUrl(Context context, String path) {
        String baseUrl = getCookieUrl(context);
        return joinUrl(baseUrl, path);
    }

    public static String buildEnvironmentUrl(Context context, String env) {
        // Null input, or any env outside the seven listed cases, yields the empty string.
        if (context == null || env == null) {
            return "";
        }

        String result = "";
        switch (env) {
            case "aws-us":
                // Each case joins a segment fetched by a fixed index, the segment DensityUtils
                // returns for this env, and a tail that differs per environment. Only the first
                // three cases read their tail from string resources.
                result = EventPreferences.getSegment(12) + DensityUtils.getSegment(env) +
                        ColouredToolbar.getToolbaaaaar() + context.getString(R.string.qreczvrqerq) + "2";
                break;

            case "aws-eu":
                result = EventPreferences.getSegment(13) + DensityUtils.getSegment(env) +
                        TextTransformer.transform(context.getString(R.string.avcvadfaaf));
                break;

            case "aws-syd":
                result = EventPreferences.getSegment(83) + DensityUtils.getSegment(env) +
                        AsyncInputOperations.transform(context.getString(R.string.azcmioqerlcaerq));
                break;

            case "aws-uat":
                result = EventPreferences.getSegment(6) + DensityUtils.getSegment(env) + "/*zv++";
                break;

            case "aws-qa":
                result = EventPreferences.getSegment(2) + DensityUtils.getSegment(env) + "Qnbcy:";
                break;

            case "aws-perf":
                result = EventPreferences.getSegment(4) + DensityUtils.getSegment(env) + "gfgnHHDMb2";
                break;

            case "aws-stage":
                result = EventPreferences.getSegment(51) + DensityUtils.getSegment(env) + "nfD*;Ti'";
                break;
        }
        return result;
    }

    public static String getEnvironmentUrl(Context context) {
        final String env = getEnvironment(context);
        return buildEnvironmentUrl(context, env);
    }

    private static String joinUrl(String baseUrl, String path) {
        // The check is case-sensitive, so only lower-case scheme prefixes pass through untouched;
        // anything else is appended to baseUrl with no separator added, so the base must end in
        // "/" when the path does not start with one.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return baseUrl + path;
    }

    public static String buildUrlFromApi(String path) {
        final String baseUrl = getApiBaseUrl();
        // replace removes every occurrence, so a base ending in "gateway/call/1.5/" becomes its
        // parent path before the join.
        final String cleanedBaseUrl = baseUrl.replace("gateway/call/1.5/", "");
        return joinUrl(cleanedBaseUrl, path);
    }

    public static String getApiUrl(String path) {
        return joinUrl(getApiBaseUrl(), path);
    }

    public static String getAnalyticsUrl() {
        final Context context = TCApplication.getInstance().getApplicationContext();
        final String environment = getEnvironment(context);
        // Only the three production names get the live analytics URL; every other name, including
        // perf, stage and any unknown one, gets the dev URL.
        switch (environment) {
            case "aws-eu":
            case "aws-us":
            case "aws-syd":
                return context.getString(R.string.analytics_url_live);
        }
        return context.getString(R.string.analytics_url_dev);
    }

    public static String getUploadUrl() {
        final Context context = TCApplication.getInstance().getApplicationContext();
        final String environment = getEnvironment(context);
        switch (environment) {
            case "aws-uat":
                return context.getString(R.string.base_upload_url_uat);
            case "aws-qa":
                return context.getString(R.string.base_upload_url_qa);
            case "aws-stage":
                return context.getString(R.string.base_upload_url_stage);
            case "aws-perf":
                return context.getString(R.string.base_upload_url_perf);
            case "aws-us":
                return context.getString(R.string.base_upload_url_us);
            case "aws-eu":
                return context.getString(R.string.base_upload_url_eu);
            case "aws-syd":
                return context.getString(R.string.base_upload_url_syd);
        }
        return context.getString(R.string.base_upload_url);
    }

    public static String getKeyPrefix() {
        // PushUtil's app key followed by a '+' character; used by
        // NotificationHelper.buildLookupKey.
        return PushUtil.getAppKey() + '+';
    }

    public static String getAuthPrefix() {
        // PushUtil's sender id followed by a fixed segment; used by
        // NotificationHelper.buildChannelKey.
        return PushUtil.getSenderId() + "4cFU";
    }

    public static String getApiBaseUrl() {
        final Context context = TCApplication.getInstance().getApplicationContext();
        final String environment = getEnvironment(context);
        // Same environment-to-resource mapping as the upload and stream methods; unknown names
        // fall back to base_api_url.
        switch (environment) {
            case "aws-uat":
                return context.getString(R.string.base_api_url_uat);
            case "aws-qa":
                return context.getString(R.string.base_api_url_qa);
            case "aws-stage":
                return context.getString(R.string.base_api_url_stage);
            case "aws-perf":
                return context.getString(R.string.base_api_url_perf);
            case "aws-us":
                return context.getString(R.string.base_api_url_us);
            case "aws-eu":
                return context.getString(R.string.base_api_url_eu);
            case "aws-syd":
                return context.getString(R.string.base_api_url_syd);
        }
        return context.getString(R.string.base_api_url);
    }

    public static String getStreamUrl(String env) {
        final String baseUrl = getStreamBaseUrl();
        return joinUrl(baseUrl, env);
    }

    public static String getStreamBaseUrl() {
        final Context context = TCApplication.getInstance().getApplicationContext();
        final String environment = getEnvironment(context);
        switch (environment) {
            case "aws-uat":
                return context.getString(R.string.base_stream_url_uat);
            case "aws-qa":
                return context.getString(R.string.base_stream_url_qa);
            case "aws-stage":
                return context.getString(R.string.base_stream_url_stage);
            case "aws-perf":
                return context.getString(R.string.base_stream_url_perf);
            case "aws-us":
                return context.getString(R.string.base_stream_url_us);
            case "aws-eu":
                return context.getString(R.string.base_stream_url_eu);
            case "aws-syd":
                return context.getString(R.string.base_stream_url_syd);
        }
        return context.getString(R.string.base_stream_url);
    }

    public static String getCookieDomain(Context context) {
        if (context == null) {
            return "";
        }
        // The context is checked for null but the value comes from the configured app's row; a
        // missing "cookiedomain" gives "".
        final DataRecord app = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
        return app.getTextOrDefault("cookiedomain", "");
    }

    public static String getCookieUrl(Context context) {
        if (context == null) {
            return "";
        }
        final DataRecord app = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
        final String domain = app.getTextOrDefault("cookiedomain", "");
        return "https://" + domain + "/";
    }

    private static String getEnvironment(Context context) {
        // A null context yields "", which every switch in this class treats as an unknown
        // environment and sends to its default resource.
        if (context == null) {
            return "";
        }

        final String env;
        if (FeatureFlags.useDynamicEnvironment()) {
            env = resolveEnvironment();
        } else {
            env = context.getString(R.string.environment);
        }
        return env;
    }

    /**
     * Walks a fallback chain, and the first non-blank value wins. With no current event, the first
     * "appcontainer" row's environment is used. With an event, it tries the event's environment,
     * then the environment of the event's app (or of the configured app when the event has no
     * "appid"). Next it tries the container row keyed by the event id, then the container keyed by
     * that app's id. If all are blank, the result is "aws-eu", so this never returns an empty
     * string.
     */
    private static String resolveEnvironment() {
        String env;
        final String eventId = EventManager.getInstance().getEventId();
        if (eventId == null) {
            final DataRecord container = DatabaseHelper.getFirstRowByName("appcontainer");
            env = container.getTextOrDefault("environment", "aws-eu");
        } else {
            final DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);
            if (event.hasValue("environment")) {
                env = event.getText("environment");
            } else {
                // The empty record is replaced in both branches below; it only gives app a
                // definite value.
                DataRecord app = new DataRecord();
                if (event.hasValue("appid")) {
                    final String appId = event.getText("appid");
                    app = DatabaseHelper.getFirstRow("app", "id", appId);
                } else {
                    app = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
                }

                env = (app.hasValue("environment") ? app.getText("environment") : "");
                if (StringUtil.isNullOrBlank(env)) {
                    final DataRecord container = DatabaseHelper.getFirstRow("appcontainer", "tceventid", eventId);
                    env = container.getText("environment");
                    if (StringUtil.isNullOrBlank(env) && app.hasValue("id")) {
                        final String appId = app.getText("id");
                        final DataRecord appContainer = DatabaseHelper.getFirstRow("appcontainer", "tcappid", appId);
                        env = appContainer.getText("environment");
                    }
                }
            }
        }

        if (StringUtil.isNullOrBlank(env)) {
            env = "aws-eu";
        }
        return env;
    }

    public static String getGlobalServiceBaseUrl() {
        final Context context = TCApplication.getInstance().getApplicationContext();
        // Reads the resource directly instead of calling getEnvironment, so the
        // dynamic-environment flag has no effect here.
        final String environment = context.getString(R.string.environment);
        switch (environment) {
            case "aws-qa":
            case "aws-uat":
                return context.getString(R.string.loopd_global_service_qa);

            case "aws-stage":
                return context.getString(R.string.loopd_global_service_stage);

            // default shares the prod branch, so any name not listed, blank included, gets the
            // production service URL; qa and uat share one URL.
            default:
            case "aws-perf":
            case "aws-us":
            case "aws-eu":
            case "aws-syd":
                return context.getString(R.string.loopd_global_service_prod);
        }
    }

    public static String getGlobalServiceUrl(String endPoint) {
        final String baseUrl = getGlobalServiceBaseUrl();
        return joinUrl(baseUrl, endPoint);
    }

    public static boolean isValidUrl(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // WEB_URL must match the whole string, so surrounding text makes it false; null and "" are
        // rejected before matching.
        return Patterns.WEB_URL.matcher(str).matches();
    }

    public static JSONObject parseJson(InputStream in) {
        try {
            final BufferedReader reader;
            // StandardCharsets exists on Android only from KitKat (API 19), hence the charset-name
            // overload on older releases.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            } else {
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            }
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line terminators, so the lines are joined with no separator before
            // parsing.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            JSONObject json = new JSONObject(response.toString());
            AppConfig.DebugLog.log("UrlUtil", "Json after parsing the response : " + json.toString());
            return json;
        } catch (final IOException | JSONException e) {
            AppConfig.DebugLog.log(e.getMessage());
        }
        // Reached only after an IOException or JSONException has been logged, so callers must
        // handle a null result.
        return null;
    }
}
