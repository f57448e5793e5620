/*
 * Fetches, caches and submits ratings and reviews for an item identified by a type ("1" sends the
 * id as speakerid, "2" as sessionid) and an id. Each fetch builds request parameters, calls an
 * ApiClient endpoint only when DeviceUtils reports a connection, and parses a JSON body whose
 * "status" is "200". It then writes the result into the local "ratings" or "reviews" table through
 * DatabaseHelper. A blank response, another status or a thrown exception falls back to the cached
 * row instead. Cached rows are keyed by event id, type and item id, and review rows also by
 * registrant id or device id. The event id is read from the EventManager singleton on each call,
 * and the two open methods only pack Intent extras for Navigator.
 */
package com.melvovio.app.modules.ratings;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no fields, so every piece of state lives in the database tables, SessionStore and
 * EventManager, and any instance behaves the same as another.
 */
public class RatingReviewManager {

    /**
     * Returns the rating summary for one item, preferring the server's "rating/results" answer and
     * otherwise the cached "ratings" row; a blank id or a type other than "1" or "2" gives null
     * without touching the cache.
     */
    public DataRecord fetchRating(Context context, String type, String id) {
        AppConfig.DebugLog.log("TC : RatingReview", "Getting rating for : " + type + " : " + id);
        if (StringUtil.isNullOrBlank(id)) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<>();

        // Switching on a String throws NullPointerException for a null type, and this happens
        // before the try block, so that exception reaches the caller.
        switch (type) {
            case "1":
                params.add(new BasicNameValuePair("speakerid", id));
                break;
            case "2":
                params.add(new BasicNameValuePair("sessionid", id));
                break;
            default:
                return null;
        }

        // registrantid is sent only when a registrant is stored, while udid and eventid are always
        // sent.
        String id_reg = SessionStore.getRegistrantId(context);
        if (!StringUtil.isNullOrBlank(id_reg)) {
            params.add(new BasicNameValuePair("registrantid", id_reg));
        }

        params.add(new BasicNameValuePair("udid", EmailSettings.getDeviceId(context.getApplicationContext())));

        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

        String response = null;
        // When offline, response stays null, which routes straight to the cached row below.
        if (DeviceUtils.isNetworkConnected()) {
            response = ApiClient.requestWithContext("rating/results", params, context);
        }
        AppConfig.DebugLog.log("TC : RatingReview", "Rating response : " + response);

        try {
            if (StringUtil.isNullOrBlank(response)) {
                return queryRating(EventManager.getInstance().getEventId(), type, id);
            }

            JSONObject rating = new JSONObject(response);
            String status = rating.optString("status");
            // When status is "200", parseRating's result is returned as is, so a missing "data"
            // object or a failed save yields null rather than the cache; any other status falls
            // through to the cached row.
            if (status.equals("200")) {
                return parseRating(rating.optJSONObject("data"), type, EventManager.getInstance().getEventId(), id);
            }
        } catch (Exception e) {
            AppConfig.DebugLog.log("TC : RatingReview", "Error while getting rating data : " + e.getMessage());
        }
        return queryRating(EventManager.getInstance().getEventId(), type, id);
    }

