/*
 * Resolves appearance values per control (hex colors and strings) for an app and, optionally, an
 * event. queryValue and getControlColor read the database directly, preferring the eventappearance
 * row and falling back to the appearance row. refresh and loadAppearance start an asynchronous
 * fetch that emits the memory source ahead of the remote or database source. Every emitted
 * AppearanceCache is stored in the shared cache field and saved as JSON. getString and getColor
 * read that cache, trying "key_eventId" before "key"; this is the same key shape that
 * loadAppearanceTable builds.
 */
package com.melvovio.app.utils.appearance

import android.graphics.Color
import com.google.gson.Gson
import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.FeatureFlags
import com.melvovio.app.utils.AppConfig
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.database.DatabaseHelper
import com.melvovio.app.utils.localization.AppPreferences
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Hashtable

object AppearanceManager {
    /**
     * Stays null until a fetch emits, or until getColor restores it from preferences. It is
     * written from the io scheduler in onNext and read by the getters on whatever thread calls
     * them.
     */
    private var cache: AppearanceCache? = null
    /**
     * These three keys fall back to black instead of defaultColor when no value is found.
     */
    private var titleFontColorKey = "titleFontColor"
    private var navigationColorKey = "navigationColor"
    private var textColorButtonsKey = "textcolorButtons"
    /**
     * Gray fallback for every other key when no stored value or caller color applies.
     */
    private val defaultColor = Color.parseColor("#e3e3e3")

    /**
     * Returns the event row's value when the event has one, otherwise the app row's value,
     * otherwise null. The filter text stops at the id column name, and the id is passed to
     * getFirstRow as a separate argument.
     */
    fun queryValue(controlname : String, appid: String, s: String?) : String? {
        // quotes are doubled so the control name stays inside the SQL string literal
        val escapedControlname = controlname.replace("'", "''")
        var value = DatabaseHelper.getFirstRow("eventappearance", "controlname == '" + escapedControlname + "' AND eventid", s)

        if (!value.hasValue("value")) {
            value = DatabaseHelper.getFirstRow("appearance", "controlname == '" + escapedControlname + "' AND appid", appid)
        }

        var valueForReturn : String? = null
        if (value.hasValue("value")) {
            valueForReturn = value.getText("value")
        }

        return valueForReturn
    }

    /**
     * A blank eventid skips the event table entirely. A stored value such as "ff0000" becomes
     * "#ff0000", which is red. With no value, the three title/navigation/button controls get
     * black. Any other control gets c, or gray #e3e3e3 when c is the -1 sentinel.
     */
    fun getControlColor(controlname: String, appid: String, eventid: String?, c: Int): Int {
        // quotes are doubled so the control name stays inside the SQL string literal
        val escapedControlname = controlname.replace("'", "''")
        var value: DataRecord
        if (StringUtil.isNullOrBlank(eventid)) {
            value = DatabaseHelper.getFirstRow("appearance", "controlname == '" + escapedControlname + "' AND appid", appid)
        } else {
            value = DatabaseHelper.getFirstRow("eventappearance", "controlname == '" + escapedControlname + "' AND eventid", eventid)
            if (!value.hasValue("value")) {
                value = DatabaseHelper.getFirstRow("appearance", "controlname == '" + escapedControlname + "' AND appid", appid)
            }
        }

        var color: Int
        if (value.hasValue("value")) {
            // Values are stored without the leading '#'. Color.parseColor throws
            // IllegalArgumentException on text that is not a valid hex color.
            color = Color.parseColor("#" + value.getText("value")!!)
        } else {
            color = if (controlname == "titleFontColor"
                            || controlname == "navigationColor"
                            || controlname == "textcolorButtons") {
                Color.BLACK
            } else {
                if (-1 == c) Color.parseColor("#e3e3e3") else c
            }

        }
        return color
    }

