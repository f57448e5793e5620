/*
 * Stand-in paths of the event platform's API server for ratings and reviews of sessions and
 * speakers (see BackendServer). They keep what rating/add receives and compute the results from it:
 *   ratingentries             one row a rating or review (id, eventid, sessionid or speakerid,
 *                             registrantid, udid, score, review, anonymous, status,
 *                             timestampcreated), from rating/add or seeded;
 *   ratingsnreviewssettings   the event's settings as the app syncs them: with "sessionmoderation"
 *                             or "speakermoderation" "1", a new review of that kind waits as
 *                             "pending" instead of "approved";
 *   registrant                the registrants shown with the reviews that are not anonymous.
 * A rater is the "registrantid" parameter, else the device ("udid"); each rates an item once.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RatingPaths {

    private final BackendServer backend;

    private RatingPaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the rating paths to the server. */
    static void addTo(BackendServer backend) {
        RatingPaths paths = new RatingPaths(backend);
        backend.on("rating/add", paths::add);
        backend.on("rating/results", paths::results);
        backend.on("rating/reviews", paths::reviews);
    }

    /** "speakerid" or "sessionid", whichever the call names. */
    private static String itemKey(BackendServer.Request request) {
        return request.param("speakerid").isEmpty() ? "sessionid" : "speakerid";
    }

    /** The entries of the item the call names. */
    private List<JSONObject> entries(BackendServer.Request request) {
        String key = itemKey(request);
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject row : backend.rows("ratingentries", key, request.param(key))) {
            if (row.optString("eventid").equals(request.param("eventid"))) {
                result.add(row);
            }
        }
        return result;
    }

    /** Whether the entry is the caller's: by registrant when one is sent, else by device. */
    private static boolean own(JSONObject row, String registrantId, String udid) {
        return registrantId.isEmpty() ? !udid.isEmpty() && udid.equals(row.optString("udid"))
                : registrantId.equals(row.optString("registrantid"));
    }

    /** Stores a score (1 to 5) and/or a review; a rater who already rated the item is refused. */
    private Object add(BackendServer.Request request) throws JSONException {
        String key = itemKey(request);
        if (request.param(key).isEmpty()) {
            return BackendServer.error(400, "No session or speaker");
        }
        double score = parse(request.param("score"));
        if (request.param("score").isEmpty() && request.param("review").trim().isEmpty()) {
            return BackendServer.error(400, "No rating or review");
        }
        if (!request.param("score").isEmpty() && (score < 1 || score > 5)) {
            return BackendServer.error(400, "Invalid rating");
        }
        for (JSONObject row : entries(request)) {
            if (own(row, request.param("registrantid"), request.param("udid"))) {
                return BackendServer.error(400, "Already rated.");
            }
        }
        List<JSONObject> settings = backend.rows("ratingsnreviewssettings", "eventid", request.param("eventid"));
        String moderation = settings.isEmpty() ? "0"
                : settings.get(0).optString("speakerid".equals(key) ? "speakermoderation" : "sessionmoderation", "0");
        String id = String.valueOf(backend.rows("ratingentries").size() + 1);
        backend.put("ratingentries", new JSONObject()
                .put("id", id)
                .put("eventid", request.param("eventid"))
                .put(key, request.param(key))
                .put("registrantid", request.param("registrantid"))
                .put("udid", request.param("udid"))
                .put("score", request.param("score"))
                .put("review", request.param("review"))
                .put("anonymous", request.param("anonymous"))
                .put("status", "1".equals(moderation) ? "pending" : "approved")
                .put("timestampcreated", BackendServer.utcNow()));
        return BackendServer.ok(new JSONObject().put("id", id));
    }

    /** The average, count and per-star counts of the item's scores, and the caller's own score. */
    private Object results(BackendServer.Request request) throws JSONException {
        int[] stars = new int[6];
        int count = 0;
        double total = 0;
        String ownRating = "0";
        String status = "";
        for (JSONObject row : entries(request)) {
            if (row.optString("score").isEmpty()) {
                continue;
            }
            double score = parse(row.optString("score"));
            count++;
            total += score;
            stars[(int) Math.max(1, Math.min(5, Math.round(score)))]++;
            if (own(row, request.param("registrantid"), request.param("udid"))) {
                ownRating = row.optString("score");
                status = row.optString("status");
            }
        }
        JSONObject data = new JSONObject()
                .put("averagerating", count == 0 ? "0" : String.valueOf(Math.round(total / count * 10) / 10.0))
                .put("numberofrates", String.valueOf(count))
                .put("ownrating", ownRating)
                .put("ratingstatus", status);
        for (int i = 1; i <= 5; i++) {
            data.put("rated_" + i, String.valueOf(stars[i]));
        }
        return BackendServer.ok(data);
    }

    /**
     * The item's reviews: the caller's own when "registrantid" or "udid" is sent, every one
     * otherwise; each with its reviewer unless it was posted anonymously.
     */
    private Object reviews(BackendServer.Request request) throws JSONException {
        String key = itemKey(request);
        boolean ownOnly = !request.param("registrantid").isEmpty() || !request.param("udid").isEmpty();
        JSONArray result = new JSONArray();
        for (JSONObject row : entries(request)) {
            if (row.optString("review").isEmpty() || (ownOnly && !own(row, request.param("registrantid"), request.param("udid")))) {
                continue;
            }
            JSONObject ratings = new JSONObject()
                    .put("rr_id", row.optString("id"))
                    .put("rr_eventid", row.optString("eventid"))
                    .put("rr_ratingreviewstatus", row.optString("status"))
                    .put("rr_registrantid", row.optString("registrantid"))
                    .put("rr_review", row.optString("review"))
                    .put("rr_score", row.optString("score"))
                    .put("rr_" + key, row.optString(key))
                    .put("rr_udid", row.optString("udid"))
                    .put("rr_timestampcreated", row.optString("timestampcreated"));
            JSONObject entry = new JSONObject().put("ratings", ratings);
            List<JSONObject> registrant = backend.rows("registrant", "id", row.optString("registrantid"));
            if (!"1".equals(row.optString("anonymous")) && !registrant.isEmpty()) {
                JSONObject person = registrant.get(0);
                entry.put("registrant", new JSONObject()
                        .put("reg_firstname", person.optString("firstname"))
                        .put("reg_name", person.optString("name"))
                        .put("reg_company", person.optString("company"))
                        .put("reg_email", person.optString("email"))
                        .put("reg_imageurl", person.optString("imageurl")));
            }
            result.put(entry);
        }
        return BackendServer.ok(result);
    }

    private static double parse(String number) {
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
