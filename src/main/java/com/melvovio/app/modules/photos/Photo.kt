package com.melvovio.app.modules.photos

/**
 * Data class for photo representation
 */
data class Photo(
    val url: String,
    val message: String?
) {
    /**
     * Not a constructor property, so it is left out of equals, hashCode and copy.
     */
    var title: String? = null
}
