/*
 * Shows one news item's title, time, description and picture, filled either from the fragment
 * arguments or, when showDataFromDB is set, from an ItemDetailViewModel that loads the item by id.
 * populateViews stores the shown title, description and image URL in the views' tags, and
 * shareNews reads those tags back, so a share only carries what was populated. The share menu
 * entry (id 434) exists only when social sharing is enabled. Choosing it shares at once or, on
 * Android M and up without storage permissions, after a request with code 717 is granted.
 */
package com.melvovio.app.modules.news

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.items.viewmodels.ItemDetailViewModel
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.EventManager
import com.melvovio.app.utils.ImageUtil
import com.melvovio.app.utils.LauncherModules
import com.melvovio.app.utils.Navigator
import com.melvovio.app.utils.ShareHelper
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.Tracker
import com.melvovio.app.utils.UrlUtil
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.localization.LocalizationUtil
import com.melvovio.mkusapp300000470.R

class NewsDetailFragment : BaseFragment() {
    /**
     * Set in onViewCreated from the "id" argument; used to load the item in the database path and
     * in the share analytics event.
     */
    private var newsId: String? = null
    /**
     * Emptied by clearCache when the view is destroyed.
     */
    private var cache: HashMap<*, *>? = null
    /**
     * A disposable container, not a helper object; shareAsync receives it, and onDestroyView
     * clears it, disposing whatever was added.
     */
    private val shareHelper = io.reactivex.disposables.CompositeDisposable()

    /**
     * Does nothing once the view is gone; fields that populateViews never filled have null tags
     * and are left out of the share.
     */
    private fun shareNews() {
        val v = view
        if (v != null) {
            val imageView = v.findViewById<ImageView>(R.id.ivPicture)
            val titleView = v.findViewById<TextView>(R.id.tvTitle)
            val desc = v.findViewById<TextView>(R.id.tvDesc)
            val title = titleView.tag as String?
            val description = desc.tag as String?
            val imageUrl = imageView.tag as String?
            var subject = ""
            var caption = ""
            // Subject and caption stay empty when there is no title, even if a description exists;
            // title "A" with description "B" gives caption "A \nB".
            if (title != null) {
                subject = UrlUtil.getCookieUrl(activity)
                if (description == null) {
                    caption = title
                } else {
                    caption = "$title \n$description"
                }
            }
            // With no image tag the share is plain text; otherwise shareAsync runs with the
            // disposable container so it is tied to this view.
            if (imageUrl == null) {
                ShareHelper.shareText(
                    activity, LocalizationUtil.getStringFromDb("session_action_share"), caption, subject
                )
            } else {
                ShareHelper.shareAsync(0, activity, title, caption, imageUrl, shareHelper)
            }
            // Tracked whenever a share is launched, whichever path was taken.
            if (newsId != null) {
                Analytics.EventTracker.trackEvent("share", "newsitem", newsId!!)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // 434 is the id given to the share item in onCreateOptionsMenu; below Android M
            // storage permissions are granted at install, so sharing runs directly.
            434 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both permissions must already be granted; otherwise a request with code 717 is
                // made and onRequestPermissionsResult resumes the share.
                if (ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    shareNews()
                } else ActivityCompat.requestPermissions(
                    activity!!, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 717
                )
            } else {
                shareNews()
            }
        }
        // Always returns the superclass result, also after handling the share item.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        shareHelper.clear()
        clearCache()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the system never calls onCreateOptionsMenu, so no share item would appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_news_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        // A missing or empty id closes the fragment and returns before any tracking or population
        // happens.
        if (args == null || args.getString("id") == null || args.getString("id")!!.isEmpty()) {
            Navigator.closeFragment(this)
            return
        }
        newsId = args.getString("id")
        val showDataFromDB = args.getBoolean("showDataFromDB", false)
        Tracker.trackScreen(this, Tracker.screenName("1", "detail", newsId))
        if (showDataFromDB) {
            // Scoped to this fragment, so the same view model instance is returned for it across
            // view recreations.
            val viewModel = ViewModelProviders.of(this@NewsDetailFragment)
                .get(ItemDetailViewModel::class.java)
            // The observer is bound to the view's lifecycle, so it is removed when the view is
            // destroyed.
            viewModel.item.observe(viewLifecycleOwner, object : Observer<NewsItem> {
                override fun onChanged(newsItem: NewsItem) {
                    // The item's content, category, author and link fill the title, time, desc and
                    // image slots in that order.
                    populateViews(
                        view,
                        newsItem.content,
                        newsItem.category,
                        newsItem.author,
                        newsItem.link
                    )
                }
            })
            newsId?.let { viewModel.loadItem(it) }
        } else {
            // A missing key yields null, which leaves that view as the layout defines it.
            val title = args.getString("newsTitle")
            val time = args.getString("time")
            val desc = args.getString("desc")
            val image = args.getString("image")
            populateViews(view, title, time, desc, image)
        }
    }

