/*
 * Stand-in paths of the event platform's API server for chat and the messages module (see
 * BackendServer). They answer from the seeded tables and keep what the app creates:
 *   registrant      the registrants (id, eventid, firstname, name, company, imageurl, external_id,
 *                   visibleinchat, isdeleted, pubnubchannelid);
 *   conversations   the conversations (id, eventid, name, pubnubchannelid, fromorganizer,
 *                   is_session_conversation) with the registrant ids of their "participants"
 *                   (none for an event-wide one, such as the messagingsettings conversation);
 *   usermessages    the messages of the messages module (id, userid, eventid, title,
 *                   description, moduletypeid, timestamp, timestampcreated, meetingconfirmed,
 *                   name, senderusername).
 * conversation/get answers the conversations of the event a registrant takes part in, each with
 * its participants as registrant rows marked "joined"; conversation/add starts one (a one-on-one
 * conversation of the same two registrants is reused); registrant/searchChat finds the event's
 * registrants shown in chat; message/get answers a user's messages of the event (or of no event)
 * newer than "lastsynctimestamp", oldest first. The user of a call is the "userid" of the seeded
 * account of its "login" parameter.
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

final class ChatPaths {

    private final BackendServer backend;

    private ChatPaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the chat and message paths to the server. */
    static void addTo(BackendServer backend) {
        ChatPaths paths = new ChatPaths(backend);
        backend.on("conversation/get", paths::getConversations);
        backend.on("conversation/add", paths::addConversation);
        backend.on("registrant/searchChat", paths::searchChat);
        backend.on("message/get", paths::getMessages);
    }

    /** The "userid" of the seeded account of the "login" parameter, "" without one. */
    private String userId(BackendServer.Request request) {
        List<JSONObject> accounts = backend.rows("accounts", "login", request.param("login"));
        return request.param("login").isEmpty() || accounts.isEmpty() ? "" : accounts.get(0).optString("userid", "");
    }

    private JSONObject registrant(String id) {
        List<JSONObject> rows = backend.rows("registrant", "id", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<String> participants(JSONObject conversation) {
        List<String> ids = new ArrayList<String>();
        JSONArray participants = conversation.optJSONArray("participants");
        for (int i = 0; participants != null && i < participants.length(); i++) {
            ids.add(participants.optString(i));
        }
        return ids;
    }

    /** The conversation as the app reads it: its participants as registrant rows, "joined". */
    private JSONObject answer(JSONObject conversation) throws JSONException {
        JSONObject result = new JSONObject(conversation.toString());
        JSONArray participants = new JSONArray();
        for (String id : participants(conversation)) {
            JSONObject registrant = registrant(id);
            JSONObject participant = registrant == null ? new JSONObject().put("id", id) : new JSONObject(registrant.toString());
            participants.put(participant.put("status", "joined"));
        }
        return result.put("participants", participants);
    }

    private Object getConversations(BackendServer.Request request) throws JSONException {
        String registrantId = request.param("registrantid").isEmpty() ? userId(request) : request.param("registrantid");
        JSONArray result = new JSONArray();
        for (JSONObject conversation : backend.rows("conversations", "eventid", request.param("eventid"))) {
            if (participants(conversation).isEmpty() || participants(conversation).contains(registrantId)) {
                result.put(answer(conversation));
            }
        }
        return BackendServer.ok(result);
    }

    /**
     * Starts a conversation of the user and the "registrants" ([12,34]; external ids with exid=1)
     * on the proposed channel, named by "name" for a group.
     */
    private Object addConversation(BackendServer.Request request) throws JSONException {
        String eventId = request.param("eventid");
        List<String> members = new ArrayList<String>();
        String user = userId(request);
        if (!user.isEmpty()) {
            members.add(user);
        }
        JSONArray registrants = new JSONArray(request.param("registrants").isEmpty() ? "[]" : request.param("registrants"));
        for (int i = 0; i < registrants.length(); i++) {
            String id = registrants.optString(i);
            if ("1".equals(request.param("exid"))) {
                List<JSONObject> rows = backend.rows("registrant", "external_id", id);
                id = rows.isEmpty() ? null : rows.get(0).optString("id");
            }
            JSONObject registrant = id == null ? null : registrant(id);
            if (registrant == null || "0".equals(registrant.optString("visibleinchat", "1"))) {
                return BackendServer.error(400, "The registrant can't be reached in chat");
            }
            if (!members.contains(id)) {
                members.add(id);
            }
        }
        if (members.size() < 2) {
            return BackendServer.error(400, "A conversation needs another registrant");
        }
        String name = request.param("name");
        if (name.isEmpty() && members.size() == 2) {
            for (JSONObject conversation : backend.rows("conversations", "eventid", eventId)) {
                List<String> ids = participants(conversation);
                if (conversation.optString("name").isEmpty() && ids.size() == 2 && ids.containsAll(members)) {
                    return BackendServer.ok(answer(conversation));
                }
            }
        }
        int id = backend.rows("conversations").size() + 1;
        while (!backend.rows("conversations", "id", String.valueOf(id)).isEmpty()) {
            id++;
        }
        JSONObject conversation = new JSONObject()
                .put("id", id)
                .put("eventid", eventId)
                .put("name", name)
                .put("pubnubchannelid", request.param("pubnubchannelid"))
                .put("fromorganizer", "0")
                .put("is_session_conversation", "0")
                .put("participants", new JSONArray(members));
        backend.put("conversations", conversation);
        return BackendServer.ok(answer(conversation));
    }

    /** The event's registrants shown in chat whose name holds the "search" text. */
    private Object searchChat(BackendServer.Request request) throws JSONException {
        String search = request.param("search").toLowerCase(Locale.ENGLISH);
        JSONArray result = new JSONArray();
        for (JSONObject registrant : backend.rows("registrant", "eventid", request.param("eventid"))) {
            String name = (registrant.optString("firstname") + " " + registrant.optString("name")).toLowerCase(Locale.ENGLISH);
            if (name.contains(search) && !"0".equals(registrant.optString("visibleinchat", "1"))
                    && !"1".equals(registrant.optString("isdeleted", "0"))) {
                result.put(registrant);
            }
        }
        return BackendServer.ok(new JSONObject().put("registrants", result));
    }

    private Object getMessages(BackendServer.Request request) throws JSONException {
        String user = userId(request).isEmpty() ? request.param("userid") : userId(request);
        double since = number(request.param("lastsynctimestamp"));
        List<JSONObject> messages = new ArrayList<JSONObject>();
        for (JSONObject message : backend.rows("usermessages", "userid", user)) {
            String eventId = message.optString("eventid");
            if ((eventId.isEmpty() || eventId.equals(request.param("eventid"))) && number(message.optString("timestamp")) > since) {
                messages.add(message);
            }
        }
        Collections.sort(messages, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(number(a.optString("timestamp")), number(b.optString("timestamp")));
            }
        });
        return BackendServer.ok(new JSONObject().put("messages", new JSONArray(messages)));
    }

    private static double number(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
