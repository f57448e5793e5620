/*
 * Stand-in paths of the event platform's API server for the profile and push settings (see
 * BackendServer). They answer from the seeded tables and keep what the app sends:
 *   registrant   the attendees (id, eventid, firstname, name, company, function, email, phonenr,
 *                description, country, imageurl); profile/update changes the caller's row, and a
 *                picture sent with it is kept by its file name ("profilepicture") but not served;
 *   interests    the interests of the attendees (id, eventid, registrantid, name, isdeleted "1"
 *                once removed);
 *   mood         the status of each attendee, one row per attendee (id, eventid, registrantid,
 *                name, isdeleted);
 *   metavalues   the profile fields updateMetavalues sends (metaId, parentType, parentId, name,
 *                type, value, language), one row per field and owner;
 *   pushtoken    the devices registered for push per event (id, appid, eventid, deviceid, token,
 *                enabled "1" or "0").
 * The caller is the "registrantid" parameter.
 */
package backend;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfilePaths {

    /** The profile fields profile/update writes, as the app sends them. */
    private static final String[] PROFILE_FIELDS = {"firstname", "name", "company", "function", "email",
            "phonenr", "description", "country", "imageurl"};

    private final BackendServer backend;

    private ProfilePaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the profile, interest, status, meta value and push paths to the server. */
    static void addTo(BackendServer backend) {
        ProfilePaths paths = new ProfilePaths(backend);
        backend.on("profile/get", paths::getProfile);
        backend.on("profile/update", paths::updateProfile);
        backend.on("interest/add", paths::addInterest);
        backend.on("interest/delete", paths::deleteInterest);
        backend.on("mood/update", paths::updateMood);
        backend.on("updateMetavalues", paths::updateMetavalues);
        backend.on("push/register", paths::registerPush);
        backend.on("push/enable", request -> paths.switchPush(request, true));
        backend.on("push/disable", request -> paths.switchPush(request, false));
    }

    /** The lowest number above the table's row count that no row has as id. */
    private String nextId(String table) {
        int id = backend.rows(table).size() + 1;
        while (!backend.rows(table, "id", String.valueOf(id)).isEmpty()) {
            id++;
        }
        return String.valueOf(id);
    }

    private JSONObject registrant(String id) {
        List<JSONObject> rows = backend.rows("registrant", "id", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private JSONObject mood(String registrantId) {
        List<JSONObject> rows = backend.rows("mood", "registrantid", registrantId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    // ---------------------------------------------------------------------------------------------
    // Profile
    // ---------------------------------------------------------------------------------------------

    /** The caller's registrant row with its interests, status and meta values. */
    private Object getProfile(BackendServer.Request request) throws JSONException {
        JSONObject registrant = registrant(request.param("registrantid"));
        if (registrant == null) {
            return BackendServer.error(404, "Registrant not found");
        }
        JSONObject profile = new JSONObject(registrant.toString());
        JSONArray interests = new JSONArray();
        for (JSONObject interest : backend.rows("interests", "registrantid", registrant.optString("id"))) {
            if (!"1".equals(interest.optString("isdeleted"))) {
                interests.put(interest);
            }
        }
        profile.put("interests", interests);
        JSONObject mood = mood(registrant.optString("id"));
        if (mood != null) {
            profile.put("mood", mood);
        }
        JSONArray metavalues = new JSONArray(backend.rows("registrantmetavalue", "registrantid", registrant.optString("id")));
        if (metavalues.length() > 0) {
            profile.put("metavalues", metavalues);
        }
        return BackendServer.ok(profile);
    }

    /** Writes the sent fields into the caller's row; the app reads "ok" as success. */
    private Object updateProfile(BackendServer.Request request) throws JSONException {
        JSONObject registrant = registrant(request.param("registrantid"));
        if (registrant == null) {
            return BackendServer.error(404, "Registrant not found");
        }
        JSONObject row = new JSONObject(registrant.toString());
        for (String field : PROFILE_FIELDS) {
            if (request.params.containsKey(field)) {
                row.put(field, request.param(field));
            }
        }
        if (!request.param("profilepicture").isEmpty()) {
            row.put("profilepicture", request.param("profilepicture"));
        }
        backend.put("registrant", row);
        return BackendServer.ok("ok");
    }

    // ---------------------------------------------------------------------------------------------
    // Interests and status
    // ---------------------------------------------------------------------------------------------

    /** Stores one interest of the caller and answers with its row. */
    private Object addInterest(BackendServer.Request request) throws JSONException {
        String name = request.param("interest").trim();
        if (name.isEmpty()) {
            return BackendServer.error(400, "An interest needs a name");
        }
        JSONObject row = new JSONObject()
                .put("id", nextId("interests"))
                .put("eventid", request.param("eventid"))
                .put("registrantid", request.param("registrantid"))
                .put("name", name)
                .put("isdeleted", "0");
        backend.put("interests", row);
        return BackendServer.ok(row);
    }

    /** Marks one interest of the caller as removed. */
    private Object deleteInterest(BackendServer.Request request) throws JSONException {
        for (JSONObject row : backend.rows("interests", "id", request.param("interestid"))) {
            if (row.optString("registrantid").equals(request.param("registrantid"))) {
                backend.put("interests", new JSONObject(row.toString()).put("isdeleted", "1"));
                return BackendServer.ok(row.optString("id"));
            }
        }
        return BackendServer.error(404, "Interest not found");
    }

    /** Sets the caller's status; the caller keeps one status row, whose id stays the same. */
    private Object updateMood(BackendServer.Request request) throws JSONException {
        String registrantId = request.param("registrantid");
        JSONObject mood = mood(registrantId);
        JSONObject row = new JSONObject()
                .put("id", mood == null ? nextId("mood") : mood.optString("id"))
                .put("eventid", request.param("eventid"))
                .put("registrantid", registrantId)
                .put("name", request.param("mood"))
                .put("isdeleted", "0");
        backend.put("mood", row);
        return BackendServer.ok(row);
    }

    /** Keeps each sent field value, one row per field (metaId) and owner (parentId). */
    private Object updateMetavalues(BackendServer.Request request) throws JSONException {
        JSONArray values = new JSONArray(request.param("metavalues").isEmpty() ? "[]" : request.param("metavalues"));
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            JSONObject row = new JSONObject(value.toString())
                    .put("id", value.optString("metaId") + "-" + value.optString("parentId"))
                    .put("userid", request.param("userid"));
            backend.put("metavalues", row);
        }
        return BackendServer.ok("ok");
    }

    // ---------------------------------------------------------------------------------------------
    // Push
    // ---------------------------------------------------------------------------------------------

    /** Registers the device's token for an event; a device registered again keeps its id. */
    private Object registerPush(BackendServer.Request request) throws JSONException {
        String id = null;
        for (JSONObject row : backend.rows("pushtoken", "eventid", request.param("eventid"))) {
            if (row.optString("deviceid").equals(request.param("deviceid"))) {
                id = row.optString("id");
            }
        }
        JSONObject row = new JSONObject()
                .put("id", id == null ? nextId("pushtoken") : id)
                .put("appid", request.param("appid"))
                .put("eventid", request.param("eventid"))
                .put("deviceid", request.param("deviceid"))
                .put("token", request.param("token"))
                .put("enabled", "1");
        backend.put("pushtoken", row);
        return BackendServer.ok(row);
    }

    /** Turns the pushes of a registration on or off and answers its id and "isdisabled". */
    private Object switchPush(BackendServer.Request request, boolean enabled) throws JSONException {
        List<JSONObject> rows = backend.rows("pushtoken", "id", request.param("id"));
        if (rows.isEmpty()) {
            return BackendServer.error(404, "Push token not found");
        }
        backend.put("pushtoken", new JSONObject(rows.get(0).toString()).put("enabled", enabled ? "1" : "0"));
        return BackendServer.ok(new JSONObject().put("id", request.param("id")).put("isdisabled", enabled ? 0 : 1));
    }
}
