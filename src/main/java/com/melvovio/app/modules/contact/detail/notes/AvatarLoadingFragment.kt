/*
 * Shows a loading panel of three spinning progress images and, when asked, adds contact avatars to
 * a shared container one by one on a timer. When the view is created, the three rotation animators
 * are built and started. When the view is destroyed, they are cancelled along with any avatar
 * tasks still waiting. scheduleAvatarLoads posts one delayed task for each of up to four contacts
 * and returns how long the whole sequence lasts. Each task builds a rounded avatar and places it
 * around the container's center, using half of one progress image's width as the radius.
 */
package com.melvovio.app.modules.contact.detail.notes

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import app.viewids.ViewIds

import com.melvovio.app.utils.DataRecord
import com.melvovio.app.utils.DeviceTimeZone
import com.melvovio.app.utils.ImageUtil
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.views.RoundedImageView
import com.melvovio.mkusapp300000470.R

import kotlin.math.cos
import kotlin.math.sin

class AvatarLoadingFragment : Fragment() {

    companion object {
        fun create(): AvatarLoadingFragment = AvatarLoadingFragment()
    }

    /**
     * Built in setupAnimators from onViewCreated; stopAnimations reads all three, so it depends on
     * the view having been created first.
     */
    private  lateinit  var progressBarAnimator1: ObjectAnimator
    private lateinit var progressBarAnimator2: ObjectAnimator
    private lateinit var progressBarAnimator3: ObjectAnimator
    /**
     * Set only by scheduleAvatarLoads and null until then, so stopAnimations clears posted avatar
     * tasks only after a schedule has been made.
     */
    private var handler: Handler? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.loopd_fragment_discover_panel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initAnimations(view)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the endless animators and drops pending avatar tasks, so no task runs against a
        // destroyed view.
        stopAnimations()
    }

    fun initAnimations(view: View) {
        setupAnimators(view)
        startAnimations()
    }

    private fun setupAnimators(view: View) {
        progressBarAnimator1 =
            ObjectAnimator.ofFloat(view.findViewById<ImageView?>(ViewIds.progressBar1),
                "rotation",
                0f,
                360f
            )
         // Turns from 0 to -360, so the middle image spins the opposite way to the first and
         // third.
         progressBarAnimator2 =
            ObjectAnimator.ofFloat(view.findViewById<ImageView?>(ViewIds.progressBar2), "rotation", 0f, -360f)
         progressBarAnimator3 =
            ObjectAnimator.ofFloat(view.findViewById<ImageView?>(ViewIds.progressBar3), "rotation", 0f, 360f)
        configureAnimator(progressBarAnimator1)
        configureAnimator(progressBarAnimator2)
        configureAnimator(progressBarAnimator3)
    }

    private fun configureAnimator(animator: ObjectAnimator) {
        // Each animator repeats without end at a constant speed, one full turn every 2000 ms,
        // until it is cancelled.
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.duration = 2000
    }

    fun startAnimations() {
        progressBarAnimator1.start()
        progressBarAnimator2.start()
        progressBarAnimator3.start()
    }

    fun stopAnimations() {
        handler?.removeCallbacksAndMessages(null)
        progressBarAnimator1.cancel()
        progressBarAnimator2.cancel()
        progressBarAnimator3.cancel()
    }


    /**
     * Returns the sequence length in milliseconds: each posted contact adds 500, and one more 500
     * follows the last. Example: three contacts are posted at 500, 1000 and 1500 ms, and 2000 is
     * returned. An empty list posts nothing and returns 500. Contacts past the fourth are ignored.
     */
    fun scheduleAvatarLoads(contactList: List<DataRecord>): Long {
        var totalAnimationTime: Long = 0
        // A new handler is made on every call, and stopAnimations clears only the handler held
        // last.
        handler = Handler()

        val animationDelay: Long = 500

        val totalCards: Int = contactList.size

        if (1 <= totalCards) {
            totalAnimationTime += animationDelay
            handler?.postDelayed(Runnable {
                // If the record has no image URL, empty text is used, and createAvatarView then
                // shows the bundled placeholder instead.
                val imageUrl: String = contactList[0].getTextOrDefault("imageurl", "", false)
                loadAvatar(0, imageUrl)
            }, 500)
        }

        if (2 <= totalCards) {
            totalAnimationTime += animationDelay
            handler?.postDelayed(Runnable {
                val imageUrl: String = contactList[1].getTextOrDefault("imageurl", "", false)
                loadAvatar(1, imageUrl)
            }, totalAnimationTime)
        }

        if (3 <= totalCards) {
                totalAnimationTime += animationDelay
                handler?.postDelayed(Runnable {
                    val imageUrl: String = contactList[2].getTextOrDefault("imageurl", "", false)
                    loadAvatar(2, imageUrl)
                }, totalAnimationTime)
            }

            if(4 <= totalCards) {
                totalAnimationTime += animationDelay
                handler?.postDelayed(Runnable {
                    val imageUrl: String = contactList[3].getTextOrDefault("imageurl", "", false)
                    // The fourth contact also uses slot 2, so, like any index other than 0 or 1,
                    // it takes its radius from the third progress image.
                    loadAvatar(2, imageUrl)
                }, totalAnimationTime)
            }

            totalAnimationTime += animationDelay
            return totalAnimationTime
        }


        private fun loadAvatar(index: Int, imageUrl: String) {
            // Delayed tasks can fire after the fragment is detached, and returning here avoids
            // reading resources with no host.
            if (!isAdded) {
                return
            }

            // Decoded on every call, before the context and view checks, but shown only when the
            // URL is blank.
            val avatarBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_no_profile_picture)

            val context = context ?: return
            val rootView = view ?: return

            // The index chooses which progress image's width sets the placement radius; every slot
            // uses the same 35 dp avatar size.
            if (index == 0) {
                val avatarSize = DeviceTimeZone.Units.dpToPx(35f, context).toInt()
                val progressBar = rootView.findViewById<ImageView>(ViewIds.progressBar1)
                addAvatarToLayout(progressBar, imageUrl, avatarBitmap, avatarSize, avatarSize)
            } else if (index == 1) {
                val avatarSize = DeviceTimeZone.Units.dpToPx(35f, context).toInt()
                val progressBar = rootView.findViewById<ImageView>(ViewIds.progressBar2)
                addAvatarToLayout(progressBar, imageUrl, avatarBitmap, avatarSize, avatarSize)
            } else {
                val avatarSize = DeviceTimeZone.Units.dpToPx(35f, context).toInt()
                val progressBar = rootView.findViewById<ImageView>(ViewIds.progressBar3)
                addAvatarToLayout(progressBar, imageUrl, avatarBitmap, avatarSize, avatarSize)
            }
        }


    private fun addAvatarToLayout(progressBar: View, imageUrl: String?, avatarBitmap: Bitmap, width: Int, height: Int) {
            val context = context ?: return
            val rootView = view ?: return

            // A random angle for each avatar spreads the avatars around the circle instead of
            // stacking them.
            val angle = Math.random() * 360
            // Half the progress image's width; if that image has not been laid out, its width is 0
            // and the avatar lands at the container's center.
            val radius = (progressBar.width / 2).toDouble()
            val imageView = createAvatarView(context, width, height, imageUrl, avatarBitmap)
            val layout = rootView.findViewById<RelativeLayout>(ViewIds.avatarsContainer)
            positionOnCircle(layout, imageView, radius, angle)
        }


        private fun createAvatarView(context: Context, width: Int, height: Int, imageUrl: String?, avatarBitmap: Bitmap): ImageView {
            val imageView = RoundedImageView(context)

            if (StringUtil.isNullOrBlank(imageUrl)) {
                imageView.setImageBitmap(avatarBitmap)
            } else {
                ImageUtil.showScaled(imageView, imageUrl, R.drawable.ic_no_profile_picture)
            }
            // positionOnCircle reads these coordinates back and subtracts half of each, so until
            // then X and Y hold the width and height.
            imageView.setX(width.toFloat())
            imageView.setY(height.toFloat())
            imageView.setLayoutParams(ViewGroup.LayoutParams(width, height))
            return imageView
        }

        // Places the avatar on a circle of the given radius around the container's center.
        private fun positionOnCircle(container: ViewGroup, avatar: View, radius: Double, angle: Double) {
            // Measured sizes are 0 until the container has been measured. Example: container width
            // 400, radius 50, cos of 1, avatar width 90 gives x = 200 + 50 - 45 = 205.
            val center =
                (container.measuredWidth / 2).toDouble()
            val x = (center + radius * cos(angle) - avatar.x / 2).toFloat()

            val centerY = (container.measuredHeight / 2).toDouble()
            val y = (centerY + radius * sin(angle) - avatar.y / 2).toFloat()

            avatar.setX(x)
            avatar.setY(y)

            // Each call adds a new child, and nothing here removes avatars, so repeated schedules
            // pile up views.
            container.addView(avatar)
        }

    }
