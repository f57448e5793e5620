/*
 * Holds an appearance key-value table with its event id and the name of the source it came from.
 */
package com.melvovio.app.utils.appearance

import java.util.Hashtable

class AppearanceCache (
    val eventId: String = "",
    val appearance: Hashtable<String, String> = Hashtable(),
    var source: String = "",
) {
    /**
     * True only when the table has at least one entry.
     */
    fun hasAppearance(): Boolean = !appearance.isNullOrEmpty()

    override fun toString(): String =
        "AppearanceCache(eventId='$eventId', appearance=${appearance.size}, source='$source')"
}
