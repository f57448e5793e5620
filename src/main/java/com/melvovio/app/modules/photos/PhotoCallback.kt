/*
 * Adapts a Kotlin function to the image viewer library's ImageLoader interface, so callers can
 * pass a lambda.
 */
package com.melvovio.app.modules.photos

/**
 * Callback for photo loading
 */
class PhotoCallback(private val function: (android.widget.ImageView, Any?) -> Unit) : com.stfalcon.imageviewer.loader.ImageLoader {
    override fun loadImage(view: android.widget.ImageView?, photo: Any?) {
        // The view is asserted non-null, so a null view throws before the function runs.
        function(view!!, photo)
    }
}
