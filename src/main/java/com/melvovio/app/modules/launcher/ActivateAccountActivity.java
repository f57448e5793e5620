package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.melvovio.app.TCActivity;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.mkusapp300000470.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Account activation for an event whose users register themselves: the user enters an e-mail
 * address and the server sends the activation (with the password) to it. When the event allows
 * password recovery, the same address can ask for a new password. Afterwards the login screen
 * opens.
 */
public class ActivateAccountActivity extends TCActivity implements BackgroundTaskUtil.TaskCallback {

    public static final String EXTRA_FROM_LOGIN = "fromLogin";
    public static final String EXTRA_PASSWORD_RECOVERY = "passwordRecovery";
    public static final String EXTRA_LOOPD = "loopdContainer";

    private static final String TASK_ACTIVATE = "account/activate";
    private static final String TASK_RECOVER = "account/recoverpassword";

    private static final int RESULT_SENT = 1;
    private static final int RESULT_NO_CONNECTION = 2;

    private String eventId;
    private boolean fromLogin;
    private boolean passwordRecovery;
    private boolean loopdContainer;

    private EditText emailInput;
    private Button activateButton;

    /**
     * @param eventId          the event the account belongs to
     * @param fromLogin        opened from the login screen, which closed itself; back opens it
     *                         again
     * @param passwordRecovery the event also lets users ask for a new password
     * @param loopdContainer   opened by the Loopd container, whose splash takes over afterwards
     */
    public static Intent createIntent(Context context, String eventId, boolean fromLogin, boolean passwordRecovery, boolean loopdContainer) {
        Intent intent = new Intent(context, ActivateAccountActivity.class);
        intent.putExtra("eventid", eventId);
        intent.putExtra(EXTRA_FROM_LOGIN, fromLogin);
        intent.putExtra(EXTRA_PASSWORD_RECOVERY, passwordRecovery);
        intent.putExtra(EXTRA_LOOPD, loopdContainer);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_account);

        Intent intent = getIntent();
        eventId = intent.getStringExtra("eventid");
        fromLogin = intent.getBooleanExtra(EXTRA_FROM_LOGIN, false);
        passwordRecovery = intent.getBooleanExtra(EXTRA_PASSWORD_RECOVERY, false);
        loopdContainer = intent.getBooleanExtra(EXTRA_LOOPD, false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(LocalizationUtil.getStringFromDb("activation_title_activate_account"));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((TextView) findViewById(R.id.description)).setText(LocalizationUtil.getStringFromDb("activation_label_intro"));

        emailInput = (EditText) findViewById(R.id.etEmail);
        emailInput.setHint(LocalizationUtil.getStringFromDb("activation_placeholder_email"));
        String savedEmail = EmailSettings.getSavedEmail(this);
        if (!StringUtil.isNullOrBlank(savedEmail)) {
            emailInput.setText(savedEmail);
        }

        int buttonColor = LocalizationUtil.getEventInt("buttonBackgroundColor");
        int buttonTextColor = LocalizationUtil.getEventInt("textcolorButtons");

        activateButton = (Button) findViewById(R.id.btActivate);
        activateButton.setText(LocalizationUtil.getStringFromDb("activation_action_activate"));
        activateButton.setBackgroundColor(buttonColor);
        activateButton.setTextColor(buttonTextColor);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(TASK_ACTIVATE);
            }
        });

        Button loginButton = (Button) findViewById(R.id.btLogin);
        loginButton.setText(LocalizationUtil.getStringFromDb("activation_action_login"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });

        TextView forgotPassword = (TextView) findViewById(R.id.tvForgotPassword);
        if (passwordRecovery) {
            forgotPassword.setText(LocalizationUtil.getStringFromDb("login_label_forgot_password"));
            forgotPassword.setVisibility(View.VISIBLE);
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit(TASK_RECOVER);
                }
            });
        } else {
            forgotPassword.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the address and sends it with the given request; blank or malformed addresses are
     * refused before any request.
     */
    private void submit(String task) {
        String email = emailInput.getText().toString().trim();
        if (StringUtil.isNullOrBlank(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            DialogHelper.showAlert(this, false, "", LocalizationUtil.getStringFromDb("general_alert_message_provide_valid_email"));
            return;
        }
        if (!DeviceUtils.isNetworkConnected()) {
            DialogHelper.showAlert(this, false, "", LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"));
            return;
        }
        EmailSettings.saveEmail(this, email);
        BackgroundTaskUtil.runTaskObserved(this, this, task, email);
    }

    @Override
    public Object performTask(String task, Object param) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", AppConfig.appId));
        if (eventId != null) {
            params.add(new BasicNameValuePair("eventid", eventId));
        }
        params.add(new BasicNameValuePair("email", (String) param));
        params.add(new BasicNameValuePair("deviceid", EmailSettings.getDeviceId(this)));

        String response = ApiClient.requestWithContext(task, params, getContext());
        if (StringUtil.isNullOrBlank(response)) {
            return RESULT_NO_CONNECTION;
        }
        try {
            JSONObject json = new JSONObject(response);
            if ("200".equals(json.optString("status"))) {
                return RESULT_SENT;
            }
            // The server's own message for a refused address (unknown, already active...).
            String message = json.optString("error", json.optString("message", ""));
            return StringUtil.isNullOrBlank(message) ? RESULT_NO_CONNECTION : message;
        } catch (Exception e) {
            return RESULT_NO_CONNECTION;
        }
    }

    @Override
    public void preTask(String task) {
        activateButton.setEnabled(false);
        emailInput.setEnabled(false);
        // No touches while the request runs; postTask and cancelTask remove the flag again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void postTask(String task, Object result) {
        enableInput();

        if (result instanceof String) {
            showMessage((String) result, false);
        } else if (Integer.valueOf(RESULT_SENT).equals(result)) {
            String key = TASK_RECOVER.equals(task) ? "activation_label_recovery_sent" : "activation_label_email_sent";
            // Once the mail is on its way the user continues at the login screen.
            showMessage(LocalizationUtil.getStringFromDb(key), true);
        } else {
            showMessage(LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"), false);
        }
    }

    @Override
    public void cancelTask(String task, Object param) {
        enableInput();
    }

    private void enableInput() {
        activateButton.setEnabled(true);
        emailInput.setEnabled(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void showMessage(String message, final boolean thenLogin) {
        InfoDialog.PositiveClickListener listener = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog dialog) {
                dialog.dismiss();
                if (thenLogin) {
                    openLogin();
                }
            }
        };
        DialogHelper.showDialog(this, false, "", message, LocalizationUtil.getStringFromDb("general_alert_button_ok"), listener);
    }

    /**
     * Opens the login screen of the event and closes this screen. In the Loopd container the
     * container's splash starts again for the event; it asks for the login itself.
     */
    private void openLogin() {
        Intent login = loopdContainer ? new Intent(this, LoopdSplashActivity.class) : Login.createIntent(this);
        if (eventId != null) {
            login.putExtra("eventid", eventId);
        }
        if (!loopdContainer) {
            login.putExtra("passwordRecovery", passwordRecovery);
            login.putExtra("homebutton", false);
        }
        startActivity(login);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The login screen closed itself when it opened this one, so back returns to it.
        if (fromLogin) {
            openLogin();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }
}
