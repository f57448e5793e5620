package com.melvovio.app.utils.image

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.AppConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Object-level helpers that always go through the application context, so loads are not tied to
 * any view or activity lifecycle.
 */
object ImageLoader {

    /**
     * Download the bitmap from the specified URL synchronously.
     *
     * @param url The url of the image to download.
     * @return The bitmap loaded from the URL.
     */
    private fun downloadBitmap(url: String): Bitmap {
        val tcApplication = TCApplication.getInstance()
        // submit().get() blocks the calling thread until the bitmap is decoded, so this must not
        // run on the main thread.
        return Glide.with(tcApplication.applicationContext)
                .asBitmap()
                .load(url)
                .submit()
                .get() // Blocking call to get the bitmap
    }

    /**
     * Load an image to an ImageView with a placeholder.
     *
     * @param view The ImageView where the image will be displayed.
     * @param url The url of the image to load.
     * @param placeholderResId The resource ID of the placeholder image.
     */
    fun loadPlaceholder(view: ImageView, url: String, placeholderResId: Int) {
        // Load image with placeholder
        val tcApplication = TCApplication.getInstance()
        Glide.with(tcApplication.applicationContext)
                .load(url)
                .placeholder(placeholderResId)
                .into(view)
    }

    /**
     * Load an image to an ImageView with resizing and placeholder support.
     *
     * @param view The ImageView where the image will be displayed.
     * @param url The url of the image to load.
     * @param placeholderResId The resource ID of the placeholder image.
     * @param width The width to resize the image to.
     * @param height The height to resize the image to.
     */
    fun loadResized(view: ImageView, url: String, placeholderResId: Int, width: Int, height: Int) {
        val tcApplication = TCApplication.getInstance()
        // centerCrop fills the full width by height box and cuts off the overflow instead of
        // letting the image sit inside it.
        Glide.with(tcApplication.applicationContext)
                .load(url)
                .centerCrop() // Center crop the image
                .placeholder(placeholderResId) // Optional placeholder
                .override(width, height) // Resize the image
                .into(view)
    }

    /**
     * Cache an image locally from the URL.
     *
     * @param url The url of the image to cache.
     * @return The file path of the cached image.
     */
    fun cacheImage(url: String): String {
        try {
            val tcApplication = TCApplication.getInstance()
            // Cached images live under the app's private files directory in an "images" subfolder;
            // mkdirs is a no-op when it already exists.
            val dir = File(tcApplication.filesDir.toString() + "/images")
            dir.mkdirs()
            var bitmap: Bitmap
            var fileOutputStream: FileOutputStream? = null
            val file: File
            // The file name is the URL's hashCode, so two URLs with the same hash share one file
            // and the first one written wins.
            file = if (url.endsWith(".png")) {
                File(dir, url.hashCode().toString() + ".png")
            } else {
                File(dir, url.hashCode().toString() + ".jpeg")
            }
            // An existing non-empty file is returned as is, with no check that it is complete or current.
            if (file.exists() && file.length() > 0) {
                return file.absolutePath
            }
            // The empty file is created before the download, so a failed download leaves it behind
            // and later calls see it empty and download again.
            file.createNewFile()
            try {
                bitmap = downloadBitmap(url)
                // Convert the image to the correct format and compress based on file extension
                fileOutputStream = FileOutputStream(file)
                // The extension test must match the one used for the file name, otherwise PNG data
                // would land in a .jpeg file or the reverse.
                if (url.endsWith(".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                }
                return file.absolutePath
            } catch (e: IOException) {
                AppConfig.DebugLog.log("ImageUtil", "Error while writing into the image file: " + e.message)
            } finally {
                try {
                    fileOutputStream?.close()
                } catch (e: IOException) {
                }
            }
        } catch (e: Exception) {
            // Any other failure, including an error from the blocking download, is logged here and
            // falls through to the empty result.
            AppConfig.DebugLog.log("ImageUtil", "Error while getting file from Url : " + e.message)
        }
        // An empty string signals failure; callers must check for it before using the path.
        return ""
    }
}
