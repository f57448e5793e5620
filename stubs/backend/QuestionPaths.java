/*
 * Stand-in paths of the event platform's API server for ask-a-question (see BackendServer). They
 * keep the questions asked and the votes on them, and answer from them:
 *   questions         one row a question (id, eventid, sessionid, speakerid, registrantid,
 *                     askedbyname, askedbycompany, description, anonymous, status, answer,
 *                     answeredtimestamp, isanswered, showonexternalscreen, isdeleted,
 *                     timestampcreated), asked through question/add or seeded;
 *   questionvotes     one row a voter and question (questionid, voter, vote "like"/"dislike");
 *   questionsettings  the event's settings as the app syncs them: "moderation" none leaves a new
 *                     question approved, onestep or twostep makes it pending;
 *   registrant        the registrants question/get describes with each page; the first entry of
 *                     a registrant's "reg_roles" array (the form the app downloads) is their role.
 * A voter is the "registrant" parameter, else the login, else the device ("udid").
 * question/get answers pending and denied questions only to moderators and to the registrant
 * who asked them (the "registrant" parameter, else the login's account).
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class QuestionPaths {

    private final BackendServer backend;

    private QuestionPaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the question paths to the server. */
    static void addTo(BackendServer backend) {
        QuestionPaths paths = new QuestionPaths(backend);
        backend.on("question/add", paths::add);
        backend.on("question/get", paths::get);
        backend.on("question/addlike", request -> paths.vote(request, "like", true));
        backend.on("question/removelike", request -> paths.vote(request, "like", false));
        backend.on("question/adddislike", request -> paths.vote(request, "dislike", true));
        backend.on("question/removedislike", request -> paths.vote(request, "dislike", false));
        backend.on("question/approve", request -> paths.status(request, "approved"));
        backend.on("question/deny", request -> paths.status(request, "denied"));
        backend.on("question/sendtospeaker", request -> paths.status(request, "senttospeaker"));
        backend.on("question/pullbackfromspeaker", request -> paths.status(request, "pending"));
        backend.on("question/markanswered", request -> paths.answered(request, "1"));
        backend.on("question/markunanswered", request -> paths.answered(request, "0"));
        backend.on("question/answer", paths::answer);
        backend.on("question/showonexternalscreen", request -> paths.externalScreen(request, "1"));
        backend.on("question/removedfromexternalscreen", request -> paths.externalScreen(request, "0"));
        backend.on("question/delete", paths::delete);
    }

    private static String voter(BackendServer.Request request) {
        if (!request.param("registrant").isEmpty()) {
            return request.param("registrant");
        }
        String login = request.param("login");
        return login.isEmpty() || login.equals("null") ? request.param("udid") : login;
    }

    /** The answer the app reads as success: status 200, an empty error and the data. */
    private static JSONObject ok(Object data) throws JSONException {
        return BackendServer.ok(data).put("error", "");
    }

    private JSONObject find(String questionId) {
        List<JSONObject> rows = backend.rows("questions", "id", questionId);
        return rows.isEmpty() || "1".equals(rows.get(0).optString("isdeleted")) ? null : rows.get(0);
    }

    /** Stores a question of a session or to a speaker; its text is required. */
    private Object add(BackendServer.Request request) throws JSONException {
        if (request.param("description").trim().isEmpty()) {
            return BackendServer.error(400, "The question is empty");
        }
        if (request.param("sessionid").isEmpty() && request.param("speakerid").isEmpty()) {
            return BackendServer.error(400, "No session or speaker");
        }
        List<JSONObject> settings = backend.rows("questionsettings", "eventid", request.param("eventid"));
        String moderation = settings.isEmpty() ? "none" : settings.get(0).optString("moderation", "none");
        int lastId = 0;
        for (JSONObject stored : backend.rows("questions")) {
            lastId = Math.max(lastId, BackendServer.number(stored.optString("id"), 0));
        }
        String questionId = String.valueOf(lastId + 1);
        JSONObject row = new JSONObject()
                .put("id", questionId)
                .put("eventid", request.param("eventid"))
                .put("sessionid", request.param("sessionid"))
                .put("speakerid", request.param("speakerid"))
                .put("registrantid", request.param("registrant"))
                .put("askedbyname", request.param("askbyname"))
                .put("askedbycompany", request.param("askbycompany"))
                .put("description", request.param("description"))
                .put("anonymous", "1".equals(request.param("anonymous")) ? "1" : "0")
                .put("status", "none".equals(moderation) || moderation.isEmpty() ? "approved" : "pending")
                .put("answer", "")
                .put("answeredtimestamp", "")
                .put("isanswered", "0")
                .put("showonexternalscreen", "0")
                .put("isdeleted", "0")
                .put("timestampcreated", BackendServer.utcNow());
        backend.put("questions", row);
        return ok(new JSONObject().put("questionid", questionId));
    }

    /**
     * One question ("qId"), or the questions of a session or speaker, newest first ("recent") or
     * most liked first ("popular"), one page of "limit" from "offset", with the registrants who
     * asked them.
     */
    private Object get(BackendServer.Request request) throws JSONException {
        String viewer = request.param("registrant");
        JSONObject account = backend.account(request);
        if (viewer.isEmpty() && account != null) {
            viewer = account.optString("userregistrantid");
        }
        List<JSONObject> viewers = backend.rows("registrant", "id", viewer);
        JSONArray roles = viewers.isEmpty() ? null : viewers.get(0).optJSONArray("reg_roles");
        boolean moderator = !viewer.isEmpty() && roles != null && "moderator".equalsIgnoreCase(roles.optString(0).trim());
        List<JSONObject> questions = new ArrayList<JSONObject>();
        for (JSONObject row : backend.rows("questions", "eventid", request.param("eventid"))) {
            boolean wanted = !request.param("qId").isEmpty() ? request.param("qId").equals(row.optString("id"))
                    : !request.param("sessionid").isEmpty() ? request.param("sessionid").equals(row.optString("sessionid"))
                    : request.param("speakerid").equals(row.optString("speakerid"));
            if (wanted && !"1".equals(row.optString("isdeleted")) && (moderator || shown(row, viewer))) {
                questions.add(row);
            }
        }
        final boolean popular = "popular".equals(request.param("viewtype"));
        Collections.sort(questions, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                if (popular) {
                    int likes = count(b, "like") - count(a, "like");
                    if (likes != 0) {
                        return likes;
                    }
                }
                return b.optString("timestampcreated").compareTo(a.optString("timestampcreated"));
            }
        });
        int offset = BackendServer.number(request.param("offset"), 0);
        int limit = BackendServer.number(request.param("limit"), questions.size());
        String voter = voter(request);
        JSONArray page = new JSONArray();
        JSONObject registrants = new JSONObject();
        for (int i = offset; i < questions.size() && i < offset + limit; i++) {
            JSONObject row = questions.get(i);
            page.put(describe(row, voter));
            String registrantId = row.optString("registrantid");
            List<JSONObject> registrant = backend.rows("registrant", "id", registrantId);
            if (!registrantId.isEmpty() && !registrant.isEmpty()) {
                JSONObject person = registrant.get(0);
                registrants.put(registrantId, new JSONObject()
                        .put("registrant_id", registrantId)
                        .put("registrant_eventid", person.optString("eventid"))
                        .put("registrant_name", person.optString("name"))
                        .put("registrant_firstname", person.optString("firstname"))
                        .put("registrant_company", person.optString("company"))
                        .put("registrant_imageurl", person.optString("imageurl"))
                        .put("registrant_email", person.optString("email"))
                        .put("registrant_scancode", person.optString("scancode"))
                        .put("registrant_external_id", person.optString("external_id")));
            }
        }
        return ok(new JSONObject().put("question", page).put("registrant", registrants));
    }

    /** Whether a viewer who is no moderator gets the question: any but a pending or denied one, and their own. */
    private static boolean shown(JSONObject question, String viewer) {
        String status = question.optString("status");
        return !("pending".equals(status) || "denied".equals(status))
                || (!viewer.isEmpty() && viewer.equals(question.optString("registrantid")));
    }

    /** A question the way question/get sends it, with the votes and the caller's own vote. */
    private JSONObject describe(JSONObject row, String voter) throws JSONException {
        String vote = "";
        for (JSONObject stored : backend.rows("questionvotes", "questionid", row.optString("id"))) {
            if (voter.equals(stored.optString("voter"))) {
                vote = stored.optString("vote");
            }
        }
        return new JSONObject()
                .put("question_questionid", row.optString("id"))
                .put("question_eventid", row.optString("eventid"))
                .put("question_registrantid", row.optString("registrantid"))
                .put("question_askedbyname", row.optString("askedbyname"))
                .put("question_askedbycompany", row.optString("askedbycompany"))
                .put("question_description", row.optString("description"))
                .put("question_answer", row.optString("answer"))
                .put("question_answeredtimestamp", row.optString("answeredtimestamp"))
                .put("question_questionstatus", row.optString("status"))
                .put("question_sessionid", row.optString("sessionid"))
                .put("question_speakerid", row.optString("speakerid"))
                .put("question_sortorder", row.optString("sortorder", "0"))
                .put("question_anonymous", row.optString("anonymous", "0"))
                .put("question_showonexternalscreen", row.optString("showonexternalscreen", "0"))
                .put("question_isanswered", row.optString("isanswered", "0"))
                .put("question_timestampcreated", row.optString("timestampcreated"))
                .put("question_isdeleted", row.optString("isdeleted", "0"))
                .put("registrant_id", row.optString("registrantid"))
                .put("like_count", String.valueOf(count(row, "like")))
                .put("dislike_count", String.valueOf(count(row, "dislike")))
                .put("like_dislike", vote);
    }

    private int count(JSONObject question, String vote) {
        int count = 0;
        for (JSONObject stored : backend.rows("questionvotes", "questionid", question.optString("id"))) {
            if (vote.equals(stored.optString("vote"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets or clears the caller's like or dislike; a vote replaces the caller's other vote. Only
     * an unanswered question takes votes.
     */
    private Object vote(BackendServer.Request request, String vote, boolean add) throws JSONException {
        JSONObject row = find(request.param("questionid"));
        if (row == null) {
            return BackendServer.error(404, "No such question");
        }
        if ("1".equals(row.optString("isanswered"))) {
            return BackendServer.error(400, "The question is answered");
        }
        String voter = voter(request);
        String voteId = row.optString("id") + "_" + voter;
        List<JSONObject> current = backend.rows("questionvotes", "id", voteId);
        String now = current.isEmpty() ? "" : current.get(0).optString("vote");
        if (add || vote.equals(now)) {
            backend.put("questionvotes", new JSONObject().put("id", voteId).put("questionid", add ? row.optString("id") : "")
                    .put("voter", voter).put("vote", add ? vote : ""));
        }
        return ok(new JSONObject()
                .put("questionid", row.optString("id"))
                .put("registrant", voter)
                .put("likecount", String.valueOf(count(row, "like")))
                .put("dislikecount", String.valueOf(count(row, "dislike"))));
    }

    /** A moderator's decision: approved, denied, sent to the speaker or pulled back (pending). */
    private Object status(BackendServer.Request request, String status) throws JSONException {
        JSONObject row = find(request.param("questionid"));
        if (row == null) {
            return BackendServer.error(404, "No such question");
        }
        row.put("status", status);
        return ok(new JSONObject().put("questionid", row.optString("id")).put("questionstatus", status));
    }

    private Object answered(BackendServer.Request request, String answered) throws JSONException {
        JSONObject row = find(request.param("questionid"));
        if (row == null) {
            return BackendServer.error(404, "No such question");
        }
        row.put("isanswered", answered);
        return ok(new JSONObject().put("questionid", row.optString("id")).put("isanswered", answered));
    }

    /**
     * The speaker's answer marks the question answered. The app reads the answer and its time from
     * the top level of the reply, and the answered flag from "data".
     */
    private Object answer(BackendServer.Request request) throws JSONException {
        JSONObject row = find(request.param("questionid"));
        if (row == null) {
            return BackendServer.error(404, "No such question");
        }
        if (request.param("answer").trim().isEmpty()) {
            return BackendServer.error(400, "The answer is empty");
        }
        row.put("answer", request.param("answer")).put("isanswered", "1").put("answeredtimestamp", BackendServer.utcNow());
        return ok(new JSONObject().put("questionid", row.optString("id")).put("isanswered", "1"))
                .put("answer", row.optString("answer"))
                .put("answeredtimestamp", row.optString("answeredtimestamp"));
    }

    private Object externalScreen(BackendServer.Request request, String shown) throws JSONException {
        JSONObject row = find(request.param("questionid"));
        if (row == null) {
            return BackendServer.error(404, "No such question");
        }
        row.put("showonexternalscreen", shown);
        return ok(new JSONObject().put("questionid", row.optString("id")));
    }

    private Object delete(BackendServer.Request request) throws JSONException {
        JSONObject row = find(request.param("questionid"));
        if (row == null) {
            return BackendServer.error(404, "No such question");
        }
        row.put("isdeleted", "1");
        return ok(new JSONObject().put("questionid", row.optString("id")));
    }
}
