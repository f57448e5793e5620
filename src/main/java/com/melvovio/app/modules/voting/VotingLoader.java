/*
 * Fetches voting data (poll lists, one poll's questions and options, vote results) from the
 * server, mirrors it into the local SQLite tables, and sends answers back. Work runs through an
 * AsyncInputLoader that calls execute with an AsyncInputOperations whose numeric id picks the
 * request. When online, the sync methods call the API, write the rows, and wrap the outcome in a
 * VotingResponseObject. When offline, the read methods build the same kind of object from the
 * database, marked "dbsuccess" or "dberror". Only the poll-list load is started and handled here,
 * via refresh and onLoadFinished, which passes the result to whichever fragment owns this loader.
 */
package com.melvovio.app.modules.voting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvovio.app.modules.activityFeed1.ActivityFeedFragment2;
import com.melvovio.app.modules.sessiondetail.SessionDetailFragment;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.network.AsyncInputLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.AsyncInputTask;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the background task an AsyncInputLoader runs and as the LoaderManager callback that
 * starts that loader and receives its result; the two roles run on separate instances, since
 * onCreateLoader builds a fresh VotingLoader for the task.
 */
public class VotingLoader implements AsyncInputTask, androidx.loader.app.LoaderManager.LoaderCallbacks<Object> {

    /**
     * Taken from the fragment once, in the constructor, and used for network checks, API calls and
     * the device id; getContext and getActivity return null for a fragment that is not attached,
     * so the loader must be built from an attached fragment.
     */
    private Context context;
    private FragmentActivity activity;
    /**
     * Kept so onLoadFinished can route the poll list to the right screen by checking the
     * fragment's concrete type.
     */
    Fragment fragment;

    /**
     * Captures the fragment's context and activity up front, so later calls, including those on a
     * background thread, do not go back to the fragment for them.
     */
    public VotingLoader(Fragment fragment) {
        new ArrayList<>();
        context = fragment.getContext();
        activity = fragment.getActivity();
        this.fragment = fragment;
    }

    /**
     * Runs on the loader's worker thread and picks the work by operation id. Each branch returns a
     * VotingResponseObject, or leaves result null for an unknown id. The sync methods need a
     * VotingRequestObject payload; the offline question readers need a SQL query in the label
     * instead.
     */
    @Override
    public Object execute(AsyncInputOperations inputOperations) {

        Object result = null;

        // Online: fetch from the server; offline: fall back to the local database.
        switch (inputOperations.getOperationId()) {

            // Poll list: online it always syncs from the server, which also refreshes the
            // votingpolls and participants tables; offline it reads votingpolls.
            case 200001:

                if (DeviceUtils.isOnline(context))
                    result = syncPolls(inputOperations);
                else {
                    Object res = loadPollsFromDb();
                    if (res != null) {
                        result = res;
                    } else {
                        // Reached only when the database read produced nothing; the server call is
                        // then tried even though the device looked offline.
                        result = syncPolls(inputOperations);
                    }
                }
                break;
            // Single poll with its questions: online the server copy is fetched and stored;
            // offline the caller's label query is run against votingpollquestions.
            case 200002:

                if (DeviceUtils.isOnline(context))
                    result = syncPoll(inputOperations);
                else {

                    // Unlike the other offline branches, nothing falls back to the network here,
                    // so a null read would leave the result null.
                    Object res = loadQuestions(inputOperations);
                    if (res != null) {
                        result = res;
                    }
                }
                break;
            // Submitting an answer has no offline path; it always goes to the server, whatever the
            // connection state.
            case 200003:
                result = submitAnswer(inputOperations);
                break;
            // Vote results: offline it reads stored counts and percentages, and falls back to the
            // server only when that read returns null.
            case 200004:
                if (DeviceUtils.isOnline(context))
                    result = syncResults(inputOperations);
                else {

                        Object res = loadQuestionsWithOptions(inputOperations);
                        if (res != null) {
                            result = res;
                        } else {
                            result = syncResults(inputOperations);
                        }
                    }
                break;
        }

        return result;
    }

