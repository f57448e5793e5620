/*
 * Shows a login form, either a single pincode field or login and password fields added at runtime,
 * and turns a submit or a fingerprint touch into a login attempt. Each attempt hashes the secret
 * through SessionStore, marks the app and event rows with a "timestamp" of "-1", stores the login
 * and hash in SecurePrefs, and starts EventSplashScreen for request 999. The splash result is
 * routed to proceedToEvent, completeLogin or an alert. The loginName and passwordHash fields carry
 * the credentials from submit or fingerprint success into completeLogin, which returns them as
 * this activity's result.
 */
package com.melvovio.app.modules.launcher;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.EventSplashScreen;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.loopdcontainer.FingerprintActivity;
import com.melvovio.app.loopdcontainer.LoopdLoginActivity;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventLaunchRouter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.PubNubManager;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.ControlText;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.HashMap;
import java.util.List;

public class Login extends TCActivity {

    /**
     * Request code for FingerprintActivity; when that activity returns, onActivityResult calls
     * completeLogin again with whatever result it gave.
     */
    public static int fingerprintRequestCode = 458;
    private FingerprintManager fingerprintManager;
    ViewGroup container;
    /**
     * Keyed "name" and "password", or only "pincode" when the "isPincode" extra is set; filled by
     * addField, so a lookup of a key from the other mode returns null.
     */
    HashMap<String, EditText> fields = new HashMap<>();
    private boolean fingerprintAvailable;
    /**
     * Set when the fingerprint callback reports a cancel; onResume clears it and runs the
     * availability check once more.
     */
    private boolean fingerprintLockedOut = false;
    private FingerprintAuthCallback fingerprintCallback;
    /**
     * Shared credentials: set by submit or by a fingerprint match, then read by completeLogin when
     * it builds the result intent.
     */
    private String loginName;
    private String passwordHash;

    /**
     * Pans the window rather than resizing it when the keyboard opens, then shows the localized
     * fingerprint label and tints the touch icon in the same colour.
     */
    private void showFingerprintPrompt() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        findViewById(R.id.fingerprint_container).setVisibility(View.VISIBLE);
        ViewUtils3.setLocalizedText((TextView) findViewById(R.id.fingerprint_label), "login_label_logging_in_with_touchid");

        int color = LocalizationUtil.getEventInt("textcolorButtons");
        // -1 is also the int value of opaque white (0xFFFFFFFF), so a white button text colour
        // takes this same fallback path.
        if (color == -1) // Fall back to the button background color
            color = LocalizationUtil.getEventInt("buttonBackgroundColor");

