/*
 * Stand-in paths of the event platform's API server for live polls (see BackendServer). They
 * answer from the seeded polls and count the votes they receive:
 *   votingpolls                 the event's polls with the columns the app syncs (id, eventid,
 *                               name, sortorder, isactive, visible, charttype, showresultsinapp,
 *                               showinpolloverviewinapp, allowmultiplesubmission,
 *                               scheduledfromtimestamp, scheduledtotimestamp, ...);
 *   votingpollquestions         their questions (id, votingpollid, name, sortorder);
 *   votingpollquestionoptions   the questions' options (id, votingpollquestionid, optiontype,
 *                               name, imageurl, color, sortorder);
 *   votingvotes                 one row a voter and question (votingpollid, questionid,
 *                               optionid, voter), from voting/answerpollquestion;
 *   accounts                    the logins; a voter with a login is shown among the participants
 *                               with the account's registrantid, firstname, name and imageurl.
 * A voter is the login, else the device ("udid").
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PollPaths {

    private final BackendServer backend;

    private PollPaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the voting paths to the server. */
    static void addTo(BackendServer backend) {
        PollPaths paths = new PollPaths(backend);
        backend.on("voting/listpolls", paths::listPolls);
        backend.on("voting/getpoll", paths::getPoll);
        backend.on("voting/answerpollquestion", paths::answer);
        backend.on("voting/votingpollresults", paths::results);
    }

    private static String voter(BackendServer.Request request) {
        String login = request.param("login");
        return login.isEmpty() || login.equals("null") ? request.param("udid") : login;
    }

    private static List<JSONObject> sorted(List<JSONObject> rows) {
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(BackendServer.number(a.optString("sortorder"), 0), BackendServer.number(b.optString("sortorder"), 0));
            }
        });
        return rows;
    }

    private List<JSONObject> questions(String pollId) {
        return sorted(backend.rows("votingpollquestions", "votingpollid", pollId));
    }

    private List<JSONObject> votes(String column, String value) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject vote : backend.rows("votingvotes", column, value)) {
            result.add(vote);
        }
        return result;
    }

    /** The questions of the poll the voter has answered. */
    private Set<String> answered(String pollId, String voter) {
        Set<String> result = new LinkedHashSet<String>();
        for (JSONObject vote : votes("votingpollid", pollId)) {
            if (voter.equals(vote.optString("voter"))) {
                result.add(vote.optString("questionid"));
            }
        }
        return result;
    }

    /**
     * A poll row as the app reads it, with how many took it ("pollcount"), who of them has a
     * login ("participants") and whether the caller answered all its questions.
     */
    private JSONObject poll(JSONObject row, String voter) throws JSONException {
        String pollId = row.optString("id");
        Set<String> voters = new LinkedHashSet<String>();
        for (JSONObject vote : votes("votingpollid", pollId)) {
            voters.add(vote.optString("voter"));
        }
        JSONArray participants = new JSONArray();
        for (String name : voters) {
            List<JSONObject> accounts = backend.rows("accounts", "login", name);
            if (!accounts.isEmpty()) {
                JSONObject account = accounts.get(0);
                participants.put(new JSONObject()
                        .put("participantid", account.optString("registrantid", name))
                        .put("firstname", account.optString("firstname"))
                        .put("name", account.optString("name"))
                        .put("imageurl", account.optString("imageurl"))
                        .put("votingpollid", pollId));
            }
        }
        boolean submitted = !questions(pollId).isEmpty() && answered(pollId, voter).size() >= questions(pollId).size();
        return new JSONObject(row.toString())
                .put("pollcount", String.valueOf(voters.size()))
                .put("participants", participants)
                .put("isvotesubmitted", submitted ? "1" : "0");
    }

    private JSONObject findPoll(String pollId) {
        List<JSONObject> rows = backend.rows("votingpolls", "id", pollId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Object listPolls(BackendServer.Request request) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : sorted(backend.rows("votingpolls", "eventid", request.param("eventid")))) {
            result.put(poll(row, voter(request)));
        }
        return BackendServer.ok(result);
    }

    /** One poll with its questions and options, each question marked when the caller answered it. */
    private Object getPoll(BackendServer.Request request) throws JSONException {
        JSONObject row = findPoll(request.param("pollid"));
        if (row == null) {
            return BackendServer.error(404, "No such poll");
        }
        Set<String> answered = answered(row.optString("id"), voter(request));
        JSONArray questions = new JSONArray();
        for (JSONObject question : questions(row.optString("id"))) {
            questions.put(new JSONObject(question.toString())
                    .put("isanswered", answered.contains(question.optString("id")) ? "1" : "0")
                    .put("isdeleted", "0")
                    .put("options", new JSONArray(sorted(backend.rows("votingpollquestionoptions", "votingpollquestionid", question.optString("id"))))));
        }
        return BackendServer.ok(new JSONObject().put("polldetails", poll(row, voter(request))).put("questiondata", questions));
    }

    /**
     * Counts the caller's choice of an option of the question. A poll that is not active, an
     * option of another question, or a second vote where the poll allows one submission only are
     * refused; allowed again, the new choice replaces the old one.
     */
    private Object answer(BackendServer.Request request) throws JSONException {
        JSONObject poll = findPoll(request.param("votingpollid"));
        String questionId = request.param("votingpollquestionid");
        String optionId = request.param("votingpollquestionanswerid");
        if (poll == null || backend.rows("votingpollquestions", "id", questionId).isEmpty()) {
            return BackendServer.error(404, "No such poll question");
        }
        if ("0".equals(poll.optString("isactive"))) {
            return BackendServer.error(400, "The poll is closed");
        }
        List<JSONObject> options = backend.rows("votingpollquestionoptions", "id", optionId);
        if (optionId.isEmpty() || options.isEmpty() || !questionId.equals(options.get(0).optString("votingpollquestionid"))) {
            return BackendServer.error(400, "No option chosen");
        }
        String voter = voter(request);
        String voteId = questionId + "_" + voter;
        if (!backend.rows("votingvotes", "id", voteId).isEmpty() && !"1".equals(poll.optString("allowmultiplesubmission"))) {
            return BackendServer.error(400, "Already voted");
        }
        backend.put("votingvotes", new JSONObject().put("id", voteId).put("votingpollid", poll.optString("id"))
                .put("questionid", questionId).put("optionid", optionId).put("voter", voter));
        return BackendServer.ok(new JSONObject().put("votingpollquestionid", questionId).put("votingpollquestionanswerid", optionId));
    }

    /** Each question of the poll with its votes, and each option's votes and share of them. */
    private Object results(BackendServer.Request request) throws JSONException {
        JSONObject poll = findPoll(request.param("votingpollid"));
        if (poll == null) {
            return BackendServer.error(404, "No such poll");
        }
        JSONArray result = new JSONArray();
        for (JSONObject question : questions(poll.optString("id"))) {
            List<JSONObject> votes = votes("questionid", question.optString("id"));
            JSONArray options = new JSONArray();
            for (JSONObject option : sorted(backend.rows("votingpollquestionoptions", "votingpollquestionid", question.optString("id")))) {
                int count = 0;
                for (JSONObject vote : votes) {
                    count += option.optString("id").equals(vote.optString("optionid")) ? 1 : 0;
                }
                double share = votes.isEmpty() ? 0 : Math.round(count * 1000.0 / votes.size()) / 10.0;
                String percentage = share == Math.floor(share) ? String.valueOf((int) share) : String.valueOf(share);
                options.put(new JSONObject(option.toString())
                        .put("answervotecount", String.valueOf(count))
                        .put("percentage", percentage + "%"));
            }
            result.put(new JSONObject(question.toString())
                    .put("questionvotecount", String.valueOf(votes.size()))
                    .put("options", options));
        }
        return BackendServer.ok(result);
    }
}
