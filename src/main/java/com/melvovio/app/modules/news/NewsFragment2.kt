/*
 * Shows a news list: reloadNews requests news from the view model when a network is available,
 * otherwise it shows a localized no-internet message and stops refreshing. onViewCreated tracks a
 * launcher event if the arguments carry one, then reloads. showNews installs a vertical list whose
 * adapter cycles small and large layouts every five rows. Binding turns the timestamp in imageUrl
 * into relative text stored in category, which launchDetail forwards on tap.
 */
package com.melvovio.app.modules.news

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melvovio.app.utils.TimeFormatter
import com.melvovio.app.utils.DeviceUtils
import com.melvovio.app.utils.ImageUtil
import com.melvovio.app.utils.Navigator
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.EventTracker
import com.melvovio.app.utils.localization.LocalizationUtil
import com.melvovio.mkusapp300000470.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class NewsFragment2 : NewsListFragment() {

    override fun reloadNews() {
        if (DeviceUtils.isNetworkConnected())
            viewModel.loadNews(1)
        else {
            showEmptyMessage(LocalizationUtil.getStringFromDb("checkin_label_no_internet"))
            stopRefreshing()
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        // Tracking runs only when the key exists in the arguments, whatever value it maps to.
        arguments?.apply {
            if (containsKey("launcherid"))
                EventTracker.track("launcher", getString("launcherid", null))
        }
        reloadNews()
    }

    override fun showNews(news: ArrayList<News>) {
        // A new layout manager and adapter are built on every call, so each delivered list
        // replaces the previous adapter wholesale.
        newsRecyclerView.layoutManager = LinearLayoutManager(
            context,
            RecyclerView.VERTICAL,
            false
        )
        newsRecyclerView.adapter = NewsAdapter(news)
    }

    private inner class NewsViewHolder constructor(view: View) :
        RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.tvTitle)
        val timeView: TextView = view.findViewById(R.id.tvTime)
        val imageView: ImageView = view.findViewById(R.id.ivNews)
    }

    private inner class NewsAdapter(private val items: ArrayList<News>) :
        RecyclerView.Adapter<NewsViewHolder>() {

        /**
         * onCreateViewHolder inflates the small layout only for 0 and the big layout for any other
         * type.
         */
        private var smallViewType = 0
        private val largeImageType = 1
        /**
         * Strings must match year-month-day hour:minute:second; init sets the zone to GMT so
         * parsing ignores the device zone.
         */
        private var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        // Layout pattern repeated every five items
        private val viewTypes = intArrayOf(
            smallViewType,
            largeImageType,
            smallViewType,
            smallViewType,
            largeImageType
        )
        private val screenWidth = resources.displayMetrics.widthPixels

        init {
            dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        }

        override fun getItemViewType(position: Int): Int {
            // Index is position modulo 5, e.g. position 7 gives index 2 (small) and position 9
            // gives index 4 (large).
            return viewTypes[position % 5]
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
            val item = items[position]
            // Visibility is set in both branches because recycled holders keep state from their
            // previous item.
            if (StringUtil.isNullOrBlank(item.content)) {
                holder.titleView.visibility = View.GONE
            } else {
                holder.titleView.visibility = View.VISIBLE
                holder.titleView.text = item.content
            }

            if (StringUtil.isNullOrBlank(item.link)) {
                holder.imageView.visibility = View.GONE
            } else {
                holder.imageView.visibility = View.VISIBLE
                // Recomputes the row type from the position exactly as getItemViewType does, so
                // big layouts get the full-width cornered load.
                if (largeImageType == viewTypes[position % 5])
                    ImageUtil.showCornered(
                        holder.imageView,
                        item.link,
                        0,
                        screenWidth,
                        R.drawable.form_picture
                    )
                else
                    ImageUtil.showScaled(holder.imageView, item.link, R.drawable.form_picture)
            }

            if (StringUtil.isNullOrBlank(item.imageUrl)) {
                holder.timeView.visibility = View.GONE
            } else {
                holder.timeView.visibility = View.VISIBLE
                var date = Date()
                try {
                    // A parse failure leaves date at the current time, so the row shows the
                    // relative text for now.
                    date = dateFormat.parse(item.imageUrl)
                } catch (ex: Exception) {
                    // Unparseable dates fall back to the current time
                }

                val strTime = TimeFormatter.formatTimeAgo(date.time)
                holder.timeView.text = strTime
                // launchDetail sends category as "time", so an item with a blank imageUrl forwards
                // whatever category already held.
                item.category = strTime
            }

            // The click lambda reads the item from the tag at click time, so it stays correct
            // after the holder is rebound.
            holder.itemView.tag = item
            holder.itemView.setOnClickListener { view ->
                launchDetail(view.tag as News)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (smallViewType == viewType) NewsViewHolder(
                inflater.inflate(R.layout.layout_news_item_small, parent, false)
            ) else NewsViewHolder(inflater.inflate(R.layout.layout_news_item_big, parent, false))
        }

        /**
         * Maps item fields to the detail screen's extras: content as title, author as description,
         * link as image, plus the relative time saved during binding.
         */
        private fun launchDetail(item: News) {
            val intent = Intent()
            intent.putExtra("id", item.id)
            intent.putExtra("newsTitle", item.content)
            intent.putExtra("desc", item.author)
            intent.putExtra("time", item.category)
            intent.putExtra("image", item.link)
            Navigator.openClass(
                activity,
                intent,
                NewsDetailFragment::class.java,
                LocalizationUtil.getStringFromDb("news_title_detail")
            )
        }
    }
}
