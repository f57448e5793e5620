/*
 * Runs a multi-screen form: it loads the form record, shows each screen as a fragment in the form
 * container, checks and collects answers one screen at a time, and then submits them online or
 * saves them for later sending. Loading and online submission use two background task ids:
 * performTask builds the result and postTask passes it to onDetailsLoaded or onSubmitResponse. The
 * screens list, the current screenIndex and the screenAnswers map keyed by screen index are shared
 * state. collectAnswers writes to the map at screenIndex before navigation changes that index, and
 * the public accessors let other code read and update the same map. Button visibility and the
 * screen indicator are recomputed each time a screen is shown or popped.
 */
package com.melvovio.app.modules.forms;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.formsubmit.FormSubmitThread;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.Analytics.EventTracker;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.http.message.BasicNameValuePair;

import static com.melvovio.app.utils.StringUtil.isNullOrBlank;

/**
 * Handles its own clicks for the previous, next and submit buttons and the anonymous toggle, and
 * is the task callback for both background tasks.
 */
public class FormFragment extends BaseFragment implements View.OnClickListener, BackgroundTaskUtil.TaskCallback {

    /**
     * Task ids are the keys performTask and postTask switch on, so both methods must handle the
     * same set of ids.
     */
    private static final String TASK_ID_GET_DETAILS = "TASK_ID_GET_DETAILS";
    private static final String TASK_ID_SUBMIT = "TASK_ID_SUBMIT";
    /**
     * Maps a screen index to the answer objects collected on that screen. The whole map is handed
     * to the submitter, so stale entries for skipped or revisited screens are sent as well.
     */
    private HashMap<Integer, JSONArray> screenAnswers = new HashMap<>();
    private DataRecord formData;
    /**
     * Ordered by order_value, compared numerically and descending. The list is null until
     * showScreens receives a non-empty list, so methods that read it need the form to be loaded
     * first.
     */
    private List<DataRecord> screens;
    private Button nextButton;
    private Button prevButton;
    /**
     * Defaults to "" when the argument is absent, so blank checks rather than null checks decide
     * which source the form comes from.
     */
    private String launcherId;
    private String linkedObjectId;
    /**
     * The lead form the lead scanner opens after a scan, and the scanned lead's code.
     */
    private String formId;
    /**
     * A non-blank leadCode sends submitForm down the queued lead path instead of contacting the
     * server directly.
     */
    private String leadCode;
    private Button submitButton;
    /**
     * Taken from the form record and passed to the confirmation screen as the ConfirmationText
     * extra.
     */
    private String confirmationText;
    /**
     * Holds "1" when the anonymous checkbox is ticked and "0" otherwise. It is passed with every
     * submission and lets a logged-out user submit.
     */
    private String anonymousFlag = "0";
    /**
     * Keyed by field id. Values are gathered from sticky fields in collectAnswers and saved after
     * a successful or offline submission.
     */
    private HashMap<String, String> stickyValues = new HashMap<>();
    private View anonymousLayout;
    private View anonymousSeparator;
    /**
     * Once set, the next and submit buttons only show the already-filled dialog.
     */
    private boolean alreadySubmitted = false;
    /**
     * Position in screens of the screen being shown. jumpToScreen may leave it one below a branch
     * target until showNextScreen increments it.
     */
    private int screenIndex = 0;
    private TextView indicatorView;
    /**
     * True when any option of this form's fields names a next screen. The indicator is then
     * hidden, because "screen x of y" would be misleading when screens can be skipped.
     */
    private boolean hasBranching = false;

