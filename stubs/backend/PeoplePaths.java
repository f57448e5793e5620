/*
 * Stand-in paths of the event platform's API server for the attendee module (see BackendServer).
 * They answer from the seeded tables:
 *   attendees    the attendees (id, eventid, firstname, name, company, country, email, ...);
 *   groupitems   the groups they are filed in (groupid, itemid, itemtable "attendees");
 *   metavalues   their extra fields (parentId, parentType "attendees", name, type, value).
 * attendees/get answers one attendee (eventid, attendeeid); attendees/search the attendees of the
 * event whose names, company, country or e-mail hold the "search" text (accents and case aside),
 * in the "groupids" groups when sent, at most 100, with their text meta values.
 */
package backend;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PeoplePaths {

    /** The most attendees a search answers with. */
    private static final int SEARCH_LIMIT = 100;

    private final BackendServer backend;

    private PeoplePaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the attendee paths to the server. */
    static void addTo(BackendServer backend) {
        PeoplePaths paths = new PeoplePaths(backend);
        backend.on("attendees/get", paths::get);
        backend.on("attendees/search", paths::search);
    }

    private Object get(BackendServer.Request request) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : backend.rows("attendees", "id", request.param("attendeeid"))) {
            if (request.param("eventid").isEmpty() || request.param("eventid").equals(row.optString("eventid"))) {
                result.put(row);
            }
        }
        return BackendServer.ok(new JSONObject().put("attendees", result));
    }

    private Object search(BackendServer.Request request) throws JSONException {
        String query = fold(request.param("search").trim());
        Set<String> groups = new HashSet<String>();
        for (String group : request.param("groupids").split(",")) {
            if (!group.trim().isEmpty()) {
                groups.add(group.trim());
            }
        }

        JSONArray attendees = new JSONArray();
        Set<String> ids = new HashSet<String>();
        for (JSONObject row : backend.rows("attendees", "eventid", request.param("eventid"))) {
            if (attendees.length() == SEARCH_LIMIT) {
                break;
            }
            if (!groups.isEmpty() && !inGroups(row.optString("id"), groups)) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            for (String column : Arrays.asList("firstname", "name", "company", "country", "email")) {
                text.append(row.optString(column)).append(' ');
            }
            if (query.isEmpty() || fold(text.toString()).contains(query)) {
                attendees.put(row);
                ids.add(row.optString("id"));
            }
        }

        JSONArray metavalues = new JSONArray();
        for (JSONObject meta : backend.rows("metavalues", "parentType", "attendees")) {
            if (ids.contains(meta.optString("parentId")) && "text".equals(meta.optString("type"))) {
                metavalues.put(meta);
            }
        }
        return BackendServer.ok(new JSONObject().put("attendees", attendees).put("metavalues", metavalues));
    }

    private boolean inGroups(String attendeeId, Set<String> groups) {
        List<JSONObject> links = new ArrayList<JSONObject>(backend.rows("groupitems", "itemid", attendeeId));
        for (JSONObject link : links) {
            if ("attendees".equalsIgnoreCase(link.optString("itemtable")) && groups.contains(link.optString("groupid"))) {
                return true;
            }
        }
        return false;
    }

    /** Lower case without accents, so "jose" finds "José". */
    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
