/*
 * Walks the user through a poll one question at a time. onCreateView reads the "pollid" and "poll"
 * arguments, binds views and starts loader 200002 to fetch the questions. When they arrive, it
 * shows the first question after the last answered one through a new PollOptionAdapter, which
 * reports picks to onVoted and so into selectedAnswerId. The vote button sends that pick through
 * loader 200003. On success the fragment moves to the next question, or after the last one shows
 * optional confirmation text and posts message 2, which closes the fragment and may open results.
 * The questions list, currentIndex, questionCount and selectedAnswerId carry state between these
 * callbacks.
 */
package com.melvovio.app.modules.voting;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringKeys;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.network.AsyncInputLoader;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class PollQuestionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener, VoteListener {

    private TextView questionView;
    private TextView questionNumberView;
    private RecyclerView recyclerView;
    private PollOptionAdapter optionAdapter;
    private RelativeLayout questionLayout;
    private TextView emptyView;
    private PollObject poll;
    private View rootView;
    private String pollId;
    private List<PollQuestionObject> questions = new ArrayList<>();
    /**
     * Zero-based position in questions of the question on screen.
     */
    private int currentIndex = 0;
    /**
     * Null means nothing is picked. It is set by onVoted and cleared after each successful submit
     * that is not the last.
     */
    private String selectedAnswerId;
    private ProgressBar progressBar;
    private Button voteButton;
    /**
     * Set from the size of the loaded question list and used to detect the last question.
     */
    private int questionCount;

    /**
     * Needs rootView to be inflated first. The empty-state label stays hidden until a load returns
     * no questions.
     */
    private void initViews() {
        questionView = (TextView) rootView.findViewById(R.id.tv_poll_question);
        questionNumberView = (TextView) rootView.findViewById(R.id.tv_question_number);
        voteButton = (Button) rootView.findViewById(R.id.button_vote);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        emptyView = (TextView) rootView.findViewById(R.id.tv_polls_not_available);
        questionLayout = (RelativeLayout) rootView.findViewById(R.id.rel_poll_question);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_options);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);


        // Localize fields
        emptyView.setVisibility(View.GONE);
        emptyView.setText(LocalizationUtil.getStringFromDb(StringKeys.noPollAvailableLabel));
        voteButton.setText(LocalizationUtil.getStringFromDb(StringKeys.voteAction));
    }

    /**
     * Loads the poll's questions and applies style to changeable fields.
     */
    private void setupStyles() {

        // Uses questionLayout and progressBar, so initViews must run before this.
        loadPollQuestions(pollId);

        ViewUtils.applyFont(questionView);
        ViewUtils.setTextViewColor(R.id.tv_poll_question, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.applyFont(questionNumberView);
        ViewUtils.setTextViewColor(R.id.tv_question_number, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setButtonTextColor(R.id.button_vote, LocalizationUtil.getEventInt("textcolorButtons"), voteButton);
        voteButton.setOnClickListener(this);

        // The cast requires the button's background to be a GradientDrawable.
        GradientDrawable shape =  (GradientDrawable) voteButton.getBackground();
        final int backgroundColor = LocalizationUtil.getEventInt("buttonBackgroundColor");
        shape.setColor(backgroundColor);
        // A one-pixel border in the fill color, so the border blends into the fill.
        shape.setStroke(1, backgroundColor);
    }

    /**
     * The fragment is always closed. The results screen opens only when showResults is "1".
     */
    private void openPollResults() {
        Navigator.closeFragment(this);
        Intent intent = new Intent();
        intent.putExtra("pollid", poll.getPollId());
        intent.putExtra("poll", poll);
        if (poll.getShowResults().equalsIgnoreCase("1")) {
            Navigator.openActivity(getActivity(), intent, Navigator.pollResultsNativeClassName, poll.getPollName());
        }
    }

    private void loadPollQuestions(String pollId) {
        // The question area stays hidden behind the spinner until onLoadFinished handles loader
        // 200002.
        questionLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        List<ParcelableNameValuePair> questionParams = new ArrayList<>();
        questionParams.add(new ParcelableNameValuePair("eventid", EventManager.getInstance().getEventId()));
        questionParams.add(new ParcelableNameValuePair("pollid", pollId));
        questionParams.add(new ParcelableNameValuePair("lang", EmailSettings.resolveLanguage(getActivity(), EventManager.getInstance().getEventId())));
        // The per-device Android ID is sent as udid.
        String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        questionParams.add(new ParcelableNameValuePair("udid", deviceId));
        VotingRequestObject requestObject = new VotingRequestObject(questionParams, true);

        // This id must match the case in onLoadFinished that reads the question list.
        AsyncInputOperations asyncPollQuestionsOperations = new AsyncInputOperations(200002, requestObject);
        asyncPollQuestionsOperations.setLabel("Select * from votingpollquestions where votingpollid = " + pollId);

        Bundle pollQuestionsBundle = new Bundle();
        pollQuestionsBundle.putParcelable("votingRequestObject", asyncPollQuestionsOperations);

        FragmentActivity activity = getActivity();
        // With no attached activity nothing is loaded, and the spinner stays visible.
        if (activity != null) {
            Loader<Object> loader = activity.getSupportLoaderManager().getLoader(200002);
            // restartLoader replaces an existing loader so that the new bundle is used. initLoader
            // would keep an existing loader and ignore the new arguments. forceLoad starts the
            // load either way.
            if (loader != null) {
                activity.getSupportLoaderManager().restartLoader(200002, pollQuestionsBundle, this).forceLoad();
            } else {
                activity.getSupportLoaderManager().initLoader(200002, pollQuestionsBundle, this).forceLoad();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // View fields are nulled here. onLoadFinished checks rootView for null so that results
        // arriving later are dropped.
        super.onDestroyView();
        voteButton = null;
        progressBar = null;
        questionView = null;
        questionNumberView = null;
        recyclerView = null;
        questionLayout = null;
        emptyView = null;
        optionAdapter = null;
        rootView = null;
        loadingDialog = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_vote:
                //Check if nothing is selected
                if (selectedAnswerId == null) {
                    Snackbar.make(rootView,LocalizationUtil.getStringFromDb(StringKeys.emptyVoteMessage), Snackbar.LENGTH_LONG).show();
                    return;
                } else if (!DeviceUtils.isOnline(getActivity())) {
                    Snackbar.make(rootView,LocalizationUtil.getStringFromDb(StringKeys.noInternetLabel), Snackbar.LENGTH_LONG).show();
                    return;
                }

                // Negative indexes are clamped to the first question.
                int currentQuestionIndex = currentIndex >= 0 ? currentIndex : 0;
                PollQuestionObject question = questions.get(currentQuestionIndex);
                // Submit selection
                submitAnswer(question);
                break;
        }
    }

    /**
     * Inflate layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_poll_question, container, false);
        // Requires arguments holding "pollid" and "poll". The poll is used later for confirmation
        // text and results.
        pollId = getArguments().getString("pollid");
        poll = getArguments().getParcelable("poll");
        initViews();
        setupStyles();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracking key is built from "105", "detail" and the pollId field.
        String trackingKey = Tracker.buildTrackingKey("105", "detail", pollId);
        Tracker.track(this, trackingKey);
    }

    @Override
    public void onVoted(String optionId) {
        // Receives an option id from the adapter, or null when the user unchecks an option.
        this.selectedAnswerId = optionId;
    }

    /**
     * Shows current question on screen.
     *
     * @param questions List of current poll's questions.
     * @param currentIndex Current question index.
     * @param questionCount Current question total.
     */
    private void showQuestion(List<PollQuestionObject> questions, int currentIndex, int questionCount) {
        // For an index of 1 and 5 questions, this shows "2", the localized "of" label and "5".
        questionNumberView.setText(String.valueOf(currentIndex+1) + " "
                + LocalizationUtil.getStringFromDb(StringKeys.ofLabel) + " " +
                String.valueOf(questionCount));
        List<Option> optionsList = new ArrayList<Option>();
        // Uses the question's own option list. Selected flags set on those options stay with them.
        optionsList = questions.get(currentIndex).getOptions();
        questionView.setText(questions.get(currentIndex).getQuestionName());

        // Each question gets a fresh adapter, so the option picked by tapping starts empty.
        optionAdapter = new PollOptionAdapter(optionsList, getActivity(), getActivity(), this);
        recyclerView.setAdapter(optionAdapter);
        // Nested scrolling is turned off for the option list.
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Finds the index of the question after the last answered one.
     *
     * @param questions List of a poll's questions.
     * @return Index after the last answered question, or 0 when all are answered.
     */
    private int findAnsweredIndex(List<PollQuestionObject> questions) {
        List<Option> optionsList = new ArrayList<Option>();
        int index = 0;
        // Loop through questions and remember the position after the last answered one
        for (PollQuestionObject question : questions) {
            if (question.getAnswered().equalsIgnoreCase("1")) {
                // Keeps the position after the last answered question, not the first unanswered
                // one. Flags of 1,0,1,0 give 3, and flags of 1,1,0,0 give 2.
                index = questions.indexOf(question) + 1;
            }
        }
        // When every question is answered, for example 4 of 4 giving an index of 4, it wraps to 0,
        // the first question.
        if (index == questions.size()) {
            index = 0;
        }
        return index;
    }

    /**
     * Submit selected answer
     *
     * @param questionObject Current poll's question
     */
    private void submitAnswer(PollQuestionObject questionObject) {

        // The question area stays hidden behind the spinner until onLoadFinished handles loader
        // 200003.
        questionLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        List<ParcelableNameValuePair> submitAnswerParams = new ArrayList<>();
        submitAnswerParams.add(new ParcelableNameValuePair("eventid", EventManager.getInstance().getEventId()));
        submitAnswerParams.add(new ParcelableNameValuePair("votingpollid", pollId));
        submitAnswerParams.add(new ParcelableNameValuePair("votingpollquestionid", questionObject.getQuestionId()));
        // onClick returns before calling this when selectedAnswerId is null, so a pick is always
        // sent.
        submitAnswerParams.add(new ParcelableNameValuePair("votingpollquestionanswerid", selectedAnswerId));
        submitAnswerParams.add(new ParcelableNameValuePair("lang", EmailSettings.resolveLanguage(getActivity(), EventManager.getInstance().getEventId())));
        String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        submitAnswerParams.add(new ParcelableNameValuePair("udid", deviceId));
        VotingRequestObject votingRequest = new VotingRequestObject(submitAnswerParams, true);
        // This id must match the case in onLoadFinished that handles the vote result.
        AsyncInputOperations asyncSubmitAnswerOperation = new AsyncInputOperations(200003, votingRequest);

        Bundle insertAnswerBundle = new Bundle();
        insertAnswerBundle.putParcelable("votingRequestObject", asyncSubmitAnswerOperation);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            Loader<Object> loader = activity.getSupportLoaderManager().getLoader(200003);
            if (loader != null) {
                activity.getSupportLoaderManager().restartLoader(200003, insertAnswerBundle, this).forceLoad();
            } else {
                activity.getSupportLoaderManager().initLoader(200003, insertAnswerBundle, this).forceLoad();
            }
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {

        // Both loaders pass a bundle here. With null args the loader receives a null operation.
        AsyncInputOperations loadPollOptions = null;

        if (args != null) {
            loadPollOptions = args.getParcelable("votingRequestObject");
        }

        return new AsyncInputLoader<>(getActivity(), new VotingLoader(this), loadPollOptions);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {

        // Results arriving after onDestroyView are ignored, because the views are gone.
        if (rootView == null) {
            return;
        }

        switch (loader.getId()) {
            case 200002:
                progressBar.setVisibility(View.GONE);
                questionLayout.setVisibility(View.VISIBLE);
                // With null data the question area is shown and no message appears.
                if (data != null) {
                    VotingResponseObject votingResponseObject = (VotingResponseObject) data;
                    //Proceed only when there is a status and no error message
                    if (votingResponseObject.getStatus() != null && votingResponseObject.getMessage() == null) {
                        // Either "200" or "dbsuccess" counts as success for loading questions.
                        if (votingResponseObject.getStatus().equalsIgnoreCase("200") || votingResponseObject.getStatus().equalsIgnoreCase("dbsuccess")) {
                            questions = (List<PollQuestionObject>) votingResponseObject.getData();
                            // On success the question number, text and options are filled in.
                            if (questions.size() > 0) {
                                questionCount = questions.size();
                                currentIndex = findAnsweredIndex(questions);
                                showQuestion(questions, currentIndex, questionCount);
                            } else if (questions.size() == 0) {
                                questionLayout.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Snackbar.make(rootView,LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(rootView,LocalizationUtil.getStringFromDb(StringKeys.somethingWrongMessage), Snackbar.LENGTH_LONG).show();
                        voteButton.setVisibility(View.GONE);
                    }
                }
                break;
            case 200003:
                questionLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                if (data != null) {
                    VotingResponseObject votingResponseObject = (VotingResponseObject) data;
                    // Unlike loader 200002, only "200" counts here.
                    if ("200".equalsIgnoreCase(votingResponseObject.getStatus())) {
                        //Check if it's the last question
                        if (currentIndex == questionCount -1) {
                            if (!StringUtil.isNullOrBlank(poll.getConfirmationText())) {
                                FragmentActivity contextActivity = getActivity();
                                DialogHelper.showInfoDialog(contextActivity, false, "", poll.getConfirmationText(),
                                        LocalizationUtil.getStringFromDb(StringKeys.okButtonLabel), new InfoDialog.PositiveClickListener() {
                                            @Override
                                            public void onPositiveClick(View view, InfoDialog dialog) {
                                                dialog.dismiss();
                                                questionLayout.setVisibility(View.GONE);
                                                progressBar.setVisibility(View.GONE);
                                                // The results step runs only after the user
                                                // dismisses the dialog.
                                                handler.sendEmptyMessage(2);
                                            }
                                        });
                            } else {
                                questionLayout.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                handler.sendEmptyMessage(2);
                            }
                        } else {
                            // The bound check means showQuestion is called only with an index
                            // inside the list.
                            currentIndex = currentIndex + 1;
                            if (currentIndex < questionCount) {
                                showQuestion(questions, currentIndex, questionCount);
                            }
                            // Clears the pick, so the next question needs a new tap before voting.
                            onVoted(null);
                        }
                    } else {
                        // The server message is used as a key to look up localized text.
                        Snackbar.make(rootView,LocalizationUtil.getStringFromDb(votingResponseObject.getMessage()), Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Message 2 is handled later on this handler's queue, after the current callback has finished.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    openPollResults();
                    break;
            }
        }
    };
}
