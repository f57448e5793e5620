/*
 * Stand-in paths of the event platform's API server for the networking, leaderboard and scavenger
 * hunt modules (see BackendServer). They answer from seeded tables and keep what the app sends:
 *   registrant                  the event's attendees (id, eventid, firstname, name, company,
 *                               function, email, phonenr, imageurl, country, isdiscoverable "1",
 *                               showinterest "0" to hide interests, points for the leaderboard);
 *   interests                   interests of the attendees (registrantid, name);
 *   networkingrequests          contact requests (registrantid who asked, contactid, status
 *                               "pending" or "connected", timestamp; status "" once withdrawn);
 *   networkinglocations         the last location of each attendee (lat, lng);
 *   networkingnotes             the contact notes the app sends (by guid; text "" once deleted);
 *   scavengerhuntscans          the scanned hunt items (eventid, userid, email, catalogid,
 *                               timestamplastupdate).
 * The caller is the "registrantid" parameter, or for the scavenger hunt the "userid" of the seeded
 * account of its login.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NetworkingPaths {

    /** Contacts within this many kilometres count as nearby. */
    private static final double NEARBY_KM = 1.0;

    /** Places of the leaderboard per page after the first three. */
    private static final int PAGE = 50;

    private final BackendServer backend;

    private NetworkingPaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the networking, leaderboard and scavenger hunt paths to the server. */
    static void addTo(BackendServer backend) {
        NetworkingPaths paths = new NetworkingPaths(backend);
        backend.on("networking/contacts", paths::contacts);
        backend.on("networking/discover", paths::discover);
        backend.on("networking/nearby", paths::nearby);
        backend.on("networking/location", paths::location);
        backend.on("networking/request", paths::request);
        backend.on("networking/accept", paths::accept);
        backend.on("networking/deny", request -> paths.withdraw(request, false));
        backend.on("networking/cancel", request -> paths.withdraw(request, true));
        backend.on("networking/delete", paths::delete);
        backend.on("networking/settings", paths::settings);
        backend.on("note/add", paths::addNote);
        backend.on("note/delete", paths::deleteNote);
        backend.on("leaderboard/get", paths::leaderboard);
        backend.on("leaderboard/registrant", paths::leaderboardRegistrant);
        backend.on("scavengerhunt/get", paths::scans);
        backend.on("scavengerhunt/add", paths::addScan);
    }

    private JSONObject registrant(String id) {
        List<JSONObject> rows = backend.rows("registrant", "id", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    // ---------------------------------------------------------------------------------------------
    // Contacts and requests
    // ---------------------------------------------------------------------------------------------

    /** The request between two attendees, in either direction, that is not withdrawn. */
    private JSONObject link(String a, String b) {
        for (JSONObject row : backend.rows("networkingrequests")) {
            boolean between = (a.equals(row.optString("registrantid")) && b.equals(row.optString("contactid")))
                    || (b.equals(row.optString("registrantid")) && a.equals(row.optString("contactid")));
            if (between && !row.optString("status").isEmpty()) {
                return row;
            }
        }
        return null;
    }

    /**
     * The attendee as the caller sees it: the registrant fields, the interests unless the attendee
     * hides them, and the status of their link ("connected", "sent" by the caller, "pending" for
     * the caller to answer, or "").
     */
    private JSONObject contact(JSONObject registrant, String caller) throws JSONException {
        JSONObject contact = new JSONObject(registrant.toString());
        contact.remove("points");
        StringBuilder interests = new StringBuilder();
        if (!"0".equals(registrant.optString("showinterest"))) {
            for (JSONObject interest : backend.rows("interests", "registrantid", registrant.optString("id"))) {
                if (!"1".equals(interest.optString("isdeleted"))) {
                    interests.append(interests.length() > 0 ? ", " : "").append(interest.optString("name"));
                }
            }
        }
        contact.put("interests", interests.toString());
        JSONObject link = link(caller, registrant.optString("id"));
        String status = "";
        if (link != null) {
            status = link.optString("status");
            if ("pending".equals(status) && caller.equals(link.optString("registrantid"))) {
                status = "sent";
            }
            contact.put("requestid", link.optString("id")).put("timestamp", link.optString("timestamp"));
        }
        return contact.put("status", status);
    }

    /** The caller's contacts, sent requests and received requests. */
    private Object contacts(BackendServer.Request request) throws JSONException {
        String caller = request.param("registrantid");
        JSONArray contacts = new JSONArray();
        JSONArray sent = new JSONArray();
        JSONArray received = new JSONArray();
        for (JSONObject row : backend.rows("networkingrequests")) {
            boolean mine = caller.equals(row.optString("registrantid"));
            String other = mine ? row.optString("contactid") : row.optString("registrantid");
            JSONObject registrant = registrant(other);
            if ((!mine && !caller.equals(row.optString("contactid"))) || registrant == null) {
                continue;
            }
            if ("connected".equals(row.optString("status"))) {
                contacts.put(contact(registrant, caller));
            } else if ("pending".equals(row.optString("status"))) {
                (mine ? sent : received).put(contact(registrant, caller));
            }
        }
        return BackendServer.ok(new JSONObject().put("contacts", contacts).put("sent", sent).put("requests", received));
    }

    /** The discoverable attendees of the event other than the caller. */
    private Object discover(BackendServer.Request request) throws JSONException {
        if (!request.param("lat").isEmpty()) {
            location(request);
        }
        String caller = request.param("registrantid");
        JSONArray result = new JSONArray();
        for (JSONObject row : backend.rows("registrant", "eventid", request.param("eventid"))) {
            if ("1".equals(row.optString("isdiscoverable")) && !caller.equals(row.optString("id"))) {
                result.put(contact(row, caller));
            }
        }
        return BackendServer.ok(new JSONObject().put("contacts", result));
    }

    /** The discoverable attendees whose last location is near the caller's. */
    private Object nearby(BackendServer.Request request) throws JSONException {
        if (!request.param("lat").isEmpty()) {
            location(request);
        }
        String caller = request.param("registrantid");
        JSONArray result = new JSONArray();
        List<JSONObject> own = backend.rows("networkinglocations", "id", caller);
        for (JSONObject row : backend.rows("registrant", "eventid", request.param("eventid"))) {
            List<JSONObject> theirs = backend.rows("networkinglocations", "id", row.optString("id"));
            if ("1".equals(row.optString("isdiscoverable")) && !caller.equals(row.optString("id"))
                    && !own.isEmpty() && !theirs.isEmpty() && distance(own.get(0), theirs.get(0)) <= NEARBY_KM) {
                result.put(contact(row, caller));
            }
        }
        return BackendServer.ok(new JSONObject().put("contacts", result));
    }

    /** Kilometres between two locations (haversine). */
    private static double distance(JSONObject a, JSONObject b) {
        double lat1 = Math.toRadians(a.optDouble("lat")), lat2 = Math.toRadians(b.optDouble("lat"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.optDouble("lng") - a.optDouble("lng"));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private Object location(BackendServer.Request request) throws JSONException {
        backend.put("networkinglocations", new JSONObject().put("id", request.param("registrantid"))
                .put("lat", request.param("lat")).put("lng", request.param("lng")));
        return BackendServer.ok(new JSONObject());
    }

    /**
     * A request from the caller; when the contact already asked the caller, the two are connected.
     */
    private Object request(BackendServer.Request request) throws JSONException {
        String caller = request.param("registrantid");
        String contactId = request.param("contactid");
        JSONObject contact = registrant(contactId);
        if (contact == null || caller.isEmpty() || caller.equals(contactId)) {
            return BackendServer.error(404, "No such attendee");
        }
        JSONObject link = link(caller, contactId);
        if (link == null) {
            link = new JSONObject().put("id", caller + "_" + contactId).put("registrantid", caller)
                    .put("contactid", contactId).put("status", "pending");
        } else if (contactId.equals(link.optString("registrantid"))) {
            link.put("status", "connected");
        }
        backend.put("networkingrequests", link.put("timestamp", BackendServer.now()));
        return BackendServer.ok(contact(contact, caller));
    }

    /** The caller accepts the contact's pending request. */
    private Object accept(BackendServer.Request request) throws JSONException {
        String caller = request.param("registrantid");
        JSONObject link = link(caller, request.param("contactid"));
        if (link == null || !"pending".equals(link.optString("status")) || !caller.equals(link.optString("contactid"))) {
            return BackendServer.error(404, "No such request");
        }
        backend.put("networkingrequests", link.put("status", "connected").put("timestamp", BackendServer.now()));
        return BackendServer.ok(contact(registrant(request.param("contactid")), caller));
    }

    /**
     * Withdraws a pending request: the caller's own (cancel) or the contact's to the caller (deny).
     */
    private Object withdraw(BackendServer.Request request, boolean own) throws JSONException {
        String caller = request.param("registrantid");
        JSONObject link = link(caller, request.param("contactid"));
        String asker = own ? caller : request.param("contactid");
        if (link == null || !"pending".equals(link.optString("status")) || !asker.equals(link.optString("registrantid"))) {
            return BackendServer.error(404, "No such request");
        }
        backend.put("networkingrequests", link.put("status", ""));
        return BackendServer.ok(new JSONObject());
    }

    private Object delete(BackendServer.Request request) throws JSONException {
        JSONObject link = link(request.param("registrantid"), request.param("contactid"));
        if (link == null || !"connected".equals(link.optString("status"))) {
            return BackendServer.error(404, "No such contact");
        }
        backend.put("networkingrequests", link.put("status", ""));
        return BackendServer.ok(new JSONObject());
    }

    /** Stores the caller's "isdiscoverable" and "showinterest" as sent. */
    private Object settings(BackendServer.Request request) throws JSONException {
        JSONObject row = registrant(request.param("registrantid"));
        if (row == null) {
            return BackendServer.error(404, "No such attendee");
        }
        JSONObject changed = new JSONObject(row.toString());
        for (String field : new String[]{"isdiscoverable", "showinterest"}) {
            if (request.params.containsKey(field)) {
                changed.put(field, request.param(field));
            }
        }
        backend.put("registrant", changed);
        return BackendServer.ok(changed);
    }

    private Object addNote(BackendServer.Request request) throws JSONException {
        JSONObject note = new JSONObject(request.params).put("id", request.param("guid"));
        backend.put("networkingnotes", note);
        return BackendServer.ok(note);
    }

    private Object deleteNote(BackendServer.Request request) throws JSONException {
        backend.put("networkingnotes", new JSONObject().put("id", request.param("guid")).put("text", ""));
        return BackendServer.ok(new JSONObject());
    }

    // ---------------------------------------------------------------------------------------------
    // Leaderboard
    // ---------------------------------------------------------------------------------------------

    /**
     * The event's attendees by points, most first: the first three places, then one page from the
     * "offset" place (a negative or small offset starts at the top).
     */
    private Object leaderboard(BackendServer.Request request) throws JSONException {
        List<JSONObject> ranking = new ArrayList<JSONObject>(backend.rows("registrant", "eventid", request.param("eventid")));
        Collections.sort(ranking, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int points = Double.compare(b.optDouble("points", 0), a.optDouble("points", 0));
                return points != 0 ? points : a.optString("name").compareToIgnoreCase(b.optString("name"));
            }
        });
        int offset;
        try {
            offset = Math.max(3, Integer.parseInt(request.param("offset")));
        } catch (NumberFormatException e) {
            offset = 3;
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < ranking.size() && i < offset + PAGE; i++) {
            if (i < 3 || i >= offset) {
                JSONObject row = ranking.get(i);
                result.put(new JSONObject().put("Position", String.valueOf(i + 1))
                        .put("Points", String.valueOf(Math.round(row.optDouble("points", 0))))
                        .put("RegistrantId", row.optString("id")).put("FirstName", row.optString("firstname"))
                        .put("Name", row.optString("name")).put("ImageUrl", row.optString("imageurl")));
            }
        }
        return BackendServer.ok(new JSONObject().put("leaderboard", result));
    }

    private Object leaderboardRegistrant(BackendServer.Request request) throws JSONException {
        JSONObject row = registrant(request.param("id"));
        JSONObject data = new JSONObject();
        if (row != null) {
            JSONObject registrant = new JSONObject();
            for (String field : new String[]{"id", "firstname", "name", "function", "company", "country", "imageurl"}) {
                registrant.put(field, row.optString(field));
            }
            data.put("registrant", registrant);
        }
        return BackendServer.ok(data);
    }

    // ---------------------------------------------------------------------------------------------
    // Scavenger hunt
    // ---------------------------------------------------------------------------------------------

    /** The user id of the call's seeded account, or "". */
    private String accountUser(BackendServer.Request request) {
        List<JSONObject> accounts = backend.rows("accounts", "login", request.param("login"));
        return accounts.isEmpty() ? "" : accounts.get(0).optString("userid");
    }

    /** The caller's scans of the event after "lastsynctimestamp". */
    private Object scans(BackendServer.Request request) throws JSONException {
        String user = accountUser(request);
        long since;
        try {
            since = Long.parseLong(request.param("lastsynctimestamp"));
        } catch (NumberFormatException e) {
            since = 0;
        }
        JSONArray result = new JSONArray();
        for (JSONObject row : backend.rows("scavengerhuntscans", "eventid", request.param("eventid"))) {
            if ((user.isEmpty() || user.equals(row.optString("userid"))) && row.optLong("timestamplastupdate") > since) {
                result.put(row);
            }
        }
        return BackendServer.ok(result);
    }

    /** Keeps one scan per item and user (or e-mail). */
    private Object addScan(BackendServer.Request request) throws JSONException {
        String catalogId = request.param("catalogid");
        if (catalogId.isEmpty()) {
            return BackendServer.error(400, "No item");
        }
        String user = request.param("userid").isEmpty() ? request.param("email") : request.param("userid");
        JSONObject scan = new JSONObject().put("id", request.param("eventid") + "_" + user + "_" + catalogId)
                .put("eventid", request.param("eventid")).put("catalogid", catalogId)
                .put("userid", request.param("userid")).put("email", request.param("email"))
                .put("timestamplastupdate", BackendServer.now());
        backend.put("scavengerhuntscans", scan);
        return BackendServer.ok(scan);
    }
}
