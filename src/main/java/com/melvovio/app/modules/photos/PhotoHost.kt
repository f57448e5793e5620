package com.melvovio.app.modules.photos

import android.app.Activity
import android.widget.ImageView

/**
 * Photo host interface for activities/fragments that display photos
 */
interface PhotoHost {
    /**
     * When null, the gallery shows photos but the overlay is not bound to them.
     */
    val disposable: io.reactivex.disposables.CompositeDisposable?
    fun getImageView(index: Int): ImageView?
    val activity: Activity?
}
