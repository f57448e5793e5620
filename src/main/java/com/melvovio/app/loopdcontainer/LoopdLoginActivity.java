package com.melvovio.app.loopdcontainer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;
import com.melvovio.mkusapp300000470.R;

/**
 * Login screen of the Loopd container. It asks for the login name and password of the event in
 * "eventid" (or of the container's apps) and hands them back with RESULT_OK as "login",
 * "passhash" and "eventId"; the caller sends them with its next request (LoopdSplashActivity) or
 * treats them as a module login. Back returns RESULT_CANCELED. When the event has fingerprint
 * login and the device has not been set up for it, FingerprintActivity is offered first.
 */
public class LoopdLoginActivity extends TCActivity {

    /**
     * Request code the container uses to start this screen.
     */
    public static final int REQUEST_LOGIN = 2301;
    /**
     * Result code of FingerprintActivity, whether or not the user turned fingerprint login on.
     */
    public static final int RESULT_FINGERPRINT = 2302;
    /**
     * Started by the container's splash, which closes when the login is cancelled.
     */
    public static final String EXTRA_FROM_SPLASH = "loopd_login_from_splash";
    /**
     * Started for an event chosen in the event list; up returns to that list.
     */
    public static final String EXTRA_FROM_EVENT_LIST = "loopd_login_from_event_list";

    private static final int REQUEST_FINGERPRINT = 2303;

    private String eventId;
    private String loginName;
    private String passwordHash;

    private EditText nameInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loopd_login);

        Intent intent = getIntent();
        eventId = intent.getStringExtra("eventid");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(LocalizationUtil.getStringFromDb("login_title_login"));
            actionBar.setDisplayHomeAsUpEnabled(intent.getBooleanExtra(EXTRA_FROM_EVENT_LIST, false)
                    || intent.getBooleanExtra("homebutton", false));
        }

        showLogo();

        String intro = LocalizationUtil.getStringFromDb("login_label_intro");
        TextView introView = (TextView) findViewById(R.id.login_hint_value);
        // A value equal to its own key is missing, so the raw key is never shown.
        if (!StringUtil.isNullOrBlank(intro) && !"login_label_intro".equals(intro)) {
            introView.setText(intro);
        } else {
            introView.setVisibility(View.GONE);
        }

        TextView errorView = (TextView) findViewById(R.id.error);
        String error = intent.getStringExtra("error");
        if (StringUtil.isNullOrBlank(error)) {
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setText(error);
            errorView.setVisibility(View.VISIBLE);
        }

        nameInput = (EditText) findViewById(R.id.username);
        nameInput.setHint(LocalizationUtil.getStringFromDb("login_placeholder_login"));
        String storedLogin = SecurePrefs.FingerprintLogin.getStoredLogin(this, AppConfig.appId, eventId);
        if (!StringUtil.isNullOrBlank(storedLogin)) {
            nameInput.setText(storedLogin);
        }

        passwordInput = (EditText) findViewById(R.id.password);
        passwordInput.setHint(LocalizationUtil.getStringFromDb("login_placeholder_password"));
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        LoopdContainerButton loginButton = (LoopdContainerButton) findViewById(R.id.login);
        ViewUtils3.setTextForView(loginButton, "login_action_login");
        loginButton.setButtonBackgroundColor(LocalizationUtil.getEventInt("buttonBackgroundColor"));
        loginButton.setButtonTextColor(LocalizationUtil.getEventInt("textcolorButtons"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        TextView forgotPassword = (TextView) findViewById(R.id.tvForgotPassword);
        if (intent.getBooleanExtra("passwordRecovery", false) && !StringUtil.isNullOrBlank(eventId)) {
            forgotPassword.setText(LocalizationUtil.getStringFromDb("login_label_forgot_password"));
            forgotPassword.setVisibility(View.VISIBLE);
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openActivateAccount();
                }
            });
        } else {
            forgotPassword.setVisibility(View.GONE);
        }
    }

    /**
     * The event's image, else the app's; without either the logo stays hidden.
     */
    private void showLogo() {
        ImageView logo = (ImageView) findViewById(R.id.iv_logo);
        String imageUrl = null;
        if (!StringUtil.isNullOrBlank(eventId)) {
            DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);
            imageUrl = event.getTextOrDefault("imageurl", null);
        }
        if (StringUtil.isNullOrBlank(imageUrl)) {
            DataRecord app = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
            imageUrl = app.getTextOrDefault("imageurl", null);
        }
        if (StringUtil.isNullOrBlank(imageUrl)) {
            logo.setVisibility(View.GONE);
        } else {
            ImageUtil.showImage(logo, imageUrl);
        }
    }

    /**
     * The login name is lower-cased and trimmed; a blank name or an empty password is refused.
     * The hash is taken from the password as typed.
     */
    private void submit() {
        String name = nameInput.getText().toString().toLowerCase().trim();
        String password = passwordInput.getText().toString();
        if (StringUtil.isNullOrBlank(name) || password.isEmpty()) {
            DialogHelper.showAlert(this, false, "", LocalizationUtil.getStringFromDb("login_alert_message_incorrect_credentials"));
            return;
        }

        loginName = name;
        passwordHash = SessionStore.hashPassword(this, password);
        SecurePrefs.FingerprintLogin.saveLogin(this, AppConfig.appId, eventId, loginName, passwordHash);

        // Fingerprint login is offered once per device, when the event uses it.
        if (SessionStore.isFingerprintLoginEnabled(eventId)
                && !SecurePrefs.FingerprintSettings.isFingerprintAvailable(getApplicationContext())) {
            Intent fingerprint = new Intent(this, FingerprintActivity.class);
            fingerprint.putExtra("login", loginName);
            fingerprint.putExtra("passHash", passwordHash);
            startActivityForResult(fingerprint, REQUEST_FINGERPRINT);
        } else {
            finishWithCredentials();
        }
    }

    private void finishWithCredentials() {
        Intent data = new Intent();
        data.putExtra("login", loginName);
        data.putExtra("passhash", passwordHash);
        data.putExtra("eventId", eventId);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The activation screen takes over; this screen reports a cancel, so the splash behind it
     * closes.
     */
    private void openActivateAccount() {
        Intent intent = ActivateAccountActivity.createIntent(this, eventId, false, true, true);
        intent.putExtra(EXTRA_FROM_SPLASH, getIntent().getBooleanExtra(EXTRA_FROM_SPLASH, false));
        startActivity(intent);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FingerprintActivity answers RESULT_FINGERPRINT whether or not fingerprint was turned on;
        // the login goes on either way.
        if (requestCode == REQUEST_FINGERPRINT && loginName != null) {
            finishWithCredentials();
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
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