    /**
     * Gets the current user's own review of one item. A device id is looked up only when no
     * registrant id is stored, so at most one non-empty identity is passed to requestReviews,
     * buildReviewValues' save and queryReview.
     */
    public DataRecord fetchReview(Context context, String type, String id) {
        String idRegistrant = SessionStore.getRegistrantId(context);
        String idDevice = "";
        if (StringUtil.isNullOrBlank(idRegistrant)) {
            idDevice = EmailSettings.getDeviceId(context);
        }

        AppConfig.DebugLog.log("TC : RatingReview", "Getting review for particular : " + type + " : " + id + idRegistrant + " : " + idDevice);
        // requestReviews returns null for a blank id, an unknown type or no network, and each of
        // these leads to the cached lookup below.
        String response = requestReviews(context, type, id, idRegistrant, idDevice);
        AppConfig.DebugLog.log("TC : RatingReview", "Review response : " + response);

        try {
            if (StringUtil.isNullOrBlank(response)) {
                return queryReview(EventManager.getInstance().getEventId(), type, id, idRegistrant, idDevice);
            }

            JSONObject rating = new JSONObject(response);
            String status = rating.optString("status");
            if (status.equals("200")) {
                JSONArray reviews = rating.optJSONArray("data");
                if (reviews == null || reviews.length() == 0) {
                    return queryReview(EventManager.getInstance().getEventId(), type, id, idRegistrant, idDevice);
                }
                // Only the first element of the data array is used; later elements are ignored.
                JSONObject data = reviews.optJSONObject(0);
                if (data == null) {
                    return queryReview(EventManager.getInstance().getEventId(), type, id, idRegistrant, idDevice);
                }
                JSONObject review = data.optJSONObject("ratings");
                JSONObject registrant = data.optJSONObject("registrant");

                // The row is saved under the caller's identity (idRegistrant or idDevice), not
                // under the rr_registrantid or rr_udid values inside the response.
                ContentValues cv = buildReviewValues(type, review, registrant);

                // saveReview returns -1 when both identities are blank, otherwise an insert row id
                // or update count, so any value above 0 means a row was written. The record
                // returned is copied from cv, not re-read, and a zero result falls through to the
                // cache query.
                if (0 < saveReview(EventManager.getInstance().getEventId(), type, idRegistrant, idDevice, id, cv)) {
                    DataRecord dataRecord = new DataRecord();
                    Set<String> keys = cv.keySet();
                    for (String key : keys) {
                        dataRecord.values.put(key, cv.getAsString(key));
                    }
                    return dataRecord;
                }
            }
        } catch (Exception e) {
            AppConfig.DebugLog.log("TC : RatingReview", "Error while getting review data : " + e.getMessage());
        }
        return queryReview(EventManager.getInstance().getEventId(), type, id, idRegistrant, idDevice);
    }

    /**
     * Lists the approved reviews of an item by all users. Blank identities make requestReviews
     * send neither registrantid nor udid, and the fallback reads only approved cached rows.
     */
    public List<DataRecord> fetchReviews(Context context, String type, String id) {
        AppConfig.DebugLog.log("TC : RatingReview", "Getting review for : " + type + " : " + id);

        String response = requestReviews(context, type, id, "", "");
        AppConfig.DebugLog.log("TC : RatingReview", "Review response : " + response);

        try {
            if (StringUtil.isNullOrBlank(response)) {
                return queryApprovedReviews(EventManager.getInstance().getEventId(), type, id);
            }

            JSONObject rating = new JSONObject(response);
            String status = rating.optString("status");
            if (status.equals("200")) {
                JSONArray reviews = rating.optJSONArray("data");
                // parseReviews also refreshes the cache, and a null or empty data array deletes
                // every cached review of the item.
                return parseReviews(reviews, EventManager.getInstance().getEventId(), type, id);
            }
        } catch (Exception e) {
            AppConfig.DebugLog.log("TC : RatingReview", "Error while getting review data : " + e.getMessage());
        }
        return queryApprovedReviews(EventManager.getInstance().getEventId(), type, id);
    }

    /**
     * Removes cached reviews of one item in one event regardless of registrant or device, using
     * bound arguments.
     */
    private void deleteReview(String eventId, String type, String reviewId) {
        DatabaseHelper.deleteRowsArgs("reviews", "eventid=? AND type=? AND reviewid=?", new String[]{eventId, type, reviewId});
    }

    /**
     * Event id and type are concatenated into the clause unquoted, so they are expected to be
     * numeric text. The clause ends in the column name reviewid, and the item id is passed beside
     * it to DatabaseHelper.queryRows.
     */
    private List<DataRecord> queryApprovedReviews(String eventId, String type, String reviewId) {
        return DatabaseHelper.queryRows("reviews", "eventid = " + eventId + " AND type = " + type + " AND reviewstatus = 'approved' AND reviewid", reviewId);
    }

