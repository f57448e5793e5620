/*
 * Stand-in paths of the event platform's API server for the agenda, the personal programme and
 * the conference bag (see BackendServer). They answer from the seeded tables and keep each user's
 * lists:
 *   sessions, sessiongroups, tracks, sessiontracks, locations, speakers, speaker_session
 *                               the agenda's seeded rows; a session's "maximumcapacity" above 0
 *                               makes it full once that many users have it in their agenda or
 *                               programme;
 *   meetings                    seeded meetings with their "participants" (attendeeid,
 *                               meetingstatus, meetingrole, mandatory);
 *   useragenda                  my agenda rows received (id, sessionid, registrantid, eventid,
 *                               deleted);
 *   personal_download           the programme registrations of myprogram/add (registrantid,
 *                               tableid, isdeleted, timestamplastupdate, autoincrement), which
 *                               myprogram/downloadlist (CheckinPaths) sends;
 *   userpersonal                the conference bag items received, by e-mail address (id, email,
 *                               eventid, table, tableid, extra, type, userid, deleted).
 * The user of a call is the seeded account of its "login" parameter: its "userid" is the agenda's
 * registrant id and its "attendeeid" finds the user's meetings. A removal keeps the row, marked
 * deleted.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AgendaPaths {

    private final BackendServer backend;

    private AgendaPaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the my agenda, programme, meeting and conference bag paths to the server. */
    static void addTo(BackendServer backend) {
        AgendaPaths paths = new AgendaPaths(backend);
        backend.on("myagenda/get", paths::getAgenda);
        backend.on("myagenda/add", paths::addToAgenda);
        backend.on("myagenda/remove", paths::removeFromAgenda);
        backend.on("myprogram/sessionAvailability", paths::sessionAvailability);
        backend.on("myprogram/add", paths::addToProgramme);
        backend.on("meeting/get", paths::getMeetings);
        backend.on("addToPersonalProgramme", paths::addPersonal);
        backend.on("deleteFromPersonalProgramme", paths::deletePersonal);
    }

    /** The seeded account of the "login" parameter, or null. */
    private JSONObject account(BackendServer.Request request) {
        List<JSONObject> accounts = backend.rows("accounts", "login", request.param("login"));
        return request.param("login").isEmpty() || accounts.isEmpty() ? null : accounts.get(0);
    }

    private String userId(BackendServer.Request request) {
        JSONObject account = account(request);
        return account == null ? "" : account.optString("userid", "");
    }

    private static boolean deleted(JSONObject row) {
        return "1".equals(row.optString("deleted"));
    }

    /** The lowest number above the table's row count that no row has as id. */
    private String nextId(String table) {
        int id = backend.rows(table).size() + 1;
        while (!backend.rows(table, "id", String.valueOf(id)).isEmpty()) {
            id++;
        }
        return String.valueOf(id);
    }

    // ---------------------------------------------------------------------------------------------
    // My agenda
    // ---------------------------------------------------------------------------------------------

    /** The user's agenda rows of the event, removed ones left out. */
    private List<JSONObject> agendaOf(BackendServer.Request request) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject row : backend.rows("useragenda", "registrantid", userId(request))) {
            if (row.optString("eventid").equals(request.param("eventid")) && !deleted(row)) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * The user's agenda with the sessions in it and what they are shown with: the event's groups,
     * tracks, locations and speakers, and the sessions' track and speaker links.
     */
    private Object getAgenda(BackendServer.Request request) throws JSONException {
        String eventId = request.param("eventid");
        Set<String> sessionIds = new HashSet<String>();
        JSONArray agenda = new JSONArray();
        for (JSONObject row : agendaOf(request)) {
            sessionIds.add(row.optString("sessionid"));
            agenda.put(row);
        }
        JSONArray sessions = new JSONArray();
        for (JSONObject session : backend.rows("sessions", "eventid", eventId)) {
            if (sessionIds.contains(session.optString("id"))) {
                sessions.put(session);
            }
        }
        return BackendServer.ok(new JSONObject()
                .put("myagenda", agenda)
                .put("sessions", sessions)
                .put("sessiongroups", new JSONArray(backend.rows("sessiongroups", "eventid", eventId)))
                .put("tracks", new JSONArray(backend.rows("tracks", "eventid", eventId)))
                .put("sessiontracks", ofSessions("sessiontracks", sessionIds))
                .put("locations", new JSONArray(backend.rows("locations", "eventid", eventId)))
                .put("speakers", new JSONArray(backend.rows("speakers", "eventid", eventId)))
                .put("speaker_sessions", ofSessions("speaker_session", sessionIds)));
    }

    private JSONArray ofSessions(String table, Set<String> sessionIds) {
        JSONArray result = new JSONArray();
        for (JSONObject row : backend.rows(table)) {
            if (sessionIds.contains(row.optString("sessionid"))) {
                result.put(row);
            }
        }
        return result;
    }

    /** Adds the session to the user's agenda unless it is full; answers the agenda row. */
    private Object addToAgenda(BackendServer.Request request) throws JSONException {
        String sessionId = request.param("sessionid");
        if (backend.rows("sessions", "id", sessionId).isEmpty()) {
            return BackendServer.error(404, "Unknown session " + sessionId);
        }
        for (JSONObject row : agendaOf(request)) {
            if (row.optString("sessionid").equals(sessionId)) {
                return BackendServer.ok(row);
            }
        }
        if (isFull(sessionId)) {
            return BackendServer.error(409, "The session is full");
        }
        JSONObject row = new JSONObject()
                .put("id", nextId("useragenda"))
                .put("sessionid", sessionId)
                .put("registrantid", userId(request))
                .put("eventid", request.param("eventid"));
        backend.put("useragenda", row);
        return BackendServer.ok(row);
    }

    private Object removeFromAgenda(BackendServer.Request request) throws JSONException {
        String sessionId = request.param("sessionid");
        for (JSONObject row : agendaOf(request)) {
            if (row.optString("sessionid").equals(sessionId)) {
                backend.put("useragenda", new JSONObject(row.toString()).put("deleted", "1"));
            }
        }
        return BackendServer.ok(sessionId);
    }

    // ---------------------------------------------------------------------------------------------
    // Personal programme
    // ---------------------------------------------------------------------------------------------

    /** The users who have the session in their agenda or programme. */
    private int registrations(String sessionId) {
        int count = 0;
        for (JSONObject row : backend.rows("useragenda", "sessionid", sessionId)) {
            count += deleted(row) ? 0 : 1;
        }
        for (JSONObject row : backend.rows("personal_download", "tableid", sessionId)) {
            count += "1".equals(row.optString("isdeleted")) ? 0 : 1;
        }
        return count;
    }

    private static int capacity(JSONObject session) {
        try {
            return Integer.parseInt(session.optString("maximumcapacity", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True when the session has a capacity and that many registrations. */
    private boolean isFull(String sessionId) {
        List<JSONObject> sessions = backend.rows("sessions", "id", sessionId);
        if (sessions.isEmpty()) {
            return false;
        }
        int capacity = capacity(sessions.get(0));
        return capacity > 0 && registrations(sessionId) >= capacity;
    }

    /** Whether each session of the event with a capacity is full. */
    private Object sessionAvailability(BackendServer.Request request) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject session : backend.rows("sessions", "eventid", request.param("eventid"))) {
            if (capacity(session) > 0) {
                String id = session.optString("id");
                result.put(new JSONObject().put("id", id).put("isfull", isFull(id) ? "1" : "0"));
            }
        }
        return BackendServer.ok(result);
    }

    /**
     * Registers the user ("userid") for the session of "objectid" unless it is full; the
     * registration is a personal_download row of the user's registrant id.
     */
    private Object addToProgramme(BackendServer.Request request) throws JSONException {
        String sessionId = request.param("objectid");
        if (backend.rows("sessions", "id", sessionId).isEmpty()) {
            return BackendServer.error(404, "Unknown session " + sessionId);
        }
        JSONObject account = account(request);
        String registrantId = account == null || account.optString("userregistrantid").isEmpty()
                ? request.param("userid") : account.optString("userregistrantid");
        for (JSONObject row : backend.rows("personal_download", "tableid", sessionId)) {
            if (row.optString("registrantid").equals(registrantId) && !"1".equals(row.optString("isdeleted"))) {
                return BackendServer.ok(row.optString("id"));
            }
        }
        if (isFull(sessionId)) {
            return BackendServer.error(409, "The session is full");
        }
        String id = nextId("personal_download");
        backend.put("personal_download", new JSONObject().put("id", id).put("autoincrement", id)
                .put("eventid", request.param("eventid")).put("registrantid", registrantId)
                .put("tableid", sessionId).put("isdeleted", "0").put("timestamplastupdate", BackendServer.now()));
        return BackendServer.ok(id);
    }

    // ---------------------------------------------------------------------------------------------
    // Meetings
    // ---------------------------------------------------------------------------------------------

    /** The event's meetings whose participants include the user's attendee id. */
    private Object getMeetings(BackendServer.Request request) throws JSONException {
        JSONObject account = account(request);
        String attendeeId = account == null ? "" : account.optString("attendeeid", "");
        JSONArray result = new JSONArray();
        for (JSONObject meeting : backend.rows("meetings", "eventid", request.param("eventid"))) {
            JSONArray participants = meeting.optJSONArray("participants");
            for (int i = 0; !attendeeId.isEmpty() && participants != null && i < participants.length(); i++) {
                if (attendeeId.equals(participants.getJSONObject(i).optString("attendeeid"))) {
                    result.put(meeting);
                    break;
                }
            }
        }
        return BackendServer.ok(new JSONObject().put("meetings", result));
    }

    // ---------------------------------------------------------------------------------------------
    // Conference bag
    // ---------------------------------------------------------------------------------------------

    /** The app signs each item with the md5 of "tcadm" and the item's id. */
    private static boolean validKey(BackendServer.Request request) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest(("tcadm" + request.param("id")).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(request.param("key"));
    }

    /** Keeps the item under the sender's e-mail address. */
    private Object addPersonal(BackendServer.Request request) throws Exception {
        if (!validKey(request)) {
            return BackendServer.error(403, "Invalid key");
        }
        JSONObject row = new JSONObject();
        for (String name : new String[]{"id", "email", "eventid", "table", "tableid", "extra", "type", "userid"}) {
            row.put(name, request.param(name));
        }
        backend.put("userpersonal", row.put("deleted", "0"));
        return BackendServer.ok(row.optString("id"));
    }

    private Object deletePersonal(BackendServer.Request request) throws Exception {
        if (!validKey(request)) {
            return BackendServer.error(403, "Invalid key");
        }
        for (JSONObject row : backend.rows("userpersonal", "id", request.param("id"))) {
            if (row.optString("email").equals(request.param("email"))) {
                backend.put("userpersonal", new JSONObject(row.toString()).put("deleted", "1"));
            }
        }
        return BackendServer.ok(request.param("id"));
    }
}