    /**
     * Same pipeline as fetchRemote, except the second source reads the local database instead of
     * the API.
     */
    private fun fetchLocal(appId: String, eventId: String = "") {
        //fetch For Memory
        val appearanceCacheObservableForMemory = MemoryAppearanceSource()
        val appearanceCacheForMemory =
                appearanceCacheObservableForMemory.observeAppearanceForEvent(eventId)

        //fetch  From Database
        val appearanceDatabaseObservable = DatabaseAppearanceSource()
        val fetchFromDatabase =
                appearanceDatabaseObservable.observeDatabaseAppearance(appId, eventId)

        fetchFromDatabase.doOnNext { appearanceCache ->
            appearanceCacheObservableForMemory.putAppearance(
                    appearanceCache
            )
        }

        // concat subscribes to the database source only after the memory source completes. Each
        // emission reaches onNext in order, so the last one emitted ends up in cache.
        val appearance = Observable.concat(appearanceCacheForMemory, fetchFromDatabase)


        // Both sources are subscribed, and the observer is called, on the io scheduler. The caller
        // returns before any data arrives.
        appearance.hide()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .hide()
                .subscribe(createCallback())
    }

    /**
     * The memory source emits first, then the values from AppearanceApi for this app and event.
     */
    private fun fetchRemote(appId: String, eventId: String = "") {
        //fetch For Memory
        val appearanceCacheObservableForMemory = MemoryAppearanceSource()
        val appearanceCacheForMemory =
                appearanceCacheObservableForMemory.observeAppearanceForEvent(eventId)

        val remoteSourceAppearance = AppearanceApi()
        val fetchFromRemoteSource = remoteSourceAppearance.observeAppearance(appId, eventId)

        fetchFromRemoteSource.doOnNext { appearanceCache ->
            appearanceCacheObservableForMemory.putAppearance(
                    appearanceCache
            )
        }

        val appearance = Observable.concat(appearanceCacheForMemory, fetchFromRemoteSource)

        appearance
                .hide()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .hide()
                .subscribe(createCallback())
    }

    /**
     * A new observer is built for each fetch. onError only logs, so cache keeps whatever it held
     * before the failure.
     */
    private fun createCallback(): Observer<AppearanceCache> {
        return object : Observer<AppearanceCache> {
            override fun onComplete() {
                AppConfig.DebugLog.log("Appearance", "Initialization Successful")
            }

            override fun onError(e: Throwable) {
                AppConfig.DebugLog.log("Appearance", "Initialization Failed : " + e.localizedMessage)
            }

            override fun onNext(appearanceCache: AppearanceCache) {
                AppConfig.DebugLog.log("Appearance", "Got appearance data : $appearanceCache")
                cache = appearanceCache
                // Saved under the same preference key that the getColor overloads read back when
                // cache is null.
                AppPreferences.saveString("APPEARANCE_CACHE", Gson().toJson(cache))
            }

            /**
             * The Disposable is not kept, so nothing in this object can cancel a fetch once it has
             * started.
             */
            override fun onSubscribe(d: Disposable) {
            }
        }
    }

    /**
     * appId must parse as an Int, otherwise toInt throws NumberFormatException. The remote path is
     * taken only for a positive id with the feature flag on, so "0" always loads locally.
     */
    fun refresh(appId: String, eventId: String) {
        if (appId.toInt() > 0 && FeatureFlags.isEnabled()) {
            fetchRemote(appId, eventId)
        } else {
            fetchLocal(appId, eventId)
        }
    }

    /**
     * Same choice as refresh, but eventId takes its default of "", so only app-level data is
     * requested.
     */
    fun loadAppearance(appId: String) {
        if (appId.toInt() > 0 && FeatureFlags.isEnabled()) {
            fetchRemote(appId)
        } else {
            fetchLocal(appId)
        }
    }

    /**
     * App rows are keyed by controlname, and event rows by controlname plus "_" plus eventId, for
     * example "navigationColor_42". Rows without a value are skipped. If two rows share a key, the
     * later one overwrites the earlier.
     */
    internal fun loadAppearanceTable(appId: String, eventId: String): Hashtable<String, String> {
        val table = Hashtable<String, String>()
        val appearanceList = DatabaseHelper.queryRowsArgs("appearance", "appid =?", arrayOf(appId))
        for (row in appearanceList) {
            val value = row.getText("value", false) ?: continue
            table[row.getText("controlname", false)] = value
        }

        if (eventId.isEmpty()) {
            AppConfig.DebugLog.log("Appearance", "Event appearance cache skip as event id is empty")
        } else {
            val eventAppearanceList = DatabaseHelper.queryRowsArgs("eventappearance", "eventid =?", arrayOf(eventId))

            for (row in eventAppearanceList) {
                val value = row.getText("value", false) ?: continue
                table[row.getText("controlname", false) + "_" + eventId] = value
            }
        }

        return table
    }