    /**
     * Reads the cached summary for one item with the same concatenated clause pattern as
     * queryApprovedReviews, taking the first matching row.
     */
    public DataRecord queryRating(String eventId, String type, String id) {
        return DatabaseHelper.getFirstRow("ratings", "eventid = " + eventId + " AND type = " + type + " AND ratingid", id);
    }

    /**
     * Copies the server summary into ratings columns with optString, so any missing field is
     * stored as an empty string, then upserts through saveRating.
     */
    private DataRecord parseRating(JSONObject rating, String type, String eventId, String id) {
        if (rating == null) {
            return null;
        }

        ContentValues cv = new ContentValues();
        cv.put("ratingid", id);
        cv.put("type", type);
        cv.put("eventid", eventId);
        cv.put("averagerating", rating.optString("averagerating"));
        cv.put("numberofrates", rating.optString("numberofrates"));
        cv.put("ownrating", rating.optString("ownrating"));
        cv.put("rated_1", rating.optString("rated_1"));
        cv.put("rated_2", rating.optString("rated_2"));
        cv.put("rated_3", rating.optString("rated_3"));
        cv.put("rated_4", rating.optString("rated_4"));
        cv.put("rated_5", rating.optString("rated_5"));
        cv.put("ratingstatus", rating.optString("ratingstatus"));

        // deviceid is not in the server data, so it is copied from the stored row, where
        // saveLocalRating puts it after a submission; the rest of the returned record comes from
        // cv.
        if (0 < saveRating(eventId, type, id, cv)) {
            DataRecord dataRecord = new DataRecord();
            Set<String> keys = cv.keySet();
            for (String key : keys) {
                dataRecord.values.put(key, cv.getAsString(key));
            }

            DataRecord ratingExist = queryRating(eventId, type, id);
            if (ratingExist != null && ratingExist.hasValue("deviceid"))
                dataRecord.values.put("deviceid", ratingExist.getText("deviceid"));

            return dataRecord;
        }
        return null;
    }

    /**
     * Upserts a ratings row: it updates when a row with this event, type and ratingid exists,
     * otherwise it inserts. The result is the update count or the new row id. hasValue is called
     * without a null check, so an empty lookup must come back as a record lacking ratingid.
     */
    private long saveRating(String eventId, String type, String id, ContentValues cv) {
        DataRecord ratingExist = DatabaseHelper.getFirstRow("ratings", "eventid = " + eventId + " AND type = " + type + " AND ratingid", id);
        if (ratingExist.hasValue("ratingid")) {
            return DatabaseHelper.updateWhereArgs("ratings", cv, "eventid=? AND ratingid=? AND type=?", new String[]{eventId, id, type});
        } else {
            return DatabaseHelper.insertRow("ratings", cv);
        }
    }

    /**
     * Looks up one user's cached review, and a registrant id takes priority over a device id when
     * both are given. It returns null when both are blank, because no identity filter could be
     * added.
     */
    public DataRecord queryReview(String eventId, String type, String id, String idRegistrant, String idDevice) {
        if (StringUtil.isNullOrBlank(idRegistrant) && StringUtil.isNullOrBlank(idDevice)) {
            AppConfig.DebugLog.log("TC : RatingReview", "Error while getting review : RegistrantId & DeviceId is empty");
            return null;
        }

        StringBuilder query = new StringBuilder();
        query.append("eventid=? AND type=? AND reviewid=?");

        String[] args = null;
        if (!StringUtil.isNullOrBlank(idRegistrant)) {
            query.append(" AND registrantid=?");
            args = new String[]{eventId, type, id, idRegistrant};
        } else if (!StringUtil.isNullOrBlank(idDevice)) {
            query.append(" AND deviceid=?");
            args = new String[]{eventId, type, id, idDevice};
        }
        // args is non-null here, because the guard above ensures one of the two branches ran.
        return DatabaseHelper.getFirstRowArgs("reviews", query.toString(), args);
    }

