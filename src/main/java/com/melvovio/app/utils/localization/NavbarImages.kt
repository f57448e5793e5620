package com.melvovio.app.utils.localization

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.AppConfig
import com.melvovio.app.utils.DensityUtils
import com.melvovio.app.utils.EventManager
import com.melvovio.app.utils.ImageUtil
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.database.DatabaseHelper
import com.melvovio.mkusapp300000470.R

class NavbarImages {
    /**
     * Loads selected image controls for current app/event defaults and ads
     */
    fun cacheImageAppearances(eventId: String?) {
        // First pass: app-level image controls; second pass: event-level ones from
        // eventappearance.
        var images = DatabaseHelper.queryRows("appearance", "type = 'image' AND appid", AppConfig.appId)
        val context = TCApplication.getInstance().applicationContext
        val isTablet = context.resources.getBoolean(R.bool.tablet)

        // Iterate over all app images and download them
        for (row in images) {
            var callAppearance = true
            // Skip the tablet-only images on phones
            if (!isTablet) {
                // On phones, the iPad splash screens and the tablet header image are not
                // downloaded.
                callAppearance = !(row.getTextOrDefault("controlname", "", false).equals("splashscreenipadportrait", true))
                if (row.getTextOrDefault("controlname", "", false).equals("splashscreenipadlandscape", true)) callAppearance = false
                if (row.getTextOrDefault("controlname", "", false).equals("tabletHeaderImage", true)) callAppearance = false
            }
            // The iPhone 5 splash screen is always loaded
            if (row.getTextOrDefault("controlname", "", false).equals("splashscreeniPhone5", true)) callAppearance = true
            // Rows with no value have no URL to fetch and are skipped.
            if (callAppearance && row.hasValue("value")) {
                val url = row.getText("value", false)
                ImageUtil.loadBitmap(url)
            }
        }
        // Unlike the app pass, this query is not limited by app id, and the iPhone 5 splash
        // override does not apply here.
        images = DatabaseHelper.queryRows("eventappearance", "type", "image")
        for (row in images) {
            var callAppearance = true
            if (!isTablet) {
                callAppearance = !(row.getTextOrDefault("controlname", "", false).equals("splashscreenipadportrait", true))
                if (row.getTextOrDefault("controlname", "", false).equals("splashscreenipadlandscape", true)) callAppearance = false
                if (row.getTextOrDefault("controlname", "", false).equals("tabletHeaderImage", true)) callAppearance = false
            }
            if (callAppearance && row.hasValue("value")) {
                val url = row.getText("value", false)
                ImageUtil.loadBitmap(url)
            }
        }

        // Iterate over all advertisement images and download them
        val eventId = if (StringUtil.isNullOrBlank(eventId)) EventManager.getInstance().eventId else eventId
        ImageUtil.downloadAdImages(eventId)
        ImageUtil.downloadMapImages(if (StringUtil.isNullOrBlank(eventId)) EventManager.getInstance().eventId else eventId)
        ImageUtil.downloadMarkerIcons()
        ImageUtil.downloadLauncherIcons()
    }

    fun createNavbarBitmap(context: Context): Bitmap {
        // Get the actual window width
        val resources = context.resources
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels

        // Get the actionBar height
        val tv = TypedValue()
        // Pixel height of the theme's action bar; 0 when the attribute is not defined.
        val actionBarHeight = if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true))
            TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
        else 0

        // If actionBarHeight was not retrieved correctly, fallback to a default value
        val finalHeight = if (actionBarHeight == 0) DensityUtils.dpToPx(48f, context) else actionBarHeight

        // Create the Bitmap with the screen width and actionBar height
        val bounds = Rect(0, 0, screenWidth, finalHeight) // Full width and fetched height

        // Create the bitmap
        val bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)

        // Create the canvas to draw on
        val navbarCanvas = Canvas(bitmap)

        // Get navbar color from LocalizationUtil
        val color = LocalizationUtil.getEventInt("navbarColor")

        // Draw the background color onto the canvas
        val paint = Paint()
        // The color comes from the current event's "navbarColor"; the whole bitmap is filled with
        // this one color.
        paint.color = color
        navbarCanvas.drawRect(bounds, paint)

        return bitmap
    }
}
