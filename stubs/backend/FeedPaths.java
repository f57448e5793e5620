/*
 * Stand-in paths of the event platform's API server for the news and activity feed modules (see
 * BackendServer). They answer from seeded tables and keep what the app sends:
 *   news                        rows of getNews/complete (id, eventid, date, title, content,
 *                               imageurl, source, subtype, url, authorName, authorImage, from_user,
 *                               id_str);
 *   activityfeedposts           posts and comments (postid, eventid, parentpostid, type, text,
 *                               url, width, height, sourcetype, channelid, location,
 *                               timestampcreated, registrantid; an "author" object, or the author
 *                               taken from the registrant rows);
 *   activityfeedlikes           likes (postid, registrantid, login);
 *   activityfeedchannels        topics (id, eventid, name, subscribed), with the subscriptions of
 *                               registrants in activityfeedsubscriptions (channelid, registrantid);
 *   speakers, speakerfollows    speakers and who follows them (speakerid, registrantid);
 *   abuse                       the posts and registrants reported.
 * The picture of a post is kept in the post row ("image"), but not served, so its url is empty.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeedPaths {

    private final BackendServer backend;

    private FeedPaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the news and activity feed paths to the server. */
    static void addTo(BackendServer backend) {
        FeedPaths paths = new FeedPaths(backend);
        backend.on("getNews/complete", paths::news);
        backend.on("activityFeed/listPosts", paths::listPosts);
        backend.on("activityFeed/getPost", paths::getPost);
        backend.on("activityFeed/listcomments", paths::listComments);
        backend.on("activityFeed/addPost", paths::addPost);
        backend.on("activityFeed/addComment", paths::addPost);
        backend.on("activityFeed/addlike", request -> paths.like(request, true));
        backend.on("activityFeed/removelike", request -> paths.like(request, false));
        backend.on("activityFeed/likeby", paths::likeBy);
        backend.on("activityFeedChannel/listChannels", paths::listChannels);
        backend.on("activityFeedChannel/subscribe", request -> paths.subscribe(request, true));
        backend.on("activityFeedChannel/unsubscribe", request -> paths.subscribe(request, false));
        backend.on("speaker/following", paths::followedSpeakers);
        backend.on("speaker/follow", request -> paths.follow(request, true));
        backend.on("speaker/unfollow", request -> paths.follow(request, false));
        backend.on("abusement/markAbuse", request -> paths.report(request, "postid"));
        backend.on("abusement/markAbuseRegistrant", request -> paths.report(request, "abregistrantid"));
        backend.on("registrant/search", paths::searchRegistrants);
    }

    // ---------------------------------------------------------------------------------------------
    // News
    // ---------------------------------------------------------------------------------------------

    /** The event's news; type "twitter" gives only the items whose source is twitter. */
    private Object news(BackendServer.Request request) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : backend.rows("news", "eventid", request.param("eventid"))) {
            if (!"twitter".equals(request.param("type")) || "twitter".equals(row.optString("source"))) {
                result.put(row);
            }
        }
        return BackendServer.ok(result);
    }

    // ---------------------------------------------------------------------------------------------
    // Posts, comments, likes
    // ---------------------------------------------------------------------------------------------

    /**
     * The event's posts (not comments) that the source flags let through, in the channel or with
     * the hashtag when one is sent, newest or most liked first, one page of "limit" from "offset".
     */
    private Object listPosts(BackendServer.Request request) throws JSONException {
        List<JSONObject> posts = new ArrayList<JSONObject>();
        for (JSONObject row : backend.rows("activityfeedposts", "eventid", request.param("eventid"))) {
            String source = row.optString("sourcetype");
            boolean shown = !"no".equals(request.param(source + "posts"));
            boolean inChannel = request.param("activityfeedchannelid").isEmpty()
                    || request.param("activityfeedchannelid").equals(row.optString("channelid"));
            boolean tagged = request.param("hashtag").isEmpty()
                    || decode(row.optString("text")).contains("#" + request.param("hashtag"));
            if (row.optString("parentpostid").isEmpty() && shown && inChannel && tagged) {
                posts.add(row);
            }
        }
        final boolean popular = "mostpopular".equals(request.param("filter"));
        Collections.sort(posts, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                if (popular) {
                    int likes = likes(b.optString("postid")).size() - likes(a.optString("postid")).size();
                    if (likes != 0) {
                        return likes;
                    }
                }
                return b.optString("timestampcreated").compareTo(a.optString("timestampcreated"));
            }
        });
        int offset = BackendServer.number(request.param("offset"), 0);
        int limit = BackendServer.number(request.param("limit"), 25);
        JSONArray page = new JSONArray();
        for (int i = offset; i < posts.size() && i < offset + limit; i++) {
            page.put(post(posts.get(i), request));
        }
        return BackendServer.ok(new JSONObject().put("posts", page).put("deletedposts", ""));
    }

    private Object getPost(BackendServer.Request request) throws JSONException {
        JSONObject row = find(request.param("postid"));
        if (row == null) {
            return BackendServer.error(404, "No such post");
        }
        return BackendServer.ok(new JSONArray().put(post(row, request)));
    }

    /** The comments of a post, oldest first, one page of "limit" from "offset". */
    private Object listComments(BackendServer.Request request) throws JSONException {
        List<JSONObject> comments = backend.rows("activityfeedposts", "parentpostid", request.param("postid"));
        Collections.sort(comments, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("timestampcreated").compareTo(b.optString("timestampcreated"));
            }
        });
        int offset = BackendServer.number(request.param("offset"), 0);
        int limit = BackendServer.number(request.param("limit"), 25);
        JSONArray page = new JSONArray();
        for (int i = offset; i < comments.size() && i < offset + limit; i++) {
            page.put(post(comments.get(i), request));
        }
        return BackendServer.ok(page);
    }

    /**
     * Stores a post, or a comment when "parentpostid" is sent; a post needs text or an image, a
     * comment text and an existing parent.
     */
    private Object addPost(BackendServer.Request request) throws JSONException {
        String parent = request.param("parentpostid");
        if (request.param("text").isEmpty() && request.param("image").isEmpty()) {
            return BackendServer.error(400, "A post needs text or a picture");
        }
        if (!parent.isEmpty() && find(parent) == null) {
            return BackendServer.error(404, "No such post");
        }
        int lastId = 0;
        for (JSONObject stored : backend.rows("activityfeedposts")) {
            lastId = Math.max(lastId, BackendServer.number(stored.optString("postid"), 0));
        }
        String postId = String.valueOf(lastId + 1);
        boolean speaker = !request.param("registrantid").isEmpty()
                && !backend.rows("speakers", "registrantid", request.param("registrantid")).isEmpty();
        JSONObject row = new JSONObject()
                .put("id", postId)
                .put("postid", postId)
                .put("eventid", request.param("eventid"))
                .put("parentpostid", parent)
                .put("type", request.param("type"))
                .put("text", request.param("text"))
                .put("image", request.param("image"))
                .put("url", "")
                .put("width", request.param("width"))
                .put("height", request.param("height"))
                .put("channelid", request.param("channelid"))
                .put("mentions", request.param("mentions"))
                .put("registrantid", request.param("registrantid"))
                .put("sourcetype", speaker ? "speaker" : "attendee")
                .put("timestampcreated", BackendServer.utcNow());
        backend.put("activityfeedposts", row);
        return BackendServer.ok(new JSONArray().put(post(row, request)));
    }

    /** Adds or removes the caller's like and answers with the post's new like state. */
    private Object like(BackendServer.Request request, boolean add) throws JSONException {
        String postId = request.param("postid");
        JSONObject row = find(postId);
        if (row == null) {
            return BackendServer.error(404, "No such post");
        }
        String registrantId = request.param("registrantid");
        String likeId = postId + "_" + (registrantId.isEmpty() ? request.param("login") : registrantId);
        if (add) {
            backend.put("activityfeedlikes", new JSONObject().put("id", likeId).put("postid", postId)
                    .put("registrantid", registrantId).put("login", request.param("login")));
        } else {
            // A like is taken out by replacing it with a row of no post
            backend.put("activityfeedlikes", new JSONObject().put("id", likeId).put("postid", ""));
        }
        JSONObject answer = post(row, request);
        return BackendServer.ok(new JSONArray().put(new JSONObject()
                .put("liked", answer.getString("liked"))
                .put("numberoflikes", answer.getString("numberoflikes"))
                .put("lastlikeby", answer.getString("lastlikeby"))));
    }

    /** The registrants who like a post, one page of "limit" from "offset". */
    private Object likeBy(BackendServer.Request request) throws JSONException {
        List<JSONObject> likes = likes(request.param("postid"));
        int offset = BackendServer.number(request.param("offset"), 0);
        int limit = BackendServer.number(request.param("limit"), 25);
        JSONArray page = new JSONArray();
        for (int i = offset; i < likes.size() && i < offset + limit; i++) {
            JSONObject liker = registrant(likes.get(i).optString("registrantid"));
            JSONObject row = liker == null ? new JSONObject() : new JSONObject(liker.toString());
            page.put(row.put("id", likes.get(i).optString("registrantid")).put("eventid", request.param("eventid")));
        }
        return BackendServer.ok(page);
    }

    /** A stored post or comment in the form the app reads, with counts and the caller's like. */
    private JSONObject post(JSONObject row, BackendServer.Request request) throws JSONException {
        String postId = row.optString("postid");
        List<JSONObject> likes = likes(postId);
        boolean liked = false;
        String lastLike = "";
        for (JSONObject like : likes) {
            liked |= same(like.optString("registrantid"), request.param("registrantid"))
                    || same(like.optString("login"), request.param("login"));
            JSONObject liker = registrant(like.optString("registrantid"));
            lastLike = liker == null ? "" : (liker.optString("firstname") + " " + liker.optString("name")).trim();
        }
        JSONObject author = row.optJSONObject("author");
        if (author == null) {
            JSONObject registrant = registrant(row.optString("registrantid"));
            author = new JSONObject()
                    .put("authorid", row.optString("registrantid"))
                    .put("registrantid", row.optString("registrantid"))
                    .put("firstname", registrant == null ? "" : registrant.optString("firstname"))
                    .put("name", registrant == null ? "" : registrant.optString("name"))
                    .put("imageurl", registrant == null ? "" : registrant.optString("imageurl"));
        }
        JSONArray mentions = new JSONArray();
        for (String id : row.optString("mentions").split(",")) {
            JSONObject mentioned = registrant(id.trim());
            if (mentioned != null) {
                mentions.put(new JSONObject().put("id", id.trim())
                        .put("firstname", mentioned.optString("firstname"))
                        .put("name", mentioned.optString("name")));
            }
        }
        return new JSONObject()
                .put("postid", postId)
                .put("eventid", row.optString("eventid"))
                .put("sessionid", row.optString("sessionid"))
                .put("parentpostid", row.optString("parentpostid"))
                .put("type", row.optString("type", "text"))
                .put("text", row.optString("text"))
                .put("url", row.optString("url"))
                .put("width", row.optString("width"))
                .put("height", row.optString("height"))
                .put("source", row.optString("source"))
                .put("subtype", row.optString("subtype"))
                .put("sourcetype", row.optString("sourcetype", "attendee"))
                .put("channelid", row.optString("channelid"))
                .put("location", row.optString("location"))
                .put("timestampcreated", row.optString("timestampcreated"))
                .put("numberoflikes", String.valueOf(likes.size()))
                .put("numberofcomments", String.valueOf(backend.rows("activityfeedposts", "parentpostid", postId).size()))
                .put("liked", liked ? "1" : "0")
                .put("lastlikeby", lastLike)
                .put("author", author)
                .put("mentions", mentions);
    }

    private JSONObject find(String postId) {
        List<JSONObject> rows = backend.rows("activityfeedposts", "postid", postId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<JSONObject> likes(String postId) {
        return backend.rows("activityfeedlikes", "postid", postId);
    }

    // ---------------------------------------------------------------------------------------------
    // Topics, speakers, reports, registrants
    // ---------------------------------------------------------------------------------------------

    /** The event's topics, "subscribed" being "1" for the caller's subscriptions. */
    private Object listChannels(BackendServer.Request request) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : backend.rows("activityfeedchannels", "eventid", request.param("eventid"))) {
            JSONObject channel = new JSONObject(row.toString());
            List<JSONObject> subscriptions = backend.rows("activityfeedsubscriptions", "id",
                    row.optString("id") + "_" + request.param("registrantid"));
            if (!subscriptions.isEmpty()) {
                channel.put("subscribed", subscriptions.get(0).optString("subscribed"));
            }
            result.put(channel.put("channelid", channel.optString("channelid", row.optString("id"))));
        }
        return BackendServer.ok(result);
    }

    private Object subscribe(BackendServer.Request request, boolean subscribe) throws JSONException {
        if (backend.rows("activityfeedchannels", "id", request.param("channelid")).isEmpty()) {
            return BackendServer.error(404, "No such topic");
        }
        backend.put("activityfeedsubscriptions", new JSONObject()
                .put("id", request.param("channelid") + "_" + request.param("registrantid"))
                .put("channelid", request.param("channelid"))
                .put("registrantid", request.param("registrantid"))
                .put("subscribed", subscribe ? "1" : "0"));
        return BackendServer.ok(new JSONArray());
    }

    /** The event's speakers, "follower" being "1" for those the caller follows. */
    private Object followedSpeakers(BackendServer.Request request) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : backend.rows("speakers", "eventid", request.param("eventid"))) {
            List<JSONObject> follows = backend.rows("speakerfollows", "id", row.optString("id") + "_" + request.param("registrantid"));
            boolean following = !follows.isEmpty() && "1".equals(follows.get(0).optString("follower"));
            result.put(new JSONObject(row.toString()).put("follower", following ? "1" : "0"));
        }
        return BackendServer.ok(result);
    }

    private Object follow(BackendServer.Request request, boolean follow) throws JSONException {
        if (backend.rows("speakers", "id", request.param("speakerid")).isEmpty()) {
            return BackendServer.error(404, "No such speaker");
        }
        backend.put("speakerfollows", new JSONObject()
                .put("id", request.param("speakerid") + "_" + request.param("registrantid"))
                .put("speakerid", request.param("speakerid"))
                .put("registrantid", request.param("registrantid"))
                .put("follower", follow ? "1" : "0"));
        return BackendServer.ok(new JSONArray());
    }

    /** Keeps the report of a post or registrant (the given parameter) of the event. */
    private Object report(BackendServer.Request request, String reported) throws JSONException {
        if (request.param(reported).isEmpty()) {
            return BackendServer.error(400, "Nothing reported");
        }
        backend.put("abuse", new JSONObject(request.params).put("id", reported + "_" + request.param(reported)
                + "_" + request.param("registrantid")));
        return BackendServer.ok(new JSONArray());
    }

    /**
     * Registrants of the event whose name holds the "search" text, at most "limit", leaving out
     * those already mentioned (the "mentions" e-mail list).
     */
    private Object searchRegistrants(BackendServer.Request request) throws JSONException {
        String search = request.param("search").toLowerCase(Locale.ENGLISH);
        List<String> mentioned = java.util.Arrays.asList(request.param("mentions").split(","));
        int limit = BackendServer.number(request.param("limit"), 5);
        JSONArray result = new JSONArray();
        for (JSONObject row : registrants()) {
            String name = (row.optString("firstname") + " " + row.optString("name")).toLowerCase(Locale.ENGLISH);
            boolean ofEvent = request.param("eventid").equals(row.optString("eventid", request.param("eventid")));
            if (ofEvent && name.contains(search) && !mentioned.contains(row.optString("email")) && result.length() < limit) {
                result.put(row);
            }
        }
        return BackendServer.ok(result);
    }

    private List<JSONObject> registrants() {
        List<JSONObject> rows = new ArrayList<JSONObject>(backend.rows("registrant"));
        rows.addAll(backend.rows("registrants"));
        rows.addAll(backend.rows("attendees"));
        return rows;
    }

    /** The seeded registrant (or attendee) of the id, or null. */
    private JSONObject registrant(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (JSONObject row : registrants()) {
            if (id.equals(row.optString("id"))) {
                return row;
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return !a.isEmpty() && a.equals(b);
    }

    /** The app sends post text URL-encoded. */
    private static String decode(String text) {
        try {
            return java.net.URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
