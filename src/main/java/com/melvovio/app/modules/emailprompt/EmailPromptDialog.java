package com.melvovio.app.modules.emailprompt;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.melvovio.app.modules.notedetail.AccountSync;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.CommonUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;

/**
 * Email entry dialog that is its own OK (onPositiveClick) and Cancel (onNegativeClick) handler; the email is
 * saved only when it passes CommonUtils.isValidEmail.
 */
public class EmailPromptDialog extends InfoDialog implements InfoDialog.PositiveClickListener, InfoDialog.NegativeClickListener{
    private String savedEmail;
    private EmailSavedListener listener;
    private String message;


    public interface EmailSavedListener{
        void onEmailSaved();
    }
    /**
     * The message is a localization key for the confirmation shown on cancel; a null or blank key
     * makes cancel close the dialog with no confirmation.
     */
    public EmailPromptDialog(Context context, EmailSavedListener listener, String message) {
        super(context, true);

        //disable titlebar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void onPositiveClick(View view, InfoDialog dialog) {
        boolean isValidEmail = CommonUtils.isValidEmail(getInputText());
        if (isValidEmail){
            //email retrieved successfully;

            //save email
            Context appContext = context.getApplicationContext();
            // The email is saved before the sync call and before the listener runs, so both can
            // read the new value from SessionStore.
            SessionStore.saveEmail(appContext, getInputText());

            //dismiss dialog
            dismiss();

            AccountSync.sync(context);

            //call listener
            if (listener != null){
                listener.onEmailSaved();
            }
        } else {
            //email not valid, show toast
            String invalidEmailText = LocalizationUtil.getStringFromDb("form_error_invalid_email");
            // On invalid input the dialog stays open so the user can correct the text.
            Toast.makeText(context, invalidEmailText, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNegativeClick(View view, InfoDialog dialog) {
        //when clicking negative button, show a confirmation message
        dismiss();
        if (!StringUtil.isNullOrBlank(message)) {

            //onclick for negative click
            NegativeClickListener clickListener = new NegativeClickListener() {
                @Override
                public void onNegativeClick(View view, InfoDialog dialog) {
                    dialog.dismiss();
                    // Calls show() on this EmailPromptDialog, reopening the email prompt over the
                    // dismissed confirmation.
                    show();
                }
            };
            String infoPopupMessage = LocalizationUtil.getStringFromDb(message);
            String infoPopupPositiveButton = LocalizationUtil.getStringFromDb("general_alert_button_yes");
            String infoPopupNegativeButton = LocalizationUtil.getStringFromDb("general_alert_button_no");
            // The positive listener is null, so answering "yes" only closes the confirmation and
            // the email prompt stays dismissed.
            DialogHelper.showConfirmDialog(context, false, "", infoPopupMessage, infoPopupPositiveButton, infoPopupNegativeButton, null, clickListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //initialize values to put in view
        String dialogTitle = LocalizationUtil.getStringFromDb("general_dialog_title_enter_email");
        String hintText =  LocalizationUtil.getStringFromDb("general_label_email");
        int editInputType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

        //get saved email: this can be null
        savedEmail = SessionStore.getSavedEmail(getContext().getApplicationContext());


        //initial strings
        setTitleText(dialogTitle);
        setHintText(hintText);

        //set the type of edittext to email
        setInputType(editInputType);

        //prefill the saved email
        if(savedEmail != null){
            setInputText(savedEmail);
        }

        //set buttons
        setPositiveText(LocalizationUtil.getStringFromDb("general_alert_button_ok"));
        setNegativeText(LocalizationUtil.getStringFromDb("general_alert_button_cancel"));

        //link buttons to methods
        setPositiveListener(this);
        setNegativeListener(this);

        // Runs after all setters, so the values above are in place when InfoDialog builds its
        // view.
        super.onCreate(savedInstanceState);
    }
}
