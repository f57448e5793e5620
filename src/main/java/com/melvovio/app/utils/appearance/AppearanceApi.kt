/*
 * Fetches appearance settings for an app from the API, replaces the stored "appearance" and
 * "eventappearance" rows inside one database transaction, and exposes the result as an Observable.
 * observeAppearance drives the flow: it runs the fetch-and-store step, then reads the table back
 * through AppearanceManager. It wraps that table in an AppearanceCache tagged "network". Failures
 * during fetch or storage are only logged, so subscribers still get whatever the table holds
 * afterwards.
 */
package com.melvovio.app.utils.appearance

import com.melvovio.app.TCApplication
import com.melvovio.app.utils.ApiClient
import com.melvovio.app.utils.JsonSyncParser
import com.melvovio.app.utils.AppConfig
import com.melvovio.app.utils.database.DatabaseHelper

import java.util.ArrayList

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONArray
import org.json.JSONObject

import io.reactivex.Observable

class AppearanceApi {

    /**
     * Runs on the subscribing thread and returns nothing. Every failure path logs and returns, so
     * callers cannot tell whether new data was stored.
     */
    private fun fetchAndStoreAppearance(appId: String, eventId: String) {
        val context = TCApplication.getInstance().applicationContext

        // The request sends only the app id and a fixed device type.
        val params = ArrayList<NameValuePair>().apply {
            add(BasicNameValuePair("appid", appId))
            add(BasicNameValuePair("devicetype", "phoneregular"))
        }

        // The response is used as a string right away, so this call finishes the request before
        // returning.
        val response = ApiClient.requestWithContext("appearance/get", params, context)

        // A null or empty response leaves the stored rows untouched, so older appearance data
        // stays readable.
        if (response.isNullOrEmpty()) {
            AppConfig.DebugLog.log("Appearance", "Empty response for appearance from API")
            return
        }

        try {
            val rootJson = JSONObject(response)
            // A response without a "data" object returns before any transaction is opened.
            val jsonData = rootJson.optJSONObject("data") ?: return

            // The deletes and saves below share this transaction, so they are committed together.
            DatabaseHelper.beginTransaction()

            try {
                // ---- Clear stored rows for every entry in the response ----
                // App appearance
                if (jsonData.has("appearance")) {
                    // This try only guards the delete pass, so a parse error here is logged and
                    // the save step still runs.
                    try {
                        val removedItems: JSONArray? = jsonData.optJSONArray("appearance")
                        if (removedItems != null && removedItems.length() > 0) {
                            val removedIds = ArrayList<String>()
                            // Non-object items and items without "appid" are skipped. For
                            // [{appid:"7"},{appid:"7"},{appid:"9"}], rows for 7 and 9 are each
                            // deleted once.
                            for (i in 0 until removedItems.length()) {
                                val item = removedItems.optJSONObject(i)
                                if (item != null && item.has("appid")) {
                                    val id = item.getString("appid")
                                    // The list stops the same id from being deleted twice in one
                                    // response.
                                    if (!removedIds.contains(id)) {
                                        AppConfig.DebugLog.log("Removed appearance for app #$id")
                                        removedIds.add(id)
                                        DatabaseHelper.deleteRows("appearance", "appid", id)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        AppConfig.DebugLog.log("Appearance", "Error while parsing app appearance from API")
                    }
                }

                // Event appearance
                if (jsonData.has("eventappearance")) {
                    // Same delete pass as above, keyed by "eventid" in the "eventappearance"
                    // table.
                    try {
                        val removedItems: JSONArray? = jsonData.optJSONArray("eventappearance")
                        if (removedItems != null && removedItems.length() > 0) {
                            val removedIds = ArrayList<String>()
                            for (i in 0 until removedItems.length()) {
                                val item = removedItems.optJSONObject(i)
                                if (item != null && item.has("eventid")) {
                                    val id = item.getString("eventid")
                                    if (!removedIds.contains(id)) {
                                        AppConfig.DebugLog.log("Removed appearance for event #$id")
                                        removedIds.add(id)
                                        DatabaseHelper.deleteRows("eventappearance", "eventid", id)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        AppConfig.DebugLog.log("Appearance", "Error while parsing event appearance from API")
                    }
                }

                // ---- Save appearance ----
                if (jsonData.has("appearance")) {
                    // Saving runs after every delete, so the new rows are not removed by the
                    // clearing pass.
                    JsonSyncParser.saveArray("appearance", jsonData.optJSONArray("appearance"))
                }
                if (jsonData.has("eventappearance")) {
                    JsonSyncParser.saveArray("eventappearance", jsonData.optJSONArray("eventappearance"))
                }

                // Skipped if a save throws. The exception then goes to the outer catch once the
                // finally block has ended the transaction.
                DatabaseHelper.setTransactionSuccessful()
            } finally {
                // Runs on success and on failure, so each beginTransaction above is matched by an
                // end.
                DatabaseHelper.endTransaction()
            }
        } catch (e: Exception) {
            // Catches JSON errors in the response body and any exception thrown while saving.
            AppConfig.DebugLog.log("Localization", "Error while getting & storing the appearance : ${e.message}")
        }
    }

    /**
     * Each subscription triggers a new network request, and the Observable emits at most one item
     * before completing.
     */
    fun observeAppearance(
        appId: String,
        eventId: String,
    ): Observable<AppearanceCache> {
        return Observable.create { emitter ->
            fetchAndStoreAppearance(appId, eventId)

            // The table is read even when the fetch failed, so older stored values can be emitted
            // tagged "network".
            val appearance = AppearanceManager.loadAppearanceTable(appId, eventId)
            // An empty or null table emits nothing, and the stream just completes.
            if (!appearance.isNullOrEmpty()) {
                emitter.onNext(AppearanceCache(eventId, appearance, "network"))
            }

            emitter.onComplete()
        }
    }
}