    /**
     * Despite its name, this hides the submit button and shows the next button.
     */
    public void showSubmitButton() {
        submitButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Despite its name, this shows the submit button and hides the next button.
     */
    public void hideSubmitButton() {
        submitButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
    }

    private void closeForm() {
        Navigator.closeFragment(this);
    }

    private void hideAnonymousOptions() {
        anonymousLayout.setVisibility(View.GONE);
        anonymousSeparator.setVisibility(View.GONE);
    }

    /**
     * The parameter is null because buildDetailsTask chooses its source from the fields, not from
     * the parameter.
     */
    private void loadDetails() {
        BackgroundTaskUtil.runTaskWithProgress(this, TASK_ID_GET_DETAILS, null);
    }

    /**
     * collectAnswers may already have set screenIndex to one below a branch target. The increment
     * in showNextScreen then lands exactly on that target.
     */
    private void goToNextScreen() {
        if (collectAnswers()) {
            showNextScreen();
        }
    }

    /**
     * Answers must pass validation first. The send route is then chosen in order: login or
     * anonymous check, then lead code, then connectivity.
     */
    private void submitForm() {
        if (collectAnswers()) {

            // A logged-out user who has not ticked anonymous is stopped here and nothing is sent.
            if (!SessionStore.isLoggedIn() && anonymousFlag.equals("0")) {
                onLoaded();
                return;
            }
            EventTracker.track("submittedform", "form", formData.getText("id"));

            // A lead form is queued with the lead's code; the form sender sends it to
            // leadform/submit now or once the network returns.
            if (!isNullOrBlank(leadCode)) {
                // The lead submission is saved first, then the sender thread is started so it can
                // pick up the saved entry. The confirmation opens and the form closes without
                // waiting for the send to finish.
                new FormSubmitter().saveLeadSubmission(formData.getText("id"), screenAnswers, leadCode);
                new FormSubmitThread(getActivity()).start();
                showConfirmation();
                closeForm();
                return;
            }

            // screenAnswers is the task parameter, and performSubmit expects that HashMap.
            if (DeviceUtils.isOnline(getContext())) {
                BackgroundTaskUtil.runTaskWithMessage(FormFragment.this, TASK_ID_SUBMIT, screenAnswers, LocalizationUtil.getStringFromDb("photosharer_alert_message_uploading"));
            } else {
                // Offline, the submission is saved on a separate thread and sticky values are
                // stored straight away. The dialog shows the confirmation and closes the form once
                // the user presses OK.
                sendSubmission();
                saveStickyValues(stickyValues);
                showMessage(getContext(),
                        LocalizationUtil.getStringFromDb("form_alert_message_offline"), true);
                hideKeyboard();
            }
        }
    }

    private void hideKeyboard() {
        // Only registers ApiClient's connectivity receiver for the current context.
        ApiClient.registerConnectivityReceiver(getContext());
    }

    /**
     * Reads the current screen fragment's field views and stores the valid answers under
     * screenIndex. It returns false when the screen is missing or a required field is invalid. On
     * success it may move screenIndex toward a branch target.
     */
    private boolean collectAnswers() {

        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);

        if (currentFragment == null) {
            return false;
        }

        boolean isValid = true;
        boolean focused = false;

        JSONArray answers = new JSONArray();
        String nextScreenId = "";
        View v = currentFragment.getView();

        // Fields are found only when the screen's root is a ScrollView whose first child is a
        // LinearLayout. Any other layout yields an empty answer list that still counts as valid.
        if (v instanceof ScrollView) {

            ScrollView sc = (ScrollView) v;
            LinearLayout ll = (LinearLayout) sc.getChildAt(0);

            int count = ll.getChildCount();
            for (int y = 0; y < count; y++) {

                View view = ll.getChildAt(y);

                if (view instanceof FormFieldView) {

                    FormFieldView ffv = (FormFieldView) view;

                    // An invalid field that is not required is skipped silently, so its data is
                    // neither stored nor blocks navigation.
                    if (ffv.isValid()) {

                        Object data = ffv.getData();
                        if (data != null) {
                            if (data instanceof JSONObject) {
                                answers.put(data);
                            } else if (data instanceof JSONArray) {
                                JSONArray children = (JSONArray) data;
                                final int childCount = children.length();
                                for (int childCounter = 0; childCounter < childCount; childCounter++) {
                                    try {
                                        answers.put(children.get(childCounter));
                                    } catch (JSONException e) {
                                        DebugLog.log("Form UI", "Error while getting field data : " + e.getMessage());
                                    }
                                }
                            }
                        }

                        if (ffv.isSticky()) {
                            stickyValues.put(ffv.getFieldId(), ffv.getStickyValue());
                        }

                        // Only the first field on the screen that names a next screen decides the
                        // branch. Later branching fields are ignored.
                        if (ffv.hasNextScreen() && isNullOrBlank(nextScreenId)) {
                            nextScreenId = ffv.getNextScreenId();
                        }

                    } else if (ffv.isRequired()) {

                        isValid = false;
                        ffv.showError();

                        // Focus moves only to the first invalid required field, but every invalid
                        // required field shows its error.
                        if (!focused) {
                            ffv.getParent().requestChildFocus(ffv, ffv);
                            focused = true;
                        }
                    }
                }
            }
        }

        if (isValid) {
            // The answers are stored before the jump so they stay under the index of the screen
            // they came from.
            screenAnswers.put(screenIndex, answers);

            // A next screen id of "0" or blank means no branch, so navigation continues to the
            // following screen in order.
            if (!isNullOrBlank(nextScreenId) && !"0".equals(nextScreenId)) {
                jumpToScreen(nextScreenId);
            }

            return true;
        }

        return false;
    }