    /**
     * Calls "rating/reviews" and returns the raw body or null. Identity goes as registrantid if
     * present, else udid if present, else neither, which is how fetchReviews asks for everyone's
     * reviews.
     */
    private String requestReviews(Context context, String type, String id, String idRegistrant, String idDevice) {
        if (StringUtil.isNullOrBlank(id)) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<>();

        switch (type) {
            case "1":
                params.add(new BasicNameValuePair("speakerid", id));
                break;
            case "2":
                params.add(new BasicNameValuePair("sessionid", id));
                break;
            default:
                return null;
        }

        if (!StringUtil.isNullOrBlank(idRegistrant)) {
            params.add(new BasicNameValuePair("registrantid", idRegistrant));
        } else if (!StringUtil.isNullOrBlank(idDevice)) {
            params.add(new BasicNameValuePair("udid", idDevice));
        }

        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

        String response = null;
        if (DeviceUtils.isNetworkConnected()) {
            response = ApiClient.requestWithContext("rating/reviews", params, context);
        }
        return response;
    }

    /**
     * Caches every review element and returns only the approved ones; the delete on empty input
     * reads the event id from EventManager rather than the eventId argument.
     */
    private List<DataRecord> parseReviews(JSONArray reviews, String eventId, String type, String id) {
        int length = reviews == null ? 0 : reviews.length();

        if (length <= 0) {
            deleteReview(EventManager.getInstance().getEventId(), type, id);
            return Collections.emptyList();
        }

        List<DataRecord> approvedReviews = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject rating = null;
            try {
                rating = reviews.optJSONObject(i);

                // Each element is handled inside its own try, so a failing element is logged and
                // skipped while the loop continues.
                if (rating == null) {
                    continue;
                }

                JSONObject review = rating.optJSONObject("ratings");
                JSONObject registrant = rating.optJSONObject("registrant");

                ContentValues cv = buildReviewValues(type, review, registrant);

                // The cache key uses the author's own rr_registrantid and rr_udid, so each
                // author's review gets its own row. A missing "ratings" object throws on
                // review.optString and is skipped, and an element with both ids blank gets -1 and
                // is neither saved nor returned.
                if (0 < saveReview(eventId, type, review.optString("rr_registrantid"), review.optString("rr_udid"), id, cv)) {
                    DataRecord dataRecord = new DataRecord();
                    Set<String> keys = cv.keySet();
                    for (String key : keys) {
                        dataRecord.values.put(key, cv.getAsString(key));
                    }
                    // The status comes from rr_ratingreviewstatus and is compared ignoring case,
                    // so "Approved" is kept; any other value is cached but not returned.
                    if (dataRecord.getText("reviewstatus").equalsIgnoreCase("approved")) {
                        approvedReviews.add(dataRecord);
                    }
                }
            } catch (Exception e) {
                AppConfig.DebugLog.log("TC : RatingReview", "Error while parsing review data : " + e.getMessage());
            }
        }
        return approvedReviews;
    }

    /**
     * Upserts a review under one of three keys: registrantid when present, otherwise deviceid plus
     * reviewidentifier when that is set, otherwise deviceid alone. For example, an empty
     * registrant, device "d1" and reviewidentifier "17" match on device and identifier, so two
     * server reviews from one device for one item land in separate rows.
     */
    private long saveReview(String eventId, String type, String idRegistrant, String idDevice, String idReview, ContentValues cv) {
        if (StringUtil.isNullOrBlank(idRegistrant) && StringUtil.isNullOrBlank(idDevice))
            return -1;

        DataRecord reviewExist;
        String reviewIdentifier = cv.getAsString("reviewidentifier");

        if (StringUtil.isNullOrBlank(idRegistrant) && StringUtil.isNullOrBlank(reviewIdentifier))
            reviewExist = DatabaseHelper.getFirstRowArgs("reviews", "eventid=? AND type=? AND deviceid=? AND reviewid=?", new String[]{eventId, type, idDevice, idReview});
        else if (StringUtil.isNullOrBlank(idRegistrant))
            reviewExist = DatabaseHelper.getFirstRowArgs("reviews", "eventid=? AND type=? AND deviceid=? AND reviewid=? AND reviewidentifier=?", new String[]{eventId, type, idDevice, idReview, reviewIdentifier});
        else
            reviewExist = DatabaseHelper.getFirstRowArgs("reviews", "eventid=? AND type=? AND registrantid=? AND reviewid=?", new String[]{eventId, type, idRegistrant, idReview});

        // Updates use the same key as the lookup. When the review was found by device and reviewid
        // alone, reviewidentifier is left out of the update filter.
        if (reviewExist.hasValue("reviewid")) {
            if (StringUtil.isNullOrBlank(idRegistrant) && StringUtil.isNullOrBlank(reviewIdentifier))
                return DatabaseHelper.updateWhereArgs("reviews", cv, "eventid=? AND reviewid=? AND type=? AND deviceid=?", new String[]{eventId, idReview, type, idDevice});
            else if (StringUtil.isNullOrBlank(idRegistrant))
                return DatabaseHelper.updateWhereArgs("reviews", cv, "eventid=? AND reviewid=? AND type=? AND deviceid=? AND reviewidentifier=?", new String[]{eventId, idReview, type, idDevice, reviewIdentifier});
            else
                return DatabaseHelper.updateWhereArgs("reviews", cv, "eventid=? AND reviewid=? AND type=? AND registrantid=?", new String[]{eventId, idReview, type, idRegistrant});
        } else {
            // No matching row was found, so a new one is inserted and the row id is returned.
            return DatabaseHelper.insertRow("reviews", cv);
        }
    }

    /**
     * Maps server fields prefixed rr_ and reg_ to local column names. A null review or registrant
     * object just leaves its columns out, while type is always set. reviewid is the item id taken
     * from the response, not from the caller.
     */
    private ContentValues buildReviewValues(String type, JSONObject review, JSONObject registrant) {
        ContentValues cv = new ContentValues();
        if (review != null) {
            cv.put("reviewidentifier", review.optString("rr_id"));
            cv.put("eventid", review.optString("rr_eventid"));
            cv.put("reviewstatus", review.optString("rr_ratingreviewstatus"));
            cv.put("registrantid", review.optString("rr_registrantid"));
            cv.put("review", review.optString("rr_review"));
            cv.put("score", review.optString("rr_score"));
            // has() tests only for the key, so an rr_speakerid present with an empty value still
            // wins over rr_sessionid.
            if (review.has("rr_speakerid"))
                cv.put("reviewid", review.optString("rr_speakerid"));
            else
                cv.put("reviewid", review.optString("rr_sessionid"));
            cv.put("deviceid", review.optString("rr_udid"));
            cv.put("rr_timestampcreated", review.optString("rr_timestampcreated"));
        }
        if (registrant != null) {
            cv.put("registrantbarcode", registrant.optString("reg_barcode"));
            cv.put("registrantcompany", registrant.optString("reg_company"));
            cv.put("registrantcountry", registrant.optString("reg_country"));
            cv.put("registrantemail", registrant.optString("reg_email"));
            cv.put("registrantexternalid", registrant.optString("reg_external_id"));
            cv.put("registrantfirstname", registrant.optString("reg_firstname"));
            cv.put("registrantname", registrant.optString("reg_name"));
            cv.put("registrantphonenum", registrant.optString("reg_phonenr"));
            cv.put("registrantstatus", registrant.optString("reg_registrationstatus"));
            cv.put("registrantscancode", registrant.optString("reg_scancode"));
            cv.put("registrantimageurl", registrant.optString("reg_imageurl"));
        }
        cv.put("type", type);
        return cv;
    }

    /**
     * Submits a rating and/or review to "rating/add". It returns KEY_STATUS STATUS_SUCCESS on
     * status 200, and STATUS_FAILED with ERROR_ALREADY_RATED on 400 with "Already rated.". It
     * returns null for a blank id, an unknown type, no network, a blank body, any other answer or
     * a parse error.
     */
    public DataRecord addRatingReview(Context context, String type, String id, boolean isRatingEnabled, boolean isReviewEnabled, boolean isDisplayNameEnabled, float rating, String review, boolean isAnonymous) {
        AppConfig.DebugLog.log("TC : RatingReview", "Adding rating/review for : " + type + " : " + id);

        if (StringUtil.isNullOrBlank(id)) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<>();

        switch (type) {
            case "1":
                params.add(new BasicNameValuePair("speakerid", id));
                break;
            case "2":
                params.add(new BasicNameValuePair("sessionid", id));
                break;
            default:
                return null;
        }

        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

        // The anonymous flag is "1" when no registrant is stored. With a registrant it is "1" only
        // if the display-name option is enabled and isAnonymous is true, and otherwise "0".
        String idRegistrant = SessionStore.getRegistrantId(context);
        if (StringUtil.isNullOrBlank(idRegistrant)) {
            params.add(new BasicNameValuePair("anonymous", "1"));
        } else {
            params.add(new BasicNameValuePair("registrantid", idRegistrant));

            if (isDisplayNameEnabled) {
                if (isAnonymous) {
                    params.add(new BasicNameValuePair("anonymous", "1"));
                } else {
                    params.add(new BasicNameValuePair("anonymous", "0"));
                }
            } else
                params.add(new BasicNameValuePair("anonymous", "0"));
        }

        // A score of 0 or less is treated as no rating and not sent; String.valueOf turns 4f into
        // "4.0".
        if (isRatingEnabled && 0 < rating) {
            params.add(new BasicNameValuePair("score", String.valueOf(rating)));
        }

        // The review text is URL-encoded by StringUtil before it goes into the parameters.
        if (isReviewEnabled && !StringUtil.isNullOrBlank(review)) {
            params.add(new BasicNameValuePair("review", StringUtil.urlEncode(review)));
        }

        // The same device id is sent as udid and later stored by saveLocalRating.
        String idDevice = EmailSettings.getDeviceId(context.getApplicationContext());
        params.add(new BasicNameValuePair("udid", idDevice));

        String response = null;
        if (DeviceUtils.isNetworkConnected()) {
            response = ApiClient.requestWithContext("rating/add", params, context);
        }
        AppConfig.DebugLog.log("TC : RatingReview", "Adding rating/review response : " + response);

        try {
            if (StringUtil.isNullOrBlank(response)) {
                return null;
            }

            JSONObject rating_status = new JSONObject(response);
            String status = rating_status.optString("status", "");
            String error = rating_status.optString("error", "");

            // Both success and the exact error text "Already rated." record a local ratings row
            // with this device id, so a later parseRating can copy deviceid back.
            if (status.equals("200")) {
                saveLocalRating(id, type, EventManager.getInstance().getEventId(), idDevice);
                DataRecord statusRecord = new DataRecord();
                statusRecord.values.put("KEY_STATUS", "STATUS_SUCCESS");
                return statusRecord;
            } else if (status.equals("400") && "Already rated.".equals(error)) {
                saveLocalRating(id, type, EventManager.getInstance().getEventId(), idDevice);
                DataRecord statusRecord = new DataRecord();
                statusRecord.values.put("KEY_STATUS", "STATUS_FAILED");
                statusRecord.values.put("KEY_ERROR", "ERROR_ALREADY_RATED");
                return statusRecord;
            }

        } catch (Exception e) {
            AppConfig.DebugLog.log("TC : RatingReview", "Error while getting add rating/review data : " + e.getMessage());
        }
        return null;
    }

    /**
     * Upserts a ratings row holding only the key columns and deviceid; these four values are all
     * that an existing row receives in the update.
     */
    private void saveLocalRating(String id, String type, String eventId, String idDevice) {
        ContentValues cv = new ContentValues();
        cv.put("ratingid", id);
        cv.put("type", type);
        cv.put("eventid", eventId);
        cv.put("deviceid", idDevice);
        saveRating(eventId, type, id, cv);
    }

    /* Open Screens */
    public void openRatingReview(FragmentActivity c, String subTitle, String type, String id, String image, String name, String business, String function, boolean isRatingEnabled, boolean isReviewEnabled, boolean isDisplayNameEnabled, boolean isModerationEnabled, boolean isDetailScreenEnabled, boolean isReviewScreenEnabled, boolean isRatingScreenEnabled) {
        // Check if anonymous is allowed
        isDisplayNameEnabled = isDisplayNameEnabled && SessionStore.isAnonymousAllowed(c.getApplicationContext());

        // KEY_ALLOW_ANONYMOUS carries the display-name option only when SessionStore also allows
        // anonymous use. The Intent has no component; Navigator.openWithType picks the screen from
        // Navigator.RATING_REVIEW.
        Intent intent = new Intent();
        intent.putExtra("KEY_TYPE", type);
        intent.putExtra("KEY_ID", id);
        intent.putExtra("KEY_IMAGE_URL", image);
        intent.putExtra("KEY_NAME", name);
        intent.putExtra("KEY_COMPANY", business);
        intent.putExtra("KEY_FUNCTION", function);
        intent.putExtra("KEY_ALLOW_RATING", isRatingEnabled);
        intent.putExtra("KEY_ALLOW_REVIEW", isReviewEnabled);
        intent.putExtra("KEY_ALLOW_ANONYMOUS", isDisplayNameEnabled);
        intent.putExtra("KEY_MODERATION", isModerationEnabled);
        intent.putExtra("KEY_SHOW_DETAIL", isDetailScreenEnabled);
        intent.putExtra("KEY_SHOW_REVIEW", isReviewScreenEnabled);
        intent.putExtra("KEY_SHOW_RATING", isRatingScreenEnabled);

        Navigator.openWithType(c, intent, Navigator.RATING_REVIEW, subTitle, Navigator.NavigationType.Activity, true);
    }

    /**
     * Opens the results screen titled by the localized "rating_label_results" string, and each tab
     * flag is true only when both its feature flag and its screen flag are true.
     */
    public void openRatingResults(FragmentActivity c, String type, String id, String name, boolean isRatingEnabled, boolean isReviewEnabled, String image, String business, String function, boolean isRatingScreenEnabled, boolean isReviewScreenEnabled) {
        Intent intent = new Intent();

        intent.putExtra("KEY_TYPE", type);
        intent.putExtra("KEY_ID", id);
        intent.putExtra("KEY_IMAGE_URL", image);
        intent.putExtra("KEY_NAME", name);
        intent.putExtra("KEY_COMPANY", business);
        intent.putExtra("KEY_FUNCTION", function);

        intent.putExtra("KEY_SHOW_RATING", isRatingEnabled && isRatingScreenEnabled);
        intent.putExtra("KEY_SHOW_REVIEW", isReviewEnabled && isReviewScreenEnabled);

        Navigator.openWithType(c, intent, Navigator.RATING_RESULTS, LocalizationUtil.getStringFromDb("rating_label_results"), Navigator.NavigationType.Activity, true);

    }

    /**
     * Updates the cache after the user submits, without network. The ratings summary is adjusted
     * first, then the user's review row is upserted.
     */
    public void saveRatingAndReview(Context context, String type, String id, String eventId, float rating, String review) {
        ContentValues cv = new ContentValues();
        cv.put("ratingid", id);
        cv.put("type", type);
        cv.put("eventid", eventId);
        cv.put("ownrating", rating);

        DataRecord ratingExist = DatabaseHelper.getFirstRow("ratings", "eventid = " + eventId + " AND type = " + type + " AND ratingid", id);
        if (ratingExist.hasValue("ratingid")) {
            // Stored counts are text and parsed with Integer.valueOf, with "0" used when the
            // column has no value.
            int number = Integer.valueOf(ratingExist.getTextOrDefault("numberofrates", "0")) + 1;
            cv.put("numberofrates", number);

            // Math.round picks the star bucket: 3.6 rounds to 4 and increments rated_4, while 0.4
            // rounds to 0, hits default and changes no bucket, although numberofrates has already
            // risen.
            switch (Math.round(rating)) {
                case 1:
                    number = Integer.valueOf(ratingExist.getTextOrDefault("rated_1", "0")) + 1;
                    cv.put("rated_1", number);
                    break;
                case 2:
                    number = Integer.valueOf(ratingExist.getTextOrDefault("rated_2", "0")) + 1;
                    cv.put("rated_2", number);
                    break;
                case 3:
                    number = Integer.valueOf(ratingExist.getTextOrDefault("rated_3", "0")) + 1;
                    cv.put("rated_3", number);
                    break;
                case 4:
                    number = Integer.valueOf(ratingExist.getTextOrDefault("rated_4", "0")) + 1;
                    cv.put("rated_4", number);
                    break;
                case 5:
                    number = Integer.valueOf(ratingExist.getTextOrDefault("rated_5", "0")) + 1;
                    cv.put("rated_5", number);
                    break;
                default:
                    break;
            }
        } else {
            // For a first rating, the count is 1, the average equals the rating, and all buckets
            // are zeroed before the matching one is set to 1.
            cv.put("numberofrates", 1);
            cv.put("averagerating", rating);
            cv.put("rated_1", 0);
            cv.put("rated_2", 0);
            cv.put("rated_3", 0);
            cv.put("rated_4", 0);
            cv.put("rated_5", 0);

            switch (Math.round(rating)) {
                case 1:
                    cv.put("rated_1", 1);
                    break;
                case 2:
                    cv.put("rated_2", 1);
                    break;
                case 3:
                    cv.put("rated_3", 1);
                    break;
                case 4:
                    cv.put("rated_4", 1);
                    break;
                case 5:
                    cv.put("rated_5", 1);
                    break;
                default:
                    break;
            }
        }
        saveRating(eventId, type, id, cv);

        // registrantid is added only when stored, while deviceid is always put, even if blank.
        ContentValues contentValues = new ContentValues();
        contentValues.put("eventid", eventId);

        String id_registrant = SessionStore.getRegistrantId(context);
        String id_device = EmailSettings.getDeviceId(context);

        if (!StringUtil.isNullOrBlank(id_registrant)) {
            contentValues.put("registrantid", id_registrant);
        }
        contentValues.put("review", review);
        contentValues.put("reviewid", id);
        contentValues.put("deviceid", id_device);
        contentValues.put("type", type);

        // With no identity at all, the method returns here after the rating is saved but before
        // any review row is written.
        if (StringUtil.isNullOrBlank(id_registrant) && StringUtil.isNullOrBlank(id_device))
            return;

        DataRecord reviewExist;
        if (StringUtil.isNullOrBlank(id_registrant))
            reviewExist = DatabaseHelper.getFirstRowArgs("reviews", "eventid=? AND type=? AND deviceid=? AND reviewid=?", new String[]{eventId, type, id_device, id});
        else
            reviewExist = DatabaseHelper.getFirstRowArgs("reviews", "eventid=? AND type=? AND registrantid=? AND reviewid=?", new String[]{eventId, type, id_registrant, id});


        // score is written only when creating the review row, so an existing row keeps its earlier
        // score and only the text and keys are updated.
        if (!reviewExist.hasValue("reviewid"))
            contentValues.put("score", rating);

        // contentValues has no reviewidentifier, so without a registrant saveReview keys on device
        // id and item id alone.
        saveReview(eventId, type, id_registrant, id_device, id, contentValues);
    }
}
