/*
 * Shows a form for an event attendee to compose a question, optionally address it to one speaker,
 * and submit it. onCreateView reads the event, session and speaker ids from the arguments, builds
 * the form, and then either fixes a single speaker or starts loader 10002 to fetch the eligible
 * speakers. The Send menu item checks the connection and the fields, and sendQuestion packs the
 * answers into name/value pairs and runs loader 10001. onLoadFinished handles both loaders: it
 * fills the speaker list, or it closes the screen through the handler when the server reports
 * success. The fields anonymousChecked, showNameFields, selectedSpeaker and submitting hold the
 * form state that these steps share.
 */
package com.melvovio.app.modules.askaquestion;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the anonymous checkbox and the speaker arrow, and as the loader
 * callbacks for both the send loader (10001) and the speaker loader (10002).
 */
public class AddQuestionFragment extends BaseFragment implements View.OnClickListener,
        androidx.loader.app.LoaderManager.LoaderCallbacks<Object> {

    private EditText companyInput;
    private EditText nameInput;
    private ImageView anonymousCheckbox;
    private ImageView arrowDown;
    private TextView speakerNameText;
    private RelativeLayout attendeeDataInput;
    private RelativeLayout attendeeDetail;
    private RelativeLayout showSpeakersLayout;
    private RelativeLayout anonymousLayout;
    private EditText questionInput;
    private TextView nameLabel;
    private TextView companyLabel;
    private TextView centerNameText;

    private View rootView;
    /**
     * Set from the "speakerid" argument; when present the speaker is fixed and no speaker query
     * runs.
     */
    private String speakerId;
    private String eventId;
    private String sessionId;
    /**
     * Toggled by the anonymous checkbox in onClick; decides the field labels, the "anonymous"
     * value sent and which identity pairs are added.
     */
    private boolean anonymousChecked;
    private Dialog speakerDialog;
    /**
     * Starts empty so that the size check in onClick works before the speaker loader has
     * delivered; onLoadFinished later replaces it with the loader's list.
     */
    private List<DataRecord> speakers;
    /**
     * The speaker the question goes to; it can be the synthetic "to all" entry, which sendQuestion
     * recognises by its label and then sends no speakerid.
     */
    private DataRecord selectedSpeaker;
    private DataRecord initialSpeaker = null;
    /**
     * Copied from the "anonymous" argument; only when it is true is the anonymous row shown and
     * the second set of name checks applied.
     */
    private boolean anonymousFlag = false;
    private boolean loggedIn;
    /**
     * Set only by updateViews for guests who are not anonymous; when true, name and company are
     * both required and both are sent. It stays false for logged-in users.
     */
    private boolean showNameFields;
    /**
     * Set just before a send and cleared when the response carries an error or fails to parse, so
     * repeated taps on Send are ignored while a request is pending.
     */
    private boolean submitting;
    /**
     * Reset at the start of each send attempt so that sendQuestion fires at most one tracking call
     * per attempt.
     */
    private boolean analyticsTracked;


    public AddQuestionFragment() {
        speakers = new ArrayList<>();
    }


    @Override
    public void onDestroyView() {
        // Drops the references to the views so the fragment does not keep the destroyed view
        // hierarchy or the dialog alive after its view is gone.
        super.onDestroyView();
        questionInput = null;
        companyInput = null;
        nameInput = null;
        anonymousCheckbox = null;
        arrowDown = null;
        attendeeDetail = null;
        showSpeakersLayout = null;
        anonymousLayout = null;
        attendeeDataInput = null;
        companyLabel = null;
        nameLabel = null;
        speakerNameText = null;
        centerNameText = null;
        speakerDialog = null;
        rootView = null;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the Send action does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_add_question, null, false);

        // Expects arguments to be set; the ids may be null, and each null selects a different
        // branch in setupSpeakers and sendQuestion.
        Bundle args = getArguments();
        speakerId = args.getString("speakerid");
        eventId = args.getString("eventid");
        sessionId = args.getString("sessionid");
        anonymousFlag = args.getBoolean("anonymous");

        // Read once here; initViews and updateViews both branch on it, so a login made while the
        // screen is open is not reflected.
        loggedIn = SessionStore.isLoggedIn(getActivity());

        // Must run before setupSpeakers, because updateViews and the fixed-speaker branch use the
        // view fields assigned here.
        initViews(rootView);

        setupSpeakers();

        return rootView;
    }

    private void setupSpeakers() {

        updateViews();

        // A fixed speaker leaves the speakers list empty and hides the arrow, so the selection
        // dialog can never open.
        if (speakerId != null) {
            //channel speaker
            DataRecord speaker = DatabaseHelper.getFirstRow("speakers", "id", speakerId);
            initialSpeaker = speaker;
            selectedSpeaker = speaker;
            speakerNameText.setText(StringUtil.joinWithSpace(new String[]{speaker.getText("firstname"), initialSpeaker.getText("name")}));
            arrowDown.setVisibility(View.GONE);
        } else {
            // all speakers of the event, or the speakers of the session
            String query = "Select firstname,name,id FROM speakers where speakers.allowQandA = 1 AND eventid= " + eventId;
            if (sessionId != null) {
                query = " SELECT speakers.firstname, speakers.name , speakers.id FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n"
                        + " WHERE speakers.allowQandA = 1 AND speaker_session.sessionid = " + sessionId + " ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE";
            }

            // Wraps the query for the speaker loader; the bundle key must match the one read back
            // in onCreateLoader.
            QuestionRequestObject questionRequestObject = new QuestionRequestObject(query);
            AsyncInputOperations data = new AsyncInputOperations(10002, questionRequestObject);

            Bundle loaderBundle = new Bundle();
            loaderBundle.putParcelable("addQuestionRequestObject", data);
            // initLoader reuses an existing loader with this id if there is one; forceLoad makes
            // it run the query now.
            getActivity().getSupportLoaderManager().initLoader(10002, loaderBundle, this).forceLoad();
        }
    }

    private void initViews(View rootView) {
        //second section attende detail section
        final RoundedImageView avatarImage = (RoundedImageView) rootView.findViewById(R.id.rounded_image_attendee);
        // Sets the literal key text as the avatar's accessibility description.
        avatarImage.setContentDescription("general_label_image");
        TextView nameText = (TextView) rootView.findViewById(R.id.tv_name_attendee);
        TextView companyText = (TextView) rootView.findViewById(R.id.tv_company_name_attendee);
        nameInput = (EditText) rootView.findViewById(R.id.et_name_attendee);
        companyInput = (EditText) rootView.findViewById(R.id.et_company_attendee);
        anonymousCheckbox = (ImageView) rootView.findViewById(R.id.image_button_checked_anonymous);
        arrowDown = (ImageView) rootView.findViewById(R.id.iv_arrow_down);
        speakerNameText = (TextView) rootView.findViewById(R.id.tv_speaker_name);
        attendeeDataInput = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_data_input);
        attendeeDetail = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_detail);
        final TextView initialsText = (TextView) rootView.findViewById(R.id.tv_profile_initial);
        anonymousLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_anonynmous);
        nameLabel = (TextView) rootView.findViewById(R.id.tv_label_name);
        companyLabel = (TextView) rootView.findViewById(R.id.tv_label_company);
        //thrid section speaker section;
        TextView speaker = (TextView) rootView.findViewById(R.id.tv_speaker);
        //fourth section anonymously section;
        TextView anonymousLabel = (TextView) rootView.findViewById(R.id.tv_post_question_anonymously);
        //fifth section question section;
        questionInput = (EditText) rootView.findViewById(R.id.tv_question);


        //center align
        showSpeakersLayout = (RelativeLayout) rootView.findViewById(R.id.rel_show_speakers);
        centerNameText = (TextView) rootView.findViewById(R.id.tv_questioner_name_center);

        //apply font
        ViewUtils.applyFont(nameText);
        ViewUtils.applyFont(companyText);
        ViewUtils.applyFont(nameInput);
        ViewUtils.applyFont(companyInput);
        ViewUtils.applyFont(speakerNameText);
        ViewUtils.applyFont(nameLabel);
        ViewUtils.applyFont(companyLabel);
        ViewUtils.applyFont(speaker);
        ViewUtils.applyFont(anonymousLabel);
        ViewUtils.applyFont(questionInput);
        ViewUtils.applyFont(centerNameText);

        //apply color

        ViewUtils.setTextViewColor(R.id.tv_name_attendee, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_company_name_attendee, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.et_name_attendee, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.et_company_attendee, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_speaker_name, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_label_name, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_label_company, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_post_question_anonymously, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_question, LocalizationUtil.getEventInt("textcolor"), rootView);
        ViewUtils.setTextViewColor(R.id.tv_questioner_name_center, LocalizationUtil.getEventInt("textcolor"), rootView);


        //apply text
        nameLabel.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.placeholderName));
        companyLabel.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.placeholderCompany));
        speaker.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelSpeaker));
        anonymousLabel.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelPostQuestionAnonymously));
        questionInput.setHint(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelTypeYourQuestion));
        // The root is made transparent so the hosting activity's background shows through.
        rootView.setBackgroundColor(Color.TRANSPARENT);

        // Both clicks are routed to onClick, which tells them apart by view id.
        anonymousCheckbox.setOnClickListener(this);
        arrowDown.setOnClickListener(this);
        arrowDown.setContentDescription("general_action_filter");

        // Guests see the name and company inputs instead, as set by updateViews, so the profile
        // card is filled only for logged-in users.
        if (loggedIn) {
            final DataRecord currentUser = SessionStore.getCurrentUser(getActivity());

            // When the profile has an image it is loaded, and on failure the same initials
            // fallback as the no-image branch is used.
            if (currentUser.has("imageurl")) {
                ImageUtil.ImageLoadCallback imageLoadCallback = new ImageUtil.ImageLoadCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        avatarImage.setVisibility(View.GONE);
                        initialsText.setVisibility(View.VISIBLE);
                        initialsText.setText(DensityUtils.initial(currentUser.getText("firstname")) + DensityUtils.initial(currentUser.getText("name")));
                    }
                };

                ImageUtil.showLayoutSizedWithCallback(currentUser.getText("imageurl"), avatarImage, imageLoadCallback);
            } else {
                avatarImage.setVisibility(View.GONE);
                initialsText.setVisibility(View.VISIBLE);
                initialsText.setText(DensityUtils.initial(currentUser.getText("firstname"))
                        + DensityUtils.initial(currentUser.getText("name")));
            }
            String name123 = currentUser.getTextOrDefault("firstname", "");
            String name456 = currentUser.getTextOrDefault("name", "");
            nameText.setText(name123 + " " + name456);
            // When both name parts are empty the string is " ", which trims to length 0, so the
            // method returns here; for example "" and "" give " " and the card keeps its layout
            // defaults. The return skips only the rest of this block, since it is the last step.
            String joinedName = currentUser.getTextOrDefault("firstname", "") + " " + currentUser.getTextOrDefault("name", "");
            if (joinedName == null || joinedName.trim().length() <= 0)
                return;
            nameText.setVisibility(View.VISIBLE);
            companyText.setVisibility(View.VISIBLE);
            nameText.setText(joinedName);
            centerNameText.setVisibility(View.GONE);

            // With a company, the name and company are shown on two lines; without one, both are
            // hidden and only the name is shown centred.
            if (currentUser.has("company")) {
                companyText.setText(currentUser.getText("company"));
            } else {
                nameText.setVisibility(View.GONE);
                companyText.setVisibility(View.GONE);

                centerNameText.setVisibility(View.VISIBLE);
                centerNameText.setText(joinedName);

            }
        }


    }

    /**
     * Called at setup and on every checkbox toggle; it decides which attendee section is visible
     * and whether name and company are required.
     */
    private void updateViews() {

        //set name and company label accordingly and opposite for anonymous checkbox

        if (!loggedIn) {
            attendeeDetail.setVisibility(View.GONE);
            attendeeDataInput.setVisibility(View.VISIBLE);
            // For a guest who is not anonymous the labels are the plain placeholders and both
            // fields are required; once anonymous is ticked they switch to the "optional" labels
            // and showNameFields becomes false.
            if (!anonymousChecked) {
                nameLabel.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.placeholderName));
                companyLabel.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.placeholderCompany));
                showNameFields = true;
            } else {
                nameLabel.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelNameOptional));
                companyLabel.setText(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelCompanyOptional));
                showNameFields = false;
            }
        } else {
            attendeeDetail.setVisibility(View.VISIBLE);
            attendeeDataInput.setVisibility(View.GONE);
        }

        // The anonymous row appears only when the "anonymous" argument allowed it.
        if (!anonymousFlag) {
            anonymousLayout.setVisibility(View.GONE);
        } else {
            anonymousLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Html.fromHtml(String) is deprecated from API level N on, so newer devices use the
        // overload that takes mode flags; in both cases the title is parsed as HTML.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            ((TCActivity) getActivity()).getToolbar().setTitle(Html.fromHtml(getTitle()));
        else
            ((TCActivity) getActivity()).getToolbar().setTitle(Html.fromHtml(getTitle(), Html.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The id 9000 is what onOptionsItemSelected matches to start a send.
        menu.add(0, 9000, 0, LocalizationUtil.getStringFromDb(AskQuestionStrings.actionSend)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == 9000) {

            // While a request is pending, further taps do nothing.
            if (submitting) {
                //already clicked and is waiting for response
                return super.onOptionsItemSelected(item);
            }
            analyticsTracked = false;
            //first see if device is online then do following validations
            if (!DeviceUtils.isOnline(getActivity())) {
                //show alert: show network error
                Snackbar.make(rootView, LocalizationUtil.getStringFromDb(AskQuestionStrings.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            }

            //trim the text
            String question = questionInput.getText().toString().trim();

            // Applies only to guests who are not anonymous; when both fields are empty, one
            // combined message replaces the two separate ones.
            if (showNameFields) {
                if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                    Snackbar.make(rootView, LocalizationUtil.getStringFromDb(AskQuestionStrings.pleaseTypeNameAndCompany), Snackbar.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                }
                if (nameInput.getText().toString().trim().length() == 0) {
                    Snackbar.make(rootView, LocalizationUtil.getStringFromDb(AskQuestionStrings.errorFillInName), Snackbar.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                }
                if (companyInput.getText().toString().trim().length() == 0) {
                    Snackbar.make(rootView, LocalizationUtil.getStringFromDb(AskQuestionStrings.errorFillInCompany), Snackbar.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                }
            }

            // Repeats the name and company checks when the anonymous option is offered but not
            // ticked and the guest entry fields are visible; here the both-empty message points
            // the user to marking the question anonymous.
            if (!anonymousChecked && anonymousFlag && attendeeDataInput.getVisibility() == View.VISIBLE) {
                if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                    Snackbar.make(rootView, LocalizationUtil.getStringFromDb(AskQuestionStrings.markAsAnonymous), Snackbar.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                }
                if (nameInput.getText().toString().trim().length() == 0) {
                    Snackbar.make(rootView, LocalizationUtil.getStringFromDb(AskQuestionStrings.errorFillInName), Snackbar.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                }
                if (companyInput.getText().toString().trim().length() == 0) {
                    Snackbar.make(rootView, LocalizationUtil.getStringFromDb(AskQuestionStrings.errorFillInCompany), Snackbar.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                }
            }

            //if everything is proper then handle process: Call a services to submit the question form server and show response to user
            if (question.length() > 0) {
                submitting = true;
                sendQuestion(question);
            } else {
                // add alert to fill question
                Snackbar.make(rootView, LocalizationUtil.getStringFromDb(AskQuestionStrings.errorFillInQuestion), Snackbar.LENGTH_LONG).show();
            }

        }


        // Every path returns the superclass result; this method never reports the item as
        // consumed.
        return super.onOptionsItemSelected(item);
    }

    private void sendQuestion(String question) {

        // handle process: Call a services to submit the question form server and show response to user.
        TimeFormatter.currentUnixTime();
        // Each pair becomes one field of the request; eventid is always sent.
        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));

        // With a session, the question is tracked against the session, and the speaker tracking
        // below is skipped.
        if (sessionId != null) {
            nameValuePairs.add(new ParcelableNameValuePair("sessionid", sessionId));
            if (!analyticsTracked) {
                EventTracker.track("addquestion", "session", sessionId);
                analyticsTracked = true;
            }

        }

        //when ask to speaker
        if (selectedSpeaker != null && !StringUtil.joinWithSpace(new String[]{selectedSpeaker.getText("firstname"), selectedSpeaker.getText("name")}).equalsIgnoreCase(LocalizationUtil.getStringFromDb(AskQuestionStrings.labelToAll))) {
            nameValuePairs.add(new ParcelableNameValuePair("speakerid", selectedSpeaker.getText("id")));
            if (sessionId == null && !analyticsTracked) {
                EventTracker.track("addquestion", "speaker", selectedSpeaker.getText("id"));
                analyticsTracked = true;
            }
        }

        // The question text is escaped with StringUtil.escapeUnicode before sending.
        nameValuePairs.add(new ParcelableNameValuePair("description", StringUtil.escapeUnicode(question)));
        // The server receives the anonymous choice as the string "1" or "0".
        String anonymousValue = anonymousChecked ? "1" : "0";
        nameValuePairs.add(new ParcelableNameValuePair("anonymous", anonymousValue));

        // Initialises the session store before the current user is read from it.
        SessionStore.init(getContext());

        DataRecord user = SessionStore.getCurrentUser(getActivity());

        // A user who is not anonymous is identified only by the registrant id; a logged-in user
        // who ticks anonymous also sends the profile name and company, with the name taken from
        // the "name" field alone.
        if (!anonymousChecked) {

            //for login user
            if (user != null && !StringUtil.isNullOrBlank(user.getText("id"))) {
                nameValuePairs.add(new ParcelableNameValuePair("registrant", user.getText("id")));
            }

        } else {
            //anonymous case
            if (user != null && !StringUtil.isNullOrBlank(user.getText("id"))) {
                nameValuePairs.add(new ParcelableNameValuePair("registrant", user.getText("id")));
                nameValuePairs.add(new ParcelableNameValuePair("askbyname", user.getText("name")));
                nameValuePairs.add(new ParcelableNameValuePair("askbycompany", user.getText("company")));
            }
        }

        // Typed values are sent only when showNameFields is true, so an anonymous guest's optional
        // entries are not sent; blank fields are left out and the others are trimmed.
        if (showNameFields) {
            if (nameInput.getText() != null && !StringUtil.isNullOrBlank(nameInput.getText().toString())) {
                nameValuePairs.add(new ParcelableNameValuePair("askbyname", nameInput.getText().toString().trim()));
            }

            if (companyInput.getText() != null && !StringUtil.isNullOrBlank(companyInput.getText().toString())) {
                nameValuePairs.add(new ParcelableNameValuePair("askbycompany", companyInput.getText().toString().trim()));
            }
        }

        QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, false);

        AsyncInputOperations data = new AsyncInputOperations(10001, questionRequestObject);

        Bundle loaderBundle = new Bundle();
        loaderBundle.putParcelable("addQuestionRequestObject", data);

        // restartLoader is needed on later sends, because initLoader would return the existing
        // loader with its old arguments instead of the new question.
        if (getActivity().getSupportLoaderManager().getLoader(10001) != null) {
            //get send question loader
            getActivity().getSupportLoaderManager().restartLoader(10001, loaderBundle, this).forceLoad();
        } else {
            //create new loader
            getActivity().getSupportLoaderManager().initLoader(10001, loaderBundle, this).forceLoad();
        }

    }

    @Override
    public void onClick(View v) {
        // The checkbox toggles anonymousChecked, swaps its image and calls updateViews to relabel
        // the fields; the arrow opens the dialog only when there is more than one entry to pick
        // from.
        switch (v.getId()) {
            case R.id.image_button_checked_anonymous:

                if (!anonymousChecked) {
                    //anonymous check clicked
                    anonymousChecked = true;
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_checked);
                    updateViews();

                } else {
                    // anonymous checkbox unchecked clicked
                    anonymousChecked = false;
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                    updateViews();
                }

                break;

            case R.id.iv_arrow_down:
                //speaker arrow down clicked
                //show dialog if more than one speaker is there
                if (speakers.size() > 1) {
                    //show Dialog
                    showSpeakerDialog();
                }

        }
    }


    /**
     * A new dialog is built on every open, with an adapter backed by the same speakers list, so
     * the row positions match the indexes used when a row is clicked.
     */
    private void showSpeakerDialog() {
        speakerDialog = new Dialog(getActivity());
        speakerDialog.setTitle(LocalizationUtil.getStringFromDb(AskQuestionStrings.actionSelectSpeaker));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogContainer = inflater.inflate(R.layout.dialog_speaker_list, null, false);
        speakerDialog.setContentView(dialogContainer);
        speakerDialog.setCancelable(true);

        RecyclerView mRecyclerView = (RecyclerView) speakerDialog.findViewById(R.id.recycle_view_speakers);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration itemDivider = new DividerItemDecoration(mRecyclerView.getContext(), mLayoutManager.getOrientation());


        GradientDrawable mDivider = new GradientDrawable();
        // The 2x2 size sets the divider's thickness; its colour comes from the event's cell
        // separator setting.
        mDivider.setSize(2, 2);
        mDivider.setShape(GradientDrawable.RECTANGLE);
        mDivider.setColor(LocalizationUtil.getEventInt("cellSeparator"));
        itemDivider.setDrawable(mDivider);
        mRecyclerView.addItemDecoration(itemDivider);

        SpeakerListAdapter mAdapter = new SpeakerListAdapter(speakers);
        mRecyclerView.setAdapter(mAdapter);

        speakerDialog.show();


    }


    /**
     * Serves both loader ids in the same way: the bundle carries the operation, which already
     * holds its id and request, and QuestionRequestHandler carries it out inside a DataLoader.
     */
    @Override
    public androidx.loader.content.Loader<Object> onCreateLoader(int i, Bundle bundle) {

        AsyncInputOperations asyncInputOperations = null;

        if (bundle != null) {
            asyncInputOperations = bundle.getParcelable("addQuestionRequestObject");
        }

        QuestionRequestHandler questionRequestHandler = new QuestionRequestHandler(getActivity());
        return new DataLoader<>(getActivity(), questionRequestHandler, asyncInputOperations);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Object> loader, Object data) {

        switch (loader.getId()) {

            // send question loader
            case 10001:
                // Empty defaults decide the outcome when parsing throws. If "status" reads "200"
                // but "error" is missing, status stays "200" and error stays "", so the success
                // branch still closes the screen.
                String status = "";
                String error = "";
                // With a null result nothing is reset, so submitting keeps its value.
                if (data != null) {
                    JSONObject response = (JSONObject) data;
                    try {
                        status = response.getString("status");
                        error = response.getString("error");
                    } catch (JSONException e) {
                        submitting = false;
                        AppConfig.DebugLog.log("TC : ADD_QUESTION", "Error while parsing response of send question ");
                    }

                    if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                        /*
                        * close this screen after showing
                        */
                        handler.sendEmptyMessage(2);


                    } else {
                        submitting = false;
                        //show error message
                        Snackbar.make(rootView, error, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;

            // speakers loader
            case 10002:
                if (data == null) {
                    return;
                }
                // Replaces the initial empty list, so the adapter and the click handler both index
                // into this loader list from now on.
                speakers = (ArrayList<DataRecord>) data;
                // No speakers hides the whole speaker row. One speaker hides the arrow, and that
                // speaker is selected just below.
                if (speakers.size() == 0) {
                    showSpeakersLayout.setVisibility(View.GONE);
                } else if (speakers.size() == 1) {
                    arrowDown.setVisibility(View.GONE);
                }

                if (speakers.size() > 0) {

                    selectedSpeaker = speakers.get(0);
                    speakerNameText.setText(StringUtil.joinWithSpace(new String[]{selectedSpeaker.getText("firstname"), selectedSpeaker.getText("name")}));

                    // With two or more speakers a "to all" entry is put first and selected; for
                    // example speakers A and B become [All, A, B], with All selected and three
                    // rows in the dialog.
                    if (speakers.size() > 1) {
                        DataRecord speakerAll = new DataRecord();
                        String allName = LocalizationUtil.getStringFromDb(AskQuestionStrings.labelToAll);
                        speakerAll.values.put("name", allName);
                        speakers.add(0, speakerAll);
                        //for all this will be filled and send with null
                        selectedSpeaker = speakers.get(0);
                        speakerNameText.setText(allName);
                    }
                }
                break;
        }

    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Object> loader) {

    }

    /**
     * Lists the speaker entries in the selection dialog; it holds the same list object as the
     * fragment's speakers field at the time the dialog is built.
     */
    private class SpeakerListAdapter extends RecyclerView.Adapter<SpeakerListAdapter.SpeakerViewHolder> {

        private List<DataRecord> items;

        SpeakerListAdapter(List<DataRecord> speakerItems) {
            items = speakerItems;
        }

        @Override
        public void onBindViewHolder(SpeakerViewHolder speakerViewHolder, int position) {
            final DataRecord item = items.get(position);


            String name = StringUtil.joinWithSpace(new String[]{item.getText("firstname"), item.getText("name")});
            // Parsing the joined name as HTML removes markup and entities before the text is
            // cleaned and shown.
            name = DensityUtils.cleanText(Html.fromHtml(name).toString());
            speakerViewHolder.nameView.setText(name);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View v = inflater.inflate(R.layout.dialog_speaker_list_item, viewGroup, false);
            return new SpeakerViewHolder(v);

        }


        class SpeakerViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;

            SpeakerViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter position indexes the fragment's speakers list, which is the
                        // list given to the adapter, so the clicked row and the selected speaker
                        // match.
                        selectedSpeaker = speakers.get(getAdapterPosition());
                        speakerNameText.setText(StringUtil.joinWithSpace(new String[]{selectedSpeaker.getText("firstname"), selectedSpeaker.getText("name")}));
                        // hide() keeps the dialog object, but the next tap on the arrow builds a
                        // new one anyway.
                        speakerDialog.hide();
                    }
                });
                nameView = (TextView) itemView.findViewById(R.id.text_view_speaker_name);
                ViewUtils.applyFont(nameView);
                ViewUtils.setTextViewColor(R.id.text_view_speaker_name, LocalizationUtil.getEventInt("textcolor"), itemView);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }

        }
    }

    /**
     * Only message 2 (question sent) closes the screen; any other message is ignored.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // question was sent successfully
                case 2:
                    closeScreen();
                    break;
            }
        }

    };


    /**
     * Leaves the screen through the activity's back handling, the same as the user pressing Back.
     */
    private void closeScreen() {

        // close this screen after successfully post the question
        getActivity().onBackPressed();

    }

}
