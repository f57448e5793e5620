/*
 * Base screen for the app's fragments. On each view creation it builds a non-cancelable loading
 * dialog, sets up the action bar from the title and home-as-up arguments unless the title is
 * disabled, and applies fonts. On resume it registers the subclass's online and offline receivers
 * for package-prefixed actions and calls one of them at once with the current network state; on
 * pause it unregisters them. Resume also finishes the host activity when no event is selected,
 * except for a few listed fragment types. Values stored in pendingPermissions are acted on when a
 * permission is granted, and login results are passed up to the host activity.
 */
package com.melvovio.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.modules.formsubmit.ModuleFragment;
import com.melvovio.app.modules.launcher.LauncherFragment5;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.settings.PushSettingsFragment;
import com.melvovio.app.modules.settings.SettingsFragment;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LauncherResolver;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseFragment extends Fragment {

    /**
     * Left null here; subclasses assign them. onResume registers them and onPause unregisters
     * them.
     */
    protected BroadcastReceiver onlineReceiver;
    protected BroadcastReceiver offlineReceiver;

    /**
     * Non-null only between onViewCreated and onDestroyView.
     */
    public ProgressDialog loadingDialog;
    /**
     * Callers add an entry before asking for a permission. onRequestPermissionsResult matches
     * entries by request code and removes them.
     */
    public ArrayList<PendingPermission> pendingPermissions = new ArrayList<>();
    // A value to act on once the permission for the request code is granted
    public static class PendingPermission{
        private String value;
        private int requestCode;
        public PendingPermission(int requestCode, String value) {
            this.value = value;
            this.requestCode = requestCode;
        }
        public String getValue() {
            return value;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }
    /**
     * Set by subclasses such as TabsFragment when onCreateView returns the kept rootView instead
     * of inflating a new one.
     */
    protected boolean viewReused;

    protected View rootView;

    public static String TITLE_EXTRA = "title";
    public static String SHOW_HOME_AS_UP_EXTRA = "showHomeAsUp";

    /**
     * When not logged in, it does not start anything itself: it stores an empty intent under
     * request code 246 as the host activity's pending result and closes this fragment. Otherwise
     * it calls onLoaded, which by default opens the login screen for a result.
     */
    protected void ensureLoggedIn() {
        if(!LauncherResolver.isLoggedIn()) {
            Intent intent = new Intent();
            launchActivity(246, intent);
            Navigator.closeFragment(this);
        }
        else {
            onLoaded();
        }
    }

    /**
     * Reads the same "title" key as TITLE_EXTRA, and needs arguments to be set.
     */
    public String getTitle() {
        return getArguments().getString("title");
    }

    /**
     * Only has an effect if set before onViewCreated. TabsFragment sets it on every tab so that
     * only the host's title shows.
     */
    private boolean titleDisabled;
    public void disableTitle() {
        titleDisabled = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        // A new dialog is built on every view creation and dropped in onDestroyView(), so it is only usable
        // while a view exists.
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage(LocalizationUtil.getStringFromDb("general_alert_message_loading"));
        loadingDialog.setCancelable(false);

        // Home-as-up defaults to true when the argument is missing.
        if(!titleDisabled && args != null) ViewUtils.setupActionBar((TCActivity)getActivity(), args.getString(TITLE_EXTRA), args.getBoolean(SHOW_HOME_AS_UP_EXTRA, true));
        if(view != null && view instanceof ViewGroup) ViewUtils.applyFonts((ViewGroup)getView());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item == null) return false;
        // The home press is forwarded as a back press, but the result of super is still returned,
        // so other handlers can see the item too.
        if(item.getItemId() == android.R.id.home) getActivity().onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingDialog = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Context ctx = getContext();
        if(ctx == null) return;
        // unregisterReceiver throws for a receiver that was never registered, as happens when
        // onResume returned early; that exception is ignored.
        try { if(onlineReceiver != null) ctx.unregisterReceiver(onlineReceiver); } catch (Exception e) {}
        try { if(offlineReceiver != null) ctx.unregisterReceiver(offlineReceiver); } catch (Exception e) {}
    }


    @Override
    public void onResume() {
        super.onResume();
        Context ctx = getContext();
        // When BroadcastHelper.isLoopdApp() holds and no event id is set, returns without
        // registering receivers and without finishing the activity.
        if(ctx != null && BroadcastHelper.isLoopdApp() && StringUtil.isNullOrBlank(EventManager.getInstance().getEventId()))
            return;
        // With no event id, any fragment except the launcher, form-module, push-settings and
        // settings screens finishes its host activity and registers nothing.
        if(StringUtil.isNullOrBlank(EventManager.getInstance().getEventId())&& !(this instanceof LauncherFragment5)&&!(this instanceof ModuleFragment)&&!(this instanceof PushSettingsFragment) && !(this instanceof SettingsFragment))
        {
            if(getActivity()!=null) {
                AppConfig.DebugLog.log("Brightvale","Fragment closed, permission revoke");

                getActivity().finish();
            }
            return;
        }
        if(ctx == null) return;
        // Actions have the form "<package name>." + connectedAction or disconnectedAction.
        String action = ctx.getPackageName() + ".";
        if(onlineReceiver != null) ctx.registerReceiver(onlineReceiver, new IntentFilter(action + NetworkChangeReceiver.connectedAction));
        if(offlineReceiver != null) ctx.registerReceiver(offlineReceiver, new IntentFilter(action + NetworkChangeReceiver.disconnectedAction));

        if(NetworkChangeReceiver.isNetworkConnected(ctx)) {
            // Calls onReceive directly with a null intent so the screen shows the current network
            // state at once. Receivers must accept a null intent.
            if(onlineReceiver != null) onlineReceiver.onReceive(ctx, null);
        }
        else {
            if(offlineReceiver != null) offlineReceiver.onReceive(ctx, null);
        }
    }


    public boolean canRefresh() {
        return false;
    }

    /**
     * Opens the login screen with request code 0. Its result returns to onActivityResult below.
     */
    public void onLoaded() {
        Intent intent = Login.createIntent(getActivity());
        intent.putExtra("homebutton", BroadcastHelper.isLoopdApp());
        intent.putExtra("loginFromModule", true);
        intent.putExtra("restart", false);
        startActivityForResult(intent, 0);
    }
    /**
     * Does not start an activity. It stores the request code and intent on the host BaseActivity
     * through setPendingResult, and does nothing when detached or hosted by another activity type.
     */
    public void launchActivity(int requestCode, Intent intent) {
        FragmentActivity activity = getActivity();
        if(activity == null || !(activity instanceof BaseActivity)) {
            return;
        }
        ((BaseActivity) activity).setPendingResult(requestCode, intent);
    }

    /**
     * Starts an activity whose result comes back to this fragment's onActivityResult.
     */
    public void launchActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public void launchIntent(Intent intent) {
        startActivity(intent);
    }

    /**
     * The hosting activity, or null once the fragment is detached (callers on other threads check
     * for that).
     */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    /**
     * The hosting activity as the context of views, stores and navigation.
     */
    public FragmentActivity getHostContext() {
        return getActivity();
    }

    public Context getContextCompat() {
        return getContext();
    }

    /**
     * The arguments the fragment was created with; screens opened through Navigator get the
     * extras of their intent here.
     */
    public Bundle getArgs() {
        return getArguments();
    }

    /**
     * Same result as getArgs and getArgumentsCompat.
     */
    public Bundle getArgumentBundle() {
        return getArguments();
    }

    public Bundle getArgumentsCompat() {
        return getArguments();
    }

    /**
     * The fragment's view, once onCreateView has returned it.
     */
    public View getContentView() {
        return getView();
    }

    public View getRootView() {
        return getView();
    }

    /**
     * The view in use, the reused root view included; null before onCreateView and after
     * onDestroyView.
     */
    public View viewReused() {
        return getView();
    }

    public LayoutInflater getInflater() {
        return getLayoutInflater();
    }

    /**
     * A layout inflater for this fragment's views, as onCreateView receives it.
     */
    public LayoutInflater createInflater(Bundle savedInstanceState) {
        return onGetLayoutInflater(savedInstanceState);
    }

    /**
     * Whether the fragment adds items to the options menu.
     */
    public void setOptionsMenuEnabled(boolean enabled) {
        setHasOptionsMenu(enabled);
    }

    /**
     * Both aliases delegate to setOptionsMenuEnabled.
     */
    public void setHasMenu(boolean hasMenu) {
        setOptionsMenuEnabled(hasMenu);
    }

    public void enableOptionsMenu(boolean enabled) {
        setOptionsMenuEnabled(enabled);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked; a denial leaves the pending entries in the list.
        if(grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED){
            String value="";
            // Removes every entry with this request code. If several match, the last one's value
            // is used: for entries (80,"a") and (80,"b"), value becomes "b" and both are removed.
            Iterator<PendingPermission> it=pendingPermissions.iterator();
            while (it.hasNext()) {
                PendingPermission pendingPermission =it.next();
                if(pendingPermission.getRequestCode()==requestCode)
                { value= pendingPermission.getValue();
                    it.remove();
                }
            }
            // A blank value does nothing. For request code 80 the value is opened externally. For
            // 81 it is dialed as a URI, after checking the CALL_PHONE permission again. The else
            // belongs to the inner if.
            if (!StringUtil.isNullOrBlank(value))
            if(requestCode==80) IntentUtils.openExternal(getActivity(),value);
            else if (requestCode==81&& androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED)
                getActivity().startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(value)));
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carrying both "login" and "passhash" is handled. It is stored on the
        // host activity under request code RESULT_OK, and the fragment is closed.
        if(Activity.RESULT_OK == resultCode) {
            if (data != null && data.hasExtra("login") && data.hasExtra("passhash")) {
                launchActivity(Activity.RESULT_OK, data);
                Navigator.closeFragment(this);
            }
        }
    }
}
