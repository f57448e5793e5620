/*
 * Keeps the activity feed's speakers, topics, posts, comments and likes in step between the
 * backend API and local database tables. Each fetch sends a request when the device reports a
 * network connection, upserts the returned records by event id and record id, and answers with the
 * rows it stored; a blank reply or a status other than "200" falls back to what is already cached.
 * Liking, posting, commenting, following, subscribing and abuse reports hand their results to
 * ActivityFeedCallback on the main thread. A preference flag per event records that a follow setup
 * screen has already been chosen.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager to deal with backend and database.
 */
public class ActivityFeedManager {

    /**
     * Tag for the log lines of the two abuse-report methods, reportUser and markAbuseComment;
     * every other method logs under its own literal tag.
     */
    public static final String LOG_TAG = "svvbndkjvnslavs";

    /**
     * Interface to pass data after finishing process.
     */
    public interface ActivityFeedCallback {
        /**
         * The two arguments mean different things per caller. likePost passes the post record and
         * then either a DataRecord of new like fields or Boolean false. sendPost and addComment
         * pass null and then the new post id or null. The abuse reports pass null and then "200"
         * or "400". The follow and subscription toggles pass the record and then a Boolean.
         * Receivers must check the type of response2 before using it.
         */
        void onResult(Object response1, Object response2);
    }

