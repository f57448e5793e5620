/*
 * Shows a list of photos full screen, starting at a given index, through one of two paths. Above
 * SDK 18 it builds a StfalconImageViewer whose loader draws each photo with a placeholder, opens
 * with a transition from the host's thumbnail, and adds an overlay with the photo's message and a
 * share button. On older versions it packs URLs and messages into delimited strings and starts the
 * Gallery activity instead. The viewer and overlay fields let the page-change listener retarget
 * the transition image and rebind the overlay to the current photo.
 */
package com.melvovio.app.modules.photos

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.viewids.ViewIds
import com.melvovio.app.modules.Gallery
import com.melvovio.app.utils.ImageUtil
import com.melvovio.app.utils.ViewUtils
import com.melvovio.mkusapp300000470.R

/**
 * Photo gallery viewer with share functionality
 */
class PhotoGallery(val imageView: PhotoHost, private val shareEnabled: Boolean) {

    /**
     * Set by showPhotos so the page-change listener can update the return transition.
     */
    private var viewer: com.stfalcon.imageviewer.StfalconImageViewer<Photo>? = null
    private var overlay: PhotoOverlay? = null


    fun showPhotos(photos: java.util.ArrayList<Photo>, position: Int) {
        // Without an activity nothing is shown on either path.
        val activity = imageView.activity ?: return

        if (Build.VERSION.SDK_INT > 18) {
            val imageLoader = PhotoCallback { imageView, photo ->
                loadPhotoImage(imageView, photo as Photo)
            }

            val builder = com.stfalcon.imageviewer.StfalconImageViewer.Builder(activity, photos, imageLoader)

            builder.withStartPosition(position)
            builder.withImageChangeListener(object : com.stfalcon.imageviewer.listeners.OnImageChangeListener {
                override fun onImageChange(i: Int) {
                    // If the host has no disposable, paging updates neither the transition image
                    // nor the overlay.
                    imageView.disposable?.let { disposable ->
                        imageView.getImageView(i)?.let { viewer?.updateTransitionImage(it) }
                        // Viewer page index is used directly as the list index, so both must stay
                        // in the same order.
                        overlay?.bind(photos[i], disposable)
                    }
                }
            })

            builder.withTransitionFrom(imageView.getImageView(position))
            builder.withImageMarginPixels(ViewUtils.dpToPx(1))
            builder.withContainerPaddingPixels(0)
            builder.withHiddenStatusBar(true)
            builder.allowSwipeToDismiss(true)

            // Must run before the next line, which hands the current overlay field to the builder.
            createOverlay(imageView, photos, position)
            builder.withOverlayView(overlay)

            viewer = builder.show()
        } else {
            val intent = Intent(imageView.activity, Gallery::class.java)
            val extras = Bundle()

            var urls = ""
            var messages = ""

            // Each entry gets a trailing separator: URLs a and b with messages x and null give
            // "a,b," and "x;;null;;", since a null message is templated as the text null.
            for (photo in photos) {
                urls += "${photo.url},"
                messages += "${photo.message};;"
            }

            extras.putString("urls", urls)
            extras.putString("messages", messages)
            extras.putInt("index", position)
            // The share flag is only passed on this fallback path; the viewer overlay always has a
            // share button.
            extras.putBoolean("share", shareEnabled)

            intent.putExtras(extras)
            activity.startActivity(intent)
        }
    }

    private fun createOverlay(host: PhotoHost, photos: java.util.ArrayList<Photo>, position: Int) {
        host.activity?.let { activity ->
            overlay = PhotoOverlay(activity).apply {
                // With no disposable the overlay stays unbound: no message text and no share
                // listener.
                host.disposable?.let { disposable ->
                    bind(photos[position], disposable)
                }
            }
        }
    }

    // Loads a photo into an ImageView
    private fun loadPhotoImage(imageView: ImageView, photo: Photo) {
        ImageUtil.showWithPlaceholder(
            imageView,
            photo.url,
            R.drawable.placeholder_image
        )
    }

    private class PhotoOverlay : ConstraintLayout {
        constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
                super(context, attrs, defStyleAttr) {
            inflate(context, R.layout.view_photo_overlay, this)
            // Transparent background so the photo stays visible behind the inflated overlay.
            setBackgroundColor(0)
        }

        /**
         * Each call replaces the click listener, so sharing always uses the most recently bound
         * photo.
         */
        fun bind(photo: Photo, disposable: io.reactivex.disposables.CompositeDisposable) {
            findViewById<TextView>(ViewIds.photoOverlayMessageText).apply {
                text = photo.message
            }

            findViewById<ImageView>(ViewIds.photoOverlayShareButton).apply {
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        ShareHelper().showShareOptions(
                            context = this@PhotoOverlay.context,
                            imageUrl = photo.url,
                            message = photo.message,
                            disposable = disposable
                        )
                    }
                })
            }
        }
    }
}