    private void showAlreadyFilledError() {

        Context context = getContext();

        DialogHelper.showDialog(context, false, "", LocalizationUtil.getStringFromDb("form_error_alreadyfilledin"));
    }

    private void showAnonymousOptionIfAllowed() {

        if (formData.getTextOrDefault("allowanonymoussubmissions", "0").equals("1")) {
            anonymousLayout.setVisibility(View.VISIBLE);
            anonymousSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the anonymous option, then shows it again only where submit is visible. Example: with
     * 3 screens and screenIndex 2, the last-screen branch shows submit and previous.
     */
    private void updateButtons() {

        hideAnonymousOptions();

        int screenCount = screens.size();
        boolean hasMultipleScreens = 1 < screenCount;
        if (hasMultipleScreens) {

            boolean isLastScreen = (screenIndex + 1) == screenCount;
            if (isLastScreen) {
                submitButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                showAnonymousOptionIfAllowed();
                return;
            } else {
                // Previous is hidden on the first screen only when the activity back stack is
                // empty. If earlier entries remain, it stays visible.
                if (screenIndex == 0 && getActivity().getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                    prevButton.setVisibility(View.GONE);
                } else {
                    prevButton.setVisibility(View.VISIBLE);
                }
                nextButton.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.GONE);
            }
        } else {
            submitButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            showAnonymousOptionIfAllowed();
        }
        // Reached only when the screen is not the last of several. The shown action button starts
        // disabled until setActionButtonEnabled turns it on.
        nextButton.setEnabled(false);
        submitButton.setEnabled(false);
    }

    @Override
    public boolean canRefresh() {
        Navigator.closeFragment(this);
        return false;
    }

    /**
     * On the last screen this does nothing, so index and view stay unchanged.
     */
    private void showNextScreen() {
        if (screens.size() > screenIndex + 1) {
            showScreen(screens.get(++screenIndex));
        }
    }

    /**
     * Sets screenIndex to one below the matching screen so the increment in showNextScreen shows
     * it. Example: the target is at position 3, so screenIndex becomes 2 and showNextScreen shows
     * 3. An unknown id leaves the index unchanged.
     */
    private void jumpToScreen(String id) {

        int size = screens.size();

        for (int screensCounter = 0; screensCounter < size; screensCounter++) {

            if (id.equals(screens.get(screensCounter).getTextOrDefault("id", ""))) {
                screenIndex = screensCounter - 1;
                break;
            }
        }
    }

    /**
     * Pops the top screen fragment and then re-reads the index from the screen that is now shown.
     * A branch may have skipped screens, so a plain decrement can point at the wrong one.
     */
    private void showPreviousScreen() {
        int screenId = screenIndex;
        FormScreenFragment formScreenFragment = null;
        if (screenId > 0 || getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (screens.size() > screenIndex - 1) {
                screenIndex--;
                clearFormScreen();
                Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);
                if (currentFragment != null && currentFragment instanceof FormScreenFragment) {
                    formScreenFragment = (FormScreenFragment) currentFragment;
                    formScreenFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }

                if (formScreenFragment != null) {
                    // The revealed fragment's own index replaces the decremented value, which
                    // keeps screenIndex in line with the visible screen after a branch jump.
                    screenIndex = formScreenFragment.getScreenIndex();
                }
            }
        }

        // Buttons and the title are refreshed even when nothing was popped, and the revealed
        // screen's next button is switched back on.
        updateButtons();

        if (formScreenFragment != null) {
            formScreenFragment.updateNextButton(true);
        }
        updateScreenTitle();
    }

    /**
     * Opens the confirmation screen in a new base activity, titled from the localized complete
     * string and carrying confirmationText.
     */
    private void showConfirmation() {
        String title = LocalizationUtil.getStringFromDb("form_title_complete");
        Intent intent = new Intent();
        intent.putExtra("ConfirmationText", confirmationText);
        Navigator.startBaseActivity(getActivity(), intent, Navigator.confirmationClassName, title);
    }

