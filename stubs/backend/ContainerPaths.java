/*
 * Stand-in paths of the container app's global service and of the API server for access codes
 * (see BackendServer). They answer from the seeded "appcontainer" rows (id, accesscode, tcappid,
 * tceventid, environment, initialbrandscreen, and email, the address the code was sent to):
 * containerapps answers the rows of the "accesscode" parameter (matched without case, answered
 * under the code as asked), or [null] when no row has that code; accesscode/lost answers
 * httpstatus 200 when a row was sent to the "email" given, 400 with "Parameter not set" without
 * an e-mail, and 400 with the not-found message otherwise.
 * app/get, which the container app calls for each app of a code, answers the app's rows of "app",
 * "events", "venues", "languages" and "notaccessibleevents" (a row counts when its appid is the
 * app's, or its eventid one of the app's events); with a "login" that no seeded account has, or
 * with none for an app whose "permissions" is not "public", it answers the "Incorrect login" error.
 */
package backend;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ContainerPaths {

    private final BackendServer backend;

    private ContainerPaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the access code paths to the server. */
    static void addTo(BackendServer backend) {
        ContainerPaths paths = new ContainerPaths(backend);
        backend.on("containerapps", paths::containerApps);
        backend.on("accesscode/lost", paths::lostCode);
        backend.on("app/get", paths::appInfo);
    }

    private Object containerApps(BackendServer.Request request) throws JSONException {
        JSONArray result = new JSONArray();
        String code = request.param("accesscode");
        for (JSONObject row : backend.rows("appcontainer")) {
            if (!code.isEmpty() && code.equalsIgnoreCase(row.optString("accesscode"))) {
                // under the code as asked, which the app looks its saved row up by
                result.put(new JSONObject(row.toString()).put("accesscode", code));
            }
        }
        // the app reads a single null entry as "no app has this code"
        return BackendServer.ok(result.length() == 0 ? new JSONArray().put(JSONObject.NULL) : result);
    }

    private Object appInfo(BackendServer.Request request) throws JSONException {
        String appId = request.param("appid");
        String login = request.param("login").equals("null") ? "" : request.param("login");
        List<JSONObject> apps = backend.rows("app", "id", appId);
        boolean open = !apps.isEmpty() && apps.get(0).optString("permissions", "public").equals("public");
        if (login.isEmpty() ? !open : backend.rows("accounts", "login", login).isEmpty()) {
            return BackendServer.error(400, "Incorrect login");
        }
        Set<String> eventIds = new HashSet<String>();
        JSONObject data = new JSONObject().put("app", new JSONArray(apps))
                .put("events", new JSONArray(backend.rows("events", "appid", appId)));
        for (JSONObject event : backend.rows("events", "appid", appId)) {
            eventIds.add(event.optString("id"));
        }
        for (String table : new String[] {"venues", "languages", "notaccessibleevents"}) {
            JSONArray rows = new JSONArray();
            for (JSONObject row : backend.rows(table)) {
                if (appId.equals(row.optString("appid")) || eventIds.contains(row.optString("eventid"))) {
                    rows.put(row);
                }
            }
            data.put(table, rows);
        }
        return BackendServer.ok(data);
    }

    private Object lostCode(BackendServer.Request request) throws JSONException {
        String email = request.param("email").trim();
        if (email.isEmpty()) {
            return new JSONObject().put("httpstatus", "400").put("error", "Parameter not set");
        }
        for (JSONObject row : backend.rows("appcontainer")) {
            if (email.equalsIgnoreCase(row.optString("email"))) {
                return new JSONObject().put("httpstatus", "200");
            }
        }
        return new JSONObject().put("httpstatus", "400")
                .put("error", "No events with accesscode for this e-mail address found.");
    }
}
