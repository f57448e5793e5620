/*
 * Runs the ask-a-question operations on a background thread. doInBackground picks a handler by the
 * integer operation type in the input. Each handler either posts the request's name/value pairs to
 * a question/... endpoint through ApiClient or runs SQL against the local database. Remote
 * handlers read the response with readJson and accept it only when status is "200" and error is
 * empty; they then copy the returned fields into the local question table and return a DataRecord
 * describing the change. fetchQuestions also clears and refills question rows for a session or
 * speaker and upserts the registrants sent with them. Results are plain Objects, so callers must
 * tell apart null (no stream or unreadable JSON), a String (the API error text) and a record, list
 * or request object.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.EventManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so each call depends only on its input, the server response and the database
 * reached through DatabaseHelper's static methods.
 */
public class QuestionRequestHandler implements BackgroundOperation {

    /**
     * The context argument is neither stored nor used; all network and database work goes through
     * static ApiClient and DatabaseHelper calls.
     */
    public QuestionRequestHandler(Context context) {

    }

    /**
     * Return type depends on the branch taken: a QuestionRequestObject for the fetch codes, a List
     * of DataRecord for the local query codes, a JSONObject for adding a question, a DataRecord
     * for the other remote codes, a String when the API reports an error, and null for unknown
     * codes or a failed read.
     */
    @Override
    public Object doInBackground(AsyncInputOperations input) {

        // The payload is cast before the switch, so every input, even one whose code falls through
        // to null, must carry a QuestionRequestObject (or null) payload, or a ClassCastException
        // is thrown here.
        QuestionRequestObject requestObject = (QuestionRequestObject) input.getPayload();

        switch (input.getOperationType()) {
            // Both fetch codes share one path and receive the whole input rather than the cast
            // payload; fetchQuestions casts the payload again itself.
            case 10003:
            case 10033:
                return fetchQuestions(input);

            case 10001:
                return addQuestion(requestObject);
            case 10002:
                return queryQuestionsIfEnabled(requestObject);
            case 10004:
                return addLike(requestObject);
            case 10005:
                return removeLike(requestObject);
            case 10006:
                return addDislike(requestObject);
            case 10007:
                return removeDislike(requestObject);
            case 10008:
                return markAnswered(requestObject);
            case 10009:
                return approveQuestion(requestObject);
            case 10010:
                return denyQuestion(requestObject);
            case 10011:
                return sendToSpeaker(requestObject);
            case 10012:
                return showOnExternalScreen(requestObject);
            case 10013:
                return deleteQuestion(requestObject);
            case 10016:
                return removeFromExternalScreen(requestObject);
            // Matching is by exact int value, so callers must send these six-digit codes exactly
            // as written here for the local query, answer, unanswer and pull-back operations to
            // run.
            case 100015:
                return queryQuestions(requestObject);
            case 100014:
                return answerQuestion(requestObject);
            case 100017:
                return markUnanswered(requestObject);
            case 100018:
                return pullFromSpeaker(requestObject);
        }
        // A code not listed above yields null, the same result as a failed network read, so the
        // result alone does not show which of the two happened.
        return null;
    }