        ((TextView) findViewById(R.id.fingerprint_label)).setTextColor(color);
        ViewUtils.tintDrawableMultiply(this, R.drawable.touch_id, color);
    }

    /**
     * Sets fingerprintAvailable and, on API 23 and up, starts listening for a touch only after the
     * event setting and the stored-login check both allow fingerprint login.
     */
    private void checkFingerprintAvailability() {
        // Starts false, so below API 23 it stays false and the check after the version block is
        // skipped.
        fingerprintAvailable = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            try {
                // Assumed true and cleared by any failing check; a null fingerprintManager skips
                // both hardware and enrollment checks.
                fingerprintAvailable = true;

                if (fingerprintManager != null)
                    if (!fingerprintManager.isHardwareDetected())
                        fingerprintAvailable = false;

                if (fingerprintManager != null)
                    if (!fingerprintManager.hasEnrolledFingerprints())
                        fingerprintAvailable = false;


                if (!keyguardManager.isKeyguardSecure())
                    fingerprintAvailable = false;
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            if (fingerprintAvailable)
                fingerprintAvailable = SessionStore.isFingerprintLoginEnabled(getEventId());

            if (fingerprintAvailable)
                fingerprintAvailable = SecurePrefs.FingerprintSettings.canLoginWithFingerprint(this, AppConfig.appId, getEventId());

            // Listens with no CryptoObject; the callback only compares the typed login against the
            // stored one.
            if (fingerprintManager != null && fingerprintAvailable) {
                fingerprintCallback = new FingerprintAuthCallback();
                fingerprintCallback.startListening(fingerprintManager, null);
            }

        }

        if (fingerprintAvailable)
            fingerprintAvailable = SecurePrefs.FingerprintSettings.canLoginWithFingerprint(this, AppConfig.appId, getEventId());

    }

    private void hideFingerprintPrompt() {
        findViewById(R.id.fingerprint_container).setVisibility(View.GONE);
    }

    /**
     * Receives fingerprint events; a match replays the stored login and hash through attemptLogin.
     */
    private class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

        public void startListening(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
            // Each call creates its own signal, and it is held only in this local.
            CancellationSignal cancellationSignal = new CancellationSignal();
            try {
                // A null handler means the callbacks arrive on the main looper, so they can touch
                // views directly.
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            AppConfig.DebugLog.log("Login", "Finger print : " + errMsgId + " : " + errString.toString());
            // Only a cancel hides the prompt and sets the flag for onResume; every other error
            // code is only logged, and the prompt stays visible.
            if(errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED){
                fingerprintAvailable = false;
                fingerprintLockedOut = true; // checked again in onResume
                hideFingerprintPrompt();
            }

        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            loginName = SecurePrefs.FingerprintLogin.getStoredLogin(Login.this, AppConfig.appId, getEventId());
            passwordHash = SecurePrefs.FingerprintLogin.getStoredPasshash(Login.this, AppConfig.appId, getEventId());

            // In pincode mode there is no "name" field, so the pincode field supplies the login
            // instead.
            EditText loginField = fields.containsKey("name") ? fields.get("name") : fields.get("pincode");
            // Lowercased and trimmed, then compared case-insensitively: a typed " USER1 " becomes
            // "user1" and matches a stored "User1".
            String login = loginField.getText().toString().toLowerCase().trim();

            String errorMessage = LocalizationUtil.getStringFromDb("login_alert_message_incorrect_credentials");

            if (login != null)
                if (!login.equalsIgnoreCase(loginName)) {
                    Toast.makeText(Login.this, errorMessage, Toast.LENGTH_SHORT).show();
                    if(fingerprintManager != null)
                        startListening(fingerprintManager, null);
                } else
                    Login.this.attemptLogin(loginName, passwordHash);
            else
                Toast.makeText(Login.this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prefers the EventManager's current event and falls back to the intent's "eventid" extra; it
     * can still return null.
     */
    private String getEventId() {
        String eventId = EventManager.getInstance().getEventId();
        if (eventId == null) {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("eventid")) {
                eventId = getIntent().getStringExtra("eventid");
            }
        }
        return eventId;
    }

    /**
     * With an event id, opens that event. Without one, a "restart" extra finishes with result 415.
     * Otherwise it opens the event entry screen and, 500 ms later, registers for networking push.
     */
    private void proceedToEvent() {
        String eventId = getEventId();
        if (!StringUtil.isNullOrBlank(eventId)) {
            selectEvent(eventId);
            return;
        }

        DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
        if (getIntent().getBooleanExtra("restart", false)) {
            // Replaces the RESULT_OK and extras that completeLogin set earlier.
            setResult(415);
            finish();
        } else {
            EventLaunchRouter.openEventEntry(this, getIntent());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    long account_id = SessionStore.getAccountId(getApplicationContext());
                    // An account id of 0 or a null registration id skips the push registration.
                    if (account_id != 0) {
                        String registrationId = PushUtil.getRegistrationId(getApplicationContext());
                        if (registrationId != null) {
                            PubNubManager.INSTANCE.addNetworkingPush(registrationId, account_id);
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * Does nothing without an event id; otherwise opens ActivateAccountActivity for it and closes
     * this screen.
     */
    private void openActivateAccount() {
        String eventId = getEventId();
        if (StringUtil.isNullOrBlank(eventId)) {
            return;
        }

        startActivity(ActivateAccountActivity.createIntent(this, eventId, true, true, false));
        finish();
    }

    private void completeLogin() {
        String eventId = getEventId();

        // The result is set before any branch, so it is already in place whichever path finishes
        // the activity.
        Intent intent = new Intent();
        intent.putExtra("login", loginName);
        intent.putExtra("passhash", passwordHash);
        intent.putExtra("eventId", eventId);
        setResult(RESULT_OK, intent);

        if (!SessionStore.isFingerprintLoginEnabled(eventId)) {
            proceedToEvent();
            return;
        }

        // When fingerprint login is enabled for the event but SecurePrefs does not report it
        // available, the user goes through FingerprintActivity first; its return comes back here
        // through fingerprintRequestCode.
        if (!SecurePrefs.FingerprintSettings.isFingerprintAvailable(getApplicationContext()))
            startActivityForResult(new Intent(this, FingerprintActivity.class), fingerprintRequestCode);
        else
            proceedToEvent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Fills the form from the returned extras; this relies on the login and password mode,
        // because in pincode mode fields.get("name") is null.
        if (requestCode == 634 && resultCode == RESULT_OK) {
            String loginName = intent.getStringExtra("login");
            String password = intent.getStringExtra("password");
            fields.get("name").setText(loginName);
            fields.get("password").setText(password);

        } else if (requestCode == fingerprintRequestCode) {
            completeLogin();
        } else if (requestCode == 999) {
            if (RESULT_OK == resultCode) {
                int result = intent.getIntExtra("EXTRA_RESULT", -1);
                switch (result) {
                    case 1111:
                        proceedToEvent();
                        break;
                    case 1112:
                        completeLogin();
                        break;
                    case 1113:
                        String errorMessage = intent.getStringExtra("EXTRA_MESSAGE");
                        DialogHelper.showAlert(this, false, "", errorMessage);
                        break;
                }
            }
        } else {
            // Any other request passes its result straight back to this activity's caller and
            // closes.
            setResult(resultCode, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so only EventManager or the launching intent can supply it.
        String eventid = getEventId();
        setContentView(R.layout.conference_bag_layout);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(LocalizationUtil.getStringFromDb("login_title_login"));
            actionBar.setBackgroundDrawable(new ColorDrawable(LocalizationUtil.getEventInt("navbarColor")));
            if (getIntent().getBooleanExtra("homebutton", false)) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        findViewById(com.melvovio.mkusapp300000470.R.id.icon).setVisibility(View.VISIBLE);
        findViewById(com.melvovio.mkusapp300000470.R.id.icon).setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));
        container = (ViewGroup) findViewById(R.id.container);

        boolean isPincode = getIntent().getBooleanExtra("isPincode", false);

        if (isPincode)
            addField("RIZIV / BIG", "pincode", InputType.TYPE_CLASS_PHONE, EditorInfo.IME_ACTION_DONE);
        else {
            addField("Login", "name", InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT);
            addField("Password", "password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE);
            String loginPlaceholder = "";
            String passwordPlaceholder = "";

            // Event-specific placeholders win; a blank or missing value falls back to the app-wide
            // string.
            if (!StringUtil.isNullOrBlank(eventid)) {
                loginPlaceholder = ControlText.getStringByEvent(eventid, "login_placeholder_login");
                passwordPlaceholder = ControlText.getStringByEvent(eventid, "login_placeholder_password");
            }

            if (StringUtil.isNullOrBlank(loginPlaceholder)) {
                loginPlaceholder = LocalizationUtil.getStringFromDb("login_placeholder_login");
            }

            if (StringUtil.isNullOrBlank(passwordPlaceholder)) {
                passwordPlaceholder = LocalizationUtil.getStringFromDb("login_placeholder_password");
            }

            fields.get("name").setHint(loginPlaceholder);
            fields.get("password").setHint(passwordPlaceholder);
        }

        // Pre-fills the last login saved for this app and event; pincode mode has no "name" field.
        String loginName = SecurePrefs.FingerprintLogin.getStoredLogin(this, AppConfig.appId, eventid);

        if (!StringUtil.isNullOrBlank(loginName) && fields.containsKey("name")) {
            fields.get("name").setText(loginName);
        }

        String loginIntro = "";

        if (getIntent().hasExtra("eventid")) {
            loginIntro = ControlText.getStringByEvent(getIntent().getStringExtra("eventid"), "login_label_intro");
        } else {
            loginIntro = LocalizationUtil.getStringFromDb("login_label_intro");
        }

        // The intro stays hidden when it is blank or equals its own key, which is treated as "no
        // text".
        if (!StringUtil.isNullOrBlank(loginIntro) && !"login_label_intro".equals(loginIntro)) {
            ((TextView) findViewById(R.id.loginintro)).setText(loginIntro);
        }

        Button submit = (Button) findViewById(R.id.submit);
        int buttonBackgroundColor = LocalizationUtil.getEventInt("buttonBackgroundColor");
        submit.setBackgroundColor(buttonBackgroundColor);

        String buttonText = LocalizationUtil.getStringFromDb("login_action_login");
        // The button text is uppercased for display only; the stored string stays as it is.
        buttonText = buttonText.toUpperCase();
        submit.setText(buttonText);

        int textColorButtons = LocalizationUtil.getEventInt("textcolorButtons");
        submit.setTextColor(textColorButtons);

        // The forgot-password link appears only when the caller asks for it, and it does nothing
        // without an event id.
        if (getIntent().getBooleanExtra("passwordRecovery", false)) {
            TextView forgotPassword = ((TextView) findViewById(R.id.tvForgotPassword));
            forgotPassword.setText(LocalizationUtil.getStringFromDb("login_label_forgot_password"));
            forgotPassword.setVisibility(View.VISIBLE);
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openActivateAccount();
                }
            });
        }

        // Runs after the fields exist, because a fingerprint match reads the login field.
        checkFingerprintAvailability();

        if (fingerprintAvailable)
            showFingerprintPrompt();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restart the fingerprint check after it was canceled
        if (fingerprintLockedOut) {
            // Cleared first so the check reruns only once per cancel.
            fingerprintLockedOut = false;
            checkFingerprintAvailability();
            if (fingerprintAvailable)
                showFingerprintPrompt();
        }
    }

    /**
     * In pincode mode the pincode is both the login (lowercased and trimmed) and the hashed secret
     * (raw text). The login must be non-blank after trimming, but the password only has to be
     * non-empty, so "   " passes. passwordHash is overwritten even when the check fails.
     */
    public void submit(View v) {
        String name = null;
        boolean fieldEmpty = false;

        if (getIntent().getBooleanExtra("isPincode", false)) {
            name = fields.get("pincode").getText().toString().toLowerCase().trim();
            fieldEmpty = fields.get("pincode").getText().toString().isEmpty();
            passwordHash = SessionStore.hashPassword(this, fields.get("pincode").getText().toString());
        } else {
            name = fields.get("name").getText().toString().toLowerCase().trim();
            passwordHash = SessionStore.hashPassword(this, fields.get("password").getText().toString());
            fieldEmpty = fields.get("password").getText().toString().isEmpty();
        }

        if (!StringUtil.isNullOrBlank(name) && !fieldEmpty) {
            loginName = name;
            attemptLogin(name, passwordHash);
        } else {
            DialogHelper.showAlert(this, false, "", LocalizationUtil.getStringFromDb("login_alert_message_incorrect_credentials"));
        }
    }

    /**
     * Sets the current event and its language before routing. Data capture takes priority and
     * closes this screen. With exactly one launcher it is opened if allowed, and this screen stays
     * open. With several, a launcher list opens with home-as-up and a title only when more than
     * one event exists. With none, nothing happens.
     */
    private void selectEvent(String eventId) {

        EventManager eventManager = EventManager.getInstance();
        eventManager.setEventId(this, eventId);

        EmailSettings.resolveLanguage(this, eventId);

        TCApplication.updateLanguage(this, eventId);

        if (EventLaunchRouter.openDataCaptureIfNeeded(this, eventId)) {
            finish();
            return;
        }

        int launchers = DatabaseHelper.countRowsWhere("launchers", "eventid", eventId);
        if (launchers > 0) {
            List<DataRecord> currentLaunchers = DatabaseHelper.queryRows("launchers", "eventid", eventId);
            if (currentLaunchers.size() == 1) {
                for (DataRecord launcher : currentLaunchers) {
                    if (ActionBarTitles.canOpenLauncher(launcher)) ActionBarTitles.openLauncher(this, launcher.getText("id"));
                }
            } else if (currentLaunchers.size() > 1) {
                DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);
                Intent intent = EventLaunchRouter.createLauncherIntent(this,
                        event.getTextOrDefault("launcherview", ""), eventId);
                intent.putExtra("type", "eventid");
                intent.putExtra("typeid", eventId);
                if (DatabaseHelper.countRows("events") > 1) {
                    intent.putExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, true);
                    intent.putExtra("title", DatabaseHelper.getFirstRow("events", "id", eventId).getText("name"));
                } else
                    intent.putExtra(BaseFragment.SHOW_HOME_AS_UP_EXTRA, false);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Loopd builds get their own login activity; a null context always yields an intent for this
     * class.
     */
    public static Intent createIntent(Context context) {

        if (context != null && BroadcastHelper.isLoopdApp()) {
            return new Intent(context, LoopdLoginActivity.class);
        }

        return new Intent(context, Login.class);
    }

    /**
     * Views are appended in call order, so login sits above password; a repeated key replaces the
     * map entry but leaves the earlier view in place.
     */
    public void addField(String hint, String field, int type, int imeOptions) {
        EditText editText = new MarginEditText(this, hint);

        editText.setInputType(type);
        editText.setImeOptions(imeOptions);

        container.addView(editText);
        fields.put(field, editText);
    }

    /**
     * Full-width field with a 10 dp bottom margin; its params are LinearLayout ones, so the
     * container is expected to be a LinearLayout.
     */
    private class MarginEditText extends AppCompatEditText {

        public MarginEditText(Context context, String hint) {
            super(context);

            setHint(hint);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            int margin = DensityUtils.dpToPx(10.0F, Login.this);

            layoutParams.setMargins(0, 0, 0, margin);

            setLayoutParams(layoutParams);
        }

    }

    public void attemptLogin(String username, String pass) {

        // Offline attempts stop here, so nothing is reset or saved.
        if (!DeviceUtils.isNetworkConnected()) {
            DialogHelper.showAlert(this, false, "", LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"));
            return;
        }

        String eventId = getEventId();
        ContentValues contentValues = new ContentValues();
        // "-1" is written to every app row and, when there is an event, to that event's row; the
        // id is quoted with sqlEscapeString before it is used in the where clause.
        contentValues.put("timestamp", "-1");
        if (eventId == null) {
            DatabaseHelper.updateRows("app", contentValues);

        } else {
            DatabaseHelper.updateRows("app", contentValues);
            DatabaseHelper.updateWhere("events", contentValues, "id = " + DatabaseUtils.sqlEscapeString(eventId));
        }

        // Saves the login and hash before the splash starts, so later fingerprint logins replay
        // these exact values.
        SecurePrefs.FingerprintLogin.saveLogin(this, AppConfig.appId, getEventId(), username, pass);
        startEventSplash(username, pass, getEventId());
    }

    /**
     * Request 999 brings the splash's outcome back to onActivityResult.
     */
    private void startEventSplash(String username, String passwordHash, String eventId) {
        Intent intent = EventSplashScreen.createIntent(this, AppConfig.appId, eventId, username, passwordHash);
        startActivityForResult(intent, 999);
    }


}