    /**
     * Each field follows one rule: null leaves its view untouched, blank hides it, anything else
     * shows it. Title, description and image are also written to the view tags that shareNews
     * reads; the image only checks for emptiness, so a whitespace-only URL is still shown.
     */
    private fun populateViews(view: View, title: String?, time: String?, desc: String?, image: String?) {
        if (title != null) {
            val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
            if (StringUtil.isNullOrBlank(title)) {
                tvTitle.visibility = View.GONE
            } else {
                // Builds a bold face from the current typeface so its family is kept.
                tvTitle.setTypeface(Typeface.create(tvTitle.getTypeface(), Typeface.BOLD))
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = title
                tvTitle.tag = title
            }
        }
        if (time != null) {
            val tvTime = view.findViewById<TextView>(R.id.tvTime)
            if (StringUtil.isNullOrBlank(time)) {
                tvTime.visibility = View.GONE
            } else {
                tvTime.visibility = View.VISIBLE
                tvTime.text = time
            }
        }
        if (desc != null) {
            val tvDesc = view.findViewById<TextView>(R.id.tvDesc)
            if (StringUtil.isNullOrBlank(desc)) {
                tvDesc.visibility = View.GONE
            } else {
                tvDesc.visibility = View.VISIBLE
                tvDesc.text = desc
                ViewUtils.setDescription(tvDesc, desc)
                tvDesc.tag = desc
            }
        }
        if (image != null) {
            val ivPicture = view.findViewById<ImageView>(R.id.ivPicture)
            if (image.isEmpty()) {
                ivPicture.visibility = View.GONE
            } else {
                ivPicture.visibility = View.VISIBLE
                // The full screen width in pixels is passed to the image loader along with the
                // URL.
                val screenWidth = resources.displayMetrics.widthPixels
                ivPicture.tag = image
                ImageUtil.showCornered(ivPicture, image, 0, screenWidth, R.drawable.form_picture)
            }
        }
        val viewBackground = view.findViewById<View>(R.id.viewBackground)
        // Applied on every call, whether or not any field was set.
        viewBackground.setBackgroundColor(LocalizationUtil.getEventInt("buttonBackgroundColor"))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val event = EventManager.getInstance()
        // The item is added only when social sharing is enabled for module "1" and the current
        // event; otherwise id 434 never reaches onOptionsItemSelected.
        if (LauncherModules.isSocialShareEnabled("1", event.eventId)) {
            val share = menu.add(
                0, 434, 0, LocalizationUtil.getStringFromDb("news_action_share")
            )
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // Tinted with the event's navigation colour; activity!! throws if the fragment is
            // detached.
            share.icon = ViewUtils.tintDrawableMultiply(
                activity!!, R.drawable.icon_share, LocalizationUtil.getEventInt("navigationColor")
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, which is the write permission given the request
        // order above.
        if (requestCode == 717 && (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            shareNews()
        }
    }

    /**
     * Does nothing while cache is null; called from onDestroyView.
     */
    fun clearCache() {
        if (cache != null) {
            cache!!.clear()
        }
    }
}
