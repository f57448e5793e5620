/*
 * Lets a user request lost access codes by e-mail. The submit button checks the address and hands
 * it to BackgroundTaskUtil with this activity as the TaskCallback. preTask locks the form,
 * performTask posts the address to each configured regional API, and postTask unlocks the form and
 * maps the combined outcome to a dialog. A success dialog closes the activity once it is
 * confirmed.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoopdLostAccessCodeActivity extends TCActivity implements BackgroundTaskUtil.TaskCallback
{
    private EditText emailInput;
    private LoopdContainerButton submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_loopd_lost_access_code);
        initViews();
    }

    public void initViews()
    {
        TextView title = (TextView) findViewById(R.id.access_code_lost_label);
        ViewUtils3.setLocalizedText(title,"lostcode_label_lost_access_code");
        ViewUtils3.setLocalizedHint((EditText) findViewById(R.id.access_code_lost_email_input), "lostcode_placeholder_email");
        ViewUtils3.setLocalizedButtonText((LoopdContainerButton) findViewById(R.id.access_code_lost_submit_button), "lostcode_action_sendmail");
        emailInput = (EditText) findViewById(R.id.access_code_lost_email_input);
        submitButton = (LoopdContainerButton) findViewById(R.id.access_code_lost_submit_button);
        submitButton.setContentDescription(LocalizationUtil.getStringFromDb("lostcode_action_sendmail"));
        submitButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                submitEmail();
            }
        });
    }

    private void submitEmail()
    {
        final String email = emailInput.getText().toString();

        // Blank text, or anything the platform e-mail pattern rejects, stops here with a toast,
        // and no request is made.
        if (StringUtil.isNullOrBlank(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            Toast.makeText(getApplicationContext(), LocalizationUtil.getStringFromDb("general_alert_message_provide_valid_email"), Toast.LENGTH_SHORT).show();
            return;
        }

        // The task name is passed back to each callback, and the e-mail reaches performTask as its
        // param.
        BackgroundTaskUtil.runTaskObserved(this, this, "Lost Access Code", email);
    }

    @Override
    public Object performTask(String task, Object param)
    {
        // The cast matches the String that submitEmail passes as the task parameter.
        return requestAccessCode((String) param);
    }

    /**
     * Result codes returned by requestAccessCode and matched in postTask; -1 is returned when none
     * of them applies.
     */
    private static final int ACCESS_CODE_LOST_SUCCESS = 1;
    private static final int ACCESS_CODE_LOST_MISSING_PARAMS = 2;
    private static final int ACCESS_CODE_LOST_FAILED = 3;

    /**
     * Posts the same e-mail to each of the six endpoints and merges their replies by precedence:
     * any 200 wins, then a 400 "Parameter not set", then a 400 not-found message. For example,
     * not-found from one endpoint and 200 from another gives ACCESS_CODE_LOST_SUCCESS. Null
     * responses, other statuses and other error texts change nothing, and if nothing matched the
     * result is -1.
     */
    private Object requestAccessCode(String email)
    {
        List<String> urls = new ArrayList<>();
        urls.add(getContext().getResources().getString(R.string.base_api_url_eu) + "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_syd) + "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_us)+ "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_uat)+ "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_qa)+ "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_stage)+ "accesscode/lost");

        boolean success = false;
        boolean missingParams = false;
        boolean notFound = false;

        // query every regional API
        for (String requestUrl : urls)
        {
            JSONObject response = requestLostCode(getContext(), requestUrl, email);

            if (response != null)
            {
                String httpstatus = response.optString("httpstatus","");

                if ("200".equals(httpstatus))
                {
                    success = true;
                }
                else if ("400".equals(httpstatus))
                {
                    String errorMessage = response.optString("error","");
                    if(StringUtil.isNullOrBlank(errorMessage))
                        continue;

                    if ("Parameter not set".equals(errorMessage))
                    {
                        missingParams = true;
                    }
                    else if ("No events with accesscode for this e-mail address found.".equals(errorMessage))
                    {
                        notFound = true;
                    }
                }
            }
        }

        if (success)
            return ACCESS_CODE_LOST_SUCCESS;

        if (missingParams)
            return ACCESS_CODE_LOST_MISSING_PARAMS;

        if (notFound)
            return ACCESS_CODE_LOST_FAILED;

        return -1;
    }

    /**
     * Returns null when the device is offline, the reply is blank, or the reply does not parse as
     * JSON. requestAccessCode treats null as no answer from that endpoint.
     */
    private JSONObject requestLostCode(Context context, String requestUrl, String email) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));

        String response = null;
        if (DeviceUtils.isNetworkConnected()) {
            response = ApiClient.requestWithContext(requestUrl, params, context);
        }

        // Also logged when offline, in which case the response is null.
        AppConfig.DebugLog.log("Lost Access Code", "Lost Access code response : " + response);

        JSONObject jsonObject = null;
        try {
            if (!StringUtil.isNullOrBlank(response)) {
                jsonObject = new JSONObject(response);
            }
        } catch (Exception e) {
            AppConfig.DebugLog.log("Lost Access Code", "Error while getting lost access code response : " + e.getMessage());
        }

        return jsonObject;
    }

    @Override
    public Context getContext()
    {
        // The application context, used by requestAccessCode to read the API URL resources and
        // passed on to the HTTP client.
        return getApplicationContext();
    }

    @Override
    public void preTask(String task)
    {
        // Shows the button's loading state and disables the input while the task runs.
        if (submitButton != null)
            submitButton.showLoading();

        emailInput.setEnabled(false);

        // Blocks all touches while the request runs; postTask and cancelTask both remove the
        // flag again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void postTask(String task, Object result)
    {
        if (submitButton != null)
            submitButton.hideLoading();

        emailInput.setEnabled(true);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Only Integer results are handled; -1 falls to the default case and shows no dialog.
        if (result instanceof Integer)
        {
            int resultCode = (int) result;

            switch (resultCode)
            {
                case ACCESS_CODE_LOST_SUCCESS:
                    // Passing true makes confirming this dialog finish the activity.
                    showMessage(LocalizationUtil.getStringFromDb("lostcode_label_email_sent"), true);
                    break;
                case ACCESS_CODE_LOST_MISSING_PARAMS:
                    showMessage(LocalizationUtil.getStringFromDb("general_alert_message_provide_valid_email"), false);
                    break;
                case ACCESS_CODE_LOST_FAILED:
                    showMessage(LocalizationUtil.getStringFromDb("lostcode_label_not_found"), false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void cancelTask(String task, Object param)
    {
        if (submitButton != null)
            submitButton.hideLoading();

        emailInput.setEnabled(true);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * close decides whether pressing OK also finishes the activity after the dialog is dismissed.
     */
    private void showMessage(String message, final boolean close)
    {
        InfoDialog.PositiveClickListener myShareClickListener = new InfoDialog.PositiveClickListener()
        {

            @Override
            public void onPositiveClick(View v, InfoDialog dialog)
            {
                dialog.dismiss();

                if (close)
                {
                    finish();
                }
            }
        };
        DialogHelper.showDialog(this, false, "", message, LocalizationUtil.getStringFromDb("general_alert_button_ok"), myShareClickListener);
    }
}
