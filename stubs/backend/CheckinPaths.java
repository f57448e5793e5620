/*
 * Stand-in paths of the event platform's API server for check-in and the exhibitors' lead scanner
 * (see BackendServer). They answer from seeded tables and keep what the app sends:
 *   registrant                  registrants (id, eventid, firstname, name, company, email,
 *                               scancode, timestampupdated), with their registrantcategory,
 *                               registrantmetavalue and registranteseatingdata rows;
 *   sessions, personal_download  a session's "restrict" flag and who may enter it (registrantid,
 *                               tableid, isdeleted, timestamplastupdate);
 *   checkinlog                  each check-in and check-out received (registrantid, scancode,
 *                               action, parenttype, parentid, eventid, timestamp, ctime);
 *   scanner                     the exhibitors' scanning users (userid, username, firstname, name);
 *   leadlog                     the leads received (guid, userid, eventid, scannedcode,
 *                               scannedregistrantid, timestampcreated, isdeleted);
 *   leadmails, leadforms        the lead e-mail requests and lead forms received.
 * A badge is found by its scan code, with or without the "usr" prefix the badges may carry. A
 * repeated check-in of a registrant who is in is answered as already checked in and not stored.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CheckinPaths {

    /** Check-in ids start here, apart from the ids the app gives its own rows. */
    private static final int FIRST_CHECKIN_ID = 100001;

    private final BackendServer backend;

    private CheckinPaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the check-in, registrant download and lead paths to the server. */
    static void addTo(BackendServer backend) {
        CheckinPaths paths = new CheckinPaths(backend);
        backend.on("checkin/checkinRegistrant", request -> paths.checkIn(request, "checkin"));
        backend.on("checkin/checkoutRegistrant", request -> paths.checkIn(request, "checkout"));
        backend.on("checkin/checkoutAllRegistrants", paths::checkOutAll);
        backend.on("checkin/delete", paths::delete);
        backend.on("checkin/checkincount", paths::counts);
        backend.on("checkin/checkedInRegistrants", request -> paths.list(request, "checkin", false));
        backend.on("checkin/checkedOutRegistrants", request -> paths.list(request, "checkout", false));
        backend.on("checkin/currentlyInRegistrants", request -> paths.list(request, "checkin", true));
        backend.on("checkin/downloadlist", paths::downloadCheckins);
        backend.on("registrant/downloadlist", paths::downloadRegistrants);
        backend.on("registrant/checkinsearch", paths::search);
        backend.on("myprogram/downloadlist", paths::downloadPersonal);
        backend.on("lead/add", paths::addLead);
        backend.on("lead/get", paths::getLeads);
        backend.on("lead/mail", paths::mailLeads);
        backend.on("leadform/submit", paths::submitLeadForm);
    }

    // ---------------------------------------------------------------------------------------------
    // Check-in and check-out
    // ---------------------------------------------------------------------------------------------

    /**
     * Checks the registrant of "scancode" in or out of the parent (parenttype, parentid). An
     * unknown code is refused, as is a check-in to a restricted session the registrant may not
     * enter. The answer holds the registrant with its categories, meta values and seats, and the
     * stored row under "checkin" or "checkout".
     */
    private Object checkIn(BackendServer.Request request, String action) throws JSONException {
        JSONObject registrant = byScanCode(request.param("scancode"));
        if (registrant == null) {
            return BackendServer.error(400, "Invalid registrant");
        }
        String registrantId = registrant.optString("id");
        String parentType = request.param("parenttype");
        String parentId = request.param("parentid");
        if ("checkin".equals(action) && "session".equals(parentType) && !mayEnter(registrantId, parentId)) {
            return BackendServer.error(400, "Permission denied! Session is restricted for this registrant.");
        }
        JSONObject last = lastAction(registrantId, parentType, parentId);
        boolean alreadyIn = "checkin".equals(action) && last != null && "checkin".equals(last.optString("action"));
        JSONObject row = alreadyIn ? last : store(registrant, request.param("scancode"), action,
                parentType, parentId, request.param("timestamp"));
        JSONObject answer = new JSONObject(row.toString());
        if ("checkin".equals(action)) {
            answer.put("alreadycheckedin", alreadyIn ? 1 : 0);
        }
        return BackendServer.ok(new JSONObject()
                .put("registrant", registrant)
                .put("categories", new JSONArray(backend.rows("registrantcategory", "registrantid", registrantId)))
                .put("metavalues", new JSONArray(backend.rows("registrantmetavalue", "registrantid", registrantId)))
                .put("registranteseatingdata", new JSONArray(backend.rows("registranteseatingdata", "registrantid", registrantId)))
                .put(action, answer));
    }

    /** Checks out every registrant who is in at the parent. */
    private Object checkOutAll(BackendServer.Request request) throws JSONException {
        String parentType = request.param("parenttype");
        String parentId = request.param("parentid");
        int count = 0;
        for (JSONObject last : lastActions(parentType, parentId).values()) {
            JSONObject registrant = registrant(last.optString("registrantid"));
            if (registrant != null && "checkin".equals(last.optString("action"))) {
                store(registrant, last.optString("scancode"), "checkout", parentType, parentId,
                        request.param("timestamp"));
                count++;
            }
        }
        return BackendServer.ok(new JSONObject().put("checkedout", count));
    }

    /** Takes back a check-in or check-out by its id. */
    private Object delete(BackendServer.Request request) throws JSONException {
        for (JSONObject row : backend.rows("checkinlog", "id", request.param("id"))) {
            backend.put("checkinlog", new JSONObject(row.toString()).put("isdeleted", "1").put("ctime", BackendServer.now()));
            return BackendServer.ok(new JSONObject().put("id", request.param("id")));
        }
        return BackendServer.error(404, "No such check-in");
    }

    /**
     * One count row for the event (without sessionid) and one for each session that has check-ins:
     * checkincount and checkoutcount count the registrants checked in and out, incount those whose
     * last action was a check-in.
     */
    private Object counts(BackendServer.Request request) throws JSONException {
        String eventId = request.param("eventid");
        Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
        rows.put("event", countRow(eventId, "event", eventId).put("id", "event_" + eventId));
        for (JSONObject row : checkins(eventId)) {
            String sessionId = row.optString("parentid");
            if ("session".equals(row.optString("parenttype")) && !rows.containsKey(sessionId)) {
                rows.put(sessionId, countRow(eventId, "session", sessionId)
                        .put("id", "session_" + sessionId).put("sessionid", sessionId));
            }
        }
        return BackendServer.ok(new JSONArray(rows.values()));
    }

    private JSONObject countRow(String eventId, String parentType, String parentId) throws JSONException {
        List<String> in = new ArrayList<String>();
        List<String> out = new ArrayList<String>();
        for (JSONObject row : checkins(eventId)) {
            if (parentType.equals(row.optString("parenttype")) && parentId.equals(row.optString("parentid"))) {
                List<String> registrants = "checkin".equals(row.optString("action")) ? in : out;
                if (!registrants.contains(row.optString("registrantid"))) {
                    registrants.add(row.optString("registrantid"));
                }
            }
        }
        int inNow = 0;
        for (JSONObject last : lastActions(parentType, parentId).values()) {
            inNow += "checkin".equals(last.optString("action")) ? 1 : 0;
        }
        return new JSONObject().put("eventid", eventId).put("checkincount", in.size())
                .put("checkoutcount", out.size()).put("incount", inNow);
    }

    /**
     * The registrants of a parent with their latest check-in (or check-out) row; with onlyIn, those
     * whose last action is the check-in.
     */
    private Object list(BackendServer.Request request, String action, boolean onlyIn) throws JSONException {
        String parentType = request.param("parenttype");
        String parentId = request.param("parentid");
        Map<String, JSONObject> latest = new LinkedHashMap<String, JSONObject>();
        if (onlyIn) {
            for (JSONObject last : lastActions(parentType, parentId).values()) {
                if (action.equals(last.optString("action"))) {
                    latest.put(last.optString("registrantid"), last);
                }
            }
        } else {
            for (JSONObject row : ofParent(parentType, parentId)) {
                if (action.equals(row.optString("action"))) {
                    latest.put(row.optString("registrantid"), row);
                }
            }
        }
        JSONArray registrants = new JSONArray();
        for (String registrantId : latest.keySet()) {
            JSONObject registrant = registrant(registrantId);
            if (registrant != null) {
                registrants.put(registrant);
            }
        }
        return BackendServer.ok(new JSONObject()
                .put("registrants", registrants)
                .put("checkins", new JSONArray(latest.values())));
    }

    // ---------------------------------------------------------------------------------------------
    // Downloads for offline check-in, and the registrant search
    // ---------------------------------------------------------------------------------------------

    /** The event's check-ins changed after "lastsynctimestamp" (their ctime). */
    private Object downloadCheckins(BackendServer.Request request) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : checkins(request.param("eventid"))) {
            if (BackendServer.newer(row.optString("ctime"), request.param("lastsynctimestamp"))) {
                result.put(row);
            }
        }
        return BackendServer.ok(new JSONObject().put("checkins", result));
    }

    /** The event's registrants updated after "lastsynctimestamp", with their related rows. */
    private Object downloadRegistrants(BackendServer.Request request) throws JSONException {
        List<JSONObject> registrants = new ArrayList<JSONObject>();
        for (JSONObject row : backend.rows("registrant", "eventid", request.param("eventid"))) {
            if (BackendServer.newer(row.optString("timestampupdated"), request.param("lastsynctimestamp"))) {
                registrants.add(row);
            }
        }
        return BackendServer.ok(withRelated(registrants, "registrantcategory", "registrantmetavalue"));
    }

    /** The event's registrants whose name, company, e-mail or scan code holds "search". */
    private Object search(BackendServer.Request request) throws JSONException {
        String search = request.param("search").toLowerCase(Locale.ENGLISH).trim();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject row : backend.rows("registrant", "eventid", request.param("eventid"))) {
            String text = (row.optString("firstname") + " " + row.optString("name") + " " + row.optString("company")
                    + " " + row.optString("email") + " " + row.optString("scancode")).toLowerCase(Locale.ENGLISH);
            if (!search.isEmpty() && text.contains(search)) {
                found.add(row);
            }
        }
        return BackendServer.ok(withRelated(found, "registrantcategories", "registrantmetavalues"));
    }

    private JSONObject withRelated(List<JSONObject> registrants, String categoriesKey, String metaKey) throws JSONException {
        JSONArray categories = new JSONArray();
        JSONArray metaValues = new JSONArray();
        JSONArray seats = new JSONArray();
        for (JSONObject registrant : registrants) {
            String id = registrant.optString("id");
            for (JSONObject row : backend.rows("registrantcategory", "registrantid", id)) {
                categories.put(row);
            }
            for (JSONObject row : backend.rows("registrantmetavalue", "registrantid", id)) {
                metaValues.put(row);
            }
            for (JSONObject row : backend.rows("registranteseatingdata", "registrantid", id)) {
                seats.put(row);
            }
        }
        return new JSONObject().put("registrants", new JSONArray(registrants)).put(categoriesKey, categories)
                .put(metaKey, metaValues).put("registranteseatingdata", seats);
    }

    /** The event's personal programme rows changed after "lastsynctimestamp". */
    private Object downloadPersonal(BackendServer.Request request) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : backend.rows("personal_download", "eventid", request.param("eventid"))) {
            if (BackendServer.newer(row.optString("timestamplastupdate"), request.param("lastsynctimestamp"))) {
                result.put(row);
            }
        }
        return BackendServer.ok(new JSONObject().put("personal", result));
    }

    // ---------------------------------------------------------------------------------------------
    // Leads
    // ---------------------------------------------------------------------------------------------

    /**
     * Keeps a scanned lead under its guid (a lead sent again replaces the first); a badge of a
     * registrant is answered with the registrant, any other code (a vCard, a text) as "other".
     */
    private Object addLead(BackendServer.Request request) throws JSONException {
        String code = request.param("leadcode");
        if (code.isEmpty() || request.param("guid").isEmpty()) {
            return BackendServer.error(400, "No lead code");
        }
        JSONObject registrant = byScanCode(code);
        JSONObject lead = new JSONObject()
                .put("id", request.param("guid"))
                .put("guid", request.param("guid"))
                .put("userid", request.param("userid"))
                .put("eventid", request.param("eventid"))
                .put("scannedcode", code)
                .put("scannedregistrantid", registrant == null ? "" : registrant.optString("id"))
                .put("timestampcreated", BackendServer.utcNow())
                .put("isdeleted", "0");
        backend.put("leadlog", lead);
        JSONObject data = new JSONObject().put("table", registrant == null ? "other" : "registrant");
        if (registrant != null) {
            data.put("registrant", registrant);
        }
        return BackendServer.ok(data);
    }

    /** The user's leads of the event, each with its registrant and scanning user when known. */
    private Object getLeads(BackendServer.Request request) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject lead : leads(request)) {
            JSONObject row = new JSONObject(lead.toString());
            JSONObject registrant = registrant(lead.optString("scannedregistrantid"));
            if (registrant != null) {
                row.put("registrant", registrant);
            }
            for (JSONObject scanner : backend.rows("scanner", "userid", lead.optString("userid"))) {
                row.put("scanner", scanner);
            }
            result.put(row);
        }
        return BackendServer.ok(result);
    }

    /** Keeps a request to e-mail the user's leads to "email". */
    private Object mailLeads(BackendServer.Request request) throws JSONException {
        if (request.param("email").isEmpty()) {
            return BackendServer.error(400, "No e-mail address");
        }
        int count = 0;
        for (JSONObject lead : leads(request)) {
            count += "1".equals(lead.optString("isdeleted")) ? 0 : 1;
        }
        backend.put("leadmails", new JSONObject().put("eventid", request.param("eventid"))
                .put("userid", request.param("userid")).put("email", request.param("email")).put("leads", count));
        return BackendServer.ok(new JSONObject().put("leads", count));
    }

    /** Keeps a lead form: the form's answers ("fields") for the lead "leadcode". */
    private Object submitLeadForm(BackendServer.Request request) throws JSONException {
        if (request.param("formid").isEmpty() || request.param("leadcode").isEmpty()) {
            return BackendServer.error(400, "No form or lead");
        }
        backend.put("leadforms", new JSONObject().put("formid", request.param("formid"))
                .put("leadcode", request.param("leadcode")).put("userid", request.param("userid"))
                .put("fields", request.param("fields")));
        return BackendServer.ok(new JSONObject().put("formid", request.param("formid")));
    }

    private List<JSONObject> leads(BackendServer.Request request) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject lead : backend.rows("leadlog", "userid", request.param("userid"))) {
            if (lead.optString("eventid").equals(request.param("eventid"))) {
                result.add(lead);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    /** The registrant whose scan code is the code, with or without a "usr"/"USR" prefix. */
    private JSONObject byScanCode(String code) {
        String bare = code.startsWith("usr") || code.startsWith("USR") ? code.substring(3) : code;
        for (JSONObject row : backend.rows("registrant")) {
            String scanCode = row.optString("scancode");
            if (!scanCode.isEmpty() && (scanCode.equals(code) || scanCode.equals(bare)
                    || scanCode.equals("usr" + bare) || scanCode.equals("USR" + bare))) {
                return row;
            }
        }
        return null;
    }

    private JSONObject registrant(String id) {
        List<JSONObject> rows = backend.rows("registrant", "id", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A session without "restrict" is open; a restricted one needs the registrant's programme row. */
    private boolean mayEnter(String registrantId, String sessionId) {
        List<JSONObject> sessions = backend.rows("sessions", "id", sessionId);
        if (sessions.isEmpty() || !"1".equals(sessions.get(0).optString("restrict"))) {
            return true;
        }
        for (JSONObject row : backend.rows("personal_download", "registrantid", registrantId)) {
            if (sessionId.equals(row.optString("tableid")) && !"1".equals(row.optString("isdeleted"))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject store(JSONObject registrant, String scanCode, String action, String parentType,
                             String parentId, String timestamp) throws JSONException {
        String eventId = "event".equals(parentType) ? parentId : registrant.optString("eventid");
        JSONObject row = new JSONObject()
                .put("id", String.valueOf(FIRST_CHECKIN_ID + backend.rows("checkinlog").size()))
                .put("eventid", eventId)
                .put("registrantid", registrant.optString("id"))
                .put("scancode", scanCode)
                .put("action", action)
                .put("ischeckin", "checkin".equals(action) ? "1" : "0")
                .put("parenttype", parentType)
                .put("parentid", parentId)
                .put("timestamp", timestamp.isEmpty() ? BackendServer.utcNow() : timestamp)
                .put("ctime", BackendServer.now())
                .put("isdeleted", "0");
        backend.put("checkinlog", row);
        return row;
    }

    /** The event's check-ins and check-outs that were not taken back, oldest first. */
    private List<JSONObject> checkins(String eventId) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject row : backend.rows("checkinlog", "eventid", eventId)) {
            if (!"1".equals(row.optString("isdeleted"))) {
                result.add(row);
            }
        }
        return result;
    }

    private List<JSONObject> ofParent(String parentType, String parentId) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject row : backend.rows("checkinlog", "parentid", parentId)) {
            if (parentType.equals(row.optString("parenttype")) && !"1".equals(row.optString("isdeleted"))) {
                result.add(row);
            }
        }
        return result;
    }

    /** The last row of each registrant at the parent. */
    private Map<String, JSONObject> lastActions(String parentType, String parentId) {
        Map<String, JSONObject> last = new LinkedHashMap<String, JSONObject>();
        for (JSONObject row : ofParent(parentType, parentId)) {
            last.put(row.optString("registrantid"), row);
        }
        return last;
    }

    private JSONObject lastAction(String registrantId, String parentType, String parentId) {
        return lastActions(parentType, parentId).get(registrantId);
    }
}
