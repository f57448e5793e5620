/*
 * Loads news items from the server and from the local database. getNewsList posts the event id,
 * feed type and app language to getNews/complete and maps each JSON row into a NewsItem. It drops
 * twitter-sourced rows from the general feed, stores general-feed rows in the news table inside a
 * transaction, and returns the list sorted newest first. getNewsById reads one stored row back
 * using the same column-to-field mapping, and getChannels lists the feed types the current event
 * offers, keyed by the same type codes.
 */
package com.melvovio.app.modules.news

import android.util.Pair
import com.melvovio.app.utils.ApiClient
import com.melvovio.app.utils.database.DatabaseHelper
import com.melvovio.app.utils.AppConfig.DebugLog
import com.melvovio.app.utils.EmailSettings
import com.melvovio.app.utils.EventManager
import com.melvovio.app.utils.JsonSyncParser
import com.melvovio.app.utils.localization.LocalizationUtil
import com.melvovio.app.utils.TimeFormatter
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// ── Data access ──────────────────────────────────────────────────────────────

class NewsRepository {

    /**
     * Each triple holds a type code, a localized label and an extra string from the event's social
     * row. General (1) is always first, then twitter (3) if twitter or twithash is set, then
     * facebook (2) and instagram (4), each only when its column has a value. For example, an event
     * with only facebookurl set yields codes 1 and 2.
     */
    fun getChannels(): ArrayList<Triple<Int, String, String>> {
        val channels = ArrayList<Triple<Int, String, String>>()
        channels.add(Triple(1, LocalizationUtil.getStringFromDb("activityfeed_channel_general"), ""))

        val socialRecord = DatabaseHelper.getFirstRow("social", "eventid", EventManager.getInstance().eventId)
        if (socialRecord.hasValue("twitter") || socialRecord.hasValue("twithash")) {
            channels.add(Triple(3, LocalizationUtil.getStringFromDb("news_label_twitter"), socialRecord.getTextOrDefault("twithash", "", false)))
        }
        if (socialRecord.hasValue("facebookurl")) {
            channels.add(Triple(2, LocalizationUtil.getStringFromDb("news_label_facebook"), socialRecord.getTextOrDefault("facebookurl", "", false)))
        }
        if (socialRecord.hasValue("instagramurl")) {
            channels.add(Triple(4, LocalizationUtil.getStringFromDb("news_label_instagram"), socialRecord.getTextOrDefault("instagramurl", "", false)))
        }
        return channels
    }

    fun getNewsById(newsId: String): NewsItem {
        val item = DatabaseHelper.getFirstRowArgs("news", "id =?", arrayOf(newsId))
        // category receives a relative time computed from datum, or stays empty when the row has
        // no datum; an unparseable datum counts as the current time.
        var category = ""
        if (item.hasValue("datum")) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            dateFormat.timeZone = TimeZone.getTimeZone("GMT")
            var date = try {
                dateFormat.parse(item.getText("datum", false))
            } catch (e: Exception) {
                Date()
            }
            category = TimeFormatter.formatElapsedDuration(date.time)
        }
        val news = NewsItem(newsId)
        // The field mapping mirrors the columns that getNewsList stores: datum, txt and image hold
        // the JSON date, content and imageurl values.
        news.imageUrl = item.getText("datum", false)
        news.content = item.getText("title", false)
        news.author = item.getText("txt", false)
        news.link = item.getText("image", false)
        news.setSummary(item.getText("loggingPath", false))
        news.category = category
        return news
    }

    fun getNewsList(newsType: Int): ArrayList<NewsItem> {
        val newsList = ArrayList<NewsItem>()
        val urlPost = ArrayList<NameValuePair>()
        urlPost.add(BasicNameValuePair("eventid", EventManager.getInstance().eventId))
        // Only codes 1 and 3 add a type parameter; any other code sends the request without one.
        if (1 == newsType) {
            urlPost.add(BasicNameValuePair("type", "news"))
        } else if (3 == newsType) {
            urlPost.add(BasicNameValuePair("type", "twitter"))
        }
        urlPost.add(BasicNameValuePair("lang", EmailSettings.resolveAppLanguage(EventManager.getInstance().eventId)))

        val xml = ApiClient.postForm("getNews/complete", urlPost)
        if (xml != null) {
            try {
                // A response that is not valid JSON is caught by the outer handler and yields an
                // empty list.
                val dataArray = JSONObject(xml).optJSONArray("data")
                if (dataArray != null) {
                    val len = dataArray.length()
                    for (i in 0 until len) {
                        val row = dataArray.optJSONObject(i)
                        if (row != null) {
                            val newsId = row.optString("id")
                            if (newsId != null) {
                                val news = NewsItem(newsId)
                                news.title = row.optString("id_str")
                                news.imageUrl = row.optString("date")
                                news.content = row.optString("title")
                                news.author = row.optString("content")
                                news.link = row.optString("imageurl")
                                news.description = row.optString("source")
                                news.setSource(row.optString("subtype"))
                                news.setThumbnail(row.optString("url", ""))
                                news.setPublishedAt(row.optString("authorName"))
                                news.setSubtitle(row.optString("authorImage"))
                                news.setSummary(row.optString("loggingPath"))
                                news.date = row.optString("from_user")

                                // The general feed leaves out items that come from twitter
                                if (!(1 == newsType && "twitter" == news.description)) {
                                    newsList.add(news)
                                }
                            }
                        }
                    }
                    // Only the general feed is stored, and the whole dataArray is saved, including
                    // the twitter rows filtered out above. The pairs link the table columns txt,
                    // image and datum to the JSON keys content, imageurl and date.
                    if (len > 0 && 1 == newsType) {
                        DatabaseHelper.beginTransaction()
                        // The transaction is ended in finally whatever happens, but it is marked
                        // successful only after the save returns without throwing.
                        try {
                            val map = ArrayList<android.util.Pair<String, String>>()
                            map.add(android.util.Pair("txt", "content"))
                            map.add(android.util.Pair("image", "imageurl"))
                            map.add(android.util.Pair("datum", "date"))
                            JsonSyncParser.saveArrayWithPairs("news", dataArray, map)
                            DatabaseHelper.setTransactionSuccessful()
                        } catch (e: Exception) {
                            DebugLog.log("News", "Error while parsing news data : " + e.localizedMessage)
                        } finally {
                            DatabaseHelper.endTransaction()
                        }
                    }
                }
            } catch (e: Exception) {
                DebugLog.log("News", "Error while parsing news " + e.localizedMessage)
            }
        }

        // Sorting also runs after a null response or a parse failure, so callers always get a
        // list, possibly empty.
        Collections.sort(newsList, NewsDateComparator())
        return newsList
    }

    /**
     * Orders items newest first by comparing their imageUrl timestamp strings in reverse; the
     * fixed-width yyyy-MM-dd HH:mm:ss form makes text order match time order. compare(a, b)
     * compares b's string to a's, so the item with the greater timestamp text sorts first. A null
     * item yields -1, a null imageUrl on the second argument also yields -1, and a null imageUrl
     * on the first is compared as "0".
     */
    class NewsDateComparator : Comparator<NewsItem> {
        override fun compare(newsItem1: NewsItem?, newsItem2: NewsItem?): Int {
            return if (newsItem1 == null || newsItem2 == null) {
                -1
            } else newsItem2.imageUrl?.compareTo(newsItem1.imageUrl ?: "0") ?: -1
        }
    }
}
