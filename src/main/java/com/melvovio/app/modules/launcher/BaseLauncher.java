package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.login.LogoutHelper;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UpdateChecker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.mkusapp300000470.R;

/**
 * Base of the event launchers (the home screen of an event, in its tile, grid, list, drawer or web
 * form, and the event list). It reads the launcher context from the intent, shows the launcher
 * fragment in the content box, adds the settings item, follows a "linktomodule" link once, and
 * handles the results that module screens pass up: 245 logs out, 415 starts the app again at the
 * splash picker.
 */
public abstract class BaseLauncher extends BaseActivity {

    /**
     * Menu item id of the settings page; LauncherFragment4 answers the same id.
     */
    public static final int MENU_SETTINGS = 416;

    /**
     * Column of "launchers" and its value that select the tiles: "eventid" and the event id
     * unless the intent names another context with "type" and "typeid".
     */
    protected String contextType;
    protected String contextId;
    protected boolean notificationClicked;
    protected String conversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        contextType = intent.getStringExtra("type");
        if (StringUtil.isNullOrBlank(contextType)) {
            contextType = "eventid";
        }
        contextId = intent.getStringExtra("typeid");
        if (StringUtil.isNullOrBlank(contextId)) {
            contextId = intent.getStringExtra("eventid");
        }
        if (StringUtil.isNullOrBlank(contextId)) {
            contextId = EventManager.getInstance().getEventId();
        }
        notificationClicked = intent.getBooleanExtra("notificationClicked", false);
        conversationId = intent.getStringExtra("conversationId");

        super.onCreate(savedInstanceState);
        ViewUtils.setupActionBar(this);

        // A link into a module is followed only on the first creation, not after a rotation.
        if (savedInstanceState == null && intent.hasExtra("linktomodule")) {
            openLink(intent.getStringExtra("linktomodule"));
        }
    }

    private void openLink(String link) {
        if (StringUtil.isNullOrBlank(link)) {
            return;
        }
        Navigator.NavigationTarget target = DeepLinkRouter.resolveDeepLink(this, link);
        if (target == null) {
            return;
        }
        // Targets that name an activity (an access code) start it; the others are screens for
        // the BaseActivity host.
        if (target.intent.getComponent() != null) {
            startActivity(target.intent);
        } else {
            Navigator.openActivity(this, target.intent, target.clazz, target.title);
        }
    }

    /**
     * Puts the launcher fragment in the content box, replacing the one shown before.
     */
    public void showFragment(Fragment fragment) {
        if (findViewById(R.id.contentbox1) == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.contentbox1, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Tells about an available update once: the first time the update flags ask for it, a dialog
     * offers the store page; afterwards the launcher shows its update banner instead.
     */
    public void showUpdateDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!UpdateChecker.shouldNotifyUpdate(activity) || UpdateChecker.isUpdateDialogShown(activity)) {
            return;
        }
        UpdateChecker.getPreferences(activity).edit().putBoolean("updateDialogShown", true).apply();

        InfoDialog.PositiveClickListener updateListener = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog dialog) {
                dialog.dismiss();
                openStorePage(activity);
            }
        };
        DialogHelper.showDialog(activity, false, "",
                LocalizationUtil.getStringFromDb("update_app_label_update_available_android"),
                LocalizationUtil.getStringFromDb("update_app_action_update"),
                LocalizationUtil.getStringFromDb("general_alert_button_cancel"),
                updateListener, null);
    }

    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Rebuilds the options menu of a launcher after its badges or modules changed; a drawer
     * launcher also refreshes its drawer.
     */
    public static void updateMenu(Activity activity) {
        if (activity == null) {
            return;
        }
        if (activity instanceof LauncherDrawer) {
            ((LauncherDrawer) activity).loadDrawerItems();
        }
        activity.invalidateOptionsMenu();
    }

    /**
     * Starts the app again at the splash picker, in a new task. The extras of the given intent
     * (for example the timeout's "EXTRA_CAN_SKIP_EVENT_LIST") go along to the splash.
     */
    public void openSplashPicker(Intent intent) {
        Intent splash = new Intent(this, SplashPicker.class);
        if (intent != null && intent.getExtras() != null) {
            splash.putExtras(intent.getExtras());
        }
        splash.putExtra(SplashPicker.EXTRA_FROM_RESTART, true);
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(splash);
        finish();
    }

    /**
     * Full logout: pending check-ins are synced, the session and the chosen event are cleared,
     * the app data is fetched in full on the next start (timestamp 0), and the app starts again at
     * the splash picker.
     */
    public void logout() {
        LogoutHelper.logout(EventManager.getInstance().getEventId());
        SessionStore.clearSession(this);

        ContentValues values = new ContentValues();
        values.put("timestamp", "0");
        DatabaseHelper.updateRows("app", values);

        EventManager.getInstance().clearEventId();
        openSplashPicker(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The launcher is the last screen the logout and restart codes reach, so it acts on them
        // instead of passing them further.
        if (resultCode == 245) {
            logout();
            return;
        }
        if (resultCode == 415) {
            openSplashPicker(data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu.findItem(MENU_SETTINGS) == null) {
            MenuItem settings = menu.add(Menu.NONE, MENU_SETTINGS, Menu.CATEGORY_SECONDARY,
                    LocalizationUtil.getStringFromDb("settings_title_page"));
            settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MENU_SETTINGS) {
            Intent intent = new Intent();
            intent.putExtra("eventid", contextId);
            Navigator.openActivity(this, intent, Navigator.settingsClassName, LocalizationUtil.getStringFromDb("settings_title_page"));
            return true;
        }
        if (id == android.R.id.home) {
            // Up leaves the event: with several events it goes back to the event list.
            if (DatabaseHelper.countRows("events") > 1 && !(this instanceof EventsLauncher)) {
                Intent events = new Intent(this, EventsLauncher.class);
                events.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(events);
                finish();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
