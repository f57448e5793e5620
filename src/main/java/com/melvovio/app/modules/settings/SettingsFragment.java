/*
 * Builds and runs a settings screen: language and distance-unit pickers, a login or logout row, a
 * privacy link, discoverability and push toggles, and an optional digital-pass button with a
 * popup. onCreateView inflates the layout once and reuses it later. onActivityCreated sets the
 * titles, resolves eventId from the arguments or EventManager, then calls fillSettings and
 * setClickListeners, in that order. Row taps go through onClick to the language, logout and metric
 * handlers. A push toggle starts a background task whose performTask enables or disables push, and
 * postTask flips the switch back when that returns false. A language change is posted to the main
 * handler, clears the cache and backs out of the screen.
 */
package com.melvovio.app.modules.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.login.LoginRouter;
import com.melvovio.app.callback.CompletionCallback;
import com.melvovio.app.modules.chat.ChatManager;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.networking.helper.DataSource;
import com.melvovio.app.modules.profile.ProfileFeatures;
import com.melvovio.app.modules.profile.ProfileManager;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.Account;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DistanceUnit;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.EventOpener;
import com.melvovio.app.utils.ExternalAppLauncher;
import com.melvovio.app.utils.LauncherItem;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.localization.cache.Localization;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.LoopdTextView;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own row click listener and its own background-task callback, so push task
 * results come back to performTask and postTask here.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, BackgroundTaskUtil.TaskCallback, DataSource {
    /**
     * Null until onActivityCreated. When null, the language queries use the app-wide "languages"
     * table keyed by appid; otherwise they use "eventlanguages" keyed by this id. It is also
     * passed to resolveLanguage and clearTable.
     */
    private String eventId;
    /**
     * Filled by showLanguageDialog and read by onLanguageSelected, so a selection relies on the
     * dialog having built this list first.
     */
    private List<DataRecord> languages;
    /**
     * Set to true once the user chooses to log out despite unsynced content. Nothing here sets it
     * back, so later logouts in this instance skip the warning.
     */
    private boolean syncSkipped;

    /**
     * Assigned only when the digital-pass button is shown in onActivityCreated. The popup and its
     * dismiss handler use it, and backgroundDimmer, without null checks.
     */
    private FloatingActionButton digitalPassFab;
    private View backgroundDimmer;
    /**
     * A new popup is created on each expand. The collapse path checks it for null before
     * dismissing it.
     */
    PopupWindow walletPopup;
    /**
     * Read from the event row in fillSettings. When it is null or empty, the pass button stays
     * hidden.
     */
    private String digitalPassLink;
    /**
     * True while the button shows the download badge and no popup is open. The click runnable and
     * onDismiss keep this flag, the icon and the dimmer in step.
     */
    private boolean fabCollapsed = true;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread after the current input
     * event finishes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SettingsFragment() {
        new ProfileManager.ProfileUpdateListener() {

            @Override
            public void onSuccess() {
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure() {
            }
        };
    }

    /**
     * The same row serves as login and logout. A logged-in user is asked to confirm; anyone else
     * is sent to the login screen.
     */
    private void onLogoutClicked() {
        if (Account.SessionStore.isLoggedIn()) {
            confirmLogout();

        } else {
            // These extras are flags read by the login screen. Its result comes back to this
            // fragment with request code 0.
            Intent intent = Login.createIntent(getContext());
            intent.putExtra("homebutton", false);
            intent.putExtra("restart", true);
            intent.putExtra("showFinishMenu", true);
            intent.putExtra("loginFromModule", true);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Yes dismisses the dialog and calls logout, which can still show a second warning about
     * unsynced content. No listener is attached to the No button.
     */
    private void confirmLogout() {
        InfoDialog.PositiveClickListener click = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog dialog) {
                dialog.dismiss();
                logout();
            }
        };

        DialogHelper.showConfirmDialog(getActivity(), false, "", LocalizationUtil.getStringFromDb("profile_alert_message_are_you_sure"), LocalizationUtil.getStringFromDb("general_alert_button_yes"), LocalizationUtil.getStringFromDb("general_alert_button_no"), click, null);
    }


    /**
     * Lists only languages whose code appears in EmailSettings.languageCodes. Each option shows
     * the localized name rather than the code, so onLanguageSelected has to map the label back to
     * a row.
     */
    private void showLanguageDialog() {
        List<LauncherItem> options = new ArrayList<>();

        if (eventId == null) {
            languages = DatabaseHelper.queryRows("languages", "appid", AppConfig.appId);
        } else {
            languages = DatabaseHelper.queryRows("eventlanguages", "eventid", eventId);
        }

        for (DataRecord r : languages) {
            String languageCode = r.getText("language", "");

            if (EmailSettings.languageCodes.containsKey(languageCode)) {
                // The icon argument is 0, so each option carries only its label text.
                options.add(new LauncherItem(0, getLanguageLabel(r.getText("language"))));
            }
        }

        DialogHelper.showOptionDialog(getContext(), LocalizationUtil.getStringFromDb("settings_action_language"), options, new DialogHelper.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, String text) {
                onLanguageSelected(position, text);
            }
        });
    }

    /**
     * One option per DistanceUnit, labelled with its localized name. onMetricSelected matches that
     * name back to a unit. The list stays empty when there is no context.
     */
    private void showMetricDialog() {
        List<LauncherItem> options = new ArrayList<>();

        Context context = getContext();
        ArrayList<DistanceUnit> distanceUnits = DistanceUnit.allUnits();
        if (context != null) {
            for (DistanceUnit r : distanceUnits) {
                options.add(new LauncherItem(0, r.getName(context)));
            }
        }
        DialogHelper.showOptionDialog(getContext(), LocalizationUtil.getStringFromDb("settings_action_metric"), options, new DialogHelper.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, String text) {
                onMetricSelected(position, text);
            }
        });
    }

    /**
     * The position is not used; the language is found by comparing labels. If two rows share a
     * label, the last match wins. Example: the current language is "en" and the user taps the
     * German label, so selected becomes "de" and a LanguageApplier for "de" is posted. If the
     * label matches the current language, nothing happens.
     */
    private void onLanguageSelected(int position, String text) {
        String current_language = EmailSettings.resolveLanguage(getActivity(), eventId);
        String selected_language = current_language;

        for (DataRecord r : languages) {
            if (getLanguageLabel(r.getText("language")).equals(text)) {
                selected_language = r.getText("language");
            }
        }

        if (!current_language.equals(selected_language)) {
            // Applying the language ends by pressing back, so it is deferred until the dialog
            // callback has returned.
            getHandler().post(new LanguageApplier(selected_language));
        }
    }

    /**
     * Runs work on the main thread after the current event, such as the option dialog's click.
     */
    private Handler getHandler() {
        return handler;
    }

    /**
     * Kept in a field so it can be detached and reattached around the programmatic setChecked
     * calls in onPushToggled and postTask. Otherwise those calls would start another push task.
     */
    private CompoundButton.OnCheckedChangeListener pushToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            onPushToggled(compoundButton, b);
        }
    };

    /**
     * Each change starts a profile sync, with this fragment as its DataSource. The switch is not
     * reverted here.
     */
    private CompoundButton.OnCheckedChangeListener discoverableToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            ProfileFeatures.startSync(getActivity(), SettingsFragment.this, b);
        }
    };

    /**
     * When offline, a toast is shown and the switch is flipped back with its listener removed, so
     * the revert does not re-enter this method.
     */
    private void onPushToggled(CompoundButton button, boolean isChecked) {
        if (!DeviceUtils.isNetworkConnected()) {
            Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"), Toast.LENGTH_SHORT).show();
            button.setOnCheckedChangeListener(null);
            button.setChecked(!button.isChecked());
            button.setOnCheckedChangeListener(pushToggleListener);
            return;
        }

        // Online, the choice is logged and a background task runs with isChecked passed along.
        // performTask branches on that Boolean to enable or disable push.
        Analytics.EventTracker.trackEvent("pushpermission", "app", AppConfig.appId, isChecked ? "enabled" : "disabled");
        BackgroundTaskUtil.runTaskObservedWithProgress(SettingsFragment.this, SettingsFragment.this, "SettingAllowPushTask", isChecked);

    }


    /**
     * An inner class, so it reads the fragment's eventId and getActivity at run time rather than
     * when it is created.
     */
    public class LanguageApplier implements Runnable {

        String languageCode;

        public LanguageApplier(String languageCode) {
            this.languageCode = languageCode;
        }

        @Override
        public void run() {
            // Does nothing if the fragment has been detached by the time the posted runnable runs.
            if (getActivity() != null) {
                // Stores the preference before updateLanguage, so the application reads the new
                // code.
                EmailSettings.setPreference(getActivity(), "language", languageCode);
                TCApplication.updateLanguage(getActivity(), eventId);
                // No table name clears every cached table, so the restart fetches the app and the
                // event again in the new language.
                DatabaseHelper.clearTable(null, eventId);

                Intent resultIntent = new Intent();

                resultIntent.putExtra(EventOpener.SKIP_EVENT_LIST_EXTRA, true);

                // The caller receives result code 415 with the skip-event-list flag set, and the
                // back press closes this screen.
                getActivity().setResult(415, resultIntent);
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Turns a language code into a localization key. The hyphen is replaced first, so the Chinese
     * patterns match the underscore form. Examples: "zh-Hant" becomes "zh_Hant", then "zh_TW",
     * giving "lang_zh_TW"; "zh-CN" gives "lang_zh"; "pt-BR" gives "lang_pt_BR".
     */
    private String getLanguageLabel(String text) {
        String key = "lang_" + text.replace("-", "_")
                .replace("zh_Hans", "zh")
                .replace("zh_Hant", "zh_TW")
                .replace("zh_CN", "zh");
        return LocalizationUtil.getStringFromDb(key);
    }


    /**
     * The dialog opens only when more than one language exists. With zero or one, the tap does
     * nothing.
     */
    public void onLanguageClicked() {
        int count = 0;

        if (eventId == null) {
            count = DatabaseHelper.countRowsWhere("languages", "appid", AppConfig.appId);
        } else {
            count = DatabaseHelper.countRowsWhere("eventlanguages", "eventid", eventId);
        }

        if (count > 1) {
            showLanguageDialog();
        }
    }

    /**
     * Called again from its own dialog after setting syncSkipped. The second call passes the check
     * and reaches LoginRouter.
     */
    public void logout() {
        // Warn before logging out while not all content is synced, unless the user chose to go on.
        if (!syncSkipped && !NetworkChangeReceiver.hasNothingToSync(getActivity())) {
            InfoDialog.PositiveClickListener click = new InfoDialog.PositiveClickListener() {
                @Override
                public void onPositiveClick(View view, InfoDialog dialog) {
                    dialog.dismiss();
                    syncSkipped = true;
                    logout();
                }
            };

            DialogHelper.showConfirmDialog(getActivity(), false, "", LocalizationUtil.getStringFromDb("settings_alert_message_not_all_content_synced"), LocalizationUtil.getStringFromDb("profile_action_logout"), LocalizationUtil.getStringFromDb("general_alert_button_cancel"), click, null);
            return;
        }

        // Reached when nothing is left to sync or the user accepted the warning. Navigation is
        // then handed to LoginRouter.
        LoginRouter.routeAfterLogin(getActivity());
    }

    public void onMetricClicked() {
        showMetricDialog();
    }

    /**
     * Stores the matching unit's toString value as the preference. With no context, nothing is
     * stored, but the screen is still refreshed.
     */
    private void onMetricSelected(int position, String text) {
        Context context = getContext();
        if (context != null) {
            for (DistanceUnit unit : DistanceUnit.allUnits()) {
                if (unit.getName(context).equals(text)) {
                    EmailSettings.setDistanceUnit(getContext(), unit.toString());
                }
            }
        }

        // Rebinds the whole screen, which updates the unit label under the metric row.
        fillSettings();
    }

    /**
     * Routes the language, logout and metric rows to onClick. rootView must already be inflated.
     */
    public void setClickListeners() {
        View view;

        view = rootView.findViewById(R.id.lang);
        view.setOnClickListener(this);

        view = rootView.findViewById(R.id.logout);
        view.setOnClickListener(this);

        view = rootView.findViewById(R.id.metric);
        view.setOnClickListener(this);
    }

    /**
     * Binds every value on the screen. It runs once from onActivityCreated and again after each
     * unit change, so each step has to tolerate repeating.
     */
    public void fillSettings() {
        TextView textView;

        textView = (TextView) rootView.findViewById(R.id.version);
        textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));

        try {
            // The localized format string is filled with the installed versionName. If the app's
            // own package cannot be found, the error is only logged and the label keeps its
            // previous text.
            String text = String.format(LocalizationUtil.getStringFromDb("settings_label_version_android"), getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            textView.setText(text);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        textView = (TextView) rootView.findViewById(R.id.language);
        // Screen readers are told this row is a Spinner, so it is announced as a drop-down.
        textView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Spinner.class.getName());
            }
        });
        textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
        textView.setText(getLanguageLabel(EmailSettings.resolveLanguage(getActivity(), eventId)));

        textView = (TextView) rootView.findViewById(R.id.metricunit);
        textView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Spinner.class.getName());
            }
        });
        textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
        textView.setText(EmailSettings.getDistanceUnit(getActivity()).getName(getContext()));

        // The event row supplies both the digital-pass link and the permissions used just below.
        DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);

        digitalPassLink = event.getText("androiddigitalpass");

        DataRecord app = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);

        // Logout is only offered when the event or the account is not public.
        boolean canLogout = !event.getText("permissions", "public").equals("public") || !Account.SessionStore.getAccountType(getContext()).equals("public");
        if (canLogout) {
            rootView.findViewById(R.id.logout_container).setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                }
            });
        } else {
            rootView.findViewById(R.id.logout_container).setVisibility(View.GONE);
        }

        if (app.hasValue("privacyurl")) {
            Context context = getContext();
            if (context != null) {
                LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.privacy_container);
                // Cleared before adding, so repeated fillSettings calls do not stack extra privacy
                // cells.
                layout.removeAllViews();

                Cell cell = new Cell(context, LocalizationUtil.getStringFromDb("profile_action_privacy"), ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_privacy, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                cell.setSeparatorColor();

                cell.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The URL is read from the app row when the cell is clicked, then
                                // opened in the in-app web view and logged.
                                String url = app.getText("privacyurl");

                                Intent intent = new Intent();
                                intent.putExtra("url", url);

                                Navigator.openActivity(getActivity(), intent, Navigator.webViewClassName, LocalizationUtil.getStringFromDb("profile_action_privacy"));
                                Analytics.EventTracker.trackEvent("privacy", "app", AppConfig.appId, url);
                            }
                        }
                );

                layout.addView(cell);
            }
        }

        // The discoverable row appears only when push is available; otherwise its whole parent is
        // hidden.
        if (ProfileFeatures.isPushAvailable()) {
            SwitchCompat discoverable = (SwitchCompat) rootView.findViewById(R.id.switchDiscoverable);

            boolean discoverableSetting = ProfileFeatures.isDiscoverable(getContext());
            // The stored state is set before the listener is attached, so the first binding does
            // not start a sync.
            discoverable.setChecked(discoverableSetting);

            discoverable.setOnCheckedChangeListener(discoverableToggleListener);

            ((TextView) rootView.findViewById(R.id.switchDiscoverableLabel)).setText(LocalizationUtil.getStringFromDb(
                    "networking_label_discoverable"));
            ((TextView) rootView.findViewById(R.id.switchDiscoverableDescription)).setText(LocalizationUtil.getStringFromDb(
                    "networking_label_discoverable_info"));
        } else
            rootView.findViewById(R.id.switchDiscoverableParent).setVisibility(View.GONE);

        //Push switchview or notification listview

        if (EventManager.getInstance().getEventId() != null) {
            // Inside an event, push is one switch for that event. Without an event, the row opens
            // the push settings screen instead.
            rootView.findViewById(R.id.push_notifications_list).setVisibility(View.GONE);

            // The switch starts from the stored push state for the current event.
            boolean isNotificationEnabled = PushUtil.isEventEnabled(EventManager.getInstance().getEventId());

            final SwitchCompat switchView = (SwitchCompat) rootView.findViewById(R.id.switchView);
            switchView.setText(LocalizationUtil.getStringFromDb("profile_action_allow_push"));
            switchView.setVisibility(View.VISIBLE);
            switchView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            switchView.setChecked(isNotificationEnabled);
            switchView.setOnCheckedChangeListener(pushToggleListener);

            switchView.setChecked(isNotificationEnabled);

            View container_4 = rootView.findViewById(R.id.container_4);
            // Tapping anywhere in the container flips the switch, which fires pushToggleListener
            // just like a direct tap.
            container_4.setOnClickListener(clickedView -> switchView.setChecked(!switchView.isChecked()));

        } else {
            // No event is active, so the switch is hidden and the text row takes its place.
            rootView.findViewById(R.id.switchViewParent).setVisibility(View.GONE);

            TextView viewNotificationListView = (TextView) rootView.findViewById(R.id.push_notifications_list);
            viewNotificationListView.setText(LocalizationUtil.getStringFromDb("profile_action_allow_push"));
            viewNotificationListView.setVisibility(View.VISIBLE);
            viewNotificationListView.setTextColor(LocalizationUtil.getEventInt("textcolor"));

            View container_4 = rootView.findViewById(R.id.container_4);
            // Opens the push settings activity with an empty intent, titled with the same
            // localized label.
            container_4.setOnClickListener(clickedView -> Navigator.openActivity(getActivity(), new Intent(), Navigator.pushSettingsClassName, LocalizationUtil.getStringFromDb("profile_action_allow_push")));
        }
    }


    /**
     * Shows the download and open wallet popup.
     */
    public void showDigitalPassPopup() {
        // configure popup window
        View popupView = getLayoutInflater().inflate(R.layout.dialog_layout, null);
        // Both labels come from Localization rather than LocalizationUtil.
        LoopdTextView tvDownload = (LoopdTextView) popupView.findViewById(R.id.tv_download_pass);
        LoopdTextView tvOpenWallet = (LoopdTextView) popupView.findViewById(R.id.tv_open_wallet);

        tvDownload.setText(Localization.getLocalizedValue("digital_pass_download"));
        tvOpenWallet.setText(Localization.getLocalizedValue("digital_pass_open_wallet_android"));

        walletPopup = new PopupWindow(getActivity());

        // Set the popup Height and Width
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Measured with UNSPECIFIED specs, so the popup takes the natural size of its content.
        walletPopup.setWidth(popupView.getMeasuredWidth());
        walletPopup.setHeight(popupView.getMeasuredHeight());

        walletPopup.setContentView(popupView);

        // Outside-touchable together with focusable lets an outside tap or back close the popup.
        // That runs onDismiss, which resets the button.
        walletPopup.setOutsideTouchable(true);
        walletPopup.setFocusable(true);
        // Without a background drawable, the outside-touch dismissal would not take effect on
        // older platform versions.
        walletPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Anchored just below the digital-pass button.
        walletPopup.showAsDropDown(digitalPassFab);
        walletPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Resets the icon, the flag and the dimmer however the popup closes, so the next
                // button tap expands again.
                digitalPassFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));
                fabCollapsed = true;
                backgroundDimmer.setVisibility(View.GONE);
            }
        });

        // set up listeners for opening or downloading a digital pass.
        tvDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // openRemoteLink reports back through three callbacks: onSuccess shows the loading
                // dialog, onFinish cancels it and closes the popup, and onSuccessWithMessage
                // closes the popup and shows the message.
                ExternalAppLauncher.openRemoteLink(getContext(), digitalPassLink, new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        // loadingDialog is set to null in onDestroyView, so each callback checks
                        // it first.
                        if (null != loadingDialog)
                            loadingDialog.show();

                    }

                    @Override
                    public void onFinish() {
                        if (null != loadingDialog)
                            loadingDialog.cancel();
                        walletPopup.dismiss();
                    }

                    @Override
                    public void onSuccessWithMessage(String message) {
                        walletPopup.dismiss();
                        // An empty message is replaced with the generic error text before the
                        // toast is shown.
                        message = "".equals(message) ? Localization.getLocalizedValue("general_alert_message_something_wrong") : message;
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        tvOpenWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is closed right after launching the wallet, without waiting for any
                // result.
                ExternalAppLauncher.openWallet(getContext());
                walletPopup.dismiss();
            }
        });
    }


    /**
     * Destroys the current view and clears the loadingdialog
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, the download callbacks and the constructor's listener find loadingDialog
        // null and skip it.
        loadingDialog = null;
    }

    @Override
    public void onClick(View view) {
        // The ids match the three rows wired in setClickListeners. Any other view is ignored.
        switch (view.getId()) {
            case R.id.lang:
                onLanguageClicked();
                break;
            case R.id.logout:
                onLogoutClicked();
                break;
            case R.id.metric:
                onMetricClicked();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tracking runs before the reuse check, so every display of the screen is recorded.
        Tracker.trackScreen(SettingsFragment.this, Tracker.buildScreenName("90", "detail", null));

        // A reused root view already has its text, listeners and button set up from the first
        // pass, so the rest is skipped.
        if (viewReused) return;

        ViewUtils3.setLocalizedText(rootView, R.id.langtitle, "settings_action_language");
        // The row's text follows the session, matching the branch in onLogoutClicked.
        if (Account.SessionStore.isLoggedIn()) {
            ViewUtils3.setLocalizedText(rootView, R.id.logouttxt, "settings_action_logout");
		} else
			ViewUtils3.setLocalizedText(rootView, R.id.logouttxt, "settings_action_login");

        ViewUtils3.setLocalizedText(rootView, R.id.metrictitle, "settings_action_metric");

        TextView textView;

        textView = (TextView) rootView.findViewById(R.id.langtitle);
        textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));

        textView = (TextView) rootView.findViewById(R.id.logouttxt);
        textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));

        textView = (TextView) rootView.findViewById(R.id.metrictitle);
        textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));


        // getArguments must not be null here. A missing "eventid" falls back to the current event.
        eventId = getArguments().getString("eventid");

        if (eventId == null) {
            eventId = EventManager.getInstance().getEventId();
        }

        boolean fromMyProfile = getArguments().getBoolean("from_my_profile");
        // Must run after eventId is resolved, because it reads the event row and the event's
        // language.
        fillSettings();
        setClickListeners();

        // The button appears only with a non-empty pass link and launcher "90" in the current
        // event. It relies on fillSettings having set digitalPassLink just above.
        if (!TextUtils.isEmpty(digitalPassLink) && LauncherModules.hasLauncherInCurrentEvent("90")) {
            digitalPassFab = rootView.findViewById(R.id.fabDigitalPass);
            digitalPassFab.setVisibility(View.VISIBLE);
            //Set backgrounddimmer
            backgroundDimmer = rootView.findViewById(R.id.background_dimmer);

            // A white navbar colour falls back to navigationColor for the tint; otherwise the
            // navbar colour is used.
            if (LocalizationUtil.getEventInt("navbarColor") == Color.WHITE)
                digitalPassFab.setBackgroundTintList(ColorStateList.valueOf(LocalizationUtil.getEventInt("navigationColor")));
            else
                digitalPassFab.setBackgroundTintList(ColorStateList.valueOf(LocalizationUtil.getEventInt("navbarColor")));

            digitalPassFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggle after a short delay
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            //Show/hide the wallet popup.
                            if (fabCollapsed) {
                                // Expanding shows the close icon and the dimmer. The dimmer's
                                // touch listener consumes every touch, so content behind it cannot
                                // be tapped while the popup is open.
                                digitalPassFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_close));
                                fabCollapsed = false;
                                backgroundDimmer.setVisibility(View.VISIBLE);
                                backgroundDimmer.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return true;
                                    }
                                });
                                showDigitalPassPopup();
                            } else {
                                // Collapsing mirrors onDismiss, then closes the popup if it is
                                // still showing.
                                digitalPassFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_badge));
                                fabCollapsed = true;
                                backgroundDimmer.setVisibility(View.GONE);

                                if (walletPopup != null && walletPopup.isShowing()) {
                                    walletPopup.dismiss();
                                }
                            }
                        }
                    }, 200);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated only once per fragment instance. Later calls detach the kept view
        // from its old parent, since a view can have only one parent, and set viewReused for
        // onActivityCreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_settings, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            viewReused = true;
        }
        return rootView;
    }

    @Override
    public Object performTask(String taskName, Object result) {
        // Example: the user switches push on and enablePush returns true, so chat channels are
        // loaded when hosted in a TCActivity and true is returned. If enablePush returns false,
        // false is returned. When switched off, the result of disablePush is returned.
        if (result instanceof Boolean) {
            if ((Boolean) result) {
                if (ProfileManager.enablePush()) {
                    FragmentActivity activity = getActivity();
                    if (null != activity && activity instanceof TCActivity) {
                        ChatManager.loadChannels((TCActivity) activity);
                    }
                    return true;
                }
                return false;
            } else if (getActivity() != null) {
                // unsubscribe device
                return ProfileManager.disablePush(getActivity());
            }
        }
        // Null for a non-Boolean value, or when switching off while detached. postTask then leaves
        // the switch alone.
        return null;
    }

    @Override
    public void preTask(String taskName) {

    }

    @Override
    public void postTask(String taskName, Object result) {
        /*
         * to restore the switch to its state before the switch failed
         */
        if (this.rootView != null && result != null && result instanceof Boolean && !(Boolean)result) {
            // Only a false result gets here. The switch is flipped back with its listener
            // detached, so the revert does not start another task. Example: enabling fails, so the
            // switch returns to off.
            SwitchCompat switchView = (SwitchCompat) this.rootView.findViewById(R.id.switchView);
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(!switchView.isChecked());
            switchView.setOnCheckedChangeListener(pushToggleListener);
        }
    }

    @Override
    public void cancelTask(String taskName, Object result) {

    }
}