    /**
     * Tells whether a participant row already exists for this participant and poll, using bound
     * arguments in the query. Any matching row gives true; a null cursor gives false. The cursor
     * is closed in finally even when the answer is returned from inside try.
     */
    private boolean hasParticipant(String participantID, String pollID) {
        String query = "Select * from participants where participantid = ? and votingpollid = ?";
        Cursor listCursor = DatabaseHelper.getDatabase().rawQuery(query,
                new String[]{String.valueOf(participantID), String.valueOf(pollID)});
        if (listCursor != null) {
            try {
                return listCursor.moveToNext();
            } finally {
                listCursor.close();
            }
        }

        return false;
    }

    /**
     * Starts or restarts the poll-list load (id 200001) for the current event. The request carries
     * the event id, this device's ANDROID_ID as "udid", and the language resolved for the event.
     * The result arrives in onLoadFinished.
     */
    public void refresh() {
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<ParcelableNameValuePair>();
        nameValuePairs.add(new ParcelableNameValuePair("eventid", EventManager.getInstance().getEventId()));
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValuePairs.add(new ParcelableNameValuePair("udid", deviceId));
        nameValuePairs.add(new ParcelableNameValuePair("lang", EmailSettings.resolveLanguage(context, EventManager.getInstance().getEventId())));


        // The second constructor argument is passed through as given; its meaning lies in
        // VotingRequestObject.
        VotingRequestObject requestObject = new VotingRequestObject(nameValuePairs, true);


        AsyncInputOperations appArgs = new AsyncInputOperations(200001, requestObject);
        Bundle bundle = new Bundle();
        // onCreateLoader reads the request back from this bundle key, so the two places must use
        // the same key string.
        bundle.putParcelable("votingRequestObject", appArgs);

        // initLoader would reuse an existing loader and ignore the new bundle, so a loader that
        // already exists is restarted to make it load with fresh arguments. forceLoad is needed in
        // both cases because the loader is not started automatically here.
        androidx.loader.content.Loader<Object> loader = activity.getSupportLoaderManager().getLoader(200001);
        if (loader != null) {
            activity.getSupportLoaderManager().restartLoader(200001, bundle, this).forceLoad();
        } else {
            activity.getSupportLoaderManager().initLoader(200001, bundle, this).forceLoad();
        }
    }

    /**
     * Called by the LoaderManager on init or restart. It unwraps the request from the bundle;
     * appArgs stays null when no bundle was given, and the new loader then gets a null operation.
     */
    @Override
    public androidx.loader.content.Loader<Object> onCreateLoader(int i, Bundle bundle) {
        AsyncInputOperations appArgs = null;if (bundle != null) {
            appArgs = bundle.getParcelable("votingRequestObject");
        }

        // A new VotingLoader is built as the task, so execute runs on a different instance from
        // this callback, though both share the same fragment, context and activity.
        return new AsyncInputLoader<>(activity, new VotingLoader(fragment), appArgs);

    }

