/*
 * Brings server translations into the local Localizations table and then rebuilds a cache from
 * that table. fetchFromNetwork runs syncLocalizations on the subscriber's thread, then reads the
 * table through Localization.queryEventLocalizations, so rows stored earlier are emitted even when
 * the request fails. syncLocalizations sends only the delta since the newest stored timestamp for
 * the language. It writes every returned row in one transaction, replacing existing rows that have
 * the same language, key and event.
 */
package com.melvovio.app.utils.localization.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

class NetworkLocalizationLoader {
    /**
     * iso is the language code sent to the server as "lang", while languageId filters the local
     * table.
     */
    public Observable<LocalizationCache> fetchFromNetwork(String appid,
                                                     String eventId,
                                                     String languageId,
                                                     String iso) {
        return Observable.create((ObservableOnSubscribe<LocalizationCache>) emitter -> {
            syncLocalizations(appid, languageId, iso);
            HashMap<String, String> localization = Localization.queryEventLocalizations(eventId, languageId);
            // Emits nothing when the table has no usable rows; the Observable still completes, so
            // the listener's previous cache stays.
            if (localization != null && !localization.isEmpty()) {
                LocalizationCache cache = new LocalizationCache(eventId, languageId, iso, localization);
                cache.source = "network";
                emitter.onNext(cache);
            }
            emitter.onComplete();
        });
    }

    /**
     * Blocking network and database work, meant to run off the main thread, as the Rx pipeline
     * does.
     */
    static void syncLocalizations(String appid, String languageId, String iso) {

        Context context = TCApplication.getInstance().getApplicationContext();

        ArrayList<NameValuePair> entityMap = new ArrayList<NameValuePair>();
        entityMap.add(new BasicNameValuePair("appid", appid));
        entityMap.add(new BasicNameValuePair("lang", iso));

        // With no stored rows for the language, the timestamp is empty and the parameter is left
        // out, so the server presumably sends a full set.
        String lastSync = getLastTimestamp(context, languageId);
        if (!StringUtil.isNullOrBlank(lastSync)) {
            entityMap.add(new BasicNameValuePair("lastsynctimestamp", lastSync));
        }

        String result = ApiClient.requestWithContext("getApplocalizations", entityMap, context);
        if (result != null && !result.isEmpty()) {
            try {
                JSONObject json = new JSONObject(result);
                JSONObject data = json.optJSONObject("data");
                // A response without a data object is dropped silently, with no log.
                if (data == null) {
                    return;
                }

                JSONArray wordsarray = data.optJSONArray("localization");
                if (wordsarray == null || wordsarray.length() <= 0) {
                    AppConfig.DebugLog.log("Localization", "No localization from API");
                    return;
                }

                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
                // If any element fails to parse, setTransactionSuccessful is skipped and
                // endTransaction rolls back the whole batch. The outer catch then logs the error.
                databaseHelper.beginTransaction();
                try {
                    int size = wordsarray.length();
                    for (int i = 0; i < size; i++) {

                        JSONObject localize = wordsarray.getJSONObject(i);

                        // optString returns "" for a missing field, and blank values are
                        // normalised to "", so global rows are stored with an empty event_id.
                        String event_id = localize.optString("event_id");
                        if (StringUtil.isNullOrBlank(event_id))
                            event_id = "";

                        String language_id = localize.optString("language_id");
                        String key = localize.optString("key");

                        ContentValues contentvalues = new ContentValues();
                        contentvalues.put("event_id", event_id);
                        contentvalues.put("language_id", language_id);
                        contentvalues.put("key", key);
                        contentvalues.put("value", localize.optString("value"));
                        contentvalues.put("timestampupdated", localize.optString("timestampupdated"));

                        // For global rows the match also accepts a null event_id, so older
                        // null-event rows are replaced rather than kept alongside the new ones.
                        if (StringUtil.isNullOrBlank(event_id)) {
                            databaseHelper.insertOrReplace(
                                    "Localizations",
                                    contentvalues,
                                    "language_id =? AND key =? AND (event_id IS NULL OR event_id =?)",
                                    new String[]{language_id, key, event_id}
                            );
                        } else {
                            databaseHelper.insertOrReplace(
                                    "Localizations",
                                    contentvalues,
                                    "language_id =? AND key =? AND event_id =?",
                                    new String[]{language_id, key, event_id}
                            );
                        }
                    }
                    databaseHelper.setTransactionSuccessful();
                } finally {
                    databaseHelper.endTransaction();
                }
            } catch (Exception error) {
                AppConfig.DebugLog.log("Localization", "Error while getting & storing the localization : " + error.getMessage());
            }
        } else {
            AppConfig.DebugLog.log("Localization", "Empty response for localization from API");
        }
    }

    /**
     * Sorting by DATETIME(timestampupdated) descending puts the newest row first. No rows or any
     * exception gives "".
     */
    private static String getLastTimestamp(Context context, String languageId) {
        try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            Cursor cLastTime = db.rawQuery("SELECT * FROM Localizations WHERE language_id = ? ORDER BY DATETIME(timestampupdated) DESC", new String[]{languageId});
            if (cLastTime != null) {
                if (cLastTime.moveToFirst()) {
                    String lastTime = cLastTime.getString(cLastTime.getColumnIndex("timestampupdated"));
                    cLastTime.close();
                    return lastTime;
                }
                else cLastTime.close();
            }
        } catch (Exception error) {
            AppConfig.DebugLog.log("Localization", "Error while getting last timestamp : " + error.getMessage());
        }
        return "";
    }
}
