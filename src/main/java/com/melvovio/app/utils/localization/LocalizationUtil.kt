/*
 * Gives Java callers static entry points that forward text lookups to Localization and color and
 * string lookups to AppearanceManager. The color getters and getString fetch EventManager's
 * current event id at call time rather than taking one.
 */
package com.melvovio.app.utils.localization

import com.melvovio.app.utils.EventManager
import com.melvovio.app.utils.appearance.AppearanceManager
import com.melvovio.app.utils.localization.cache.Localization

object LocalizationUtil {
    @JvmStatic
    fun init() {
        Localization.initialize()
    }
    /**
     * Refreshes AppearanceManager for the given app and event; no Localization call happens here.
     */
    @JvmStatic
    fun storeEventString(appId: String, eventId: String) {
        AppearanceManager.refresh(appId, eventId)
    }
    @JvmStatic
    fun removeAppStrings(appId: String) {
        Localization.refresh(appId)
    }
    @JvmStatic
    fun loadAppStrings(appId: String) {
        AppearanceManager.loadAppearance(appId)
    }
    @JvmStatic
    fun removeEventStrings(appId: String, eventId: String) {
        Localization.setLanguage(appId, eventId)
    }
    @JvmStatic
    fun getStringOrDefault(key: String, defaultValue: String): String {
        val localized = Localization.getLocalizedValueOrDefault(key, defaultValue)
        return localized
    }

    @JvmStatic
    fun getIntOrDefault(key: String?, defaultValue: Int): Int {
        // A null key returns defaultValue at once, without querying AppearanceManager or reading
        // the current event.
        if (key == null) return defaultValue
        return AppearanceManager.getColor(key, EventManager.getInstance().eventId, defaultValue)
    }

    @JvmStatic
    fun getEventInt(key: String): Int {
        // Uses the two-argument getColor, so no default is supplied; getColor and eventInt below
        // return this same value.
        return AppearanceManager.getColor(key, EventManager.getInstance().eventId)
    }

    @JvmStatic
    fun getStringFromDb(key: String): String {
        return Localization.getLocalizedValue(key)
    }

    /** Same value as getEventInt, under the names ExhibitorMarker and RatingReviewFragment use. */
    @JvmStatic
    fun eventInt(key: String): Int = getEventInt(key)

    @JvmStatic
    fun getColor(key: String): Int = getEventInt(key)

    /** A label is a localized string looked up like getStringFromDb. */
    @JvmStatic
    fun getLabel(key: String): String = getStringFromDb(key)

    /**
     * Reads from AppearanceManager with the current event id, not from Localization as
     * getStringFromDb and getLabel do.
     */
    @JvmStatic
    fun getString(key: String): String {
       return AppearanceManager.getString(key, EventManager.getInstance().eventId)
    }
}
