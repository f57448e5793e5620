/*
 * Offers a dialog of share targets for one image and routes the chosen one to the utility
 * ShareHelper, followed by an analytics event. showShareOptions builds the option list and dialog,
 * the listener passes the chosen position to shareVia, and shareVia dispatches to one per-target
 * method. The caller's CompositeDisposable is passed through unchanged to the utility call.
 */
package com.melvovio.app.modules.photos

import android.content.Context
import android.content.Intent
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.LauncherItem
import com.melvovio.app.utils.localization.LocalizationUtil
import com.melvovio.app.views.DialogHelper

/**
 * Helper for sharing photos via social media
 */
class ShareHelper {

    fun showShareOptions(
        context: Context,
        imageUrl: String,
        message: String?,
        disposable: io.reactivex.disposables.CompositeDisposable
    ) {
        // The list holds only the email item, with id 1.
        val shareOptions = mutableListOf<LauncherItem>()

        // Email
        shareOptions.add(
            LauncherItem(
                1,
                LocalizationUtil.getStringFromDb("general_label_email")
            )
        )

        // Twitter
        Intent(Intent.ACTION_SEND).apply {
            setPackage("com.twitter.android")
            type = "image/*"
        }

        // Facebook
        Intent(Intent.ACTION_SEND).apply {
            setPackage("com.facebook.katana")
            type = "image/*"
        }

        DialogHelper.showOptionsDialog(
            context,
            shareOptions,
            object : DialogHelper.OnOptionSelectedListener {
                override fun onOptionSelected(position: Int, title: String?) {
                    // The position reported by the dialog, not the item id, is what shareVia
                    // matches.
                    shareVia(position, context, imageUrl, message, disposable)
                }
            }
        )
    }

    private fun shareVia(
        index: Int,
        context: Context,
        imageUrl: String,
        message: String?,
        disposable: io.reactivex.disposables.CompositeDisposable
    ) {
        // No else branch: any position other than 1, 2 or 3 shares nothing and logs no event.
        when (index) {
            1 -> shareByMail(context, imageUrl, message, disposable)
            2 -> shareToTwitter(context, imageUrl, message, disposable)
            3 -> shareToFacebook(context, imageUrl, message, disposable)
        }
    }


    /**
     * The code handed to the utility differs from the dispatch index: Facebook passes 1 though it
     * is case 3, and mail passes 3 though it is case 1.
     */
    private fun shareToFacebook(context: Context, imageUrl: String, message: String?, disposable: io.reactivex.disposables.CompositeDisposable) {
        com.melvovio.app.utils.ShareHelper.shareWithCallback(1, context, message, imageUrl, disposable)
        // Logged right after the utility call returns, with the image URL as the event value.
        Analytics.EventTracker.trackEvent("facebookshare", "image", imageUrl)
    }

    private fun shareToTwitter(context: Context, imageUrl: String, message: String?, disposable: io.reactivex.disposables.CompositeDisposable) {
        com.melvovio.app.utils.ShareHelper.shareWithCallback(2, context, message, imageUrl, disposable)
        Analytics.EventTracker.trackEvent("twittershare", "image", imageUrl)
    }

    private fun shareByMail(context: Context, imageUrl: String, message: String?, disposable: io.reactivex.disposables.CompositeDisposable) {
        com.melvovio.app.utils.ShareHelper.shareWithCallback(3, context, message, imageUrl, disposable)
        Analytics.EventTracker.trackEvent("mail", "image", imageUrl)
    }
}
