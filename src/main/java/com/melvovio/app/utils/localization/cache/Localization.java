/*
 * Static entry point for translated text. It builds key-to-text maps from the local Localizations
 * table, optionally after a server sync, and keeps the most recent map in memory. initialize,
 * refresh and setLanguage all build the same RxJava pipeline on an io thread: caches from
 * LocalizationStore come first, then one freshly built cache that is also written back to the
 * store. A shared listener overwrites currentCache on every emission. getLocalizedValue therefore
 * reflects a load only after that background work emits. translate and localize skip the cache and
 * query the table on the calling thread.
 */
package com.melvovio.app.utils.localization.cache;

import android.database.Cursor;
import com.melvovio.app.utils.database.DatabaseHelper;

import net.sqlcipher.database.SQLiteDatabase;
import android.text.TextUtils;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.StringUtil;

import java.util.HashMap;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;

public class Localization {
    /**
     * Written from io threads by the listener and read by the getters, and null until the first
     * emission arrives.
     */
    private static LocalizationCache currentCache; // Currently loaded localization cache

    /**
     * Returns at once; the cache is replaced later on a background thread.
     */
    public static void initialize() {

        LocalizationStore store = new LocalizationStore();
        DatabaseLocalizationLoader databaseLoader = new DatabaseLocalizationLoader();

        //retrieve existing stored localization
        Observable<LocalizationCache> databaseCaches = store.load();

        //retrieve if any localization from db
        Observable<LocalizationCache> stored = databaseLoader.fromDatabase();

        // Each database cache is saved to the store before the listener sees it.
        stored = stored.doOnNext((Consumer<LocalizationCache>) cache -> {
            store.store(cache);
        });

        // concat subscribes to the database loader only after the store's Observable completes, so
        // stored caches arrive first and the database cache replaces them. LocalizationCache does
        // not override equals, so distinct drops only repeats of the same object.
        Observable.concat(databaseCaches, stored).distinct().subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io()).distinct()
                .subscribe(createListener());

    }

    /**
     * parseInt throws NumberFormatException for a null or non-numeric appid. A positive id
     * triggers a network sync; zero or a negative id reloads from the local table only.
     * synchronized covers starting the pipeline, not the asynchronous load.
     */
    public static synchronized void refresh(String appid) {
        if (Integer.parseInt(appid) > 0) {
            String language = readSetting("");
            loadLocalization(appid, language, getLanguageCode(""));
        } else {
            initialize();
        }
    }

    /**
     * Same network path as refresh, but scoped to one event, so event-specific rows are included
     * under suffixed keys.
     */
    public static synchronized void setLanguage(String appid, String eventId) {
        String language = readSetting(eventId);
        loadLocalizationData(appid, eventId, language, getLanguageCode(eventId));
    }


    private static String readSetting(String eventId) {
        return EmailSettings.getLanguageCode(TCApplication.getInstance().getApplicationContext(), eventId);
    }

    /**
     * Takes only the first matching row and ignores any others.
     */
    private static String lookupLocalization(String languageId, String lookup) {
        String[] columns = new String[]{
                "key",
                "value"
        };

        String[] params = new String[]{
                lookup,
                languageId
        };

        DatabaseHelper db = DatabaseHelper.getInstance(TCApplication.getInstance().getApplicationContext());
        SQLiteDatabase readableDatabase = db.getReadableDatabase();
        Cursor cursor = readableDatabase.query(
                "Localizations",
                columns,
                "key =? AND language_id =?",
                params,
                null,
                null,
                null
        );

        // A miss, a missing column or a blank value all return the lookup key itself, so callers
        // never get null for a non-null key.
        String result = lookup;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int key_id = cursor.getColumnIndex("key");
                int value_id = cursor.getColumnIndex("value");
                if ((-1 != key_id) && (-1 != value_id) && !StringUtil.isNullOrBlank(cursor.getString(value_id))) {
                    result = cursor.getString(value_id);
                }
            }
            cursor.close();
        }

        return result;
    }

    private static void loadLocalization(String appid, String languageId, String language) {
        loadLocalizationData(appid, "", languageId, language);
    }

    /**
     * The store's cached data for this event and language is emitted first, then the
     * network-backed cache. That order lets stale data show until the sync finishes.
     */
    private static void loadLocalizationData(String appid,
                                             String eventId,
                                             String languageId,
                                             String language) {

        LocalizationStore store = new LocalizationStore();
        NetworkLocalizationLoader networkLoader = new NetworkLocalizationLoader();

        //retrieve existing stored localization for current event & language
        Observable<LocalizationCache> databaseCaches = store.load(eventId, languageId);

        //retrieve if any latest localization from n/w for current event & language
        Observable<LocalizationCache> stored = networkLoader.fetchFromNetwork(appid, eventId, languageId, language);

        stored = stored.doOnNext((Consumer<LocalizationCache>) cache -> {
            store.store(cache);
        });

        // Runs asynchronously like initialize. An error in the sync or the query reaches the
        // listener's onError, which only logs it.
        Observable.concat(databaseCaches, stored).distinct().subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io()).distinct()
                .subscribe(createListener());
    }

    /**
     * Picks one of three filters. With both arguments blank it reads every row of every language.
     * With only a language it reads that language's rows under their plain keys. With an event it
     * also reads that event's rows.
     */
    private static HashMap<String, String> queryLocalizations(String eventId, String languageId) {
        HashMap<String, String> localizations = new HashMap<>();
        String[] columns;
        String query = null;
        String[] params;
        if (StringUtil.isNullOrBlank(eventId) && StringUtil.isNullOrBlank(languageId)) {
            columns = new String[]{
                    "key",
                    "value"
            };
            params = null;
        } else if (StringUtil.isNullOrBlank(eventId)) {
            columns = new String[]{
                    "key",
                    "value"
            };
            query = "language_id =?";
            params = new String[]{
                    languageId
            };
        } else {
            columns = new String[]{
                    "key",
                    "value",
                    "event_id"
            };
            // Rows with no event are global and always included; rows for other events are
            // excluded.
            query = "language_id =? AND (event_id IS NULL OR event_id = '' OR event_id = '0' OR event_id =?)";
            params = new String[]{
                    languageId,
                    eventId,
            };
        }

        DatabaseHelper db = DatabaseHelper.getInstance(TCApplication.getInstance().getApplicationContext());
        SQLiteDatabase readableDatabase = db.getReadableDatabase();
        Cursor cursor = readableDatabase.query(
                "Localizations",
                columns,
                query,
                params,
                null,
                null,
                null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int key_id = cursor.getColumnIndex("key");
                int value_id = cursor.getColumnIndex("value");
                int eventId_id = cursor.getColumnIndex("event_id");
                // Without a key or value column the map stays empty. Rows with a blank key or
                // value are skipped, and when a key repeats, the later row overwrites the earlier
                // one.
                if ((-1 != key_id) && (-1 != value_id)) {
                    do {
                        if (!StringUtil.isNullOrBlank(cursor.getString(key_id)) &&
                                !StringUtil.isNullOrBlank(cursor.getString(value_id))) {
                            // event_id is selected only in the event branch; elsewhere eventId_id
                            // is -1 and every row goes under its plain key.
                            if ((-1 == eventId_id) || StringUtil.isNullOrBlank(cursor.getString(eventId_id)) ||
                                    "0".equals(cursor.getString(eventId_id))) {
                                localizations.put(cursor.getString(key_id), cursor.getString(value_id));
                            } else {
                                // Event rows are stored under key_eventId, so key "title" for
                                // event "12" becomes "title_12" and does not overwrite the global
                                // "title".
                                localizations.put(cursor.getString(key_id) + "_" + cursor.getString(eventId_id), cursor.getString(value_id));
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        return localizations;
    }

    /**
     * A blank language setting for the event means no translation, and the key is returned
     * unchanged.
     */
    public static String translate(String eventId, String key) {
        String languageId = EmailSettings.getLanguageCode(TCApplication.getInstance().getApplicationContext(), eventId);
        if (StringUtil.isNullOrBlank(languageId)) {
            return key;
        } else {
            return resolveLocalization(eventId, languageId, key);
        }
    }

    /**
     * Always uses language id "4". Because lookupLocalization returns the key on a miss, the blank
     * check only catches a blank key.
     */
    public static String localize(String key) {
        String localization = lookupLocalization("4", key);
        if (StringUtil.isNullOrBlank(localization))
            return key;
        return localization;
    }

    /**
     * Turns Chinese locale codes into script tags, for example "zh_TW" to "zh-Hant"; other codes
     * pass through unchanged.
     */
    private static String getLanguageCode(String eventId) {
        return EmailSettings.resolveLanguage(TCApplication.getInstance().getApplicationContext(), eventId)
                .replace("zh_TW", "zh-Hant")
                .replace("zh_CN", "zh-Hans");
    }

    /**
     * Matches the exact event only and returns the lookup key on any miss.
     */
    private static String queryEventValue(String eventId, String languageId, String lookup) {
        String[] columns = new String[]{
                "key",
                "value",
                "event_id"
        };

        String[] params = new String[]{
                lookup,
                languageId,
                eventId
        };
        DatabaseHelper db = DatabaseHelper.getInstance(TCApplication.getInstance().getApplicationContext());
        SQLiteDatabase readableDatabase = db.getReadableDatabase();
        Cursor cursor = readableDatabase.query(
                "Localizations",
                columns,
                "key =? AND language_id =? AND event_id =?",
                params,
                null,
                null,
                null
        );

        String result = lookup;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int key_id = cursor.getColumnIndex("key");
                int value_id = cursor.getColumnIndex("value");
                int event_id_id = cursor.getColumnIndex("event_id");
                if ((-1 != key_id) && (-1 != value_id) && (-1 != event_id_id) && !StringUtil.isNullOrBlank(cursor.getString(value_id))) {
                    result = cursor.getString(value_id);
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Resolution order is event-specific text, then global text, then the key. With
     * currentCache.eventId "12" and map {"title_12"="A", "title"="B"}, "title" gives "A"; without
     * "title_12" it gives "B". A blank cache eventId makes eventKey "title_", which
     * queryLocalizations never creates.
     */
    public static String getLocalizedValue(String key) {

        if (currentCache != null && currentCache.localization != null && !currentCache.localization.isEmpty()) {
            String eventKey = key + "_" + currentCache.eventId;
            String eventValue = currentCache.localization.get(eventKey);
            String value = currentCache.localization.get(key);
            key = TextUtils.isEmpty(eventValue) ? (TextUtils.isEmpty(value) ? key : value) : eventValue;
        } else {
            AppConfig.DebugLog.log("Localization", "Error while get 1 : ResourceCache not found");
        }
        return key;
    }

    /**
     * Same order as getLocalizedValue, but a miss or an empty cache returns defaultValue instead
     * of the key.
     */
    public static String getLocalizedValueOrDefault(String key, String defaultValue) {

        if (currentCache != null && currentCache.localization != null && !currentCache.localization.isEmpty()) {
            String eventKey = key + "_" + currentCache.eventId;
            String eventValue = currentCache.localization.get(eventKey);
            String value = currentCache.localization.get(key);
            defaultValue = TextUtils.isEmpty(eventValue) ? (TextUtils.isEmpty(value) ? defaultValue : value) : eventValue;
        } else {
            AppConfig.DebugLog.log("Localization", "Error while get 2 : ResourceCache not found");
        }
        return defaultValue;
    }

    static HashMap<String, String> queryLanguageLocalizations(String languageId) {
        return queryLocalizations("", languageId);
    }

    static HashMap<String, String> queryEventLocalizations(String eventId, String languageId) {
        return queryLocalizations(eventId, languageId);
    }

    /**
     * Event text wins. Because queryEventValue returns the key on a miss, an event value equal to
     * the key is treated as missing and the global value is tried next.
     */
    private static String resolveLocalization(String eventId, String languageId, String lookup) {
        if ((StringUtil.isNullOrBlank(lookup)) || (StringUtil.isNullOrBlank(languageId))) {
            return lookup;
        }

        if (StringUtil.isNullOrBlank(eventId)) {
            String localization = lookupLocalization(languageId, lookup);
            return (StringUtil.isNullOrBlank(localization)) ? lookup : localization;
        } else {
            String localization = queryEventValue(eventId, languageId, lookup);
            if (StringUtil.isNullOrBlank(localization) || (lookup.equals(localization))) {
                localization = lookupLocalization(languageId, lookup);
                return (StringUtil.isNullOrBlank(localization)) ? lookup : localization;
            } else {
                return localization;
            }
        }
    }

    /**
     * Each call creates a new observer, but all of them share currentCache, so whichever pipeline
     * emits last wins. onError leaves the previous cache in place.
     */
    private static Observer<LocalizationCache> createListener() {
        return new Observer<LocalizationCache>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(LocalizationCache cache) {
                AppConfig.DebugLog.log("Localization", "Got localization data : " + cache);
                currentCache = cache;
            }

            @Override
            public void onError(Throwable e) {
                AppConfig.DebugLog.log("Localization", "Initialization Failed : " + e.getMessage());
            }

            @Override
            public void onComplete() {
                AppConfig.DebugLog.log("Localization", "Initialization Successful");
            }
        };
    }
}
