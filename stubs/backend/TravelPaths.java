/*
 * Stand-in path of the event platform's API server for travel details (see BackendServer). It
 * answers from the seeded "traveldetails" rows (id, eventid, registrantid, traveltype "hotel",
 * "flight" or other, name, checkinfromdatetime, checkouttodatetime, flighttype, flightorigin,
 * flightdestination, arrivaldatetime, departuredatetime, airline, flightnumber, description,
 * sortorder, isdeleted): traveldetail/get answers the rows of the "registrantid" in the "eventid".
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TravelPaths {

    private final BackendServer backend;

    private TravelPaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the travel detail path to the server. */
    static void addTo(BackendServer backend) {
        TravelPaths paths = new TravelPaths(backend);
        backend.on("traveldetail/get", paths::get);
    }

    private Object get(BackendServer.Request request) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : backend.rows("traveldetails", "registrantid", request.param("registrantid"))) {
            if (request.param("eventid").isEmpty() || request.param("eventid").equals(row.optString("eventid"))) {
                result.put(row);
            }
        }
        return BackendServer.ok(result);
    }
}
