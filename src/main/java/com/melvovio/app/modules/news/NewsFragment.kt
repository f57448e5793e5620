/*
 * Shows the twitter news feed as a vertical list: reloadNews requests feed type 3 when the device
 * is online, and showNews installs a fresh NewsAdapter once it is handed the resulting items. Each
 * row shows the item's author text and a relative time parsed from its imageUrl string. Tapping a
 * row or its text opens the matching twitter status through IntentUtils.
 */
package com.melvovio.app.modules.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.AppConfig.DebugLog
import com.melvovio.app.utils.DeviceUtils
import com.melvovio.app.utils.IntentUtils
import com.melvovio.app.utils.localization.LocalizationUtil
import com.melvovio.app.utils.SecurePrefs
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.TimeFormatter
import com.melvovio.app.views.MelvovioTextView
import com.melvovio.mkusapp300000470.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class NewsFragment : NewsListFragment() {

    /**
     * When offline, no request is made: the empty-state message is shown and stopRefreshing is
     * called, because no response will arrive to end the refresh.
     */
    override fun reloadNews() {
        if (DeviceUtils.isNetworkConnected()) {
            // Type 3 is the code that NewsRepository.getNewsList turns into the "twitter" request
            // type.
            viewModel.getNewsList(3)
        } else {
            showEmptyMessage(LocalizationUtil.getStringFromDb("checkin_label_no_internet"))
            stopRefreshing()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments
        // The analytics event is recorded only when a typeid argument was passed, but the feed is
        // loaded either way.
        if (args != null && args.containsKey("typeid")) {
            Analytics.EventTracker.track("twitter", "news", args.getString("typeid"))
        }

        reloadNews()
    }

    override fun showNews(news: ArrayList<NewsItem>) {
        // Each call builds a new layout manager and adapter, so a reload replaces the whole list
        // rather than updating it in place.
        newsRecyclerView.setLayoutManager(LinearLayoutManager(context, RecyclerView.VERTICAL, false))
        newsRecyclerView.setAdapter(NewsAdapter(news))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class NewsAdapter(private val newsList: ArrayList<NewsItem>) :
        RecyclerView.Adapter<NewsViewHolder>() {

        /**
         * Each adapter gets its own formatter, fixed to English and GMT, so the timestamp strings
         * parse the same whatever the device's locale and time zone.
         */
        private var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

        init {
            // Dates are parsed as GMT
            dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        }

        override fun getItemCount(): Int {
            return newsList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): NewsViewHolder {
            val context = parent.context
            val inflater = LayoutInflater.from(context)
            return NewsViewHolder(inflater.inflate(R.layout.layout_news_item_text, parent, false))
        }

        /**
         * Rows are recycled, so each bind sets visibility in both branches and rewrites the tags.
         * The click listeners read the item back from the view tag instead of capturing position
         * i.
         */
        override fun onBindViewHolder(holder: NewsViewHolder, i: Int) {
            val newsItem = newsList[i]

            if (StringUtil.isNullOrBlank(newsItem.author)) {
                holder.textView.visibility = View.GONE
            }
            else {
                holder.textView.visibility = View.VISIBLE
                holder.textView.setTag(newsItem)
                holder.textView.setModeType(2)
                holder.textView.setModeType(0)
                holder.textView.setModeType(4)
                holder.textView.setText(StringUtil.urlDecode(newsItem.author))
                holder.textView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        openNewsItem(view.getTag() as NewsItem)
                    }

                })
            }

            // The imageUrl field carries the item's timestamp string, and an empty one hides the
            // time label.
            if (StringUtil.isNullOrBlank(newsItem.imageUrl)) {
                holder.timeView.visibility = View.GONE
            }
            else {
                holder.timeView.visibility = View.VISIBLE
                var d: Date
                // A timestamp that fails to parse falls back to the current time instead of
                // dropping the row.
                try {
                    d = dateFormat.parse(newsItem.imageUrl)
                }
                catch (e1: Exception) {
                    d = Date()
                }

                holder.timeView.setText(TimeFormatter.formatElapsedDuration(d.time))
            }

            // Overall click listener
            holder.itemView.setTag(newsItem)
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    openNewsItem(view.getTag() as NewsItem)
                }

            })
        }

        private fun openNewsItem(newsItem: NewsItem) {
            openTwitterStatus(newsItem)
        }

        // Open the tweet in twitter/web
        private fun openTwitterStatus(newsItem: NewsItem) {
            // Sets the skip-next-logout flag before the app is left for the browser or twitter
            // app.
            SecurePrefs.FingerprintLogin.setSkipNextLogoutFromApp(true)

            // The item's date field forms the path segment before /status/ and its title field the
            // one after it. With date "abc" and title "42", the path ends in abc/status/42.
            val url = "https://twitter.com/" + newsItem.date + "/status/" + newsItem.title
            DebugLog.log("News : Twitter", "Opening url : $url")

            // The fragment may already be detached when the tap is handled; context is then null
            // and nothing opens.
            val c = context
            if (c != null) {
                IntentUtils.openUrl(c, url)
            }
        }
    }

    /**
     * Looks up both row views once per inflated row, so later binds reuse them.
     */
    private inner class NewsViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val textView: MelvovioTextView = itemView.findViewById(R.id.tvText)
        internal val timeView: TextView = itemView.findViewById(R.id.tvTime)
    }
}
