/*
 * Stand-in paths of the event platform's API server for meeting requests (see BackendServer). A
 * request made with meeting/create is kept as a row of the "meetings" table, in the form that
 * meeting/get (AgendaPaths) answers and the agenda reads: name, description, location, meeting
 * "1", startdate and enddate ("yyyy-MM-dd HH:mm:ss"), starttime and endtime
 * ("HH:mm") and its "participants": the requester as "owner", "confirmed", and each invitee
 * ("invitees", attendee ids) as "attendee", "awaiting response", with their seeded "attendees" row.
 * meeting/confirm and meeting/decline set the answer of the user's participant row, a decline with
 * its "message" as "reason". The user of a call is the "attendeeid" of the seeded account of its
 * "login" parameter.
 */
package backend;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MeetingPaths {

    private final BackendServer backend;

    private MeetingPaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the meeting request paths to the server. */
    static void addTo(BackendServer backend) {
        MeetingPaths paths = new MeetingPaths(backend);
        backend.on("meeting/create", paths::create);
        backend.on("meeting/confirm", request -> paths.answer(request, "confirmed"));
        backend.on("meeting/decline", request -> paths.answer(request, "declined"));
    }

    /** The "attendeeid" of the seeded account of the "login" parameter, "" without one. */
    private String attendeeId(BackendServer.Request request) {
        List<JSONObject> accounts = backend.rows("accounts", "login", request.param("login"));
        return request.param("login").isEmpty() || accounts.isEmpty() ? "" : accounts.get(0).optString("attendeeid", "");
    }

    private JSONObject participant(String attendeeId, String role, String status) throws JSONException {
        JSONObject participant = new JSONObject()
                .put("attendeeid", attendeeId)
                .put("meetingrole", role)
                .put("meetingstatus", status)
                .put("mandatory", "0");
        List<JSONObject> attendees = backend.rows("attendees", "id", attendeeId);
        if (!attendees.isEmpty()) {
            participant.put("attendee", attendees.get(0));
        }
        return participant;
    }

    private Object create(BackendServer.Request request) throws JSONException {
        String owner = attendeeId(request);
        String start = request.param("starttime");
        String end = request.param("endtime");
        if (owner.isEmpty() || request.param("title").isEmpty() || request.param("invitees").isEmpty()
                || !start.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*") || !end.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*")) {
            return BackendServer.error(400, "Incomplete meeting request");
        }
        JSONArray participants = new JSONArray().put(participant(owner, "owner", "confirmed"));
        for (String invitee : request.param("invitees").split(",")) {
            if (!invitee.trim().isEmpty() && !invitee.trim().equals(owner)) {
                participants.put(participant(invitee.trim(), "attendee", "awaiting response"));
            }
        }
        int id = backend.rows("meetings").size() + 1;
        while (!backend.rows("meetings", "id", String.valueOf(id)).isEmpty()) {
            id++;
        }
        JSONObject meeting = new JSONObject()
                .put("id", String.valueOf(id))
                .put("eventid", request.param("eventid"))
                .put("name", request.param("title"))
                .put("description", request.param("message"))
                .put("location", request.param("location"))
                .put("meeting", "1")
                .put("startdate", start)
                .put("enddate", end)
                .put("starttime", start.substring(11, 16))
                .put("endtime", end.substring(11, 16))
                .put("participants", participants);
        backend.put("meetings", meeting);
        return BackendServer.ok(new JSONObject().put("id", meeting.getString("id")));
    }

    /** Sets the user's answer to the meeting of "meetingid". */
    private Object answer(BackendServer.Request request, String status) throws JSONException {
        List<JSONObject> meetings = backend.rows("meetings", "id", request.param("meetingid"));
        String user = attendeeId(request);
        JSONArray participants = meetings.isEmpty() ? null : meetings.get(0).optJSONArray("participants");
        for (int i = 0; participants != null && i < participants.length(); i++) {
            JSONObject participant = participants.getJSONObject(i);
            if (!user.isEmpty() && user.equals(participant.optString("attendeeid"))) {
                participant.put("meetingstatus", status);
                if (!request.param("message").isEmpty()) {
                    participant.put("reason", request.param("message"));
                }
                backend.put("meetings", meetings.get(0));
                return BackendServer.ok(new JSONObject().put("id", request.param("meetingid")).put("meetingstatus", status));
            }
        }
        return BackendServer.error(404, "No such meeting request for the user");
    }
}
