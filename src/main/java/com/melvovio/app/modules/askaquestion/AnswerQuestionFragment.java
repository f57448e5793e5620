/*
 * Shows one question from the local question table, with who asked it and the speaker it was put
 * to, and lets a speaker type and send an answer. onCreateView reads the arguments, loads the row,
 * binds the views, and then does one of two things: it fills the screen straight from local data,
 * or it first starts a refresh loader (id 10033) and fills the screen in onLoadFinished. Sending
 * starts from the menu item 9012: submitAnswer starts loader 100014, and onLoadFinished checks the
 * returned record. If the question is now answered, it shows a confirmation and sends message 2 to
 * the handler, which goes back. The fields question, answer, isAnswered and registrantRole are
 * shared by view creation, binding, menu building and loader results.
 */
package com.melvovio.app.modules.askaquestion;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One set of loader callbacks serves both the question refresh and the answer submission;
 * onLoadFinished tells them apart by loader id.
 */
public class AnswerQuestionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>{

    private RoundedImageView attendeeImage;
    private TextView questionerName;
    private TextView questionerCompany;
    private TextView questionText;
    private TextView answerText;
    private EditText answerInput;
    private TextView anonymousName;
    private TextView tvSpeakerNameCenter;
    private TextView profileInitial;
    private TextView speakerInitial;
    private RelativeLayout answerFromSpeakerLayout;
    private RelativeLayout questionTypeAnswerLayout;
    private RoundedImageView speakerImage;
    private TextView speakerName;
    private TextView speakerCompany;
    private MenuItem submitItem;
    private String eventId;
    /**
     * Set by bindQuestion from the speakers table. The speaker image error callback reads it
     * later, so it has to stay assigned while that image is still loading.
     */
    private DataRecord speaker=null;
    /**
     * Comes from the arguments and is compared case-insensitively with the speaker role.
     * bindQuestion may lower it to the attendee role, which then hides the send item and keeps the
     * input locked.
     */
    private String registrantRole;
    private String questionId;
    private DataRecord question;
    /**
     * True when question_isanswered is present and not "0", so "1" gives true and "0" gives false.
     * When the column is null the value keeps its previous setting, which starts as false.
     */
    private boolean isAnswered;
    private boolean fromNotification;
    /**
     * Raw question_answer value. When isAnswered is true and this is null, the screen treats the
     * question as answered during the presentation.
     */
    private String answer;
    private ImageView anonymousImage;
    /**
     * Root of the inflated layout; every Snackbar is anchored to it.
     */
    private View rootView5;
    /**
     * Blocks repeat sends. It is set before a submission and cleared only when the server reports
     * the question still unanswered or returns an error string.
     */
    private boolean sendingAnswer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per fragment creation, not each time the view is rebuilt.
        Tracker.trackScreen( this, Tracker.buildPath("102","detail",questionId));
    }

    /**
     * Needs bindViews to have run first. Does nothing when question is null. It fills three areas
     * in order: the questioner, the addressed speaker, and the answer area.
     */
    private void bindQuestion() {
        if(question != null) {
            // A record with no values means the asker has no local registrant row; the second
            // branch below handles that case by using the name stored on the question.
            DataRecord questioner = DatabaseHelper.getFirstRow("registrant", "id", question.getText("question_registrantid"));

            // A speaker-role user keeps that role only when they are the speaker linked to this
            // question. The role drops to attendee only when all three hold: a logged-in
            // registrant id exists, the speaker row has a registrantid, and the two ids differ. If
            // the speaker row has no registrantid, the role is kept.
            if(registrantRole.equalsIgnoreCase(AskQuestionStrings.speakerRole)) {
                String speakerId = question.getText("question_speakerid");

                if(!StringUtil.isNullOrBlank(speakerId)) {
                    DataRecord speaker = DatabaseHelper.getFirstRow("speakers", "id", speakerId);

                    if(!StringUtil.isNullOrBlank(SessionStore.getRegistrantId(getActivity()))) {
                        if(speaker.hasValue("registrantid")) {
                            if(!SessionStore.getRegistrantId(getActivity()).equalsIgnoreCase(speaker.getText("registrantid"))) {
                                registrantRole = AskQuestionStrings.attendeeRole;
                            }
                        }
                    }
                }
            }
            // A missing anonymous column defaults to "0", so such questions count as named.
            String anonymous = question.getTextOrDefault("question_anonymous","0");
            boolean isAnonymous = anonymous.equalsIgnoreCase("1");
            String questionerNameText = question.getText("question_askedbyname");
            String questionerCompanyText = question.getText("question_askedbycompany");
            // Three cases: the question is flagged anonymous; there is no local registrant row; or
            // a registrant row exists.
            if(isAnonymous) {
                questionerName.setVisibility(View.GONE);
                questionerCompany.setVisibility(View.GONE);
                anonymousName.setVisibility(View.VISIBLE);
                anonymousName.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelAnonymous));
                attendeeImage.setVisibility(View.GONE);
                anonymousImage.setVisibility(View.VISIBLE);
                profileInitial.setVisibility(View.GONE);
            } else if(questioner.values.size() == 0) {
                if(questionerNameText != null) {
                    questionerName.setText(questionerNameText);
                    if(questionerCompanyText != null) {
                        questionerCompany.setText(questionerCompanyText);
                    }
                    attendeeImage.setVisibility(View.GONE);
                    anonymousImage.setVisibility(View.VISIBLE);
                } else {
                    questionerName.setVisibility(View.GONE);
                    questionerCompany.setVisibility(View.GONE);
                    anonymousName.setVisibility(View.VISIBLE);
                    anonymousName.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelAnonymous));
                    attendeeImage.setVisibility(View.GONE);
                    anonymousImage.setVisibility(View.VISIBLE);
                    profileInitial.setVisibility(View.GONE);
                }
            } else {
                // A registrant with an imageurl gets the photo. Otherwise the initials are shown:
                // the initial helper is applied to firstname and to name, and the two results are
                // joined.
                if(questioner.hasValue("imageurl"))
                {
                    attendeeImage.setVisibility(View.VISIBLE);
                    profileInitial.setVisibility(View.GONE);
                    // Final copy so the anonymous callback below can read the registrant.
                    final DataRecord finalQuestioner = questioner;
                    final ImageUtil.ImageLoadCallback listener = new ImageUtil.ImageLoadCallback(){

                        @Override
                        public void onError() {
                            // The null check is needed because onDestroyView clears these fields,
                            // and the image load can fail after the view is gone.
                            if(attendeeImage != null && profileInitial != null){
                                attendeeImage.setVisibility(View.GONE);
                                profileInitial.setVisibility(View.VISIBLE);
                                profileInitial.setText(DensityUtils.initial(finalQuestioner.getText("firstname")) + DensityUtils.initial(finalQuestioner.getText("name")));
                            }
                        }

                        @Override
                        public void onSuccess() {

                        }
                    };
                    ImageUtil.showLayoutSizedWithCallback(questioner.getText("imageurl"), attendeeImage, listener) ;
                } else {
                    attendeeImage.setVisibility(View.GONE);
                    profileInitial.setVisibility(View.VISIBLE);
                    profileInitial.setText(DensityUtils.initial(questioner.getText("firstname")) + DensityUtils.initial(questioner.getText("name")));
                }
                // Defaults of "" mean a registrant with neither name gives " ". That trims to
                // empty and falls through to the anonymous label.
                String nm = questioner.getTextOrDefault("firstname","") + " " + questioner.getTextOrDefault("name","");
                if(nm != null){
                    if(nm.trim().length() > 0){
                        questionerName.setVisibility(View.VISIBLE);
                        questionerCompany.setVisibility(View.VISIBLE);
                        questionerName.setText(nm);
                        anonymousName.setVisibility(View.GONE);
                        // With a company, the name and company show as a pair. Without one, the
                        // name alone moves into the anonymousName view and the pair is hidden.
                        if(questioner.hasValue("company")){
                            questionerCompany.setText(questioner.getText("company"));
                        } else {
                            questionerName.setVisibility(View.GONE);
                            questionerCompany.setVisibility(View.GONE);
                            anonymousName.setVisibility(View.VISIBLE);
                            anonymousName.setText(nm);
                        }
                    } else {
                        questionerName.setVisibility(View.GONE);
                        questionerCompany.setVisibility(View.GONE);
                        anonymousName.setVisibility(View.VISIBLE);
                        anonymousName.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelAnonymous));
                        attendeeImage.setVisibility(View.GONE);
                        anonymousImage.setVisibility(View.VISIBLE);
                    }
                }

            }
            // The description is stored escaped (submitAnswer escapes with escapeUnicode), so it
            // is unescaped before display. Valid links in it are made clickable and shown in blue.
            String description =StringUtil.unescapeUnicode(question.getText("question_description"));  
            questionText.setText(description);
            ViewUtils.setLinkTextIfValid(questionText, description);
            questionText.setLinkTextColor(Color.BLUE);

            String speakerId = question.getText("question_speakerid");

            if(speakerId != null) {
                // Assigns the field, not a local, so the onError callback below sees this row.
                speaker = DatabaseHelper.getFirstRow("speakers", "id", speakerId);

                if(speaker.hasValue("imageurl"))
                {
                    speakerImage.setVisibility(View.VISIBLE);
                    speakerInitial.setVisibility(View.GONE);
                    final ImageUtil.ImageLoadCallback listener = new ImageUtil.ImageLoadCallback(){

                        @Override
                        public void onError() {
                            if(speakerImage != null && speakerInitial != null){
                                speakerImage.setVisibility(View.GONE);
                                speakerInitial.setVisibility(View.VISIBLE);
                                // Unlike the questioner, the speaker gets one initial: the helper
                                // is applied to the space-joined first name and name together.
                                String fNameAndLName[]={speaker.getText("firstname"),speaker.getText("name")};
                                final String fullNameJoinedWithSpace=StringUtil.joinWithSpace(fNameAndLName);
                                String firstNameInitial = DensityUtils.initial(fullNameJoinedWithSpace);
                                speakerInitial.setText(firstNameInitial);
                            }
                        }

                        @Override
                        public void onSuccess() {

                        }
                    };
                    ImageUtil.showLayoutSizedWithCallback(speaker.getText("imageurl"), speakerImage, listener);

                } else {
                    speakerImage.setVisibility(View.GONE);
                    speakerInitial.setVisibility(View.VISIBLE);
                    String fNameAndLName[]={speaker.getText("firstname"),speaker.getText("name")};
                    final String fullNameJoinedWithSpace=StringUtil.joinWithSpace(fNameAndLName);
                    String firstNameInitial = DensityUtils.initial(fullNameJoinedWithSpace);
                    speakerInitial.setText(firstNameInitial);
                }
                // Same name/company layout as for the questioner, with tvSpeakerNameCenter as the
                // single-line fallback. A blank name shows the anonymous label and the anonymous
                // drawable.
                String nameAndFname[]={speaker.getText("firstname"),speaker.getText("name")};
                String nm=StringUtil.joinWithSpace(nameAndFname);
                if(nm != null){
                    if(nm.trim().length() > 0){
                        speakerName.setVisibility(View.VISIBLE);
                        speakerCompany.setVisibility(View.VISIBLE);
                        speakerName.setText(nm);
                        if(speaker.hasValue("company")){
                            speakerCompany.setText(speaker.getText("company"));
                        } else {
                            speakerName.setVisibility(View.GONE);
                            speakerCompany.setVisibility(View.GONE);
                            tvSpeakerNameCenter.setVisibility(View.VISIBLE);
                            tvSpeakerNameCenter.setText(nm);
                        }
                    } else {
                        speakerName.setVisibility(View.GONE);
                        speakerCompany.setVisibility(View.GONE);
                        tvSpeakerNameCenter.setVisibility(View.VISIBLE);
                        tvSpeakerNameCenter.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelAnonymous));
                        speakerImage.setImageResource(R.drawable.profile_anonymous);
                    }
                }

            }
            // The input starts disabled here. Only onCreateOptionsMenu enables it again, for a
            // speaker on an unanswered question.
            answerInput.setEnabled(false);
            // For an answered question the stored answer is shown unescaped. If no answer text
            // exists, the input area stays visible with the answered-during-presentation hint and
            // cannot be edited.
            if(isAnswered) {
                answerFromSpeakerLayout.setVisibility(View.VISIBLE);
                questionTypeAnswerLayout.setVisibility(View.GONE);
                if(answer == null) {
                    answerFromSpeakerLayout.setVisibility(View.GONE);
                    questionTypeAnswerLayout.setVisibility(View.VISIBLE);
                    answerInput.setHint(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelAnsweredDuringPresentation));
                    answerInput.setEnabled(false);
                    answerInput.setKeyListener(null);
                } else {
                    answerText.setText(StringUtil.unescapeUnicode(question.getText("question_answer")));
                }
            } else {
                // For an unanswered question, non-speakers see the waiting hint and a locked
                // field. Speakers get an empty hint and description so the field appears ready for
                // typing.
                answerFromSpeakerLayout.setVisibility(View.GONE);
                questionTypeAnswerLayout.setVisibility(View.VISIBLE);
                answerInput.setHint(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelWaitingForAnswer));
                //accessibility 
                answerInput.setContentDescription(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelWaitingForAnswer));
                if(registrantRole.equalsIgnoreCase(AskQuestionStrings.speakerRole)) {
                    //accessibility 
                    answerInput.setHint("");
                    answerInput.setContentDescription("");
                } else {
                    answerInput.setEnabled(false);
                    answerInput.setKeyListener(null);
                }
            }
        }
    }

    /**
     * Builds the refresh request (question id, event, device id, recent sort). The request travels
     * to onCreateLoader under the bundle key "addQuestionRequestObject".
     */
    private void loadQuestion(String qId) {
        List<ParcelableNameValuePair> requestParams = new ArrayList<>();
        requestParams.add(new ParcelableNameValuePair("qId", qId));
        requestParams.add(new ParcelableNameValuePair("eventid", eventId));
        requestParams.add(new ParcelableNameValuePair("udid", EmailSettings.getDeviceId(getContext())));
        requestParams.add(new ParcelableNameValuePair("viewtype", AskQuestionStrings.recentSort));
        QuestionRequestObject questionrequest = new QuestionRequestObject(requestParams, false);
        AsyncInputOperations request = new AsyncInputOperations(10033, questionrequest);
        Bundle args = new Bundle();
        args.putParcelable("addQuestionRequestObject", request);
        // An existing loader with this id is restarted so the new args are used; otherwise a new
        // one is created. forceLoad starts the load in both cases.
        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(10033);
        if(loader != null) {
            loader = getActivity().getSupportLoaderManager().restartLoader(10033, args, this);
            loader.forceLoad();
        } else {
            loader = getActivity().getSupportLoaderManager().initLoader(10033, args, this);
            loader.forceLoad();
        }

    }
    /**
     * Needs question to be set, since it reads the question id. The timestamp is computed once and
     * used for both the hash and currenttimestamp, so the two always match. The answer is escaped
     * with escapeUnicode, which bindQuestion reverses with unescapeUnicode.
     */
    private void submitAnswer(String answerText) {
        //escape answerText
        String unixTimestamp = TimeFormatter.currentUnixTime();

        List<ParcelableNameValuePair> requestParams = new ArrayList<>();
        requestParams.add(new ParcelableNameValuePair("eventid", eventId));
        requestParams.add(new ParcelableNameValuePair("questionid", question.getText("id")));
        requestParams.add(new ParcelableNameValuePair("answer", StringUtil.escapeUnicode(answerText)));
        requestParams.add(new ParcelableNameValuePair("login", SessionStore.getLogin(getContext())));
        requestParams.add(new ParcelableNameValuePair("hashversion", "2"));
        requestParams.add(new ParcelableNameValuePair("hash", SessionStore.getHash(getContext(), unixTimestamp)));
        requestParams.add(new ParcelableNameValuePair("currenttimestamp", unixTimestamp));
        QuestionRequestObject questionrequest = new QuestionRequestObject(requestParams, true);
        AsyncInputOperations request = new AsyncInputOperations(100014, questionrequest);
        Bundle args = new Bundle();
        args.putParcelable("addQuestionRequestObject", request);
        // restartLoader replaces any existing loader with id 100014 so these args are used, and
        // forceLoad then runs it.
        Loader<Object> loader = getActivity().getSupportLoaderManager().restartLoader(100014, args, this);
        loader.forceLoad();
    }

    /**
     * Drops view references so the fragment does not keep the destroyed layout. The image
     * callbacks check these fields for null for this reason.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        anonymousImage=null;
        answerInput=null;
        answerFromSpeakerLayout=null;
        questionTypeAnswerLayout=null;
        attendeeImage=null;
        speakerImage=null;
        submitItem=null;
        tvSpeakerNameCenter=null;
        answerText=null;
        questionerCompany=null;
        questionerName=null;
        speakerName=null;
        speakerCompany=null;
        questionText=null;
        profileInitial=null;
        speakerInitial=null;
        rootView5=null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView5 = inflater.inflate(R.layout.fragment_answer, null,false);
        // The arguments must contain questionid, eventid, registrant_role and the boolean
        // FROM_NOIFICATION (key spelled exactly this way).
        Bundle b= getArguments();
        questionId = b.getString("questionid");
        eventId = b.getString("eventid");
        registrantRole = b.getString("registrant_role");
        question = DatabaseHelper.getFirstRow("question", "id", questionId);
        fromNotification = b.getBoolean("FROM_NOIFICATION");
        // Same derivation of answer and isAnswered that onLoadFinished repeats after a refresh.
        if(question != null)
        {
            String isAnsweredText = question.getText("question_isanswered");
            answer = question.getText("question_answer");
            if(isAnsweredText != null) {
                isAnswered = !(isAnsweredText.equalsIgnoreCase("0"));
            }
        }
        bindViews(rootView5);
        // Fills the screen at once from local data if the question is answered, was not opened
        // from a notification, or there is no network. Only an unanswered question opened from a
        // notification while online is refreshed first; filling then waits for the 10033 result.
        if(isAnswered || !fromNotification || !DeviceUtils.isNetworkConnected()) {
            bindQuestion();
        } else {
            loadQuestion(questionId);
        }

        return rootView5;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call onCreateOptionsMenu would not run, and the send item would never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 9012 is the id given to the send item in onCreateOptionsMenu. Taps are ignored while a
        // send is in progress. Text that is empty after trimming (for example "   ") shows an
        // error instead of sending.
        if(item.getItemId() == 9012) {
            if(!sendingAnswer) {
                if(DeviceUtils.isOnline(getActivity())) {
                    String answerText = answerInput.getText().toString().trim();
                    if((answerText.length()) > 0) {
                        // Set before the request starts, so a second tap during the load cannot
                        // send twice.
                        sendingAnswer = true;
                        submitAnswer(answerText);
                    } else {
                        Snackbar.make(rootView5, AskQuestionStrings.errorFillInAnswer, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(rootView5, LocalizationUtil.getStringFromDb(AskQuestionStrings.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run before bindQuestion and onCreateOptionsMenu, which both use these fields. It
     * applies the event font and text color and sets the default waiting hint, which bindQuestion
     * may replace.
     */
    private void bindViews(View rootView) {
        attendeeImage = (RoundedImageView) rootView.findViewById(R.id.rounded_image_attendee);
        questionerName = (TextView) rootView.findViewById(R.id.tv_name_questioner);
        questionerCompany = (TextView) rootView.findViewById(R.id.tv_company_name_questioner);
        questionText = (TextView) rootView.findViewById(R.id.tv_question_to_speaker);
        answerText = (TextView) rootView.findViewById(R.id.tv_answer);
        answerInput = (EditText) rootView.findViewById(R.id.edit_text_answer);
        anonymousName = (TextView) rootView.findViewById(R.id.tv_questioner_name_anonymous);
        profileInitial = (TextView) rootView.findViewById(R.id.tv_profile_initial);
        answerFromSpeakerLayout = (RelativeLayout) rootView.findViewById(R.id.rel_answer_from_speaker);
        questionTypeAnswerLayout = (RelativeLayout) rootView.findViewById(R.id.rel_question_type_answer);
        speakerImage = (RoundedImageView) rootView.findViewById(R.id.rounded_image_speaker);
        speakerName = (TextView) rootView.findViewById(R.id.tv_name_speaker);
        speakerCompany = (TextView) rootView.findViewById(R.id.tv_company_name_speaker);
        speakerInitial = (TextView) rootView.findViewById(R.id.tv_profile_initial_speaker);
        tvSpeakerNameCenter=(TextView) rootView.findViewById(R.id.tv_speaker_name_center);
        anonymousImage = (ImageView) rootView.findViewById(R.id.image_view_anonymous);
        ViewUtils.applyFont(questionerName);
        ViewUtils.applyFont(questionText);
        ViewUtils.applyFont(answerText);
        ViewUtils.applyFont(answerInput);
        ViewUtils.applyFont(anonymousName);
        ViewUtils.applyFont(speakerName);
        ViewUtils.applyFont(tvSpeakerNameCenter);
        ViewUtils.setTextViewColor(R.id.tv_name_questioner, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_company_name_questioner, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_question_to_speaker, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_answer, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.edit_text_answer, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_name_speaker, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_company_name_speaker, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_questioner_name_anonymous, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_speaker_name_center, LocalizationUtil.getEventInt("textcolor"), rootView);
        answerInput.setHint(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelWaitingForAnswer));
        //accessibility 
        answerInput.setContentDescription(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelWaitingForAnswer));
        rootView.setBackgroundColor(Color.TRANSPARENT);
        //accessibility 
        attendeeImage.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));
        //accessibility 
        speakerImage.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));
        //accessibility 
        profileInitial.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));
        //accessibility 
        speakerInitial.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));

    }



    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        // The send item is created in code with id 9012. It is shown, and the input enabled, only
        // when the question is unanswered and the role is speaker. The role check sees any
        // downgrade that bindQuestion has already made.
        submitItem  = menu.add(Menu.NONE, 9012, 0, LocalizationUtil.getStringFromDb(AskQuestionStrings.actionSend));

        submitItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        submitItem.setVisible(false);

        if(isAnswered) {
            submitItem.setVisible(false);
        } else {
            if(registrantRole.equalsIgnoreCase(AskQuestionStrings.speakerRole)) {
                submitItem.setVisible(true);
                // After a refresh, bindQuestion disables the input again. The
                // invalidateOptionsMenu call in onLoadFinished calls this method again, and that
                // re-enables the input.
                answerInput.setEnabled(true);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        DataLoader<Object> loader = null;
        AsyncInputOperations data = null;
        if(args != null) {
            data = args.getParcelable("addQuestionRequestObject");
        }
        loader = new DataLoader<>(getActivity(), new QuestionRequestHandler(getActivity()), data);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {

            // Submission result. A record for this same question with question_isanswered "1"
            // confirms the send and leaves the screen. A "0" allows another try. A String is shown
            // as an error message and also allows another try.
            case 100014:
                if(data != null) {
                    if(data instanceof DataRecord) {
                        DataRecord question = (DataRecord) data;
                        if (question != null) {
                            if((question.getText("id") != null)
                                    &&question.getText("id").equalsIgnoreCase(this.question.getText("id"))) {//same question
                                if(question.getText("question_isanswered").equalsIgnoreCase("1")) {
                                    Snackbar.make(rootView5, LocalizationUtil.getStringFromDb(AskQuestionStrings.labelAnswerSent), Snackbar.LENGTH_LONG).show();
                                    // The handler then calls onBackPressed on the activity when it
                                    // processes this message.
                                    handler.sendEmptyMessage(2);
                                } else {
                                    sendingAnswer = false;
                                }
                            }
                        }
                    } else if (data instanceof String) {
                        Snackbar.make(rootView5, (String) data, Snackbar.LENGTH_LONG).show();
                        sendingAnswer = false;
                    }
                }
                break;

            // Refresh result. The returned object is only checked for non-null; the state is then
            // re-read from the local question table. The screen is filled and the menu rebuilt
            // even when data is null.
            case 10033:
                if(data != null)
                {
                    QuestionRequestObject answer = (QuestionRequestObject) data;
                    if(answer != null) {
                        question = DatabaseHelper.getFirstRow("question", "id", questionId);
                        if(question != null)
                        {
                            String isAnsweredText = question.getText("question_isanswered");
                            this.answer = question.getText("question_answer");
                            if(isAnsweredText != null) {
                                isAnswered = !(isAnsweredText.equalsIgnoreCase("0"));
                            }
                        }
                    }
                }
                // Makes sure bindQuestion has a row to work with if the block above did not load
                // one.
                if(question == null) {
                    question = DatabaseHelper.getFirstRow("question", "id", questionId);
                }
                bindQuestion();
                // Rebuilding the menu makes onCreateOptionsMenu apply the send visibility and
                // input enabling again, using the updated isAnswered and role.
                getActivity().invalidateOptionsMenu();
                break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Message 2 closes the screen through the activity's back handling; any other message is
     * ignored.
     */
    private  Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    getActivity().onBackPressed();
                    break;
                default:
                    break;
            }

        }
    };
}