    /**
     * Unlike getColor, this does not restore cache from preferences. With no cache, or an empty
     * one, it returns the key itself. With a cache that lacks the key, it returns "".
     */
    fun getString(key: String, eventID: String?): String {
        var remoteValue = ""

        if (cache != null && cache!!.appearance.isNotEmpty()) {
            if (eventID != null && eventID.isNotEmpty()) {
                remoteValue = cache?.appearance?.get("${key}_$eventID").orEmpty()
                if (remoteValue.isEmpty()) {
                    cache?.appearance?.get(key)?.let {
                        remoteValue = it
                    }
                }
            } else {
                cache?.appearance?.get(key)?.let {
                    remoteValue = it
                }
            }

            return remoteValue
        } else {
            AppConfig.DebugLog.log("Appearance", "Error while get 1 : ResourceCache not found")
        }

        return key
    }

    /**
     * If cache is null, it is rebuilt from the saved JSON. Gson returns null for an empty string,
     * so cache stays null when nothing has been saved yet. An empty lookup result yields black for
     * the three special keys and defaultColor for every other key.
     */
    fun getColor(key: String, eventID: String?): Int {
        var remoteValue = ""

        if (null == cache) {
            val s = AppPreferences.getString("APPEARANCE_CACHE", "")
            cache = Gson().fromJson(s, AppearanceCache::class.java)
        }

        if (cache != null && cache!!.appearance.isNotEmpty()) {
            remoteValue = lookupValue(key, eventID)
        } else {
            AppConfig.DebugLog.log("Appearance", "Error while get 3 : ResourceCache not found so returning default color")
        }

        if (remoteValue.isEmpty()) {
            // default color
            return if (key == titleFontColorKey || key == navigationColorKey || key == textColorButtonsKey) {
                Color.BLACK
            } else {
                defaultColor
            }
        }

        return Color.parseColor("#$remoteValue")
    }

    /**
     * Same as the two-argument getColor, but a missing value for an ordinary key returns
     * colorCode. A colorCode of -1 means no caller color was given, and the result is
     * defaultColor.
     */
    fun getColor(key: String, eventID: String?, colorCode: Int): Int {
        var remoteValue = ""

        if (null == cache) {
            cache = Gson().fromJson(AppPreferences.getString("APPEARANCE_CACHE", ""), AppearanceCache::class.java)
        }

        if (cache != null && cache!!.appearance.isNotEmpty()) {
            remoteValue = lookupValue(key, eventID)
        } else {
            AppConfig.DebugLog.log("Appearance", "Error while get 4 : ResourceCache not found so returning default color")
        }

        if (remoteValue.isEmpty()) {
            // default color
            return if (key == titleFontColorKey || key == navigationColorKey || key == textColorButtonsKey) {
                Color.BLACK
            } else {
                if (-1 == colorCode) defaultColor else colorCode
            }
        }
        return Color.parseColor("#$remoteValue")
    }

    /**
     * With eventID "7" and key "navigationColor", it tries "navigationColor_7" first, then
     * "navigationColor". It returns "" when neither is present. A null or empty eventID goes
     * straight to the plain key.
     */
    private fun lookupValue(key: String, eventID: String?): String {
        var remoteValue = ""

        if (!eventID.isNullOrEmpty()) {
            remoteValue = cache?.appearance?.get("${key}_$eventID").orEmpty()

            if (remoteValue.isEmpty()) {
                // check in cache for app id generic value
                cache?.appearance?.get(key)?.let {
                    remoteValue = it
                }
            }
        } else {
            cache?.appearance?.get(key)?.let {
                remoteValue = it
            }
        }

        return remoteValue
    }
}