    /**
     * Only the poll-list loader is handled; results for any other id are ignored.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Object> loader, Object o) {
        switch (loader.getId()) {
            case 200001:
                if (o != null) {
                    VotingResponseObject responseObject = (VotingResponseObject) o;
                    // Both a fresh server response ("200") and an offline read ("dbsuccess") count
                    // as success. Error statuses, "dberror" and null results do not reach any
                    // fragment.
                    if (responseObject != null && responseObject.getStatus() != null && (responseObject.getStatus().equalsIgnoreCase("200") || responseObject.getStatus().equalsIgnoreCase("dbsuccess"))) {
                        List<PollObject> polls = (List<PollObject>) responseObject.getData();

                        // PollsFragment gets the raw loader result; the activity feed and session
                        // detail screens are only told to reload their poll lists. Other fragment
                        // types get nothing.
                        if(fragment instanceof PollsFragment) {
                            ((PollsFragment) fragment).onLoadFinished(loader, o);
                        }else if (fragment instanceof ActivityFeedFragment2) {
                            ((ActivityFeedFragment2) fragment).refreshPolls();
                        }else if (fragment instanceof SessionDetailFragment) {
                            ((SessionDetailFragment) fragment).updatePollList();
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * No cursor or other resource taken from the result is held here, so there is nothing to
     * release on reset.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Object> loader) {

    }

    /**
     * Calls voting/listpolls and, on status "200", stores every returned poll and its participants
     * before returning them. Parse failures of the list set the localized generic error message
     * and return early. JSON errors anywhere set the same message and keep any status already set.
     */
    private Object syncPolls(AsyncInputOperations appArgs) {
        VotingRequestObject requestObject = (VotingRequestObject) appArgs.getPayload();
        List parameters = new ArrayList<>(requestObject.getParams());
        List<PollObject> polls = new ArrayList<>();
        VotingResponseObject responseObject = new VotingResponseObject();
        responseObject.setRequest(requestObject);

        // The request's parameters are copied into a new list first, so the request object's own
        // list is not handed on.
        String response = ApiClient.getWithAuthContext("voting/listpolls", parameters, context, true);
        try {

            // Parse JSON and add it to responseObject
            JSONObject data = new JSONObject(response);


            String status = data.getString("status");
            responseObject.setStatus(status);
            // The status is stored before this check, so callers see a non-200 status even when
            // only the error text is set below.
            if (status.equals("200")) {
                Object res = data.get("data");

                Gson gson = new Gson();
                PollObject[] pollObjects;

                // A malformed "data" payload returns at once with the generic message, after the
                // status was already set to "200"; nothing has been written to the database at
                // this point.
                try {
                    pollObjects = gson.fromJson(res.toString(), PollObject[].class);
                } catch (JsonSyntaxException e) {
                    responseObject.setMessage(LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage));
                    e.printStackTrace();
                    return responseObject;
                }
                // Arrays.asList returns a non-null list, so an empty server array just skips the
                // loop and gives an empty result list.
                List<PollObject> resultsList = Arrays.asList(pollObjects);
                if (resultsList != null) {
                    if (resultsList.size() > 0) {

                        for (PollObject poll : resultsList) {

                            // One row of votingpolls built from the server's poll. Column names
                            // must match the table schema exactly, since ContentValues maps keys
                            // to columns.
                            ContentValues cv = new ContentValues();
                            cv.put("id", poll.getPollId());
                            cv.put("eventid", poll.getEventId());
                            cv.put("launcherid", poll.getLauncherId());
                            cv.put("sessionid", poll.getSessionId());
                            cv.put("name", poll.getPollName());
                            cv.put("isactive", poll.getActive());
                            cv.put("visible", poll.getVisible());
                            cv.put("displayparticipants", poll.getDisplayParticipants());
                            cv.put("votingpollpermission", poll.getVotingPermission());
                            cv.put("charttype", poll.getChartType());
                            cv.put("scheduledfromtimestamp", poll.getScheduledFrom());
                            cv.put("scheduledtotimestamp", poll.getScheduledTo());
                            cv.put("showinpolloverviewinapp", poll.getShowInOverview());
                            cv.put("showresultsinapp", poll.getShowResults());
                            cv.put("showinactivityfeed", poll.getShowInActivityFeed());
                            cv.put("allowmultiplesubmission", poll.getAllowMultipleSubmission());
                            cv.put("confirmationtext", poll.getConfirmationText());
                            cv.put("timestampcreated", poll.getTimestampCreated());
                            cv.put("sortorder", poll.getSortOrder());
                            cv.put("isdeleted", poll.getDeleted());
                            cv.put("pollcount", poll.getPollCount());
                            cv.put("isvotesubmitted", poll.getVoteSubmitted());


                            // All stored participants of this poll are dropped before the server's
                            // list is written, so participants removed on the server disappear
                            // locally.
                            DatabaseHelper.deleteRows("participants", "votingpollid", poll.getPollId());
                            for (Participant participant : poll.getParticipants()) {
                                ContentValues cvParticipants = new ContentValues();
                                cvParticipants.put("participantid", participant.getParticipantId());
                                cvParticipants.put("eventid", poll.getEventId());
                                cvParticipants.put("name", participant.getName());
                                cvParticipants.put("firstname", participant.getFirstName());
                                cvParticipants.put("imageurl", participant.getImageUrl());
                                cvParticipants.put("votingpollid", poll.getPollId());


                                // Because this poll's rows were just deleted, the check only finds
                                // a participant already written earlier in this same loop. A
                                // repeated id is then updated instead of inserted twice.
                                if (hasParticipant(participant.getParticipantId(), poll.getPollId())) {
                                    DatabaseHelper.updateWhereArgs("participants", cvParticipants, "participantid=? and votingpollid=?",
                                            new String[]{participant.getParticipantId(), poll.getPollId()});
                                } else {
                                    DatabaseHelper.insertRow("participants", cvParticipants);
                                }

                            }

                            // getFirstRow appears to return a record even when no row matches,
                            // since the code tests for the "id" column rather than for null; an
                            // absent "id" means the poll is new and is inserted.
                            DataRecord row = DatabaseHelper.getFirstRow("votingpolls", "id", poll.getPollId());

                            if (row.has("id")) {

                                // Keep a vote that was already submitted locally
                                String x = row.getTextOrDefault("isvotesubmitted", "0");
                                // Example: the server sends isvotesubmitted 0 while the stored row
                                // has "1"; cv is overwritten with "1", so the flag survives the
                                // sync. A stored "0" or a missing value leaves the server's value
                                // in place.
                                if (x.equals("1"))
                                    cv.put("isvotesubmitted", "1");
                                DatabaseHelper.updateWhereArgs("votingpolls", cv, "id=?", new String[]{poll.getPollId()});
                            } else {
                                DatabaseHelper.insertRow("votingpolls", cv);
                            }
                        }
                        polls.addAll(resultsList);
                    }

                    // Data is set for any list, including an empty one, so callers can tell "no
                    // polls" from a failure, where data stays unset.
                    responseObject.setData(polls);

                }
            } else {
                // For a non-200 status the server's "error" text is shown as the message; if that
                // key is missing, the catch below replaces it with the generic message.
                String error = data.getString("error");
                responseObject.setMessage(error);
            }
        } catch (JSONException e) {
            // Covers both invalid JSON and a missing "status" or "data" key.
            responseObject.setMessage(LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage));
            e.printStackTrace();
        }
        return responseObject;
    }

    /**
     * Builds questions with their options from the database for offline use. The question query
     * comes from the caller, and each question then gets one more query for its options. Any
     * exception gives status "dberror" with an empty or partial list that is not returned as data.
     */
    private Object loadQuestions(AsyncInputOperations args) {
        List<PollQuestionObject> questionObjectList = new ArrayList<>();
        VotingResponseObject responseObject = new VotingResponseObject();

        try {
            // The label holds a complete SQL statement, run with no bound arguments. It must
            // select from votingpollquestions with the columns read below.
            String query = args.getLabel();
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, null);

            if (cursor != null) {

                if (cursor.moveToNext()) {
                    do {
                        PollQuestionObject obj = new PollQuestionObject();

                        // getColumnIndex gives -1 for a column the query did not return, and
                        // getString then throws, so that ends the whole load as "dberror".
                        String questionID = cursor.getString(cursor.getColumnIndex("id"));
                        obj.setQuestionId(cursor.getString(cursor.getColumnIndex("id")));
                        obj.setVotingPollId(cursor.getString(cursor.getColumnIndex("votingpollid")));
                        obj.setQuestionName(cursor.getString(cursor.getColumnIndex("name")));
                        obj.setSortOrder(cursor.getString(cursor.getColumnIndex("sortorder")));
                        obj.setDeleted(cursor.getString(cursor.getColumnIndex("isdeleted")));
                        obj.setAnswered(cursor.getString(cursor.getColumnIndex("isanswered")));

                        // Options are fetched per question and sorted by sortorder, so the list
                        // order matches the stored display order, not the order of insertion.
                        String optionQuery = "Select  * from votingpollquestionoptions where votingpollquestionoptions.votingpollquestionid = ? order by sortorder ";
                        Cursor optionCursor = DatabaseHelper.getDatabase().rawQuery(optionQuery, new String[]{String.valueOf(questionID)});

                        List<Option> optionsList = new ArrayList<>();

                        if (optionCursor != null && optionCursor.moveToNext()) {
                            do {
                                Option optObj = new Option();
                                optObj.setId(optionCursor.getString(optionCursor.getColumnIndex("id")));
                                optObj.setQuestionId(optionCursor.getString(optionCursor.getColumnIndex("votingpollquestionid")));
                                optObj.setOptionType(optionCursor.getString(optionCursor.getColumnIndex("optiontype")));
                                optObj.setName(optionCursor.getString(optionCursor.getColumnIndex("name")));
                                optObj.setImageUrl(optionCursor.getString(optionCursor.getColumnIndex("imageurl")));
                                optObj.setColor(optionCursor.getString(optionCursor.getColumnIndex("color")));
                                optObj.setSortOrder(optionCursor.getString(optionCursor.getColumnIndex("sortorder")));

                                optionsList.add(optObj);
                            } while (optionCursor.moveToNext());
                        }
                        // The option cursor is closed even when it returned no rows; a question
                        // without options gets an empty list, not null.
                        optionCursor.close();

                        obj.setOptions(optionsList);
                        questionObjectList.add(obj);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // A query that matches no rows still gives "dbsuccess" with an empty list.
            responseObject.setData(questionObjectList);
            responseObject.setStatus("dbsuccess");
            return responseObject;
        } catch (Exception e) {
            // Exceptions of any kind end up here; the open cursors are not closed on this path.
            e.printStackTrace();
            responseObject.setStatus("dberror");
            return responseObject;
        }
    }

    /**
     * Reads all stored polls ordered by sortorder and marks the result "dbsuccess". Turning rows
     * into PollObjects is left to PollObject.loadFromCursor.
     */
    private Object loadPollsFromDb() {
        List<PollObject> pollObjectList = new ArrayList<>();
        VotingResponseObject responseObject = new VotingResponseObject();
        try {
            String query = "Select * from votingpolls order by sortorder";

            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, null);


            PollObject object = new PollObject();
            // The PollObject built here only serves as the receiver for loadFromCursor; it is not
            // part of the result.
            List<PollObject> polls = object.loadFromCursor(cursor);

            cursor.close();
            responseObject.setData(polls);
            responseObject.setStatus("dbsuccess");
            return responseObject;
        }catch (JsonSyntaxException e) {
            responseObject.setStatus("dberror");
            e.printStackTrace();
        }

        return responseObject;
    }

    /**
     * Calls voting/getpoll for one poll and stores its details, questions and options. On success
     * the data is the question list, not the poll. Parse errors set the generic message, as in
     * syncPolls.
     */
    private Object syncPoll(AsyncInputOperations appArgs) {
        VotingRequestObject requestObject = (VotingRequestObject) appArgs.getPayload();

        List parameters = new ArrayList<>(requestObject.getParams());
        List<PollObject> polls = new ArrayList<>();
        VotingResponseObject responseObject = new VotingResponseObject();
        responseObject.setRequest(requestObject);
        String response = ApiClient.getWithAuthContext("voting/getpoll", parameters, context, true);
        try {
            // Parse JSON and add it to responseObject
            JSONObject data = new JSONObject(response);


            String status = data.getString("status");
            responseObject.setStatus(status);
            if (status.equals("200")) {
                Object res = data.get("data");

                Gson gson = new Gson();
                PollObjectWithQuestion pollObject;
                try {
                    pollObject = gson.fromJson(res.toString(), PollObjectWithQuestion.class);
                } catch (JsonSyntaxException e) {
                    responseObject.setMessage(LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage));
                    e.printStackTrace();
                    return responseObject;
                }

                // The payload holds the poll details and the question list as separate parts;
                // either part can be missing and is handled on its own.
                List<PollQuestionObject> questionsList = pollObject.getQuestions();
                PollObject questionObject = pollObject.getPollDetails();

                // The stored poll row is only updated, never inserted, so a poll not yet saved by
                // a list sync is not added here. Participants, pollcount and isvotesubmitted are
                // not in this update and keep their stored values.
                if (questionObject != null) {

                        ContentValues cvQuestion = new ContentValues();
                        cvQuestion.put("id", questionObject.getPollId());
                        cvQuestion.put("eventid", questionObject.getEventId());
                        cvQuestion.put("launcherid", questionObject.getLauncherId());
                        cvQuestion.put("sessionid", questionObject.getSessionId());
                        cvQuestion.put("name", questionObject.getPollName());
                        cvQuestion.put("isactive", questionObject.getActive());
                        cvQuestion.put("visible", questionObject.getVisible());
                        cvQuestion.put("displayparticipants", questionObject.getDisplayParticipants());
                        cvQuestion.put("votingpollpermission", questionObject.getVotingPermission());
                        cvQuestion.put("charttype", questionObject.getChartType());
                        cvQuestion.put("scheduledfromtimestamp", questionObject.getScheduledFrom());
                        cvQuestion.put("scheduledtotimestamp", questionObject.getScheduledTo());
                        cvQuestion.put("showinpolloverviewinapp", questionObject.getShowInOverview());
                        cvQuestion.put("showresultsinapp", questionObject.getShowResults());
                        cvQuestion.put("showinactivityfeed", questionObject.getShowInActivityFeed());
                        cvQuestion.put("allowmultiplesubmission", questionObject.getAllowMultipleSubmission());
                        cvQuestion.put("confirmationtext", questionObject.getConfirmationText());
                        cvQuestion.put("timestampcreated", questionObject.getTimestampCreated());
                        cvQuestion.put("sortorder", questionObject.getSortOrder());
                        cvQuestion.put("isdeleted", questionObject.getDeleted());

                        // A failed poll update is only logged, so question and option storage
                        // still goes ahead.
                        try {
                            DatabaseHelper.updateWhereArgs("votingpolls", cvQuestion, "id=?", new String[] { questionObject.getPollId() });
                        } catch (Exception e) {
                            AppConfig.DebugLog.log("Voting", "Error while putting polls : " + e.getMessage());
                        }
                }

                    if (questionsList != null) {
                        if (questionsList.size() > 0) {
                            for (PollQuestionObject qObj : questionsList) {

                                    ContentValues cv = new ContentValues();
                                    cv.put("id", qObj.getQuestionId());
                                    cv.put("votingpollid", qObj.getVotingPollId());
                                    cv.put("name", qObj.getQuestionName());
                                    cv.put("sortorder", qObj.getSortOrder());
                                    cv.put("isdeleted", qObj.getDeleted());
                                    cv.put("isanswered", qObj.getAnswered());
                                    // Each option is stored under the question id sent in the
                                    // option itself, and all options of a question are written
                                    // before the question row.
                                    for (Option option : qObj.getOptions()) {
                                        ContentValues values = new ContentValues();
                                        values.put("id", option.getId());
                                        values.put("votingpollquestionid", option.getQuestionId());
                                        values.put("optiontype", option.getOptionType());
                                        values.put("name", option.getName());
                                        values.put("imageurl", option.getImageUrl());
                                        values.put("color", option.getColor());
                                        values.put("sortorder", option.getSortOrder());

                                        DataRecord row = DatabaseHelper.getFirstRow("votingpollquestionoptions", "id", option.getId());

                                        if (row.has("id")) {

                                            DatabaseHelper.updateWhereArgs("votingpollquestionoptions", values, "id=?", new String[]{option.getId()});
                                        } else {
                                            DatabaseHelper.insertRow("votingpollquestionoptions", values);
                                        }
                                    }

                                    // Upsert by question id: an existing row is overwritten with
                                    // the server's values, otherwise a new row is inserted. The
                                    // same pattern is used for the options above.
                                    DataRecord row = DatabaseHelper.getFirstRow("votingpollquestions", "id", qObj.getQuestionId());

                                    if (row.has("id")) {

                                        DatabaseHelper.updateWhereArgs("votingpollquestions", cv, "id=?", new String[]{qObj.getQuestionId()});
                                    } else {
                                        DatabaseHelper.insertRow("votingpollquestions", cv);
                                    }
                                }

                            // Data is set only for a non-empty question list; a poll without
                            // questions returns status "200" with no data.
                            responseObject.setData(questionsList);
                        }

                    }
            } else {
                String error = data.getString("error");
                responseObject.setMessage(error);
            }
        } catch (JSONException e) {
            responseObject.setMessage(LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage));
            e.printStackTrace();
        }
        return responseObject;
    }

    /**
     * Sends one answer to voting/answerpollquestion and passes the server's "data" value through
     * unparsed. Server errors become the message; JSON errors become the generic message.
     */
    private Object submitAnswer(AsyncInputOperations appArgs) {
        VotingRequestObject requestObject = (VotingRequestObject) appArgs.getPayload();
        List parameters = new ArrayList<>(requestObject.getParams());
        VotingResponseObject responseObject = new VotingResponseObject();
        responseObject.setRequest(requestObject);

        String response = ApiClient.getWithAuthContext("voting/answerpollquestion", parameters, context, true);
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(response);
        } catch (JSONException e) {
            responseObject.setMessage(LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage));
            e.printStackTrace();
        }
        // When the response is not valid JSON, the object is returned with the message only and no
        // status, which callers that check for "200" treat as a failure.
        if (jobj == null) {
            return responseObject;
        }
        try {
            String status = jobj.getString("status");
            responseObject.setStatus(status);
            if (status.equals("200")) {
                // The value is stored as the raw JSON type returned by get, so callers must cast
                // it themselves.
                responseObject.setData(jobj.get("data"));
            } else {
                String error = jobj.getString("error");
                responseObject.setMessage(error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            responseObject.setMessage(LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage));
        }
        return responseObject;
    }

    /**
     * Calls voting/votingpollresults and stores each question's vote count and each option's vote
     * count and percentage, so the results can be shown offline later. On success the data is the
     * list of PollQuestion results.
     */
    private Object syncResults(AsyncInputOperations appArgs) {

        VotingRequestObject requestObject = (VotingRequestObject) appArgs.getPayload();

        String response = ApiClient.getWithAuthContext("voting/votingpollresults", new ArrayList(requestObject.getParams()), context, true);
        List<PollQuestion> polls = new ArrayList<>();
        VotingResponseObject responseObject = new VotingResponseObject();
        responseObject.setRequest(requestObject);

        JSONObject jobj = null;
        try {
            // Parse JSON and add it to response Object.
            jobj = new JSONObject(response);
        } catch (JSONException e) {
            responseObject.setMessage(LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage));
            e.printStackTrace();
        }
        // Reached when parsing failed; the message is set again to the same generic text before
        // returning with no status.
        if (jobj == null) {
            responseObject.setMessage(LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage));
            return responseObject;
        }
        try {
            String status = jobj.getString("status");
            responseObject.setStatus(status);
            // A non-200 status is returned with that status only; unlike the other sync methods,
            // no server error text is copied into the message.
            if (status.equals("200")) {
                Object res = jobj.get("data");
                Gson gson = new Gson();
                PollQuestion[] questionResultsObjects;
                try {
                    questionResultsObjects = gson.fromJson(res.toString(), PollQuestion[].class);
                } catch (JsonSyntaxException e) {
                    responseObject.setMessage(LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage));
                    e.printStackTrace();
                    return responseObject;
                }
                List<PollQuestion> resultsList = Arrays.asList(questionResultsObjects);

                if (resultsList != null && resultsList.size() > 0) {

                    for (PollQuestion pollQuestion : resultsList) {
                        // Holds only the question's vote count, so updating an existing question
                        // row leaves its name, sort order and answered flag untouched.
                        ContentValues cvO = new ContentValues();
                        cvO.put("questionvotecount", pollQuestion.getVoteCount());
                        for (Option option : pollQuestion.getOptions()) {
                            ContentValues values = new ContentValues();
                            values.put("id", option.getId());
                            // The option's question id is taken from the enclosing result, not
                            // from the option, so stored options always link to the question they
                            // came with.
                            values.put("votingpollquestionid", pollQuestion.getQuestionId());
                            values.put("optiontype", option.getOptionType());
                            values.put("name", option.getName());
                            values.put("imageurl", option.getImageUrl());
                            values.put("color", option.getColor());
                            values.put("sortorder", option.getSortOrder());
                            // These two columns are read back by loadQuestionsWithOptions when the
                            // device is offline.
                            values.put("answervotecount", option.getAnswerVoteCount());
                            values.put("percentage", option.getPercentage());

                            DataRecord row = DatabaseHelper.getFirstRow("votingpollquestionoptions", "id", option.getId());

                            if (row.has("id")) {

                                DatabaseHelper.updateWhereArgs("votingpollquestionoptions", values, "id=?", new String[]{option.getId()});
                            } else {
                                DatabaseHelper.insertRow("votingpollquestionoptions", values);
                            }

                        }

                        // Only the vote count of already stored questions is updated
                        DataRecord row = DatabaseHelper.getFirstRow("votingpollquestions", "id", pollQuestion.getQuestionId());

                        if (row.has("id")) {
                            DatabaseHelper.updateWhereArgs("votingpollquestions", cvO, "id=?", new String[]{pollQuestion.getQuestionId()});
                        }
                    }
                    // As with the other sync methods, an empty result array leaves data unset.
                    responseObject.setData(resultsList);
                }
            }
        } catch (JSONException e) {
            responseObject.setMessage(LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage));
            e.printStackTrace();
        }
        return responseObject;
    }

    /**
     * Offline counterpart of syncResults: runs the caller's query from the label, then loads each
     * question's options with their stored vote counts and percentages. Errors give "dberror", and
     * an empty query result gives "dbsuccess" with an empty list.
     */
    private Object loadQuestionsWithOptions(AsyncInputOperations args) {
        List<PollQuestion> questionObjectList = new ArrayList<>();
        VotingResponseObject responseObject = new VotingResponseObject();
        try {
            String query = args.getLabel();
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, null);

            if (cursor != null) {

                if (cursor.moveToNext()) {
                    do {
                        PollQuestion obj = new PollQuestion();

                        // The id is read once and used both for the object and as the bound
                        // argument of the option query below.
                        String questionID = cursor.getString(cursor.getColumnIndex("id"));
                        obj.setVotingPollId(cursor.getString(cursor.getColumnIndex("votingpollid")));
                        obj.setQuestionName(cursor.getString(cursor.getColumnIndex("name")));
                        obj.setQuestionId(questionID);
                        // The caller's query must also return questionvotecount, which only
                        // syncResults writes; rows that were never updated there hold whatever the
                        // column's default is.
                        obj.setVoteCount(cursor.getString(cursor.getColumnIndex("questionvotecount")));

                        String optionQuery = "Select  * from votingpollquestionoptions where votingpollquestionoptions.votingpollquestionid = ? order by sortorder ";
                        Cursor optionCursor = DatabaseHelper.getDatabase().rawQuery(optionQuery, new String[]{String.valueOf(questionID)});

                        List<Option> optionsList = new ArrayList<>();

                        if (optionCursor != null && optionCursor.moveToNext()) {
                            do {
                                Option optObj = new Option();
                                optObj.setId(optionCursor.getString(optionCursor.getColumnIndex("id")));
                                optObj.setQuestionId(optionCursor.getString(optionCursor.getColumnIndex("votingpollquestionid")));
                                optObj.setOptionType(optionCursor.getString(optionCursor.getColumnIndex("optiontype")));
                                optObj.setName(optionCursor.getString(optionCursor.getColumnIndex("name")));
                                optObj.setImageUrl(optionCursor.getString(optionCursor.getColumnIndex("imageurl")));
                                optObj.setColor(optionCursor.getString(optionCursor.getColumnIndex("color")));
                                optObj.setSortOrder(optionCursor.getString(optionCursor.getColumnIndex("sortorder")));
                                // Percentage and vote count are read in addition to the columns
                                // loadQuestions uses; the option query itself is the same.
                                optObj.setPercentage(optionCursor.getString(optionCursor.getColumnIndex("percentage")));
                                optObj.setAnswerVoteCount(optionCursor.getString(optionCursor.getColumnIndex("answervotecount")));

                                optionsList.add(optObj);
                            } while (optionCursor.moveToNext());
                        }
                        optionCursor.close();
                        obj.setOptions(optionsList);
                        questionObjectList.add(obj);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // Like loadQuestions, no rows still counts as success, so the offline branch in
            // execute uses this empty result instead of trying the server.
            responseObject.setData(questionObjectList);
            responseObject.setStatus("dbsuccess");
            return responseObject;
        } catch (Exception e) {
            e.printStackTrace();
            responseObject.setStatus("dberror");
            return responseObject;
        }
    }
}