    /**
     * Method to support ActivityFeedCallback, to pass data in main thread.
     */
    private void postCallback(final Object response1, final Object response2, final ActivityFeedCallback callback) {
        // A new Handler on the main looper is created per call, so onResult runs on the UI thread
        // whatever thread ran the request. The callback must not be null, or the Runnable throws
        // on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(response1, response2);
            }
        });
    }

    /**
     * Method to save speaker record received from backend
     */
    private void saveSpeakers(JSONArray speakers, String eventId) {
        ContentValues values;

        // A null array leaves listSize at 0, so the loop is skipped and no speaker rows are
        // written.
        int listSize = 0;
        if (speakers != null) {
            listSize = speakers.length();
        }

        for (int i = 0; i < listSize; i++) {
            // The try is inside the loop, so a malformed entry is logged and skipped while the
            // remaining speakers are still saved.
            try {
                JSONObject rec = speakers.getJSONObject(i);

                values = new ContentValues();
                // optString gives an empty string for a missing key, so a field absent from the
                // response overwrites the stored column with an empty string rather than leaving
                // it alone.
                values.put("id", rec.optString("id"));
                values.put("eventid", rec.optString("eventid"));
                values.put("ExternalId", rec.optString("external_id"));
                values.put("SessionId", rec.optString("sessionid"));
                values.put("firstname", rec.optString("firstname"));
                values.put("Company", rec.optString("company"));
                values.put("Function", rec.optString("function"));
                values.put("Description", rec.optString("description"));
                values.put("imageurl", rec.optString("imageurl"));
                values.put("SpeakerOrder", rec.optString("order"));
                values.put("Email", rec.optString("email"));
                values.put("RegistrantId", rec.optString("registrantid"));
                values.put("Following", rec.optString("follower"));
                values.put("loggingpath", rec.optString("loggingpath"));

                // "lastname" wins over "name". If "lastname" is present but blank, "name" is not
                // consulted and the name column is left unset. For example,
                // {"lastname":"","name":"X"} writes no name, so an updated row keeps its old name.
                if (rec.has("lastname")) {
                    String speakerName = rec.optString("lastname");
                    if (!StringUtil.isNullOrBlank(speakerName)) {
                        values.put("name", speakerName);
                    }
                } else if (rec.has("name")) {
                    String speakerName = rec.optString("name");
                    if (!StringUtil.isNullOrBlank(speakerName)) {
                        values.put("name", speakerName);
                    }
                }


                // The lookup uses the eventId argument, but the inserted row's eventid column
                // comes from the record's own "eventid" field, so the two should agree for later
                // lookups to find the row.
                DataRecord speaker = getFirstRowWhere("speakers", "eventid=? AND id=?", new String[]{eventId, rec.optString("id")});
                // getFirstRowWhere returns an empty record when nothing matches, so hasValue("id")
                // separates update from insert without a null check.
                if (speaker.hasValue("id")) {
                    DatabaseHelper.updateWhereArgs("speakers", values, "eventid=? AND id=?", new String[]{eventId, rec.optString("id")});
                } else {
                    DatabaseHelper.insertRow("speakers", values);
                }

            } catch (Exception e) {
                DebugLog.log("ActivityFeed", "Error while parsing speaker data");
            }
        }

    }

    /**
     * Method to get the first row matching the selection, or an empty record if there is none.
     */
    private DataRecord getFirstRowWhere(String table, String selection, String[] selectionArgs) {
        // Any null argument skips the query and returns an empty record, so callers take the
        // insert branch. For example, a null current event id makes every save an insert.
        for (String arg : selectionArgs) {
            if (arg == null) {
                return new DataRecord();
            }
        }
        // DatabaseHelper's result may be null or empty; both become an empty DataRecord, so
        // callers never receive null. When several rows match, only the first is used.
        List<DataRecord> rows = DatabaseHelper.queryRowsArgs(table, selection, selectionArgs);
        if (rows == null || rows.isEmpty()) {
            return new DataRecord();
        }
        return rows.get(0);
    }

    /**
     * Method to check if first time setup for following speakers is already done or not.
     */
    private boolean isSpeakerTopicVisited(Context activity) {
        // Missing preferences count as "not visited", so getSpeakerFollowRestriction runs its full
        // routing again.
        SharedPreferences sharedPrefs = SessionStore.getPreferences(activity);
        if (null == sharedPrefs) {
            return false;
        } else {
            return sharedPrefs.getBoolean(getSpeakerTopicVisitedKey(activity), false);
        }
    }

    /**
     * Method to get speaker following setup check key.
     */
    private String getSpeakerTopicVisitedKey(Context activity) {
        // The key ends with the current event id, so each event keeps its own flag. With event id
        // "42" the key is "KEY_ACTIVITY_FEED_SPEAKER_TOPIC_VISITED_42".
        return "KEY_ACTIVITY_FEED_SPEAKER_TOPIC_VISITED_" + EventManager.getInstance().getEventId();
    }

    /**
     * Method to get list of channels to display on tab.
     */
    public List<DataRecord> getTopicList(Context context) {
        // The tabs come in a fixed order: General first, marked selected with "1", then the
        // subscribed topics when logged in, then the Subscribe entry last. With three subscribed
        // topics the list holds five records.
        List<DataRecord> topicList = new ArrayList<>();
        DataRecord topic;

        topic = new DataRecord();
        topic.values.put("name", LocalizationUtil.getStringFromDb("activityfeed_channel_general"));
        // This sentinel id is recognised by fetchPostsFiltered, queryPosts and sendPost as "no
        // channel", so General shows and posts to the unfiltered feed.
        topic.values.put("id", "TOPIC_ID_GENERAL_");
        topic.values.put("KEY_TOPIC_SELECTED", "1");
        topicList.add(topic);

        // Logged-out users get only the General and Subscribe tabs; no topic request is made.
        if (SessionStore.isLoggedIn(context.getApplicationContext())) {
            // fetchTopics first refreshes the whole Topics table from the server when connected,
            // then returns only the rows whose Subscribed column is "1", sorted by name.
            List<DataRecord> topicNames = fetchTopics(context, true);
            if (null != topicNames && !topicNames.isEmpty()) {
                int size = topicNames.size();
                // Only name and id are copied from each topic row, and every topic starts
                // unselected with "0".
                for (int i = 0; i < size; i++) {
                    topic = new DataRecord();
                    topic.values.put("name", topicNames.get(i).values.get("name"));
                    topic.values.put("id", topicNames.get(i).values.get("id"));
                    topic.values.put("KEY_TOPIC_SELECTED", "0");
                    topicList.add(topic);
                }
            }
        }

        topic = new DataRecord();
        topic.values.put("name", LocalizationUtil.getStringFromDb("activityfeed_channel_subscribe"));
        // This sentinel is excluded from the channelid sent by sendPost, so a post written from
        // this tab goes to the general feed.
        topic.values.put("id", "TOPIC_ID_SUBSCRIBE");
        topic.values.put("KEY_TOPIC_SELECTED", "0");
        topicList.add(topic);

        return topicList;
    }

    /**
     * Method to get list of speaker following from backend, and update it in local db.
     */
    public List<DataRecord> getFollowedSpeakers(Context context) {
        DebugLog.log("ActivityFeedFragment", "Getting speaker data");

        List<DataRecord> result = null;
        DataRecord registrantRecord = SessionStore.getRegistrant(context);
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        JSONObject jRoot;

        // The registrant id is sent only when the session has a non-blank one; the event id is
        // always sent.
        if (!StringUtil.isNullOrBlank(registrantRecord.getText("id"))) {
            params.add(new BasicNameValuePair("registrantid", registrantRecord.getText("id")));
        }
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

        // No connection leaves line null, which follows the same cached path as an empty reply.
        if (DeviceUtils.isNetworkConnected()) {
            line = ApiClient.requestWithContext("speaker/following", params, context);
        } else {
            line = null;
        }

        DebugLog.log("ActivityFeedFragment", "Speaker response : " + line);

        try {
            // Handling in case response is null or empty
            if (StringUtil.isNullOrBlank(line)) {
                // On a blank reply the answer is the cached speakers for the event, without the
                // current registrant (see loadSpeakers).
                result = loadSpeakers(context, EventManager.getInstance().getEventId());
            } else {
                jRoot = new JSONObject(line);
                // A non-200 status also falls back to the cache without saving. With status "200"
                // but no "data" array, getJSONArray throws, the catch logs it, and the method
                // returns null.
                if (jRoot.optString("status").equals("200")) {
                    saveSpeakers(jRoot.getJSONArray("data"), EventManager.getInstance().getEventId());
                    result = loadSpeakers(context, EventManager.getInstance().getEventId());
                } else {
                    result = loadSpeakers(context, EventManager.getInstance().getEventId());
                }
            }
            return result;
        } catch (Exception e) {
            DebugLog.log("ActivityFeedFragment", "Error while getting speaker data");
        }

        // Reached only after an exception; every normal path returns from inside the try.
        return null;
    }

    /**
     * Method to get list of topics from backend, and update it in local db.
     */
    public List<DataRecord> fetchTopics(Context context, boolean onlySubscribed) {
        DebugLog.log("ActivityFeedFragment", "Getting topics data");

        List<DataRecord> result = null;
        DataRecord registrantRecord = SessionStore.getRegistrant(context);
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        JSONObject jRoot;

        // The language is resolved for the current event and sent so topic names come back in that
        // language.
        params.add(new BasicNameValuePair("lang", EmailSettings.resolveLanguage(context, EventManager.getInstance().getEventId())));
        if (!StringUtil.isNullOrBlank(registrantRecord.getText("id"))) {
            params.add(new BasicNameValuePair("registrantid", registrantRecord.getText("id")));
        }
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

        if (DeviceUtils.isNetworkConnected()) {
            line = ApiClient.requestWithContext("activityFeedChannel/listChannels", params, context);
        } else {
            line = null;
        }

        DebugLog.log("ActivityFeedFragment", "Topic list response : " + line);

        try {
            // Handling in case response is null or empty
            if (StringUtil.isNullOrBlank(line)) {
                result = loadTopics(EventManager.getInstance().getEventId(), onlySubscribed);
            } else {
                jRoot = new JSONObject(line);
                if (jRoot.optString("status").equals("200")) {
                    // saveTopics replaces the stored topics before loadTopics applies the
                    // onlySubscribed filter, so the filter always runs on fresh server data after
                    // a successful reply.
                    saveTopics(jRoot.getJSONArray("data"), EventManager.getInstance().getEventId());
                    result = loadTopics(EventManager.getInstance().getEventId(), onlySubscribed);
                } else {
                    result = loadTopics(EventManager.getInstance().getEventId(), onlySubscribed);
                }
            }

            return result;
        } catch (Exception e) {
            DebugLog.log("ActivityFeedFragment", "Error while getting topics data : " + e.getMessage());
        }

        return null;

    }

    /**
     * Method to save topic list in local db, replacing the saved topics.
     */
    private void saveTopics(JSONArray topics, String eventId) {
        ContentValues cvSession;

        int listSize = 0;
        if (topics != null) {
            listSize = topics.length();
        }

        // The saved topics are cleared before the loop, so topics the server no longer returns do
        // not remain; the lookup below then mainly guards against one id appearing twice in a
        // single reply.
        DatabaseHelper.deleteRows("Topics", (String) null, (String) null);

        for (int i = 0; i < listSize; i++) {
            try {
                JSONObject rec = topics.getJSONObject(i);

                cvSession = new ContentValues();
                cvSession.put("id", rec.optString("id"));
                cvSession.put("ChannelId", rec.optString("channelid"));
                cvSession.put("eventid", rec.optString("eventid"));
                cvSession.put("name", rec.optString("name"));
                cvSession.put("RegistrantId", rec.optString("registrantid"));
                cvSession.put("Subscribed", rec.optString("subscribed"));
                cvSession.put("TimeStampCreated", rec.optString("timestampcreated"));

                // The lookup key uses the eventId argument, while the stored eventid column comes
                // from the record.
                DataRecord topic = getFirstRowWhere("Topics", "eventid=? AND id=?", new String[]{eventId, rec.optString("id")});
                if (topic.hasValue("id")) {
                    DatabaseHelper.updateWhereArgs("Topics", cvSession, "eventid=? AND id=?", new String[]{eventId, rec.optString("id")});
                } else {
                    DatabaseHelper.insertRow("Topics", cvSession);
                }

            } catch (Exception e) {
                DebugLog.log("ActivityFeedFragment", "Error while parsing topic data");
            }
        }
    }

    /**
     * Method to load saved list of topics from local db.
     */
    private List<DataRecord> loadTopics(String eventId, boolean onlySubscribed) {
        if (onlySubscribed) {
            // "Subscribed" is compared with the string "1". COLLATE NOCASE orders names ignoring
            // case, so "alpha", "Beta", "gamma" keep that order instead of "Beta" coming first.
            return DatabaseHelper.queryRowsWithArgsOrdered("Topics", "eventid =? AND Subscribed=?", new String[]{eventId, "1"}, "name COLLATE NOCASE ASC");
        } else {
            // Returns every topic of the event, subscribed or not, in the same case-insensitive
            // name order.
            return DatabaseHelper.queryRowsOrdered("Topics", "eventid", eventId, "name COLLATE NOCASE ASC");
        }
    }

    /**
     * Method to decide which activity feed screen to open, based on the speaker following and topic setup.
     */
    public String getSpeakerFollowRestriction(Context context) {
        // Once the flag is stored for this event, the plain feed is always returned and no further
        // checks run.
        if (isSpeakerTopicVisited(context)) return Navigator.activityFeedClassName;

        DataRecord registrantRecord = SessionStore.getRegistrant(context);
        // A missing "allowspeakerfollowings" setting defaults to "0", which skips the speaker
        // branch and leads to the topic check.
        DataRecord activityFeedSettings = DatabaseHelper.getFirstRow("activityfeedsettings", "eventid", EventManager.getInstance().getEventId());

        // With no registrant id the feed opens and the flag is not stored, so routing is evaluated
        // again on the next call.
        if (StringUtil.isNullOrBlank(registrantRecord.getText("id"))) {
            return Navigator.activityFeedClassName;
        }

        // Routing summary: speaker following allowed with two or more speakers leads to the
        // speaker screen. A single speaker who is the current user, has no registrant id, or is
        // matched by a blank session id leads to the topic screen when any topic exists. Otherwise
        // topics exist means the topic screen, else the feed. The flag is saved only when a setup
        // screen is chosen.
        if ("1".equals(activityFeedSettings.getTextOrDefault("allowspeakerfollowings", "0"))) {
            // This counts every speaker of the event, including the current registrant, unlike
            // loadSpeakers, which leaves that registrant out.
            List<DataRecord> speakerList = DatabaseHelper.queryRows("speakers", "eventid", EventManager.getInstance().getEventId());
            if (null != speakerList && speakerList.size() > 0) {
                // With one speaker who is the current user, the speaker screen would have no one
                // to show, because loadSpeakers excludes that registrant; so routing moves on to
                // topics.
                if (1 == speakerList.size()) {
                    DataRecord speaker = speakerList.get(0);
                    if (speaker.hasValue("registrantid")) {
                        String regId;
                        regId = SessionStore.getRegistrantId(context);
                        // A blank session registrant id is treated like a match with the speaker,
                        // so the topic screen or the feed is chosen.
                        if (StringUtil.isNullOrBlank(regId) || regId.equals(speaker.getText("registrantid"))) {
                            if (countTopics() > 0) {
                                saveSpeakerTopicVisited(context, true);
                                return Navigator.topicFollowClassName;
                            } else {
                                return Navigator.activityFeedClassName;
                            }
                        } else {
                            // The lone speaker is someone else, so there is someone to follow; the
                            // flag is stored before routing to the speaker screen.
                            saveSpeakerTopicVisited(context, true);
                            return Navigator.speakerFollowClassName;
                        }
                    } else {
                        if (countTopics() > 0) {
                            saveSpeakerTopicVisited(context, true);
                            return Navigator.topicFollowClassName;
                        } else {
                            return Navigator.activityFeedClassName;
                        }
                    }

                } else {
                    // Two or more speakers always leave at least one that is not the current user,
                    // so the speaker screen is chosen without checking registrant ids.
                    saveSpeakerTopicVisited(context, true);
                    return Navigator.speakerFollowClassName;
                }

            } else {
                if (countTopics() > 0) {
                    saveSpeakerTopicVisited(context, true);
                    return Navigator.topicFollowClassName;
                } else {
                    return Navigator.activityFeedClassName;
                }
            }

        } else {
            // Speaker following is off for this event; the topic screen is shown only when at
            // least one topic is stored, counting subscribed and unsubscribed ones.
            if (countTopics() > 0) {
                saveSpeakerTopicVisited(context, true);
                return Navigator.topicFollowClassName;
            } else {
                return Navigator.activityFeedClassName;
            }
        }

    }

    /**
     * Method to load speaker list from local db, leaving out the current registrant.
     */
    private List<DataRecord> loadSpeakers(Context context, String eventId) {
        // Without a registrant id every speaker of the event is returned.
        String regId = SessionStore.getRegistrantId(context);
        if (StringUtil.isNullOrBlank(regId)) {
            return DatabaseHelper.queryRows("speakers", "eventid", eventId);
        } else {
            // In SQL, "registrantid != ?" is unknown for a NULL column, so the explicit IS null
            // keeps speakers without a registrant id. Rows holding an empty string also stay,
            // since "" differs from any non-blank id.
            return DatabaseHelper.queryRowsArgs("speakers", "eventid =? AND (registrantid !=? OR registrantid IS null)", new String[]{eventId, regId});
        }

    }


    /* POST */

    /**
     * Method to get list of post from backend, and update it in local db.
     */
    private List<DataRecord> fetchPostsFiltered(Context context, String channelId, String filter, String offset,
                                                boolean isOrganizer, boolean isSpeaker, boolean isAttendee,
                                                boolean isTwitter, boolean isFacebook, String hashtag, boolean activityFeed) {
        // All filter flags are sent as "yes" or "no", so the server always gets every source flag;
        // the channel and hashtag are added only when they carry a value.
        DebugLog.log("ActivityFeedFragment", "Getting post data : " + channelId + " : " + filter + " : " + offset + " : " + isOrganizer + " : " + isSpeaker + " : " + isAttendee);

        List<DataRecord> result = null;
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        JSONObject jRoot;
        // The same page size of 25 is sent to the server and used as the cached LIMIT, so both
        // paths return pages of equal size.
        String limit = "25";

        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        params.add(new BasicNameValuePair("limit", limit));
        params.add(new BasicNameValuePair("filter", filter));
        params.add(new BasicNameValuePair("offset", offset));
        params.add(new BasicNameValuePair("lang", EmailSettings.resolveLanguage(context, EventManager.getInstance().getEventId())));

        if (isOrganizer) {
            params.add(new BasicNameValuePair("organizerposts", "yes"));
        } else {
            params.add(new BasicNameValuePair("organizerposts", "no"));
        }
        if (isAttendee) {
            params.add(new BasicNameValuePair("attendeeposts", "yes"));
        } else {
            params.add(new BasicNameValuePair("attendeeposts", "no"));
        }
        if (isSpeaker) {
            params.add(new BasicNameValuePair("speakerposts", "yes"));
        } else {
            params.add(new BasicNameValuePair("speakerposts", "no"));
        }
        if (isTwitter) {
            params.add(new BasicNameValuePair("twitterposts", "yes"));
        } else {
            params.add(new BasicNameValuePair("twitterposts", "no"));
        }
        if (isFacebook) {
            params.add(new BasicNameValuePair("facebookposts", "yes"));
        } else {
            params.add(new BasicNameValuePair("facebookposts", "no"));
        }
        if (activityFeed) {
            params.add(new BasicNameValuePair("isactivityfeed", "yes"));
        } else {
            params.add(new BasicNameValuePair("isactivityfeed", "no"));
        }
        // A blank channel or the General sentinel sends no channel id, which asks for the
        // unfiltered feed.
        if (!StringUtil.isNullOrBlank(channelId) && !"TOPIC_ID_GENERAL_".equals(channelId)) {
            params.add(new BasicNameValuePair("activityfeedchannelid", channelId));
        }
        // The hashtag is sent only when non-blank; fetchPosts always passes null here.
        if (!StringUtil.isNullOrBlank(hashtag)) {
            params.add(new BasicNameValuePair("hashtag", hashtag));
        }

        if (DeviceUtils.isNetworkConnected()) {
            line = ApiClient.requestWithContext("activityFeed/listPosts", params, context);
        } else {
            line = null;
        }

        DebugLog.log("ActivityFeedFragment", "Post list response : " + line);

        try {
            // Handling in case response is null or empty
            if (StringUtil.isNullOrBlank(line)) {
                // The cached query filters only by channel and the organizer, speaker and attendee
                // flags; filter, hashtag and the social flags affect only the server request.
                result = queryPosts(EventManager.getInstance().getEventId(), channelId, offset, limit, isOrganizer, isSpeaker, isAttendee);
            } else {
                jRoot = new JSONObject(line);
                if (jRoot.optString("status").equals("200")) {
                    // On success the list comes from parsePostsResponse with counts, so a
                    // non-empty result starts with a counts record. The cached path returns no
                    // such record, so callers must check for KEY_POST_COUNT before treating the
                    // first element as a post.
                    result = parsePostsResponse(jRoot.getJSONObject("data"), EventManager.getInstance().getEventId(), true);
                } else {
                    result = queryPosts(EventManager.getInstance().getEventId(), channelId, offset, limit, isOrganizer, isSpeaker, isAttendee);
                }
            }
            return result;
        } catch (Exception e) {
            DebugLog.log("ActivityFeedFragment", "Error while getting post data : " + e.getMessage());
        }

        return null;
    }

    /**
     * Method to store the setup flag once setup is done.
     */
    private void saveSpeakerTopicVisited(Context context, boolean visited) {
        SharedPreferences sharedPrefs = SessionStore.getPreferences(context);
        if (null != sharedPrefs) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(getSpeakerTopicVisitedKey(context), visited);
            // commit writes synchronously and returns only when the write is done, so the flag is
            // stored before the screen decision is returned.
            editor.commit();
        }
    }

    public DataRecord getCurrentRegistrant(Context context) {
        // Returns the session's registrant record as SessionStore gives it; nothing is read from
        // the network.
        return SessionStore.getRegistrant(context);
    }

    /**
     * Method to get single post object details from local db.
     */
    public DataRecord loadPostById(String postId) {
        // The match is on PostId alone, not on the event, and the first matching row is returned.
        return DatabaseHelper.getFirstRow("ActivityFeed", "PostId", postId);
    }

    /**
     * Fetches one page of users who liked a post. The server request is paged by offset and limit,
     * but the returned list is always every cached like of the post, because queryLikes ignores
     * paging.
     */
    public List<DataRecord> fetchPostLikes(Context context, String postId, String offset) {
        DebugLog.log("ActivityFeedFragment", "Getting post like details : " + postId + " : " + offset);

        List<DataRecord> result = null;
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        JSONObject jRoot;

        DataRecord registrantRecord = SessionStore.getRegistrant(context);
        if (!StringUtil.isNullOrBlank(registrantRecord.getText("id"))) {
            params.add(new BasicNameValuePair("registrantid", registrantRecord.getText("id")));
        }
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        // The page size is a literal "25", matching the post and comment pages.
        params.add(new BasicNameValuePair("limit", "25"));
        params.add(new BasicNameValuePair("postid", postId));
        params.add(new BasicNameValuePair("offset", offset));

        if (DeviceUtils.isNetworkConnected()) {
            line = ApiClient.requestWithContext("activityFeed/likeby", params, context);
        } else {
            line = null;
        }

        DebugLog.log("ActivityFeedFragment", "Post like list response : " + line);

        try {
            // Handling in case response is null or empty
            if (StringUtil.isNullOrBlank(line)) {
                result = queryLikes(EventManager.getInstance().getEventId(), postId);
            } else {
                jRoot = new JSONObject(line);
                if (jRoot.optString("status").equals("200")) {
                    // Likes are upserted before reading back, so the result holds this page plus
                    // any likers cached earlier for the same post.
                    saveLikes(jRoot.getJSONArray("data"), EventManager.getInstance().getEventId(), postId);
                    result = queryLikes(EventManager.getInstance().getEventId(), postId);
                } else {
                    result = queryLikes(EventManager.getInstance().getEventId(), postId);
                }
            }

            return result;
        } catch (Exception e) {
            DebugLog.log("ActivityFeedFragment", "Error while getting post like data : " + e.getMessage());
        }

        return null;
    }

    /**
     * Method to load posts without a hashtag filter.
     */
    public List<DataRecord> fetchPosts(Context context, String channelId, String filter, String offset,
                                       boolean isOrganizer, boolean isSpeaker, boolean isAttendee,
                                       boolean isTwitter, boolean isFacebook, boolean isActivityFeed) {
        // Passes no hashtag, so the hashtag parameter is never sent from this entry point.
        return fetchPostsFiltered(context, channelId, filter, offset, isOrganizer, isSpeaker, isAttendee, isTwitter, isFacebook, null, isActivityFeed);
    }

    public List<DataRecord> fetchPostsByChannel(Context context, String filter, String offset, String hashtag, boolean activityFeed) {
        // Passes no channel and all three source flags true, with both social flags false, so
        // posts are not restricted by channel or by organizer, speaker or attendee source.
        return fetchPostsFiltered(context, null, filter, offset, true, true, true, false, false, hashtag, activityFeed);
    }

    /**
     * Method to save post record list received from backend.
     */
    private List<DataRecord> parsePostsResponse(JSONObject joData, String eventId, boolean addCounts) throws JSONException {
        // A reply without a "posts" array throws JSONException here, which the caller's catch
        // turns into a null result.
        List<DataRecord> rslt = parsePosts(joData.getJSONArray("posts"), eventId, addCounts);

        // Handling deleted post list
        String deletedPostId = joData.optString("deletedposts");
        // optString gives an empty string when "deletedposts" is absent, so the parsed list is
        // returned with nothing deleted.
        if (StringUtil.isNullOrBlank(deletedPostId)) {
            return rslt;
        }

        // The ids arrive as one comma-separated string; "12,15" becomes two deletions. Deletion
        // runs after parsing, so a post both returned and listed as deleted is removed from the
        // table but still present in the returned list.
        String[] deletedPostIds = deletedPostId.split(",");
        if (null != deletedPostIds && 0 != deletedPostIds.length) {
            for (String postId : deletedPostIds) {
                DatabaseHelper.deleteRows("ActivityFeed", "eventid = " + eventId + " AND PostId", postId);
            }
        }


        return rslt;
    }

    /**
     * Method to save post record list received from backend.
     * When addCounts is set, a record with the post counts is put first in the result.
     */
    private List<DataRecord> parsePosts(JSONArray posts, String eventId, boolean addCounts) {
        DataRecord rec;
        ContentValues rec2db;
        JSONObject joUserData;
        JSONArray jaMentions;
        int i, j;

        int listSize = 0;
        if (posts != null) {
            listSize = posts.length();
        }

        // Regular and social posts are counted separately for the optional counts record added at
        // the end.
        List<DataRecord> rslt = new ArrayList<>(listSize);
        int postCount = 0;
        int socialPostCount = 0;
        for (i = 0; i < listSize; i++) {
            try {
                JSONObject joData = posts.getJSONObject(i);

                rec2db = new ContentValues();
                rec2db.put("PostId", joData.optString("postid"));
                rec2db.put("SessionId", joData.optString("sessionid"));
                rec2db.put("ParentPostId", joData.optString("parentpostid"));
                rec2db.put("LikeCount", joData.optString("numberoflikes"));
                rec2db.put("ReplyCount", joData.optString("numberofcomments"));
                rec2db.put("Type", joData.optString("type"));
                rec2db.put("eventid", joData.optString("eventid"));
                rec2db.put("TimeStampCreated", joData.optString("timestampcreated"));
                rec2db.put("PostImage", joData.optString("url"));
                rec2db.put("PostText", joData.optString("text"));
                rec2db.put("Like", joData.optString("liked"));
                rec2db.put("Source", joData.optString("source"));
                rec2db.put("SubType", joData.optString("subtype"));
                rec2db.put("ChannelId", joData.optString("channelid"));
                rec2db.put("SourceType", joData.optString("sourcetype"));
                rec2db.put("LastLike", joData.optString("lastlikeby"));
                rec2db.put("Location", joData.optString("location"));
                rec2db.put("height", joData.optString("height"));
                rec2db.put("width", joData.optString("width"));
                // Only the source types facebook, twitter and instagram count as social; every
                // other value, an empty one included, counts as a regular post. The counters move
                // before "author" and "mentions" are read, so a post that fails later is still
                // counted.
                switch (joData.optString("sourcetype")) {
                    case "facebook":
                    case "twitter":
                    case "instagram":
                        socialPostCount++;
                        break;
                    default:
                        postCount++;
                        break;
                }
                // getJSONObject throws when "author" is missing or not an object, sending the post
                // to the catch, so it is neither stored nor returned; the null check never decides
                // anything.
                joUserData = joData.getJSONObject("author");
                if (null != joUserData) {
                    rec2db.put("AuthorId", joUserData.optString("authorid"));
                    rec2db.put("UserName", joUserData.optString("username"));
                    rec2db.put("RegistrantId", joUserData.optString("registrantid"));
                    rec2db.put("ColumnAttendeeId", joUserData.optString("attendeeid"));
                    rec2db.put("FirstName", joUserData.optString("firstname"));
                    rec2db.put("name", joUserData.optString("name"));
                    rec2db.put("imageurl", joUserData.optString("imageurl"));
                }

                // A missing "mentions" array likewise skips the whole post. An empty array writes
                // no Mentions column, so an updated row keeps its previous mentions.
                jaMentions = joData.getJSONArray("mentions");
                if (null != jaMentions) {
                    int jaMentionSize = jaMentions.length();
                    if (jaMentionSize > 0) {
                        // Each mention is rewritten with the keys id, FirstName and name and
                        // stored as one JSON string, for example
                        // [{"id":"7","FirstName":"A","name":"B"}].
                        JSONArray newJaMentions = new JSONArray();
                        for (j = 0; j < jaMentionSize; j++) {


                            JSONObject mentionObject = jaMentions.getJSONObject(j);
                            JSONObject json = new JSONObject();

                            json.put("id", mentionObject.optString("id"));
                            json.put("FirstName", mentionObject.optString("firstname"));
                            json.put("name", mentionObject.optString("name"));

                            newJaMentions.put(json);
                        }
                        rec2db.put("Mentions", newJaMentions.toString());
                    }
                }

                // The lookup uses the eventId argument and the post id, matching the update key. A
                // post is added to the result only when its row was updated or inserted.
                DataRecord post = getFirstRowWhere("ActivityFeed", "eventid=? AND PostId=?", new String[]{eventId, joData.optString("postid")});
                if (post.hasValue("PostId")) {
                    // The returned record is built from the values just written, not reread from
                    // the table, so columns not written here, such as Mentions for a post with
                    // none, are absent from it.
                    if (0 < DatabaseHelper.updateWhereArgs("ActivityFeed", rec2db, "eventid=? AND PostId=?", new String[]{eventId, joData.optString("postid")})) {
                        rec = new DataRecord();
                        for (String key : rec2db.keySet()) {
                            rec.values.put(key, rec2db.getAsString(key));
                        }
                        rslt.add(rec);
                    }
                } else {
                    long postRecordId = DatabaseHelper.insertRow("ActivityFeed", rec2db);
                    // Only a positive row id from insertRow is taken as success; otherwise the
                    // post is left out of the result.
                    if (0 < postRecordId) {
                        rec = new DataRecord();
                        for (String key : rec2db.keySet()) {
                            rec.values.put(key, rec2db.getAsString(key));
                        }
                        rslt.add(rec);
                    }
                }

            } catch (Exception e) {
                DebugLog.log("ActivityFeedFragment", "Error while parsing post data : " + e.getMessage());
            }
        }

        // The counts record is added at index 0 only when counts are asked for and at least one
        // post was stored. For example, three organizer posts and two twitter posts all stored
        // give {KEY_POST_COUNT "3", KEY_POST_SOCIAL_COUNT "2"} followed by the five posts, six
        // records in all.
        if (addCounts && rslt.size() > 0) {
            DataRecord temp = new DataRecord();
            temp.values.put("KEY_POST_COUNT", String.valueOf(postCount));
            temp.values.put("KEY_POST_SOCIAL_COUNT", String.valueOf(socialPostCount));
            rslt.add(0, temp);
        }

        return rslt;
    }

    /**
     * Method to Report user, when marked abused.
     */
    public void reportUser(Context context, String abRegisteredId, final ActivityFeedCallback actionCallback) {
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        JSONObject jRoot;
        // Reports a registrant, not a post; the id is sent as given, and the event id scopes the
        // report.
        params.add(new BasicNameValuePair("abregistrantid", abRegisteredId));
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

        if (DeviceUtils.isNetworkConnected()) {
            line = ApiClient.requestWithContext("abusement/markAbuseRegistrant", params, context);
        } else {
            line = null;
        }

        DebugLog.log(LOG_TAG, "Report User response : " + line);

        try {
            // Handling in case response is null or empty
            if (StringUtil.isNullOrBlank(line)) {
                // A blank or offline reply posts "400" as response2 with a null response1.
                postCallback(null, "400", actionCallback);
                return;
            }

            jRoot = new JSONObject(line);
            // A "200" status posts "200"; the body beyond the status is not read.
            if (jRoot.optString("status").equals("200")) {
                postCallback(null, "200", actionCallback);
                return;
            }
        } catch (Exception e) {
            DebugLog.log(LOG_TAG, "Error while Report User : " + e.getMessage());
        }
        return;

    }

    /**
     * Method to get list of saved posts from local db.
     */
    private List<DataRecord> queryPosts(String eventId, String channelId, String offset, String limit, boolean isOrganizer, boolean isSpeaker, boolean isAttendee) {

        // With no channel, or the General sentinel, only posts without a channel are matched. Both
        // "" and "null" are accepted because Android's optString returns "" for a missing key and
        // "null" for a JSON null. The same pair on ParentPostId keeps comments out of the feed.
        if (StringUtil.isNullOrBlank(channelId) || "TOPIC_ID_GENERAL_".equals(channelId)) {
            String selection;
            String[] selectionArgs;
            // With no source flag set, no SourceType clause is added and every source matches.
            if (!isOrganizer && !isAttendee && !isSpeaker) {
                selection = "eventid=? AND (ChannelId=? OR ChannelId=?)" +
                        " AND (ParentPostId=? OR ParentPostId=?)";
                selectionArgs = new String[]{eventId, "", "null", "", "null"};
            } else {
                // The OR group is built from whichever flags are set. Organizer plus speaker gives
                // "(SourceType=? OR SourceType=?)" with "organizer" and "speaker" appended after
                // the five base arguments. The length check works because the builder holds just
                // "(" (length 1) until the first condition is added.
                StringBuilder sqlInFilter = new StringBuilder();
                sqlInFilter.append("(");
                ArrayList<String> conditionValues = new ArrayList<>();
                conditionValues.add(eventId);
                conditionValues.add("");
                conditionValues.add("null");
                conditionValues.add("");
                conditionValues.add("null");

                if (isOrganizer) {
                    sqlInFilter.append("SourceType=?");
                    conditionValues.add("organizer");
                }
                if (isAttendee) {
                    if (1 < sqlInFilter.toString().length()) {
                        sqlInFilter.append(" OR ");
                    }
                    sqlInFilter.append("SourceType=?");
                    conditionValues.add("attendee");
                }
                if (isSpeaker) {
                    if (1 < sqlInFilter.toString().length()) {
                        sqlInFilter.append(" OR ");
                    }
                    sqlInFilter.append("SourceType=?");
                    conditionValues.add("speaker");
                }
                sqlInFilter.append(")");

                // The argument list order must follow the placeholder order: event id, the two
                // channel values, the two parent values, then one value per set flag.
                selection = "eventid=? AND (ChannelId=? OR ChannelId=?)" +
                        " AND (ParentPostId=? OR ParentPostId=?) AND " + sqlInFilter.toString();
                selectionArgs = conditionValues.toArray(new String[conditionValues.size()]);

            }
            // DISTINCT is requested, and the limit string uses the "offset,limit" form. Offset
            // "25" with limit "25" gives "25,25", the second page of 25. No ORDER BY is passed, so
            // rows come in the table's own order.
            return DatabaseHelper.queryRowsFull(true, "ActivityFeed", null, selection, selectionArgs, null, null, null, offset + "," + limit);
        } else {
            String selection;
            String[] selectionArgs;
            if (!isOrganizer && !isAttendee && !isSpeaker) {
                // A specific channel needs an exact ChannelId match, so only four base arguments
                // are used here, not five.
                selection = "eventid=? AND ChannelId=? AND (ParentPostId=? OR ParentPostId=?)";
                selectionArgs = new String[]{eventId, channelId, "", "null"};
            } else {
                StringBuilder sqlInFilter = new StringBuilder();
                sqlInFilter.append("(");
                ArrayList<String> conditionValues = new ArrayList<>();
                conditionValues.add(eventId);
                conditionValues.add(channelId);
                conditionValues.add("");
                conditionValues.add("null");

                if (isOrganizer) {
                    sqlInFilter.append("SourceType=?");
                    conditionValues.add("organizer");
                }
                if (isAttendee) {
                    if (1 < sqlInFilter.toString().length()) {
                        sqlInFilter.append(" OR ");
                    }
                    sqlInFilter.append("SourceType=?");
                    conditionValues.add("attendee");
                }
                if (isSpeaker) {
                    if (1 < sqlInFilter.toString().length()) {
                        sqlInFilter.append(" OR ");
                    }
                    sqlInFilter.append("SourceType=?");
                    conditionValues.add("speaker");
                }
                sqlInFilter.append(")");

                // Same OR group as in the general branch, appended after the four base arguments.
                selection = "eventid=? AND ChannelId=? AND (ParentPostId=? OR ParentPostId=?) AND " + sqlInFilter.toString();
                selectionArgs = conditionValues.toArray(new String[conditionValues.size()]);


            }
            // Same paging rule as the general branch: "offset,limit", distinct rows, no ordering.
            return DatabaseHelper.queryRowsFull(true, "ActivityFeed", null, selection, selectionArgs, null, null, null, offset + "," + limit);
        }
    }

    /* POST LIKE */
    public void likePost(Context context, DataRecord postRecordParam, final ActivityFeedCallback actionCallback) {
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        JSONObject jRoot;
        // The direction comes from the stored "Like" value: blank or "0" means like, "1" means
        // unlike. Any other value leaves isLike false, so removelike is sent and no tracking event
        // is recorded.
        boolean isLike = false;

        String isLiked = postRecordParam.values.get("Like");
        String postId = postRecordParam.values.get("PostId");
        if (StringUtil.isNullOrBlank(isLiked) || "0".equals(isLiked)) {
            isLike = true;
            EventTracker.instance.trackAction("addlike", "post", postId);
        } else if ("1".equals(isLiked)) {
            EventTracker.instance.trackAction("removelike", "post", postId);
        }

        DebugLog.log("ActivityFeedFragment", "Processing post like : " + postId + " : " + isLike);

        DataRecord registrantRecord = SessionStore.getRegistrant(context);
        if (!StringUtil.isNullOrBlank(registrantRecord.getText("id"))) {
            params.add(new BasicNameValuePair("registrantid", registrantRecord.getText("id")));
        }
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        params.add(new BasicNameValuePair("postid", postId));

        if (DeviceUtils.isNetworkConnected()) {
            if (isLike) {
                line = ApiClient.requestWithContext("activityFeed/addlike", params, context);
            } else {
                line = ApiClient.requestWithContext("activityFeed/removelike", params, context);
            }
        } else {
            line = null;
        }

        DebugLog.log("ActivityFeedFragment", "Post like/dislike response : " + line);

        try {
            // Handling in case response is null or empty
            if (StringUtil.isNullOrBlank(line)) {
                // A blank or offline reply gives the original record plus Boolean false.
                postCallback(postRecordParam, false, actionCallback);
                return;
            }

            jRoot = new JSONObject(line);
            if (jRoot.optString("status").equals("200")) {
                // Only the first element of "data" is read. A missing or empty array throws and
                // ends in the catch, which gives false.
                JSONObject joData = jRoot.getJSONArray("data").getJSONObject(0);
                if (null != joData) {
                    // Success needs the server's "liked" to match the requested direction, for
                    // example "1" after addlike; a mismatch falls through to false.
                    if ((isLike && joData.optString("liked").equals("1"))
                            || (!isLike && joData.optString("liked").equals("0"))) {
                        // resultRecord carries only Like, LikeCount and LastLike for the caller to
                        // merge; postRecordParam itself is not changed here.
                        DataRecord resultRecord = new DataRecord();
                        ContentValues rec2DbPost = new ContentValues();

                        if (isLike) {
                            rec2DbPost.put("Like", "1");
                            resultRecord.values.put("Like", "1");
                        } else {
                            rec2DbPost.put("Like", "0");
                            resultRecord.values.put("Like", "0");
                        }

                        rec2DbPost.put("LikeCount", joData.optString("numberoflikes"));
                        rec2DbPost.put("LastLike", joData.optString("lastlikeby"));
                        resultRecord.values.put("LikeCount", joData.optString("numberoflikes"));
                        resultRecord.values.put("LastLike", joData.optString("lastlikeby"));
                        // The callback reports success only when at least one cached row matching
                        // the event and post id was updated; with no cached row the caller gets
                        // false even after the server accepted the like.
                        if (0 < DatabaseHelper.updateWhereArgs("ActivityFeed", rec2DbPost, "eventid=? AND PostId=?", new String[]{EventManager.getInstance().getEventId(), postId})) {
                            postCallback(postRecordParam, resultRecord, actionCallback);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log("ActivityFeedFragment", "Error while processing post like/dislike");
        }

        // Every path that did not return success ends here with false, exceptions included.
        postCallback(postRecordParam, false, actionCallback);

    }

    /* ADD POST */

    /**
     * Method to scale image to be used in send post.
     */
    public void addImagePost(Context context, String channelId, String postText, File tempImageFile, Bitmap bitmap, String mentions, final ActivityFeedCallback actionCallback) {
        String imageData;
        long fileSize;
        String width = "0", height = "0";

        // Without a usable file the post goes out as text only with empty image, width and height,
        // and sendPost then needs non-blank text.
        if (tempImageFile == null || !tempImageFile.exists()) {
            sendPost(context, channelId, postText, "", "", "", mentions, actionCallback);
        } else {
            // Integer division rounds down to whole mebibytes, so a 1.9 MB file gives 1 and is
            // sent unscaled, while a 3.2 MB file gives 3 and enters the loop.
            fileSize = tempImageFile.length() / (1024 * 1024);

            if (fileSize > 1) {
                // Each pass writes a PNG at half of the previous target width and height, starting
                // from half of the bitmap's size, so every pass uses a smaller target size.
                int targetWidth = bitmap.getWidth();
                int targetHeight = bitmap.getHeight();
                // Target sizes halve before each pass. A 4000x3000 bitmap is written at 2000x1500,
                // then 1000x750 if still too big. The file is overwritten in place as PNG at
                // quality 100, whatever its first format.
                do {
                    targetWidth = targetWidth / 2;
                    targetHeight = targetHeight / 2;
                    // Scale down until the file is below 2 MB
                    ImageUtil.scaleAndSave(tempImageFile.getPath(), tempImageFile.getPath(), Bitmap.CompressFormat.PNG, 100, targetWidth, targetHeight);
                } while (1 < (tempImageFile.length() / (1024 * 1024)));

            }

            // The final file is Base64-encoded for upload, and the same data is decoded back to a
            // bitmap, so the width and height sent are those of the scaled image, for example 2000
            // and 1500, not the original bitmap's.
            imageData = ImageUtil.encodeBase64(tempImageFile.getPath());
            byte[] decodedString = Base64.decode(imageData, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            int scaledWidth = decodedByte.getWidth();
            int scaledHeight = decodedByte.getHeight();

            width = String.valueOf(scaledWidth);
            height = String.valueOf(scaledHeight);

            // The encoded image and its measured size go to sendPost together with the caller's
            // channel, text and mentions.
            sendPost(context, channelId, postText, imageData, width, height, mentions, actionCallback);
        }
    }

    /**
     * Method to send post to backend.
     */
    private void sendPost(Context context, String channelId, String postText, String imageData, String width, String height, String mentions, final ActivityFeedCallback actionCallback) {
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        JSONObject jRoot;
        JSONArray jaData;
        JSONObject joData;
        String postType;

        DebugLog.log("ActivityFeedFragment", "Sending post :  : " + postText + " : " + width + " : " + height);

        // Image data makes the post type "picture" with optional URL-encoded text; text alone
        // makes it "text".
        if (!StringUtil.isNullOrBlank(imageData)) {
            params.add(new BasicNameValuePair("image", imageData));
            params.add(new BasicNameValuePair("width", width));
            params.add(new BasicNameValuePair("height", height));
            if (!StringUtil.isNullOrBlank(postText)) {
                params.add(new BasicNameValuePair("text", StringUtil.urlEncode(postText)));
            }
            postType = "picture";
        } else if (!StringUtil.isNullOrBlank(postText)) {
            params.add(new BasicNameValuePair("text", StringUtil.urlEncode(postText)));
            postType = "text";
        } else {
            // With neither image nor text, no request is made and the callback gets null for both
            // values.
            DebugLog.log("ActivityFeedFragment", "Invalid data for post");
            postCallback(null, null, actionCallback);
            return;
        }
        // Both tab sentinels and a blank id omit channelid, so the post goes to the general feed.
        if (!StringUtil.isNullOrBlank(channelId) && !"TOPIC_ID_GENERAL_".equals(channelId) && !"TOPIC_ID_SUBSCRIBE".equals(channelId)) {
            params.add(new BasicNameValuePair("channelid", channelId));
        }
        if (!StringUtil.isNullOrBlank(mentions)) {
            params.add(new BasicNameValuePair("mentions", mentions));
        }

        DataRecord registrantRecord = SessionStore.getRegistrant(context);
        if (!StringUtil.isNullOrBlank(registrantRecord.getText("id"))) {
            params.add(new BasicNameValuePair("registrantid", registrantRecord.getText("id")));
        }
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        // The type sent matches the branch chosen above: "picture" or "text".
        params.add(new BasicNameValuePair("type", postType));


        if (DeviceUtils.isNetworkConnected()) {
            line = ApiClient.requestWithContext("activityFeed/addPost", params, context);
        } else {
            line = null;
        }

        DebugLog.log("ActivityFeedFragment", "Add post response : " + line);

        try {
            // Handling in case response is null or empty
            if (StringUtil.isNullOrBlank(line)) {
                // A blank or offline reply gives the callback null as the post id, the same signal
                // as a failed post.
                postCallback(null, null, actionCallback);
                return;
            }

            jRoot = new JSONObject(line);
            if (jRoot.optString("status").equals("200")) {
                // Only the first element of "data" is read; a missing array throws into the catch
                // and the callback gets null.
                jaData = jRoot.getJSONArray("data");
                joData = jaData.getJSONObject(0);
                if (null != joData) {
                    EventTracker.instance.trackAction("addpost", "post", joData.optString("postid"));
                    // These columns mirror parsePosts, except ColumnAttendeeId, which is not
                    // written for a new post.
                    ContentValues rec2DbPost = new ContentValues();
                    rec2DbPost.put("PostId", joData.optString("postid"));
                    rec2DbPost.put("eventid", joData.optString("eventid"));
                    rec2DbPost.put("SessionId", joData.optString("sessionid"));
                    rec2DbPost.put("ParentPostId", joData.optString("parentpostid"));
                    rec2DbPost.put("LikeCount", joData.optString("numberoflikes"));
                    rec2DbPost.put("ReplyCount", joData.optString("numberofcomments"));
                    rec2DbPost.put("Type", joData.optString("type"));
                    rec2DbPost.put("TimeStampCreated", joData.optString("timestampcreated"));
                    rec2DbPost.put("PostImage", joData.optString("url"));
                    rec2DbPost.put("PostText", joData.optString("text"));
                    rec2DbPost.put("Like", joData.optString("liked"));
                    rec2DbPost.put("Source", joData.optString("source"));
                    rec2DbPost.put("SubType", joData.optString("subtype"));
                    rec2DbPost.put("ChannelId", joData.optString("channelid"));
                    rec2DbPost.put("SourceType", joData.optString("sourcetype"));
                    rec2DbPost.put("LastLike", joData.optString("lastlikeby"));
                    rec2DbPost.put("Location", joData.optString("location"));
                    rec2DbPost.put("width", joData.optString("width"));
                    rec2DbPost.put("height", joData.optString("height"));
                    JSONObject joUserData = joData.getJSONObject("author");
                    if (null != joUserData) {
                        rec2DbPost.put("AuthorId", joUserData.optString("authorid"));
                        rec2DbPost.put("UserName", joUserData.optString("username"));
                        rec2DbPost.put("RegistrantId", joUserData.optString("registrantid"));
                        rec2DbPost.put("FirstName", joUserData.optString("firstname"));
                        rec2DbPost.put("name", joUserData.optString("name"));
                        rec2DbPost.put("imageurl", joUserData.optString("imageurl"));
                    }

                    // A reply without a "mentions" array throws here, so the callback gets null
                    // even though the server has already created the post.
                    JSONArray jArrayMentionInner = joData.getJSONArray("mentions");
                    if (null != jArrayMentionInner) {
                        int listSize = jArrayMentionInner.length();
                        if (listSize > 0) {
                            JSONArray newJArrayMentionInner = new JSONArray();

                            for (int j = 0; j < listSize; j++) {
                                JSONObject mentionObject = jArrayMentionInner.getJSONObject(j);
                                JSONObject json = new JSONObject();

                                json.put("id", mentionObject.optString("id"));
                                json.put("FirstName", mentionObject.optString("firstname"));
                                json.put("name", mentionObject.optString("name"));

                                newJArrayMentionInner.put(json);
                            }
                            rec2DbPost.put("Mentions", newJArrayMentionInner.toString());
                        }
                    }

                    // The lookup and update use the current event id with the returned post id;
                    // the callback gets that id only after the local write succeeds.
                    DataRecord postRecord = getFirstRowWhere("ActivityFeed", "eventid=? AND PostId=?", new String[]{EventManager.getInstance().getEventId(), joData.optString("postid")});
                    if (postRecord.hasValue("PostId")) {
                        if (0 < DatabaseHelper.updateWhereArgs("ActivityFeed", rec2DbPost, "eventid=? AND PostId=?", new String[]{EventManager.getInstance().getEventId(), joData.optString("postid")})) {
                            postCallback(null, joData.optString("postid"), actionCallback);
                            return;
                        }
                    } else {
                        if (0 < DatabaseHelper.insertRow("ActivityFeed", rec2DbPost)) {
                            postCallback(null, joData.optString("postid"), actionCallback);
                            return;
                        }
                    }


                }
            }
        } catch (Exception e) {
            DebugLog.log("ActivityFeedFragment", "Error while adding post" + e.getMessage());
        }

        postCallback(null, null, actionCallback);

    }

    /**
     * Adds a text comment under a post and caches it so queryComments can find it by ParentPostId.
     */
    public void addComment(Context context, String postText, String postId, final ActivityFeedCallback actionCallback) {
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        JSONObject jRoot, joData, joUserData;

        DebugLog.log("ActivityFeedFragment", "Adding comment :  : " + postText + " : " + postId);

        // A blank text or post id ends at once with null for both values and no request.
        if (StringUtil.isNullOrBlank(postText) || StringUtil.isNullOrBlank(postId)) {
            postCallback(null, null, actionCallback);
            return;
        }

        DataRecord registrantRecord = SessionStore.getRegistrant(context);
        if (!StringUtil.isNullOrBlank(registrantRecord.getText("id"))) {
            params.add(new BasicNameValuePair("registrantid", registrantRecord.getText("id")));
        }
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        params.add(new BasicNameValuePair("type", "text"));
        // The parent id links the comment to its post; because ParentPostId is then non-empty,
        // queryPosts leaves the comment out of the top-level feed.
        params.add(new BasicNameValuePair("parentpostid", postId));
        // Text is URL-encoded before sending, as in sendPost.
        params.add(new BasicNameValuePair("text", StringUtil.urlEncode(postText)));


        if (DeviceUtils.isNetworkConnected()) {
            line = ApiClient.requestWithContext("activityFeed/addComment", params, context);
        } else {
            line = null;
        }

        DebugLog.log("ActivityFeedFragment", "Add comment response : " + line);

        try {
            // Handling in case response is null or empty
            if (StringUtil.isNullOrBlank(line)) {
                postCallback(null, null, actionCallback);
                return;
            }

            jRoot = new JSONObject(line);
            if (jRoot.optString("status").equals("200")) {
                joData = jRoot.getJSONArray("data").getJSONObject(0);
                if (null != joData) {
                    EventTracker.instance.trackAction("addcomment", "post", joData.optString("postid"));
                    ContentValues rec2DbPost = new ContentValues();
                    rec2DbPost.put("PostId", joData.optString("postid"));
                    rec2DbPost.put("eventid", joData.optString("eventid"));
                    rec2DbPost.put("SessionId", joData.optString("sessionid"));
                    rec2DbPost.put("ParentPostId", joData.optString("parentpostid"));
                    rec2DbPost.put("LikeCount", joData.optString("numberoflikes"));
                    rec2DbPost.put("ReplyCount", joData.optString("numberofcomments"));
                    rec2DbPost.put("Type", joData.optString("type"));
                    rec2DbPost.put("TimeStampCreated", joData.optString("timestampcreated"));
                    rec2DbPost.put("PostImage", joData.optString("url"));
                    rec2DbPost.put("PostText", joData.optString("text"));
                    rec2DbPost.put("Like", joData.optString("liked"));
                    rec2DbPost.put("Source", joData.optString("source"));
                    rec2DbPost.put("SubType", joData.optString("subtype"));
                    rec2DbPost.put("ChannelId", joData.optString("channelid"));
                    rec2DbPost.put("SourceType", joData.optString("sourcetype"));
                    rec2DbPost.put("LastLike", joData.optString("lastlikeby"));
                    rec2DbPost.put("Location", joData.optString("location"));
                    joUserData = joData.getJSONObject("author");
                    if (null != joUserData) {
                        rec2DbPost.put("AuthorId", joUserData.optString("authorid"));
                        rec2DbPost.put("UserName", joUserData.optString("username"));
                        rec2DbPost.put("RegistrantId", joUserData.optString("registrantid"));
                        rec2DbPost.put("FirstName", joUserData.optString("firstname"));
                        rec2DbPost.put("name", joUserData.optString("name"));
                        rec2DbPost.put("imageurl", joUserData.optString("imageurl"));
                    }

                    // The comment is stored with a plain insert, without the lookup and update
                    // used for posts, and without mentions, width or height.
                    if (0 < DatabaseHelper.insertRow("ActivityFeed", rec2DbPost)) {
                        postCallback(null, joData.optString("postid"), actionCallback);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log("ActivityFeedFragment", "Error while adding comment : " + e.getMessage());
        }

        postCallback(null, null, actionCallback);
    }

    /**
     * Refreshes one post from the server and returns the stored row, falling back to the cache
     * when the reply is unusable.
     */
    public DataRecord fetchPost(Context context, String postId) {
        ContentValues rec2db;
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        JSONObject jRoot, joData, joUserData;
        JSONArray jArrayMentionInner;
        DebugLog.log("ActivityFeedFragment", "Getting post details :  : " + postId);
        // A blank post id returns null before any request.
        if (StringUtil.isNullOrBlank(postId)) {
            return null;
        }
        DataRecord registrantRecord = SessionStore.getRegistrant(context);
        if (!StringUtil.isNullOrBlank(registrantRecord.getText("id"))) {
            params.add(new BasicNameValuePair("registrantid", registrantRecord.getText("id")));
        }
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        params.add(new BasicNameValuePair("postid", postId));
        params.add(new BasicNameValuePair("lang", EmailSettings.resolveLanguage(context, EventManager.getInstance().getEventId())));
        if (DeviceUtils.isNetworkConnected()) {
            line = ApiClient.requestWithContext("activityFeed/getPost", params, context);
        } else {
            line = null;
        }
        DebugLog.log("ActivityFeedFragment", "Getting post details response : " + line);
        try {
            // Handling in case response is null or empty
            if (StringUtil.isNullOrBlank(line)) {
                // Offline or blank replies return the cached row for this post id.
                return loadPostById(postId);
            }
            jRoot = new JSONObject(line);
            if (!jRoot.optString("status").equals("200")) {
                return loadPostById(postId);
            }
            // Only the first element of "data" is used; a missing array throws and the method
            // returns null.
            joData = jRoot.getJSONArray("data").getJSONObject(0);
            if (null != joData) {
                rec2db = new ContentValues();
                rec2db.put("PostId", joData.optString("postid"));
                rec2db.put("SessionId", joData.optString("sessionid"));
                rec2db.put("ParentPostId", joData.optString("parentpostid"));
                rec2db.put("LikeCount", joData.optString("numberoflikes"));
                rec2db.put("ReplyCount", joData.optString("numberofcomments"));
                rec2db.put("Type", joData.optString("type"));
                rec2db.put("eventid", joData.optString("eventid"));
                rec2db.put("TimeStampCreated", joData.optString("timestampcreated"));
                rec2db.put("PostImage", joData.optString("url"));
                rec2db.put("PostText", joData.optString("text"));
                rec2db.put("Like", joData.optString("liked"));
                rec2db.put("Source", joData.optString("source"));
                rec2db.put("SubType", joData.optString("subtype"));
                rec2db.put("ChannelId", joData.optString("channelid"));
                rec2db.put("SourceType", joData.optString("sourcetype"));
                rec2db.put("LastLike", joData.optString("lastlikeby"));
                rec2db.put("Location", joData.optString("location"));
                joUserData = joData.getJSONObject("author");
                if (null != joUserData) {
                    rec2db.put("AuthorId", joUserData.optString("authorid"));
                    rec2db.put("UserName", joUserData.optString("username"));
                    rec2db.put("RegistrantId", joUserData.optString("registrantid"));
                    rec2db.put("FirstName", joUserData.optString("firstname"));
                    rec2db.put("name", joUserData.optString("name"));
                    rec2db.put("imageurl", joUserData.optString("imageurl"));
                }
                jArrayMentionInner = joData.getJSONArray("mentions");
                if (null != jArrayMentionInner) {
                    int jaMentionSize = jArrayMentionInner.length();
                    if (jaMentionSize > 0) {
                        JSONArray newJArrayMentionInner = new JSONArray();
                        for (int j = 0; j < jaMentionSize; j++) {
                            JSONObject mentionObject = jArrayMentionInner.getJSONObject(j);
                            JSONObject json = new JSONObject();

                            json.put("id", mentionObject.optString("id"));
                            json.put("FirstName", mentionObject.optString("firstname"));
                            json.put("name", mentionObject.optString("name"));

                            newJArrayMentionInner.put(json);
                        }
                        rec2db.put("Mentions", newJArrayMentionInner.toString());
                    }
                }
                DataRecord post = getFirstRowWhere("ActivityFeed", "eventid=? AND PostId=?", new String[]{EventManager.getInstance().getEventId(), joData.optString("postid")});
                if (post.hasValue("PostId")) {
                    DatabaseHelper.updateWhereArgs("ActivityFeed", rec2db, "eventid=? AND PostId=?", new String[]{EventManager.getInstance().getEventId(), joData.optString("postid")});
                } else {
                    DatabaseHelper.insertRow("ActivityFeed", rec2db);
                }
                // The post is reread by the requested id, not the returned one, so the caller gets
                // the full stored row, including columns not written here.
                return loadPostById(postId);
            }
        } catch (Exception e) {
            DebugLog.log("ActivityFeedFragment", "Error while adding comment : " + e.getMessage());
        }
        return null;
    }

    /**
     * Same lookup as loadPostById, but a blank id returns null without querying.
     */
    public DataRecord getPostById(String postId) {
        if (StringUtil.isNullOrBlank(postId)) {
            return null;
        }
        return DatabaseHelper.getFirstRow("ActivityFeed", "PostId", postId);
    }


    /**
     * Returns one page of comments for a post. On success it returns the comments just stored from
     * this page; otherwise it returns the cached window at the same offset.
     */
    public List<DataRecord> fetchPostComments(Context context, String postId, String offset) {
        DebugLog.log("ActivityFeedFragment", "Getting post comments : " + postId + " : " + offset);

        List<DataRecord> result = null;
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        JSONObject jRoot;
        // Local page size for queryComments; it matches the "25" sent to the server, so both paths
        // page the same way.
        String userPostLimit = "25";

        DataRecord registrantRecord = SessionStore.getRegistrant(context);
        if (!StringUtil.isNullOrBlank(registrantRecord.getText("id"))) {
            params.add(new BasicNameValuePair("registrantid", registrantRecord.getText("id")));
        }
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        params.add(new BasicNameValuePair("limit", "25"));
        params.add(new BasicNameValuePair("postid", postId));
        params.add(new BasicNameValuePair("offset", offset));

        if (DeviceUtils.isNetworkConnected()) {
            line = ApiClient.requestWithContext("activityFeed/listcomments", params, context);
        } else {
            line = null;
        }

        DebugLog.log("ActivityFeedFragment", "Post comment list response : " + line);

        try {
            // Handling in case response is null or empty
            if (StringUtil.isNullOrBlank(line)) {
                result = queryComments(EventManager.getInstance().getEventId(), postId, offset, userPostLimit);
            } else {
                jRoot = new JSONObject(line);
                if (jRoot.optString("status").equals("200")) {
                    // parsePostList adds no counts record, so every element of the result is a
                    // comment.
                    result = parsePostList(jRoot.getJSONArray("data"), EventManager.getInstance().getEventId());
                } else {
                    result = queryComments(EventManager.getInstance().getEventId(), postId, offset, userPostLimit);
                }
            }

            return result;
        } catch (Exception e) {
            DebugLog.log("ActivityFeedFragment", "Error while getting post comment data : " + e.getMessage());
        }

        return null;
    }

    /**
     * Parses comment replies with parsePosts without the counts record, so the list holds only
     * stored comments.
     */
    private List<DataRecord> parsePostList(JSONArray posts, String eventId) {
        return parsePosts(posts, eventId, false);
    }

    /**
     * Reads cached comments of one post by ParentPostId, as distinct rows limited by
     * "offset,limit".
     */
    private List<DataRecord> queryComments(String eventId, String postId, String offSet, String limit) {
        if (StringUtil.isNullOrBlank(postId) || StringUtil.isNullOrBlank(eventId)) {
            return null;
        }
        // Offset "0" with limit "25" gives "0,25", the first page; no ORDER BY is applied.
        return DatabaseHelper.queryRowsFull(true, "ActivityFeed", null, "eventid=? AND ParentPostId=?", new String[]{eventId, postId}, null, null, null, offSet + "," + limit);
    }

    /**
     * Upserts each liker of a post into PostLike, keyed by event id, post id and the liker's id.
     */
    private void saveLikes(JSONArray likes, String eventId, String postId) {
        ContentValues values;

        int listSize = 0;
        if (likes != null) {
            listSize = likes.length();
        }

        for (int i = 0; i < listSize; i++) {
            try {
                JSONObject rec = likes.getJSONObject(i);

                values = new ContentValues();
                // PostLikeUserId holds the liker's "id", and PostId comes from the argument, since
                // like records do not carry it in these fields.
                values.put("PostLikeUserId", rec.optString("id"));
                values.put("eventid", rec.optString("eventid"));
                values.put("PostId", postId);
                values.put("ScanCode", rec.optString("scancode"));
                values.put("name", rec.optString("name"));
                values.put("FirstName", rec.optString("firstname"));
                values.put("Description", rec.optString("description"));
                values.put("imageurl", rec.optString("imageurl"));
                values.put("Email", rec.optString("email"));
                values.put("Function", rec.optString("function"));
                values.put("Company", rec.optString("company"));
                values.put("Address", rec.optString("address"));
                values.put("Country", rec.optString("country"));
                values.put("PubNubChannelID", rec.optString("pubnubchannelid"));


                // The stored eventid column comes from the record, while the lookup uses the
                // argument; as with speakers and topics, both should agree.
                DataRecord postLike = getFirstRowWhere("PostLike", "eventid=? AND PostId=? AND PostLikeUserId=?", new String[]{eventId, postId, rec.optString("id")});
                if (postLike.hasValue("PostLikeUserId")) {
                    DatabaseHelper.updateWhereArgs("PostLike", values, "eventid=? AND PostId=? AND PostLikeUserId=?", new String[]{eventId, postId, rec.optString("id")});
                } else {
                    DatabaseHelper.insertRow("PostLike", values);
                }

            } catch (Exception e) {
                DebugLog.log("ActivityFeedFragment", "Error while parsing post data : " + e.getMessage());
            }
        }
    }

    /**
     * Every like of the post for the event is returned, with no paging; blank ids return null.
     */
    private List<DataRecord> queryLikes(String eventId, String postId) {
        if (StringUtil.isNullOrBlank(postId) || StringUtil.isNullOrBlank(eventId)) {
            return null;
        }
        return DatabaseHelper.queryRowsArgs("PostLike", "eventid=? AND PostId=?", new String[]{eventId, postId});
    }

    /**
     * Searches registrants for the mention picker. The server is asked for five matches, excluding
     * nothing locally.
     */
    public List<DataRecord> searchRegistrants(Context context, String userSearchText, Set<String> useremails) {
        DataRecord rec;
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        JSONObject jRoot;

        JSONArray dataArray = null;
        JSONObject dataArrayItem = null;
        int listSize = 0;

        DebugLog.log("ActivityFeedFragment", "Getting registrant for input : " + userSearchText);

        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        params.add(new BasicNameValuePair("search", userSearchText));
        // At most five results are asked for, and the search text is sent as given.
        params.add(new BasicNameValuePair("limit", "5"));

        // The set is joined with commas in its own iteration order, so three entries e1, e2, e3
        // become "e1,e2,e3"; an empty or null set sends no "mentions" parameter.
        StringBuilder usersInPost = new StringBuilder();
        if (null != useremails && !useremails.isEmpty()) {
            for (String userEmail : useremails) {
                if (usersInPost.toString().isEmpty()) {
                    usersInPost.append(userEmail);
                } else {
                    usersInPost.append(",");
                    usersInPost.append(userEmail);
                }
            }
        }

        String userEmails = usersInPost.toString();
        if (!StringUtil.isNullOrBlank(userEmails)) {
            params.add(new BasicNameValuePair("mentions", userEmails));
        }


        if (DeviceUtils.isNetworkConnected()) {
            line = ApiClient.requestWithContext("registrant/search", params, context);
        } else {
            line = null;
        }

        DebugLog.log("ActivityFeedFragment", "Registrant search response : " + line);

        try {
            // Handling in case response is null or empty
            if (StringUtil.isNullOrBlank(line)) {
                // Offline or blank replies give an empty list, unlike an exception, which gives
                // null.
                return Collections.emptyList();
            }

            jRoot = new JSONObject(line);
            if (jRoot.optString("status").equals("200")) {

                dataArray = jRoot.getJSONArray("data");
                if (null == dataArray) {
                    listSize = 0;
                } else {
                    listSize = dataArray.length();
                }

                List<DataRecord> rslt = new ArrayList<>(listSize);

                for (int i = 0; i < listSize; i++) {
                    // getJSONObject sits outside the inner try, so a non-object element throws to
                    // the outer catch and the whole search returns null.
                    dataArrayItem = dataArray.getJSONObject(i);

                    try {
                        rec = new DataRecord();
                        rec.values.put("id", dataArrayItem.optString("id"));
                        rec.values.put("external_id", dataArrayItem.optString("external_id"));
                        rec.values.put("name", dataArrayItem.optString("name"));
                        rec.values.put("firstname", dataArrayItem.optString("firstname"));
                        rec.values.put("imageurl", dataArrayItem.optString("imageurl"));

                        rslt.add(rec);
                    } catch (Exception e) {
                    }
                }
                return rslt;
            }
            // A non-200 status gives an empty list.
            return Collections.emptyList();

        } catch (Exception e) {
            DebugLog.log("ActivityFeedFragment", "Error while searching registrant : " + e.getMessage());
        }
        return null;
    }

    /**
     * Streams a topics array from the event payload into Topics. The reader must be positioned at
     * the start of that array, and it is left after the array's end on success.
     */
    public void parseTopicsFromEvent(JsonReader reader, String eventId) {
        DebugLog.log("TC: ActivityFeed", "Parsing topic data from getEvent : " + eventId);
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                ContentValues values = new ContentValues();
                String topicId = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Only listed keys are kept. The "eventid" key is read from JSON only when no
                    // eventId argument is given; every other key is skipped so the reader stays
                    // aligned.
                    if ("channelid".equals(name) || "name".equals(name) || "timestampcreated".equals(name) || "registrantid".equals(name) || "subscribed".equals(name) || name.equals("id") || name.equals("loggingpath") || name.equals("appid") || (null == eventId && name.equals("eventid")) || name.equals("venueid")) {
                        // JSON null values are skipped, so that column is not written and an
                        // updated row keeps its old value.
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue();
                        } else {
                            // Only some keys are renamed to column names; id, loggingpath, appid,
                            // venueid and eventid are stored under their JSON names.
                            switch (name) {
                                case "channelid":
                                    name = "ChannelId";
                                    break;
                                case "name":
                                    name = "name";
                                    break;
                                case "timestampcreated":
                                    name = "TimeStampCreated";
                                    break;
                                case "registrantid":
                                    name = "RegistrantId";
                                    break;
                                case "subscribed":
                                    name = "Subscribed";
                                    break;
                            }
                            // JsonReader.nextString also accepts numbers and returns their text,
                            // so numeric ids work. A boolean or nested value throws instead, which
                            // aborts the rest of the array.
                            String value = reader.nextString();
                            if ("id".equals(name)) topicId = value;
                            values.put(name, value);
                        }
                    } else {
                        reader.skipValue();
                    }
                }

                // A non-blank argument overrides any eventid found in the object.
                if (!StringUtil.isNullOrBlank(eventId)) {
                    values.put("eventid", eventId);
                }


                // Objects without an id are skipped, but endObject must still run before continue
                // so the reader stays aligned for the next element.
                if (StringUtil.isNullOrBlank(topicId)) {
                    reader.endObject();
                    continue;
                }

                // With a null eventId, getFirstRowWhere returns an empty record, so every topic is
                // inserted.
                DataRecord topic = getFirstRowWhere("Topics", "eventid=? AND id=?", new String[]{eventId, topicId});
                if (topic.hasValue("id")) {
                    DatabaseHelper.updateWhereArgs("Topics", values, "eventid=? AND id=?", new String[]{eventId, topicId});
                } else {
                    DatabaseHelper.insertRow("Topics", values);
                }

                reader.endObject();
            }

            reader.endArray();
        } catch (Exception e) {
            // After an error the remaining elements are abandoned; rows already written stay in
            // the table.
            DebugLog.log("TC: ActivityFeed", "Error while parsing topic data from getEvent" + e.getMessage());
        }
    }

    /**
     * Counts every stored topic of the current event, subscribed or not;
     * getSpeakerFollowRestriction uses it to decide whether a topic screen is worth showing.
     */
    public int countTopics() {
        return DatabaseHelper.countRowsWhere("Topics", "eventid", EventManager.getInstance().getEventId());
    }

    /**
     * Method to follow a speaker, or unfollow one already followed ("Following" is "1"). The
     * callback gets the speaker record and true once the server accepted the change; the record
     * itself is left for the caller to flip, while the cached speaker row is updated here.
     */
    public void setSpeakerFollow(Context context, DataRecord speaker, final ActivityFeedCallback actionCallback) {
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        String speakerId = speaker.values.get("id");
        // Any value other than "1", including "0", blank or null, means follow.
        boolean follow = !"1".equals(speaker.values.get("Following"));

        DataRecord registrantRecord = SessionStore.getRegistrant(context);
        if (!StringUtil.isNullOrBlank(registrantRecord.getText("id"))) {
            params.add(new BasicNameValuePair("registrantid", registrantRecord.getText("id")));
        }
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        params.add(new BasicNameValuePair("speakerid", speakerId));

        if (DeviceUtils.isNetworkConnected()) {
            // Offline leaves line null, which the check below treats as failure with no request
            // made.
            line = ApiClient.requestWithContext(follow ? "speaker/follow" : "speaker/unfollow", params, context);
        }

        DebugLog.log("ActivityFeedFragment", "Speaker follow response : " + line);

        try {
            // Only the status is read; no fields from the reply are stored.
            if (!StringUtil.isNullOrBlank(line) && new JSONObject(line).optString("status").equals("200")) {
                ContentValues values = new ContentValues();
                values.put("Following", follow ? "1" : "0");
                // Only the Following column of the matching speaker row is changed.
                DatabaseHelper.updateWhereArgs("speakers", values, "eventid=? AND id=?", new String[]{EventManager.getInstance().getEventId(), speakerId});
                postCallback(speaker, true, actionCallback);
                return;
            }
        } catch (Exception e) {
            DebugLog.log("ActivityFeedFragment", "Error while following speaker : " + e.getMessage());
        }
        postCallback(speaker, false, actionCallback);
    }

    /**
     * Method to subscribe to a topic, or unsubscribe from one already subscribed ("Subscribed" is
     * "1"). As with setSpeakerFollow, the callback gets the topic record and true on success, and
     * only the cached Topics row is updated here.
     */
    public void toggleTopicSubscription(Context context, DataRecord topic, final ActivityFeedCallback actionCallback) {
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        // The topic's "id" is sent as channelid, not its ChannelId column.
        String topicId = topic.values.get("id");
        boolean subscribe = !"1".equals(topic.values.get("Subscribed"));

        DataRecord registrantRecord = SessionStore.getRegistrant(context);
        if (!StringUtil.isNullOrBlank(registrantRecord.getText("id"))) {
            params.add(new BasicNameValuePair("registrantid", registrantRecord.getText("id")));
        }
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        // Any value other than "1" in Subscribed means subscribe.
        params.add(new BasicNameValuePair("channelid", topicId));

        if (DeviceUtils.isNetworkConnected()) {
            line = ApiClient.requestWithContext(subscribe ? "activityFeedChannel/subscribe" : "activityFeedChannel/unsubscribe", params, context);
        }

        DebugLog.log("ActivityFeedFragment", "Topic subscription response : " + line);

        try {
            // On "200" only the Subscribed column is written; offline or any other reply gives
            // false.
            if (!StringUtil.isNullOrBlank(line) && new JSONObject(line).optString("status").equals("200")) {
                ContentValues values = new ContentValues();
                values.put("Subscribed", subscribe ? "1" : "0");
                DatabaseHelper.updateWhereArgs("Topics", values, "eventid=? AND id=?", new String[]{EventManager.getInstance().getEventId(), topicId});
                postCallback(topic, true, actionCallback);
                return;
            }
        } catch (Exception e) {
            DebugLog.log("ActivityFeedFragment", "Error while changing topic subscription : " + e.getMessage());
        }
        postCallback(topic, false, actionCallback);
    }

    /**
     * Flags a post or comment as abusive by its post id and reports through the callback with
     * "200" or "400" strings.
     */
    public void markAbuseComment(Context context, String postId, final ActivityFeedCallback actionCallback) {
        String line = null;
        List<NameValuePair> params = new ArrayList<>();
        JSONObject jRoot;
        DebugLog.log(LOG_TAG, "Mark Abuse comment : " + postId);
        // A blank post id gives "400" without any request.
        if (StringUtil.isNullOrBlank(postId)) {
            postCallback(null, "400", actionCallback);
            return;
        }


        DataRecord registrantRecord = SessionStore.getRegistrant(context);
        if (!StringUtil.isNullOrBlank(registrantRecord.getText("id"))) {
            params.add(new BasicNameValuePair("registrantid", registrantRecord.getText("id")));
        }
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        params.add(new BasicNameValuePair("postid", postId));

        if (DeviceUtils.isNetworkConnected()) {
            line = ApiClient.requestWithContext("abusement/markAbuse", params, context);
        } else {
            line = null;
        }

        DebugLog.log(LOG_TAG, "Mark Abuse response : " + line);

        try {
            // Handling in case response is null or empty
            if (StringUtil.isNullOrBlank(line)) {
                postCallback(null, "400", actionCallback);
                return;
            }

            jRoot = new JSONObject(line);
            // A "200" status gives "200"; nothing is changed locally.
            if (jRoot.optString("status").equals("200")) {
                postCallback(null, "200", actionCallback);
                return;
            }
        } catch (Exception e) {
            DebugLog.log(LOG_TAG, "Error while Mark Abuse comment : " + e.getMessage());
        }
        return;

    }
}