    /**
     * Reads the whole stream as UTF-8 text and parses it as one JSON object. Returns null on any
     * read error or when the text is not a valid JSON object, for example an empty body or a
     * top-level array. Every remote handler checks for this null before reading status and error.
     */
    private JSONObject readJson(InputStream inputStream) {
        String jsonString = "";
        JSONObject jsonObject = null;
        BufferedReader br = null;
        try {
            // StandardCharsets exists only from API 19 upward, which is the first level above
            // JELLY_BEAN_MR2; older devices look up the same UTF-8 charset by name instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            } else {
                br = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            }
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line breaks and nothing adds them back, so a body spread over
            // several lines is parsed as one line. JSON allows whitespace between tokens but does
            // not need it, so the parsed value is unchanged.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            jsonString = sb.toString();
            jsonObject = new JSONObject(jsonString);
        } catch (IOException | JSONException e) {
            // Read failures and malformed JSON are only logged here; the caller sees them as a
            // null result.
            AppConfig.DebugLog.log(e.getMessage());
            return null;
        }
        return jsonObject;
    }


    /**
     * Posts the pairs to question/add and returns the parsed response unchanged. It checks neither
     * status nor error and does not touch the database, so the caller must inspect the JSONObject
     * itself; null means there was no stream or the JSON could not be read.
     */
    private Object addQuestion(QuestionRequestObject inputResult) {
        // The list given to ApiClient is a new ArrayList built from getPairs(), together with the
        // request's anonymous flag.
        InputStream inputStream = ApiClient.postStream("question/add", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
        }
        return jsonObject;
    }

    /**
     * Runs the SQL carried in the request against the local database, unless the current event's
     * settings turn asking off. It always returns a list, which is empty when asking is off or no
     * row matches.
     */
    private Object queryQuestionsIfEnabled(QuestionRequestObject inputResult) {
        List<DataRecord> questions = new ArrayList<DataRecord>();
        // Used when the settings row lacks the column, so a missing setting leaves asking enabled.
        String DEFAULT = "0";
        // Reads the first questionsettings row whose eventid equals the current event from
        // EventManager, and only its disableaskaquestionforspeakers value.
        String disableAskAQuestionForSpeaker = DatabaseHelper.getFirstRow("questionsettings", "eventid", EventManager.getInstance().getEventId()).getTextOrDefault("disableaskaquestionforspeakers", DEFAULT);
        // "1" disables asking questions for speakers
        if (disableAskAQuestionForSpeaker.equals("1")){
            // Returns an empty list rather than null, so callers can iterate without a null check.
            return questions;
        } else {
            // Here getQuestionText holds a full SQL statement, run as written with no bind
            // arguments.
            Cursor mCur = DatabaseHelper.getDatabase().rawQuery(inputResult.getQuestionText(), null);
            if (mCur != null) {
                // On a fresh cursor, the first moveToNext moves to the first row; if it returns
                // false the query matched nothing and the list stays empty.
                if (mCur.moveToNext()) {
                    do {
                        DataRecord record = new DataRecord(mCur);
                        questions.add(record);
                    }
                    while (mCur.moveToNext());
                }
                // Each row is turned into a DataRecord while the cursor is open, and the cursor is
                // closed after the last row.
                mCur.close();
            }
            return questions;
        }


    }

    /**
     * Fetches one page of questions for a session or speaker from question/get. On the first page
     * it first deletes the matching local rows. Then it saves each returned question and
     * registrant locally and returns the request object with the parsed list attached. It returns
     * null for no stream or bad JSON, and the API error string when status or error say the call
     * failed.
     */
    private Object fetchQuestions(AsyncInputOperations input) {


        List<DataRecord> questions = new ArrayList<DataRecord>();

        JSONObject inputJSon = null;
        QuestionRequestObject requestObject = (QuestionRequestObject) input.getPayload();
        // The same pairs that are sent to the server are scanned below for sessionid, speakerid
        // and offset, so they drive both the request and the local cleanup.
        InputStream inputStream = ApiClient.postStream("question/get", new ArrayList<>(requestObject.getPairs()), requestObject.isAnonymous());


        if (inputStream != null) {
            inputJSon = readJson(inputStream);


            // Unreadable JSON ends the call before any local rows are deleted.
            if (inputJSon == null)
                return null;


            String sessionId = "";
            String speakerId = "";
            String offset = "";
            // Names are matched ignoring case. A pair that is absent leaves its variable as the
            // empty string.
            for (ParcelableNameValuePair nameValuePair : requestObject.getPairs()) {
                if (nameValuePair.getName().equalsIgnoreCase("sessionid")) {
                    sessionId = nameValuePair.getValue();
                }
                if (nameValuePair.getName().equalsIgnoreCase("speakerid")) {
                    speakerId = nameValuePair.getValue();
                }
                if (nameValuePair.getName().equalsIgnoreCase("offset")) {
                    offset = nameValuePair.getValue();
                    // The loop stops at offset, so sessionid or speakerid pairs placed after it
                    // are not seen. For example, pairs [offset=0, sessionid=S] leave sessionId
                    // empty and send cleanup down the speaker branch.
                    break;
                }
            }

            // Only the exact text "0" starts a fresh load. In that case local rows are removed
            // before the status check, so they are gone even when the server then reports an
            // error.
            if (offset.equalsIgnoreCase("0")) {
                // A session id wins over a speaker id. When both are empty, deleteRows is called
                // with an empty speaker id.
                if (sessionId.length() > 0) {
                    try {
                        DatabaseHelper.deleteRows("question", "question_sessionid", sessionId);
                    } catch (Exception e) {
                        AppConfig.DebugLog.log("Ask a question remove session id ", e.getMessage());
                    }
                } else {
                    try {
                        DatabaseHelper.deleteRows("question", "question_speakerid", speakerId);
                    } catch (Exception e) {
                        AppConfig.DebugLog.log("Ask a question remove speaker id ", e.getMessage());
                    }
                }
            }

            // optString returns "" for a missing key, so a response without an error field counts
            // as having no error.
            String apiStatus = inputJSon.optString("status");
            String apiError = inputJSon.optString("error");

            // Success needs status "200", compared ignoring case, and an empty error; any other
            // combination takes the error branch.
            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {

                JSONObject dataObject = null;
                try {
                    // When data is missing this is null, and the next line throws a
                    // NullPointerException. The catch below absorbs it and leaves questions as the
                    // empty list.
                    dataObject = inputJSon.optJSONObject("data");
                    JSONArray questionObjectArray = dataObject.getJSONArray("question");
                    // questions is assigned before registrants are read, so if the registrant
                    // object is missing, the parsed list is still attached and its rows are
                    // already saved.
                    questions = parseQuestions(questionObjectArray);
                    JSONObject registrantObject = dataObject.getJSONObject("registrant");
                    upsertRegistrants(registrantObject);
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing getQuestion api  data " + e.getMessage());
                }
                // The caller gets its own request object back with the list as its attachment, so
                // it can tell which session, speaker and offset the page belongs to.
                requestObject.setAttachment(questions);
                return requestObject;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code  get question api status: " + apiStatus + "error: " + apiError);
                // May be the empty string when status is not "200" and the response has no error
                // field.
                return apiError;
            }

        }
        return null;
    }

    /**
     * Upserts each registrant in the response into the registrant table, keyed by registrant_id.
     * Each entry is handled in its own try, so one malformed entry is logged and skipped while the
     * rest are still written.
     */
    private void upsertRegistrants(JSONObject registrantObject) {

        // Only the values under each key are used; the key itself is not stored, and the row id
        // comes from the registrant_id field inside the value.
        Iterator<String> keys = registrantObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // A value that is not a JSON object throws a ClassCastException here, which the
                // catch below turns into a log line for that key only.
                JSONObject object = (JSONObject) registrantObject.get(key);

                ContentValues values = new ContentValues();

                // optString yields "" for absent fields, so an update overwrites existing columns
                // with empty strings when the server leaves a field out.
                values.put("id", object.optString("registrant_id"));
                values.put("external_id", object.optString("registrant_external_id"));
                values.put("eventid", object.optString("registrant_eventid"));
                values.put("scancode", object.optString("registrant_scancode"));
                values.put("name", object.optString("registrant_name"));
                values.put("firstname", object.optString("registrant_firstname"));
                values.put("imageurl", object.optString("registrant_imageurl"));
                values.put("email", object.optString("registrant_email"));
                values.put("company", object.optString("registrant_company"));
                // Reads the stored row with the same id to choose between update and insert.
                DataRecord registrantRecord = DatabaseHelper.getFirstRow("registrant", "id", object.optString("registrant_id"));

                // When the lookup finds no row, the record has no id value, and a new row is
                // inserted instead.
                if (registrantRecord.hasValue("id")) {
                    DatabaseHelper.updateWhereArgs("registrant", values, "id=?", new String[]{object.optString("registrant_id")});
                } else {
                    DatabaseHelper.insertRow("registrant", values);
                }

            } catch (Exception e) {
                AppConfig.DebugLog.log("Ask a question", "Error while updating or inserting registrant data " + e.getMessage());
            }
        }

    }

    /**
     * Turns each element of the question array into two copies of the same fields: a ContentValues
     * for the question table and a DataRecord for the caller. It upserts the row by id and returns
     * the records in array order. A null array gives an empty list.
     */
    private List<DataRecord> parseQuestions(JSONArray questionObjectArray) {
        List<DataRecord> questions = new ArrayList<DataRecord>();
        // A null array counts as zero elements, so the loop does not run and an empty list is
        // returned.
        int count = questionObjectArray == null ? 0 : questionObjectArray.length();

        for (int i = 0; i < count; i++) {
            JSONObject jobj = null;

            try {
                // An element that is not a JSON object throws here; the catch skips it, so the
                // returned list can be shorter than the array.
                jobj = questionObjectArray.getJSONObject(i);
                DataRecord record = new DataRecord();

                ContentValues values = new ContentValues();

                // The server's question_questionid becomes the id column and key. Below,
                // question_eventid likewise becomes eventid, and every other field keeps its
                // server name.
                values.put("id", jobj.optString("question_questionid"));
                record.values.put("id", jobj.optString("question_questionid"));

                values.put("eventid", jobj.optString("question_eventid"));
                record.values.put("eventid", jobj.optString("question_eventid"));

                values.put("question_registrantid", jobj.optString("question_registrantid"));
                record.values.put("question_registrantid", jobj.optString("question_registrantid"));

                values.put("question_askedbyname", jobj.optString("question_askedbyname"));
                record.values.put("question_askedbyname", jobj.optString("question_askedbyname"));

                values.put("question_askedbycompany", jobj.optString("question_askedbycompany"));
                record.values.put("question_askedbycompany", jobj.optString("question_askedbycompany"));

                values.put("question_description", jobj.optString("question_description"));
                record.values.put("question_description", jobj.optString("question_description"));

                values.put("question_answer", jobj.optString("question_answer"));
                record.values.put("question_answer", jobj.optString("question_answer"));

                values.put("question_answeredtimestamp", jobj.optString("question_answeredtimestamp"));
                record.values.put("question_answeredtimestamp", jobj.optString("question_answeredtimestamp"));

                values.put("question_questionstatus", jobj.optString("question_questionstatus"));
                record.values.put("question_questionstatus", jobj.optString("question_questionstatus"));

                values.put("question_sessionid", jobj.optString("question_sessionid"));
                record.values.put("question_sessionid", jobj.optString("question_sessionid"));

                values.put("question_speakerid", jobj.optString("question_speakerid"));
                record.values.put("question_speakerid", jobj.optString("question_speakerid"));

                values.put("question_sortorder", jobj.optString("question_sortorder"));
                record.values.put("question_sortorder", jobj.optString("question_sortorder"));

                values.put("question_anonymous", jobj.optString("question_anonymous"));
                record.values.put("question_anonymous", jobj.optString("question_anonymous"));

                values.put("question_showonexternalscreen", jobj.optString("question_showonexternalscreen"));
                record.values.put("question_showonexternalscreen", jobj.optString("question_showonexternalscreen"));

                values.put("question_isanswered", jobj.optString("question_isanswered"));
                record.values.put("question_isanswered", jobj.optString("question_isanswered"));

                values.put("question_timestampcreated", jobj.optString("question_timestampcreated"));
                record.values.put("question_timestampcreated", jobj.optString("question_timestampcreated"));

                values.put("question_isdeleted", jobj.optString("question_isdeleted"));
                record.values.put("question_isdeleted", jobj.optString("question_isdeleted"));
                // The registrant id and the three reaction fields have no question_ prefix on the
                // server, and they are stored under those same unprefixed names.
                values.put("registrant_id", jobj.optString("registrant_id"));
                record.values.put("registrant_id", jobj.optString("registrant_id"));

                values.put("like_count", jobj.optString("like_count"));
                record.values.put("like_count", jobj.optString("like_count"));

                values.put("dislike_count", jobj.optString("dislike_count"));
                record.values.put("dislike_count", jobj.optString("dislike_count"));

                // All values are kept as strings, including the counts; for example, a like_count
                // of 3 in the JSON is stored as "3".
                values.put("like_dislike", jobj.optString("like_dislike"));
                record.values.put("like_dislike", jobj.optString("like_dislike"));

                // The record is added before the database write, so it stays in the returned list
                // even when the upsert below throws.
                questions.add(record);

                // The existing row is looked up by the server id, so a question fetched again
                // updates its row rather than adding a duplicate.
                DataRecord questionRecord = DatabaseHelper.getFirstRow("question", "id", jobj.optString("question_questionid"));

                if (questionRecord.hasValue("id")) {
                    DatabaseHelper.updateWhereArgs("question", values, "id=?",
                            new String[]{jobj.optString("question_questionid")});
                } else {
                    DatabaseHelper.insertRow("question", values);
                }

            } catch (Exception e) {
                // The catch sits inside the loop, so one bad element is logged and the rest of the
                // array is still processed.
                AppConfig.DebugLog.log("Ask a question", "Error while updating or inserting question table " + e.getMessage());
            }
        }
        return questions;
    }

    /**
     * Posts a dislike to question/adddislike. On success it stores the server's like and dislike
     * counts plus the marker "dislike" on the local question row, then returns a DataRecord with
     * the same values and the id. It returns null when there is no stream or the JSON is
     * unreadable, and the error string when the API refuses.
     */
    private Object addDislike(QuestionRequestObject inputResult) {


        // The question and the acting registrant are taken entirely from the request pairs;
        // nothing in this method picks them.
        InputStream inputStream = ApiClient.postStream("question/adddislike", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            // The record carries the id so the caller knows which question changed. The
            // ContentValues leave it out because the id is used only in the where clause.
            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            // Success needs status "200" and an empty error, the same rule as in fetchQuestions.
            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                String questionUUID = "";
                try {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    // Without a data object, questionUUID stays "" and values stays empty, yet the
                    // update below still runs with that empty id.
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        String registrantUUID = dataObject.optString("registrant");
                        String likeCount = dataObject.optString("likecount");
                        String dislikeCount = dataObject.optString("dislikecount");

                        questionUpsertDataRecord.values.put("id", questionUUID);
                        questionUpsertDataRecord.values.put("like_count", likeCount);
                        questionUpsertDataRecord.values.put("dislike_count", dislikeCount);
                        // The marker is the fixed text "dislike", not a value taken from the
                        // response.
                        questionUpsertDataRecord.values.put("like_dislike", "dislike");

                        values.put("like_dislike", "dislike");
                        values.put("like_count", likeCount);
                        values.put("dislike_count", dislikeCount);

                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing Question ADD DISLIKE " + e.getMessage());
                }

                try {
                    // The update matches on id=? with the server's question id as the bound
                    // argument, so only that question's row changes.
                    DatabaseHelper.updateWhereArgs("question", values, "id=?",
                            new String[]{questionUUID});
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db Question ADD DISLIKE " + e.getMessage());
                }
                // The record is returned even when the database update failed, so the screen can
                // show the server's counts while the stored row still holds older values.
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code question dislike api status: " + apiStatus + "error: " + apiError);
                // Returns the error text, which may be "" when only the status was wrong.
                return apiError;
            }

        }

        return null;
    }

    /**
     * Same flow as addDislike, posting to question/addlike and storing the marker "like". The
     * counts come from the server, so the local like_count and dislike_count reflect the server
     * totals rather than being increased here.
     */
    private Object addLike(QuestionRequestObject inputResult) {


        InputStream inputStream = ApiClient.postStream("question/addlike", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                String questionUUID = "";
                try {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        String registrantUUID = dataObject.optString("registrant");
                        // Counts are copied as strings; for example, a likecount of 7 in the
                        // response is written as "7" to both the record and the row.
                        String likeCount = dataObject.optString("likecount");
                        String dislikeCount = dataObject.optString("dislikecount");

                        questionUpsertDataRecord.values.put("id", questionUUID);
                        questionUpsertDataRecord.values.put("like_count", likeCount);
                        questionUpsertDataRecord.values.put("dislike_count", dislikeCount);
                        questionUpsertDataRecord.values.put("like_dislike", "like");

                        values.put("like_dislike", "like");
                        values.put("like_count", likeCount);
                        values.put("dislike_count", dislikeCount);

                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing Question ADD LIKE " + e.getMessage());
                }

                try {
                    DatabaseHelper.updateWhereArgs("question", values, "id=?",
                            new String[]{questionUUID});
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db Question ADD LIKE " + e.getMessage());
                }
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code question add like api status:" + apiStatus + "error: " + apiError);
                return apiError;
            }

        }

        return null;
    }

    /**
     * Runs the SQL carried in the request's question text against the local database and returns
     * every row as a DataRecord, in cursor order. Unlike queryQuestionsIfEnabled it does not read
     * the questionsettings row, so results are returned even when asking is disabled for the
     * event. The list is empty, never null, when nothing matches.
     */
    private Object queryQuestions(QuestionRequestObject inputResult) {
        List<DataRecord> questions = new ArrayList<DataRecord>();

        Cursor mCur = DatabaseHelper.getDatabase().rawQuery(inputResult.getQuestionText(), null);
        // The cursor is checked for null before use, and each row is copied before the cursor is
        // closed, as in queryQuestionsIfEnabled.
        if (mCur != null) {
            if (mCur.moveToNext()) {
                do {
                    DataRecord record = new DataRecord(mCur);
                    questions.add(record);
                }
                while (mCur.moveToNext());
            }
            mCur.close();
        }
        return questions;
    }

    /**
     * Posts to question/deny and copies the status the server reports into question_questionstatus
     * for that question. The new status is not fixed here, so the local value is whatever the
     * server returns. The record returned holds the id and that status.
     */
    private Object denyQuestion(QuestionRequestObject inputResult) {

        InputStream inputStream = ApiClient.postStream("question/deny", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                String questionUUID = "";
                try {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        // A response without questionstatus gives "", which is then written to the
                        // row.
                        String questionStatus = dataObject.optString("questionstatus");
                        questionUpsertDataRecord.values.put("id", questionUUID);
                        questionUpsertDataRecord.values.put("question_questionstatus", questionStatus);
                        values.put("question_questionstatus", questionStatus);

                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing Question deny status " + e.getMessage());
                }

                try {
                    DatabaseHelper.updateWhereArgs("question", values, "id=?",
                            new String[]{questionUUID});
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db Question deny status " + e.getMessage());
                }
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code question deny api status: " + apiStatus + "error: " + apiError);
                return apiError;
            }

        }

        return null;
    }

    /**
     * Posts to question/approve and, like denyQuestion, stores the server's questionstatus on the
     * local row and in the returned record. The two methods differ only in endpoint and log text,
     * so both rely on the server for the resulting status.
     */
    private Object approveQuestion(QuestionRequestObject inputResult) {


        InputStream inputStream = ApiClient.postStream("question/approve", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                // Starts empty so that a response without data still reaches the update, with an
                // empty id.
                String questionUUID = "";
                try {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        String questionStatus = dataObject.optString("questionstatus");
                        questionUpsertDataRecord.values.put("id", questionUUID);
                        questionUpsertDataRecord.values.put("question_questionstatus", questionStatus);
                        values.put("question_questionstatus", questionStatus);

                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing Question Approved status " + e.getMessage());
                }

                try {
                    DatabaseHelper.updateWhereArgs("question", values, "id=?",
                            new String[]{questionUUID});
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db Question Approved status " + e.getMessage());
                }
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code question approved api status: " + apiStatus + "error: " + apiError);
                return apiError;
            }

        }

        return null;
    }

    /**
     * Posts an answer to question/answer and copies the answer, the answered flag and the answer
     * timestamp to the local row and the returned record. These fields are read from different
     * levels of the response, as noted below.
     */
    private Object answerQuestion(QuestionRequestObject inputResult) {
        InputStream inputStream = ApiClient.postStream("question/answer", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                String questionUUID = "";
                try {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        String isAnswered = dataObject.optString("isanswered");
                        // The answer and its timestamp are read from the top level of the
                        // response, not from data; if they are absent there, both become "" and
                        // are written as such.
                        String answer = jsonObject.optString("answer");
                        String answeredTimeStamp = jsonObject.optString("answeredtimestamp");


                        questionUpsertDataRecord.values.put("id", questionUUID);
                        questionUpsertDataRecord.values.put("question_answer", answer);
                        questionUpsertDataRecord.values.put("question_isanswered", isAnswered);
                        questionUpsertDataRecord.values.put("question_answeredtimestamp", answeredTimeStamp);

                        values.put("question_answer", answer);
                        values.put("question_isanswered", isAnswered);
                        values.put("question_answeredtimestamp", answeredTimeStamp);
                    }

                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing send answer response " + e.getMessage());
                }
                // Three columns are updated in one call, so the answer, the flag and the timestamp
                // change together or not at all.
                try {
                    DatabaseHelper.updateWhereArgs("question", values, "id=?",
                            new String[]{questionUUID});
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db send answer response " + e.getMessage());
                }
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code send answer of question api status: " + apiStatus + "error: " + apiError);
                return apiError;
            }

        }

        return null;
    }


    /**
     * Posts to question/sendtospeaker and stores the questionstatus returned by the server for
     * that question. pullFromSpeaker goes through the same fields on the reverse call.
     */
    private Object sendToSpeaker(QuestionRequestObject inputResult) {


        InputStream inputStream = ApiClient.postStream("question/sendtospeaker", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                String questionUUID = "";
                try {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        // The status written is the server's value, so this method applies no
                        // state order of its own.
                        String questionStatus = dataObject.optString("questionstatus");
                        questionUpsertDataRecord.values.put("id", questionUUID);
                        questionUpsertDataRecord.values.put("question_questionstatus", questionStatus);
                        values.put("question_questionstatus", questionStatus);

                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing response Send to speaker " + e.getMessage());
                }

                try {
                    DatabaseHelper.updateWhereArgs("question", values, "id=?",
                            new String[]{questionUUID});
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db Question Send to speaker status " + e.getMessage());
                }
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code send to speaker api status: " + apiStatus + " error: " + apiError);
                return apiError;
            }

        }

        return null;
    }

    /**
     * Posts to question/removedfromexternalscreen and sets question_showonexternalscreen to "0"
     * locally. Only questionid is read from the data object; the flag value does not come from the
     * response.
     */
    private Object removeFromExternalScreen(QuestionRequestObject inputResult) {
        InputStream inputStream = ApiClient.postStream("question/removedfromexternalscreen", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                String questionUUID = "";
                try {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        questionUpsertDataRecord.values.put("id", questionUUID);
                        questionUpsertDataRecord.values.put("question_showonexternalscreen", "0");
                        // The fixed "0" is what showOnExternalScreen's "1" is reset to.
                        values.put("question_showonexternalscreen", "0");

                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing response remove from  screen " + e.getMessage());
                }

                try {
                    DatabaseHelper.updateWhereArgs("question", values, "id=?",
                            new String[]{questionUUID});
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db Question  remove from  screen status " + e.getMessage());
                }
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code remove question from screen api status: " + apiStatus + "error: " + apiError);
                return apiError;
            }

        }

        return null;
    }

    /**
     * Posts to question/showonexternalscreen and sets question_showonexternalscreen to "1" on the
     * local row and in the record. Only the question id is taken from the response.
     */
    private Object showOnExternalScreen(QuestionRequestObject inputResult) {
        InputStream inputStream = ApiClient.postStream("question/showonexternalscreen", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                String questionUUID = "";
                try {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        questionUpsertDataRecord.values.put("id", questionUUID);
                        questionUpsertDataRecord.values.put("question_showonexternalscreen", "1");
                        // The flag is written as the string "1", matching the string form used by
                        // parseQuestions and removeFromExternalScreen.
                        values.put("question_showonexternalscreen", "1");

                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing response Send to screen " + e.getMessage());
                }

                try {
                    DatabaseHelper.updateWhereArgs("question", values, "id=?",
                            new String[]{questionUUID});
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db Question  Send to screen status " + e.getMessage());
                }
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code Send to screen api status: " + apiStatus + "error: " + apiError);
                return apiError;
            }

        }

        return null;
    }


    /**
     * Posts to question/delete and, on success, removes the question's row from the local table
     * instead of flagging it. The record returned holds only the id, so the caller can drop the
     * matching item.
     */
    private Object deleteQuestion(QuestionRequestObject inputResult) {

        InputStream inputStream = ApiClient.postStream("question/delete", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                String questionUUID = "";
                try {
                    // getJSONObject throws when data is absent or not an object. The catch then
                    // leaves questionUUID empty, and deleteRows below still runs with it.
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        questionUpsertDataRecord.values.put("id", questionUUID);
                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing  response question delete " + e.getMessage());
                }
                try {
                    // Rows whose id equals the server's question id are removed; no other column
                    // is changed.
                    DatabaseHelper.deleteRows("question", "id", questionUUID);
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db Question  delete " + e.getMessage());
                }
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code delete question api status: " + apiStatus + "error: " + apiError);
                return apiError;
            }

        }

        return null;
    }

    /**
     * Posts to question/removelike and stores the server's updated counts. It clears the local
     * like_dislike marker so the question no longer shows a reaction.
     */
    private Object removeLike(QuestionRequestObject inputResult) {
        InputStream inputStream = ApiClient.postStream("question/removelike", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                String questionUUID = "";
                try {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        String registrantUUID = dataObject.optString("registrant");
                        String likeCount = dataObject.optString("likecount");
                        String dislikeCount = dataObject.optString("dislikecount");

                        questionUpsertDataRecord.values.put("id", questionUUID);
                        questionUpsertDataRecord.values.put("like_count", likeCount);
                        questionUpsertDataRecord.values.put("dislike_count", dislikeCount);
                        // The returned record holds null for like_dislike while the table gets an
                        // empty string, so code reading the record and code reading the row see
                        // different empty values.
                        questionUpsertDataRecord.values.put("like_dislike", null);

                        values.put("like_dislike", "");
                        values.put("like_count", likeCount);
                        values.put("dislike_count", dislikeCount);

                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing Question REMOVE LIKE " + e.getMessage());
                }

                try {
                    DatabaseHelper.updateWhereArgs("question", values, "id=?",
                            new String[]{questionUUID});
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db Question REMOVE LIKE " + e.getMessage());
                }
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code remove like api status:" + apiStatus + "error: " + apiError);
                return apiError;
            }

        }

        return null;
    }

    /**
     * Same as removeLike but posts to question/removedislike. Both clear the same like_dislike
     * column and take both counts from the server, so they store the same fields.
     */
    private Object removeDislike(QuestionRequestObject inputResult) {
        InputStream inputStream = ApiClient.postStream("question/removedislike", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                String questionUUID = "";
                try {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        String registrantUUID = dataObject.optString("registrant");
                        String likeCount = dataObject.optString("likecount");
                        String dislikeCount = dataObject.optString("dislikecount");

                        questionUpsertDataRecord.values.put("id", questionUUID);
                        questionUpsertDataRecord.values.put("like_count", likeCount);
                        questionUpsertDataRecord.values.put("dislike_count", dislikeCount);
                        questionUpsertDataRecord.values.put("like_dislike", null);

                        // An empty string is stored rather than null, as in removeLike.
                        values.put("like_dislike", "");
                        values.put("like_count", likeCount);
                        values.put("dislike_count", dislikeCount);

                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing Question REMOVE DISLIKE " + e.getMessage());
                }

                try {
                    DatabaseHelper.updateWhereArgs("question", values, "id=?",
                            new String[]{questionUUID});
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db Question REMOVE DISLIKE " + e.getMessage());
                }
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code question remove dislike api status: " + apiStatus + "error: " + apiError);
                return apiError;
            }

        }

        return null;
    }

    /**
     * Posts to question/markanswered and copies the isanswered value the server returns to
     * question_isanswered. The answer text and timestamp are left as they are, unlike
     * answerQuestion, which sets all three.
     */
    private Object markAnswered(QuestionRequestObject inputResult) {

        InputStream inputStream = ApiClient.postStream("question/markanswered", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                String questionUUID = "";
                try {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        // The flag is the server's value as a string; a response without it stores
                        // "".
                        String isAnswered = dataObject.optString("isanswered");
                        questionUpsertDataRecord.values.put("id", questionUUID);
                        questionUpsertDataRecord.values.put("question_isanswered", isAnswered);

                        values.put("question_isanswered", isAnswered);


                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing Question Mark Answered " + e.getMessage());
                }

                try {
                    DatabaseHelper.updateWhereArgs("question", values, "id=?",
                            new String[]{questionUUID});
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db Question MARK ANSWERED " + e.getMessage());
                }
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code question mark answered api status:" + apiStatus + "error: " + apiError);
                return apiError;
            }

        }

        return null;
    }

    /**
     * Posts to question/markunanswered and stores the server's isanswered value for the question.
     * Unlike markAnswered, it skips the database update when the response had no data.
     */
    private Object markUnanswered(QuestionRequestObject inputResult) {
        InputStream inputStream = ApiClient.postStream("question/markunanswered", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                String questionUUID = "";
                try {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        String isAnswered = dataObject.optString("isanswered");
                        questionUpsertDataRecord.values.put("id", questionUUID);
                        questionUpsertDataRecord.values.put("question_isanswered", isAnswered);

                        values.put("question_isanswered", isAnswered);


                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing Question UnAnswered url " + e.getMessage());
                }
                try {
                    // When data was missing, values is empty and the update is skipped, so no
                    // update runs with an empty id.
                    if (values.keySet() != null && values.keySet().size() > 0) {
                        DatabaseHelper.updateWhereArgs("question", values, "id=?",
                                new String[]{questionUUID});
                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db Question MARK UnAnswered " + e.getMessage());
                }
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code  question unAnswer api status: " + apiStatus + "error: " + apiError);
                return apiError;
            }

        }

        return null;
    }

    /**
     * Posts to question/pullbackfromspeaker and stores the questionstatus the server returns. Like
     * markUnanswered, it writes to the table only when the response supplied values.
     */
    private Object pullFromSpeaker(QuestionRequestObject inputResult) {

        InputStream inputStream = ApiClient.postStream("question/pullbackfromspeaker", new ArrayList<>(inputResult.getPairs()), inputResult.isAnonymous());
        JSONObject jsonObject = null;
        if (inputStream != null) {
            jsonObject = readJson(inputStream);
            if (jsonObject == null)
                return null;

            String apiStatus = jsonObject.optString("status");
            String apiError = jsonObject.optString("error");

            DataRecord questionUpsertDataRecord = new DataRecord();
            ContentValues values = new ContentValues();


            if (apiStatus.equalsIgnoreCase("200") && apiError.equalsIgnoreCase("")) {
                String questionUUID = "";
                try {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        questionUUID = dataObject.optString("questionid");
                        String questionStatus = dataObject.optString("questionstatus");
                        questionUpsertDataRecord.values.put("id", questionUUID);
                        questionUpsertDataRecord.values.put("question_questionstatus", questionStatus);
                        values.put("question_questionstatus", questionStatus);

                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while parsing response pull from speaker " + e.getMessage());
                }

                try {
                    // An empty ContentValues means no data object arrived, so nothing is written
                    // and the record returned holds no id.
                    if (values.keySet() != null && values.keySet().size() > 0) {
                        DatabaseHelper.updateWhereArgs("question", values, "id=?",
                                new String[]{questionUUID});
                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Ask a question", "Error while updating db Question pull from speaker status " + e.getMessage());
                }
                return questionUpsertDataRecord;
            } else {
                AppConfig.DebugLog.log("Ask a question", "Error code Pull from speaker api status: " + apiStatus + "error: " + apiError);
                return apiError;
            }

        }

        return null;
    }
}