    /**
     * Saving runs on a plain thread. The thread reads formData, screenAnswers and the ids from
     * this fragment when it runs, not when it is created.
     */
    private void sendSubmission() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                FormSubmitter formSubmitter = new FormSubmitter();
                formSubmitter.saveSubmission(getContext(), formData.getText("id"), screenAnswers, launcherId, linkedObjectId, "", "0", anonymousFlag);
            }
        });
        thread.start();
    }

    /**
     * A null or non-object result only shows a toast and leaves the form open. Otherwise the
     * result is sorted into success, "Already Submitted" or another failure.
     */
    private void onSubmitResponse(Object result) {

        if (result == null || !(result instanceof JSONObject)) {
            Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }

        EventTracker.track("submittedform", "form", formData.getText("id"),
                new BasicNameValuePair("userid", SessionStore.getUserId(TCApplication.getInstance().getApplicationContext())),
                new BasicNameValuePair("source", "Screen"));

        // The event's launcher view type decides whether a launcher form resets for another entry
        // ("slidein") or closes.
        String launcherViewType = DatabaseHelper.getFirstRow("events", "id", EventManager.getInstance().getEventId()).getTextOrDefault("launcherview", "");
        JSONObject jsonObject = (JSONObject) result;
        // The server's status field counts as success only when it is the string "1". A missing
        // field defaults to "0".
        boolean status = "1".equals(jsonObject.optString("status", "0"));

        if (status) {
            if (!stickyValues.isEmpty()) {
                saveStickyValues(stickyValues);
            }
            // A data-capture form (launcher type 99) opens before the launcher until it is sent.
            if ("99".equals(DatabaseHelper.getFirstRow("launchers", "id", launcherId).getText("moduletypeid"))) {
                com.melvovio.app.utils.SessionStore.getPreferences(getContext(), EventManager.getInstance().getEventId())
                        .edit().putString("datacapturemodulecompleted", "1").apply();
            }
            showConfirmation();
        } else if ("Already Submitted".equals(jsonObject.optString("error", ""))) {
            // A form without a launcher, or one whose view type is not slide-in, shows the message
            // and returns. The dialog's OK then closes the form.
            if (isNullOrBlank(launcherId)) {
                showMessage(getContext(), LocalizationUtil.getStringFromDb("form_error_alreadyfilledin"), false);
                return;
            } else {
                if (!launcherViewType.equals("slidein")) {
                    showMessage(getContext(), LocalizationUtil.getStringFromDb("form_error_alreadyfilledin"), false);
                    return;
                }
                alreadySubmitted = true;
                showAlreadyFilledError();
                screenIndex = 0;
                showScreens(screens);
            }
        }

        // Reached on success, on a slide-in "Already Submitted", and on any other failure. A
        // slide-in launcher form restarts at screen 0 with its answers cleared, and every other
        // form closes.
        if (!isNullOrBlank(launcherId) && launcherViewType.equals("slidein")) {
            screenIndex = 0;
            screenAnswers.clear();
            showScreens(screens);
        } else {
            closeForm();
        }
    }


    /**
     * Example: with screenIndex 1 and 3 screens, the localized pattern is filled with 2 and 3.
     */
    private void updateScreenTitle() {
        if(hasBranching) {
            indicatorView.setVisibility(View.GONE);
        } else {
            String screenCount = String.format(LocalizationUtil.getStringFromDb("form_label_screen_x_of_x_android"), screenIndex + 1, screens.size());
            indicatorView.setText(screenCount);
        }
    }

    /**
     * Only a HashMap parameter is submitted. Any other value returns null, which onSubmitResponse
     * reports as an error.
     */
    private Object performSubmit(Object parameter) {
        Object result = null;

        if (parameter != null && parameter instanceof HashMap) {
            result = new FormSubmitter().submitForm(getContext(), formData.getText("id"),
                    (HashMap<Integer, JSONArray>) parameter, launcherId, linkedObjectId, anonymousFlag);
        }
        return result;
    }

    public boolean hasBranchingScreens() {
        return hasBranching;
    }

    /**
     * Removes the current form screen from the back stack.
     */
    public void clearFormScreen() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager != null) {
            manager.popBackStackImmediate();
        }
    }

    /**
     * Hides the placeholder and checks the already-submitted and login rules before any screen is
     * shown. It then sets the button label, detects branching and loads the ordered screens.
     */
    private void onDetailsLoaded(Object result) {

        if (result != null && result instanceof DataRecord) {

            if (getView() != null) {
                getView().findViewById(R.id.iv_form_loading_place_holder).setVisibility(View.GONE);
            }

            DataRecord dr = (DataRecord) result;

            // Without a launcher, or when the view type is not slide-in, an earlier submission
            // ends loading with a message. A slide-in launcher form still loads but is flagged so
            // that next and submit are blocked.
            if (dr.hasValue("KEY_ALREADY_SUBMITTED")) {
                if (isNullOrBlank(launcherId)) {
                    showMessage(getContext(), LocalizationUtil.getStringFromDb("form_error_alreadyfilledin"), false);
                    return;
                } else {
                    DataRecord eventDR = DatabaseHelper.getFirstRow("events", "id", EventManager.getInstance().getEventId());
                    String launcherViewType = eventDR.getTextOrDefault("launcherview", "");

                    if (!launcherViewType.equals("slidein")) {
                        showMessage(getContext(), LocalizationUtil.getStringFromDb("form_error_alreadyfilledin"), false);
                        return;
                    }

                    alreadySubmitted = true;
                }
            }
            formData = dr;

            // A form that does not allow anonymous submissions needs a login before its screens
            // are shown.
            if (formData.getTextOrDefault("allowanonymoussubmissions", "0", false).equals("0") && !SessionStore.isLoggedIn()) {
                ensureLoggedIn();
                return;
            }

            String buttonLabel = formData.getText("submissionbuttonlabel");
            confirmationText = formData.getText("submissionconfirmationtext");

            if (isNullOrBlank(buttonLabel)) {
                buttonLabel = LocalizationUtil.getStringFromDb("form_action_submit");
            }

            submitButton.setText(buttonLabel);

            // Forms with branching flows hide the screen indicator.
            StringBuilder queryBuilder = new StringBuilder();
            // The nested selects go from the form to its screens, then to their fields, then to
            // the field options that set a next screen.
            queryBuilder.append("select formflow_nextscreenid");
            queryBuilder.append(" from formfieldoptions");
            queryBuilder.append(" where formflow_nextscreenid IS NOT NULL");
            queryBuilder.append(" AND formfieldid IN (");
            queryBuilder.append(" select id");
            queryBuilder.append(" from formfields");
            queryBuilder.append(" where formscreenid IN (");
            queryBuilder.append(" select id");
            queryBuilder.append(" from formscreens");
            queryBuilder.append(" where formid=");
            // sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so it
            // can be placed directly in the SQL.
            queryBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(formData.getText("id"))));
            queryBuilder.append("))");

            List<DataRecord> records = DatabaseHelper.rawQueryAll(queryBuilder.toString());
            hasBranching = !records.isEmpty();

            // Adding 0 makes SQLite compare order_value as a number. Example: 10 sorts above 9,
            // whereas a text comparison would put "9" first.
            List<DataRecord> screens = DatabaseHelper.queryRowsOrdered("formscreens",
                    "formscreens.formid",
                    formData.getText("id"),
                    "order_value +0 DESC");

            showScreens(screens);
        } else {
            Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            closeForm();
        }
    }

    /**
     * Picks the form source in this order: a non-blank formId is read from the local forms table;
     * otherwise a blank launcherId means the linked object is used; otherwise the launcher is
     * used.
     */
    private Object buildDetailsTask(Object parameter) {

        Object result;
        // A launcher id takes priority; the linked object is used only when there is no launcher.
        // The lead scanner's form id names a form it found in the database.
        if (!StringUtil.isNullOrBlank(formId)) {
            result = DatabaseHelper.getFirstRow("forms", "id", formId);
        } else if (StringUtil.isNullOrBlank(launcherId)) {
            result  = new FormSubmitter().getFormByLinkedObject(getContext(), linkedObjectId);
        } else {
            result = new FormSubmitter().getFormForLauncher(getContext(), launcherId);
        }

        return result;
    }

    /**
     * Needs screens to be loaded; index 2 of 3 screens gives true.
     */
    public boolean isLastScreen(int index) {
        return index + 1 == screens.size();
    }

    /**
     * Enables or disables whichever of the next and submit buttons is showing.
     */
    public void setActionButtonEnabled(boolean enabled) {
        if (nextButton.getVisibility() == View.VISIBLE) {
            if (enabled) {
                nextButton.setAlpha(1.0f);
            } else {
                nextButton.setAlpha(0.5f);
            }
            nextButton.setEnabled(enabled);
        } else if (submitButton.getVisibility() == View.VISIBLE) {
            if (enabled) {
                submitButton.setAlpha(1.0f);
            } else {
                submitButton.setAlpha(0.5f);
            }
            submitButton.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.bt_prev:
                showPreviousScreen();
                break;

            case R.id.bt_next:
                if (alreadySubmitted) {
                    showAlreadyFilledError();
                    break;
                }
                goToNextScreen();
                break;

            case R.id.bt_submit:
                if (alreadySubmitted) {
                    showAlreadyFilledError();
                    break;
                }
                submitForm();
                break;

            case R.id.ll_post_anonymous:
                // The checkbox's selected state is toggled first, then the image is set from it: a
                // check tinted with the event overlay colour when selected, the unchecked image
                // otherwise.
                ImageView imgCheckBox = (ImageView) view.findViewById(R.id.iv_checkbox);
                imgCheckBox.setSelected(!imgCheckBox.isSelected());
                int buttonColor = LocalizationUtil.getEventInt("actionImageOverlayColor");
                Drawable tintCheckBox = ViewUtils.tintDrawableMultiply(view.getContext(), R.drawable.ic_check, buttonColor);
                imgCheckBox.setImageDrawable(tintCheckBox);

                if (imgCheckBox.isSelected()) {
                    imgCheckBox.setImageDrawable(tintCheckBox);
                } else {
                    imgCheckBox.setImageResource(R.drawable.checkbox_unchecked);
                }

                // The flag follows the checkbox state and is read when the next submission is
                // made.
                anonymousFlag = imgCheckBox.isSelected() ? "1" : "0";
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Retained so the fields survive configuration changes instead of being rebuilt from the
        // arguments.
        setRetainInstance(true);

        // The form needs a launcher id, a linked object id or a form id from its arguments, and
        // closes without them.
        if (getArguments() == null) {
            closeForm();
            return;
        }

        launcherId = getArguments().getString("launcherid", "");
        linkedObjectId = getArguments().getString("linkedObjectId", "");
        formId = getArguments().getString("formid", "");
        leadCode = getArguments().getString("barcode", "");

        if (StringUtil.isNullOrBlank(launcherId) && StringUtil.isNullOrBlank(linkedObjectId)
                && StringUtil.isNullOrBlank(formId)) {
            DebugLog.log("Form UI", "LauncherId & LinkedObjectId not found");
            closeForm();
            return;
        }

        // The linked object is tracked only when no launcher id is given, even if a form id was
        // passed.
        if (isNullOrBlank(launcherId)) {
            EventTracker.track("linkedobject", linkedObjectId);
        } else {
            EventTracker.track("launcher", launcherId);
        }
    }

    /**
     * Refreshes the buttons, then adds a FormScreenFragment for the current index to the form
     * container. The screen's index and title are passed as arguments.
     */
    private void showScreen(final DataRecord screen) {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        updateButtons();
        int containerId = R.id.fl_form_screen;
        try {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_FORM_SCREEN_INDEX", screenIndex);
            bundle.putString("KEY_FORM_SCREEN_TITLE", screen.getTextOrDefault("title", ""));
            intent.putExtras(bundle);
            intent.putExtra("clazz", FormScreenFragment.class.getCanonicalName());

            FragmentManager manager = activity.getSupportFragmentManager();
            if (manager != null) {

                FragmentTransaction transaction = manager.beginTransaction();
                if (transaction != null && getView() != null && getView().findViewById(containerId) != null) {

                    // The first screen is added without a back stack entry, so popping can never
                    // remove it. Each later screen is pushed onto the back stack.
                    if (screenIndex == 0 && getActivity().getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                        Fragment fragment = Navigator.createFragment(getActivity(), intent);
                        transaction.add(containerId, fragment);
                        transaction.commit();
                    } else {
                        Fragment currentFragment = manager.findFragmentById(containerId);
                        if (currentFragment != null) {
                            // The screen underneath is hidden from accessibility services while
                            // the new one covers it. showPreviousScreen makes it important for
                            // accessibility again.
                            currentFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                        }
                        // The back stack entry is named after the screen index.
                        String nextFragmentTag = "" + screenIndex;
                        Fragment fragment = Navigator.createFragment(getActivity(), intent);
                        transaction.add(containerId, fragment);
                        transaction.addToBackStack(nextFragmentTag);
                        transaction.commit();
                    }
                }

            }
        } catch (Exception e) {
            // Any failure while building or committing the screen closes the form.
            Navigator.closeFragment(this);
            return;
        }

        updateScreenTitle();
    }

    /**
     * Returns null for a screen that has no stored answers.
     */
    public JSONArray getScreenAnswers(int index) {
        return screenAnswers.get(index);
    }

    /**
     * Returns null when the index is past the end of the list.
     */
    public DataRecord getScreen(int screenIndex) {
        DataRecord screen = null;
        if (screenIndex < screens.size()) {
            screen = screens.get(screenIndex);
        }
        return screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (isNullOrBlank(launcherId)) {
            Tracker.trackScreen(this, Tracker.buildScreenName("44", "detail", linkedObjectId));
        } else {
            Tracker.trackScreen(this, Tracker.buildScreenName("44", "detail", launcherId));
        }
        return inflater.inflate(R.layout.layout_form, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        indicatorView = (TextView) view.findViewById(R.id.tv_indicator);
        int textColor = LocalizationUtil.getEventInt("textcolor");
        indicatorView.setTextColor(textColor);
        nextButton = (Button) view.findViewById(R.id.bt_next);
        prevButton = (Button) view.findViewById(R.id.bt_prev);
        submitButton = (Button) view.findViewById(R.id.bt_submit);
        anonymousLayout = view.findViewById(R.id.ll_post_anonymous);
        anonymousSeparator = view.findViewById(R.id.view_anonymous_separator);

        TextView anonymousText = (TextView) view.findViewById(R.id.tv_check_box_value);
        anonymousText.setText(LocalizationUtil.getStringFromDb("survey_checkbox_anonymous"));

        int textColorButtons = LocalizationUtil.getEventInt("textcolorButtons");
        int buttonBackgroundColor = LocalizationUtil.getEventInt("buttonBackgroundColor");

        nextButton.setTextColor(textColorButtons);
        prevButton.setTextColor(textColorButtons);
        submitButton.setTextColor(textColorButtons);
        nextButton.setTypeface(null, Typeface.BOLD);
        prevButton.setTypeface(null, Typeface.BOLD);
        submitButton.setTypeface(null, Typeface.BOLD);

        // The button backgrounds in the layout must be GradientDrawables, or these casts throw
        // ClassCastException.
        GradientDrawable drawable = (GradientDrawable) nextButton.getBackground();
        drawable.setColor(buttonBackgroundColor);
        drawable.setCornerRadius(10.0f);
        drawable = (GradientDrawable) prevButton.getBackground();
        drawable.setColor(buttonBackgroundColor);
        drawable.setCornerRadius(10.0f);
        drawable = (GradientDrawable) submitButton.getBackground();
        drawable.setColor(buttonBackgroundColor);
        drawable.setCornerRadius(10.0f);

        nextButton.setText(LocalizationUtil.getStringFromDb("form_action_next"));
        prevButton.setText(LocalizationUtil.getStringFromDb("form_action_previous"));

        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        anonymousLayout.setOnClickListener(this);

        loadDetails();

        ViewUtils.applyFonts((ViewGroup) view);
    }

    /**
     * Resets to the first screen each time, which is how the slide-in flows restart the form.
     */
    private void showScreens(List<DataRecord> screens) {

        if (screens == null || screens.isEmpty()) {

            // An empty or missing screen list closes the form when online. Offline, it shows a
            // connection message whose OK closes the form.
            boolean isOnline = DeviceUtils.isOnline(getContext());
            if (isOnline) {
                closeForm();
            } else {
                showMessage(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"), false);
            }
        } else {
            this.screens = screens;
            screenIndex = 0;

            DataRecord screen = screens.get(0);
            showScreen(screen);
        }
    }

    /**
     * Pressing OK always closes the form, optionally after opening the confirmation screen.
     */
    private void showMessage(Context context, String message, final boolean showConfirmationOnClose) {

        InfoDialog.PositiveClickListener positiveClickListener = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog dialog) {

                dialog.dismiss();

                if (showConfirmationOnClose) {
                    showConfirmation();
                }

                closeForm();
            }
        };
        DialogHelper.showDialog(context, false, "", message, LocalizationUtil.getStringFromDb("general_alert_button_ok"), positiveClickListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_form_screen);
        if(currentFragment == null) {
            return;
        }
        if(currentFragment instanceof FormScreenFragment) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void preTask(String taskId) {

    }

    @Override
    public Object performTask(String taskId, Object parameter) {

        Object result = null;
        switch (taskId) {
            case TASK_ID_SUBMIT:
                result = performSubmit(parameter);
                break;

            case TASK_ID_GET_DETAILS:
                result = buildDetailsTask(parameter);
                break;
        }
        return result;
    }

    @Override
    public void postTask(String taskId, Object result) {
        switch (taskId) {
            case TASK_ID_SUBMIT:
                onSubmitResponse(result);
                break;

            case TASK_ID_GET_DETAILS:
                onDetailsLoaded(result);
                break;
        }
    }

    @Override
    public void cancelTask(String taskId, Object parameter) {

    }

    /**
     * Stores the field id to value pairs through FormSubmitter.
     */
    private void saveStickyValues(HashMap<String, String> stickyValues) {
        new FormSubmitter().saveStickyValues(getContext(), stickyValues);
    }

    /**
     * Entries that are not JSONObjects are dropped, so the list can be shorter than the array.
     */
    private List<JSONObject> toJsonObjectList(JSONArray jsonArray) {
        int jsonArrayLength = jsonArray.length();
        ArrayList<JSONObject> jsonObjects = new ArrayList<>(jsonArrayLength);
        for (int i = 0; i < jsonArrayLength; i++) {
            JSONObject jo = jsonArray.optJSONObject(i);
            if (jo != null) {
                jsonObjects.add(jo);
            }
        }
        return jsonObjects;
    }

    /**
     * Replaces every stored answer on the given screen whose formfieldid equals the answer
     * record's id, then appends the new value. This keeps one current answer per field.
     */
    public void updateScreenAnswers(int screenIndex, DataRecord answer, Object value) {

        // Locks the shared map so that concurrent updates to a screen's answers do not interleave.
        synchronized (screenAnswers) {

            JSONArray answersJsonArray = screenAnswers.get(screenIndex);
            int jsonArrayLength = answersJsonArray == null ? 0 : answersJsonArray.length();

            if (jsonArrayLength > 0) {

                final String answerId = answer.getTextOrDefault("id", "");
                String existingFormFieldId;
                for (int i = 0; i < jsonArrayLength; i++) {

                    try {
                        JSONObject jsonObject = answersJsonArray.getJSONObject(i);
                        existingFormFieldId = jsonObject.optString("formfieldid");

                        // Match the form field id of record, remove it.
                        // We will add the current provided value instead of removed record.
                        if (answerId.equals(existingFormFieldId)) {
                            // JSONArray.remove exists only from KitKat. Older versions rebuild the
                            // array without the matched object.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                answersJsonArray.remove(i);
                            } else {

                                List<JSONObject> jsonObjects = toJsonObjectList(answersJsonArray);
                                jsonObjects.remove(i);

                                answersJsonArray = new JSONArray();

                                for (JSONObject jsonObjectItem : jsonObjects) {
                                    answersJsonArray.put(jsonObjectItem);
                                }
                            }

                            // Stepping back one index re-checks the element that moved into slot
                            // i. Example: for [f1, f2, f1] and id f1, after removing slot 0 the
                            // array is [f2, f1] and i becomes -1. The loop then checks f2 at 0 and
                            // removes f1 at 1.
                            jsonArrayLength = answersJsonArray.length();
                            if(jsonArrayLength > 0) {
                                i--;
                            }
                        }
                    } catch (JSONException e) {
                        DebugLog.log("FormFragment", "Error while updating the entered data 1 : " + e.getMessage());
                    }
                }
            } else {
                // A screen with no earlier answers starts with a fresh array.
                answersJsonArray = new JSONArray();
            }

            // Append the new value, either a single answer or a list of answers.
            if (value != null) {

                if (value instanceof JSONObject) {
                    answersJsonArray.put((JSONObject) value);
                } else if(value instanceof JSONArray) {
                    // Answers in array to be added in form answers.
                    JSONArray answersArray = (JSONArray) value;
                    int answersArrayLength = answersArray == null ? 0 : answersArray.length();

                    if (answersArrayLength > 0) {
                        for (int answersCounter = 0; answersCounter < answersArrayLength; answersCounter++) {

                            try {
                                answersJsonArray.put(answersArray.get(answersCounter));
                            } catch (JSONException e) {
                                DebugLog.log("FormFragment", "Error while updating the entered data 1 : " + e.getMessage());
                            }
                        }
                    }
                }
                // The map entry is written only when a value is given. A null value only affects
                // removals done in place on an existing array.
                screenAnswers.put(screenIndex, answersJsonArray);
            }
        }
    }
}
