/*
 * Gives Java callers static lookups of appearance control values and localized strings, forwarding
 * to AppearanceManager and Localization. The current-context getters supply AppConfig.appId and
 * EventManager's event id at call time, so results follow whichever event is current then.
 */
package com.melvovio.app.utils.localization

import com.melvovio.app.utils.AppConfig
import com.melvovio.app.utils.EventManager
import com.melvovio.app.utils.appearance.AppearanceManager
import com.melvovio.app.utils.localization.cache.Localization

object ControlText {
    @JvmStatic
    fun getControlString(
        controlname: String,
        appid: String,
        eventid: String?
    ): String? {
        // null when neither the event nor the app sets the control; callers fall back on that
        return AppearanceManager.queryValue(controlname, appid, eventid)
    }

    /**
     * Every int lookup ends here, handing defaultColor to AppearanceManager.getControlColor with
     * the app and event ids.
     */
    private fun getControlIntInternal(
        controlName: String,
        appId: String,
        eventId: String?,
        defaultColor: Int
    ): Int {
        return AppearanceManager.getControlColor(controlName, appId, eventId, defaultColor)
    }

    @JvmStatic
    fun getControlIntForApp(controlname: String, appid: String, eventId: String?): Int {
        // -0x1 is the Int -1; all three public int getters pass through here, so they share this
        // default.
        return getControlIntInternal(controlname, appid, eventId, -0x1)
    }

    @JvmStatic
    fun getCurrentControlString(controlname: String): String? {
        return ControlText.getControlString(controlname, AppConfig.appId, EventManager.getInstance().eventId)
    }

    @JvmStatic
    fun getControlInt(controlname: String): Int {
        return getControlIntForApp(controlname, AppConfig.appId, EventManager.getInstance().eventId)
    }

    /**
     * The event is the caller's rather than the current one; the app id still comes from
     * AppConfig.
     */
    @JvmStatic
    fun getControlIntByEvent(controlname: String, eventId: String): Int {
        return getControlIntForApp(controlname, AppConfig.appId, eventId)
    }

    @JvmStatic
    fun getStringByEvent(eventId: String, key: String): String {
        return Localization.translate(eventId, key)
    }


    @JvmStatic
    fun getStringFromDb(key: String): String{
        return Localization.localize(key)
    }
}
