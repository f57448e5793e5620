/*
 * Shows check-in counters for one parent, identified by the type and id in the fragment arguments,
 * above a pager with a single dashboard tab, plus scan and search buttons that open other screens
 * with the same event and parent extras. The counts come from CheckinManager and are refreshed on
 * resume and after each CheckinCountTask finishes through syncListener. While the fragment is
 * resumed, pollTask starts such a task every 30 seconds, and onPause ends that chain through the
 * polling flag. The options menu offers a refresh item whose icon reflects whether the checkins
 * table holds unsynced rows, and, unless checkout is disabled for the event, a check-out-all item
 * that runs through BackgroundTaskUtil and performTask. Two broadcast receivers switch the search
 * button between an offline look and its normal look; the online one also starts a poll that waits
 * until every row is synced.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.callback.CompletionCallback;
import com.melvovio.app.modules.checkin.flow.CheckinCountTask;
import com.melvovio.app.modules.checkin.flow.CheckinManager;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class CheckinDetailFragment extends BaseFragment implements View.OnClickListener, BackgroundTaskUtil.TaskCallback {

    /**
     * Event and parent identity, read from the fragment arguments in onActivityCreated;
     * buildIntent passes all three on, and parentType and parentId scope every CheckinManager
     * query here.
     */
    private String eventId;
    private String parentType;
    private String parentId;
    /**
     * True when the event's checkinsettings row has a disablecheckout value other than "0"; it
     * hides the in and out counters and leaves out the check-out-all menu item.
     */
    private boolean checkoutDisabled;
    /**
     * Counter views stay null until onActivityCreated looks them up, which is why updateCounters
     * checks each one before writing.
     */
    private TextView totalView;
    private TextView inView;
    private TextView outView;
    /**
     * Gate for pollTask: onResume sets it true and onPause sets it false, so a post already queued
     * runs once more, sees false and stops rescheduling.
     */
    private boolean polling;
    /**
     * Tabs shared with the pager adapter, built in onActivityCreated; syncListener refreshes only
     * the first entry.
     */
    private List<CheckinTab> pages;
    /**
     * Overwritten from checkinsettings in onActivityCreated, falling back to "fastscan", and
     * forwarded as the checkInType extra to the scan, search and list screens.
     */
    private String checkInType = "fastscan";
    /**
     * Handed to every CheckinCountTask; onFinish recomputes the header counters and then updates
     * the first tab when it is a CheckinDashboardFragment.
     */
    private CompletionCallback syncListener = new CompletionCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFinish() {
            if (loadingDialog != null) {
                loadingDialog.isShowing();
            }
            updateCounters();
            if (pages.size() > 0) {
                Fragment fragment = pages.get(0).fragment;
                if (fragment instanceof CheckinDashboardFragment) {
                    ((CheckinDashboardFragment) fragment).updateCounter();
                }
            }
        }

        @Override
        public void onSuccessWithMessage(String message) {
            if (loadingDialog != null) {
                loadingDialog.isShowing();
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs the fragment, as does pollHandler.
     */
    Handler syncPollHandler = new Handler();
    // Re-checks every half second until all check-ins are synced, then refreshes the menu icons
    private Runnable syncPollTask = new Runnable() {
        @Override
        public void run() {
            // Counts checkins rows whose synced column is "0"; onCreateOptionsMenu runs the same
            // query, so invalidating the menu once this reaches zero swaps in the synced icon.
            int count = DatabaseHelper.countRowsWhere("checkins", "synced", "0");
            if (count > 0) {
                syncPollHandler.postDelayed(syncPollTask, 500);
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }
            }
        }
    };

    Handler pollHandler = new Handler();
    /**
     * Starts one count task at once and then reschedules itself every 30 seconds (1000 * 30 =
     * 30000 ms) for as long as polling is true; each onResume posts it again.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (polling) {
                CheckinCountTask countTask = new CheckinCountTask(getContext(), syncListener);
                // Runs with AsyncTask's default executor, whereas the refresh menu item uses
                // THREAD_POOL_EXECUTOR.
                countTask.execute();
                pollHandler.postDelayed(pollTask, 1000 * 30);
            }
        }
    };
    /**
     * Time of the last accepted counter tap on the elapsedRealtime clock; openList drops taps less
     * than 1000 ms after it, and the starting 0 lets the first tap through.
     */
    private long lastClickTime = 0;

    /**
     * Collects the four extras the scan and search screens receive; Navigator.openActivity chooses
     * the target class afterwards.
     */
    private Intent buildIntent() {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("parenttype", parentType);
        intent.putExtra("parentid", parentId);
        intent.putExtra("checkInType", checkInType);
        return intent;
    }

    /**
     * Called from the confirm listener in onOptionsItemSelected, which reloads the fragments right
     * after this returns, without waiting for the task to end.
     */
    private void checkoutAll() {
        // Runs checkOutAll through performTask under the key "TASK_CHECKOUT_ALL", showing the
        // given message while it works.
        BackgroundTaskUtil.runTaskObservedWithMessage(this, this, "TASK_CHECKOUT_ALL", null, LocalizationUtil.getStringFromDb("photosharer_alert_message_uploading"));
    }

    /**
     * Queries CheckinManager for the current parent and writes each count as plain digits, so a
     * total of 12 shows "12".
     */
    private void updateCounters() {
        CheckinManager dal = new CheckinManager(getActivity(), this.parentType, this.parentId);
        int total = dal.getCheckinCount();
        int out = dal.getCheckoutCount();
        // The "in" counter uses today's check-in count rather than total minus checked out.
        int in = dal.getTodayCheckinCount();
        if (this.totalView != null) {
            this.totalView.setText("" + total);
        }
        if (this.inView != null) {
            this.inView.setText("" + in);
        }
        if (this.outView != null) {
            this.outView.setText("" + out);
        }
    }

    @Override
    public void onClick(View v) {
        // The three counter rows open lists through openList; scan needs the camera permission
        // first and, if it is missing, requests it with code 185 and continues in
        // onRequestPermissionsResult.
        switch (v.getId()) {
            case R.id.checkins_in_ll:
            case R.id.checkins_out_ll:
            case R.id.checkins_total_ll:
                openList(v.getId());
                break;
            case R.id.scan:
                if (!(ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.CAMERA"}, 185);
                    return;
                }
                Intent scanintent = buildIntent();
                Navigator.openActivity(getActivity(), scanintent, Navigator.checkinListClassName, LocalizationUtil.getStringFromDb("checkin_action_scan"));
                break;
            case R.id.search:
                Intent searchintent = buildIntent();
                // Makes the target screen open with its search already active.
                searchintent.putExtra("intent_extra_open_search", true);
                Navigator.openActivity(getActivity(), searchintent, Navigator.searchClassName, LocalizationUtil.getStringFromDb("checkin_action_search"));
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.polling = false;
    }

    @Override
    public void onResume() {
        // Rebuilds the menu so the sync icon matches the current unsynced count, reloads the
        // counters, and restarts polling; the post runs a count task right away.
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
        updateCounters();
        polling = true;
        pollHandler.post(pollTask);
    }

    private void openList(int id) {

        // Ignore repeated taps within one second
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        Intent intent = null;
        String title = "";
        // Maps each counter row to a list mode for CheckinListFragment2: 1 for currently in, 2 for
        // checked out and 0 for all check-ins.
        switch (id) {
            case R.id.checkins_in_ll:
                intent = CheckinListFragment2.createIntent(1, parentType, parentId);
                title = LocalizationUtil.getStringFromDb("checkin_label_currently_in");
                break;
            case R.id.checkins_out_ll:
                intent = CheckinListFragment2.createIntent(2, parentType, parentId);
                title = LocalizationUtil.getStringFromDb("checkin_label_checked_out");
                break;
            case R.id.checkins_total_ll:
                intent = CheckinListFragment2.createIntent(0, parentType, parentId);
                title = LocalizationUtil.getStringFromDb("checkin_label_checked_in");
                break;
        }
        // Any other id leaves intent null and returns, but the tap time has already been recorded.
        if (intent == null) {
            return;
        }
        intent.putExtra("checkInType", this.checkInType);
        Navigator.openClass(getActivity(), intent, CheckinListFragment2.class, title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps one inflated root across view recreations; a reused root is first removed from its
        // old parent, because a view can have only one parent, and viewReused is set.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_checkin_detail, container, false);
        } else {
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
            this.viewReused = true;
        }
        return this.rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 43 and 44 are the items added in onCreateOptionsMenu: 43 is check out all, 44 is
        // refresh.
        if (item.getItemId() == 43) {
            InfoDialog.PositiveClickListener listener = new InfoDialog.PositiveClickListener() {
                @Override
                public void onPositiveClick(View view, InfoDialog dialog) {
                    dialog.dismiss();
                    // After confirmation the checkout task starts, then every added tab fragment
                    // and this fragment are resumed by direct calls so their counts reload.
                    checkoutAll();
                    for (CheckinTab page : pages) {
                        Fragment fragment = page.fragment;
                        if (fragment.isAdded()) {
                            fragment.onResume();
                        }
                    }
                    onResume();
                }
            };
            DialogHelper.showDialog(getActivity(), false, "", LocalizationUtil.getStringFromDb("checkin_alert_message_are_you_sure_check_out_all_attendees"), LocalizationUtil.getStringFromDb("general_alert_button_yes"), LocalizationUtil.getStringFromDb("general_alert_button_no"), listener, null);
        } else if (item.getItemId() == 44) {
            // Manual refresh runs on the thread pool, so it can run alongside other AsyncTasks.
            CheckinCountTask countTask = new CheckinCountTask(getContext(), syncListener);
            countTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Both branches add the same item 44 with the same title; only the icon differs, and the
        // unsynced icon is used when any checkins row has synced = "0".
        int unsyncedCount = DatabaseHelper.countRowsWhere("checkins", "synced", "0");
        if (unsyncedCount > 0) {
            MenuItem menuItem = menu.add(0, 44, 0, LocalizationUtil.getStringFromDb("general_action_refresh_data"));
            menuItem.setIcon(R.drawable.navbar_sync_unsynceditems);
            // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so the sync icon always sits on the action bar.
            menuItem.setShowAsAction(2);
        } else {
            MenuItem menuItem = menu.add(0, 44, 0, LocalizationUtil.getStringFromDb("general_action_refresh_data"));
            menuItem.setIcon(R.drawable.navbar_sync);
            menuItem.setShowAsAction(2);
        }

        if (!this.checkoutDisabled) {
            MenuItem menuItem = menu.add(0, 43, 0, LocalizationUtil.getStringFromDb("checkin_action_check_out_all_attendees"));
            // 4 is MenuItem.SHOW_AS_ACTION_WITH_TEXT.
            menuItem.setShowAsAction(4);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Does all the view setup: reads the arguments and event settings, styles and wires the
        // views, builds the pager and creates both connectivity receivers; the arguments must hold
        // eventid, parenttype and parentid.
        super.onActivityCreated(savedInstanceState);

        Tracker.trackScreen(this, Tracker.buildScreenId("93", "list", null));

        ViewUtils3.setLocalizedText(getRootView(), R.id.checkins_in_lbl, "checkin_label_currently_in");
        ViewUtils3.setLocalizedText(getRootView(), R.id.checkins_total_lbl, "checkin_label_checked_in");
        ViewUtils3.setLocalizedText(getRootView(), R.id.checkins_out_lbl, "checkin_label_checked_out");

        this.eventId = getArguments().getString("eventid");
        this.parentType = getArguments().getString("parenttype");
        this.parentId = getArguments().getString("parentid");

        // The first checkinsettings row for the event decides two values: a missing
        // disablecheckout counts as "0", so checkout stays enabled, and a missing checkintype
        // becomes "fastscan".
        DataRecord checkinSettings = DatabaseHelper.getFirstRow("checkinsettings", "eventid", eventId);
        // For example, disablecheckout "1" gives checkoutDisabled true, and "0" or a missing value
        // gives false.
        this.checkoutDisabled = !checkinSettings.getTextOrDefault("disablecheckout", "0").equals("0");
        this.checkInType = checkinSettings.getTextOrDefault("checkintype", "fastscan");

        this.totalView = ((TextView) getRootView().findViewById(R.id.checkins_total));

        this.inView = ((TextView) getRootView().findViewById(R.id.checkins_in));

        this.outView = ((TextView) getRootView().findViewById(R.id.checkins_out));

        // The counter strip takes the event's action bar background, and its borders, labels and
        // numbers take the action bar content colour.
        getRootView().findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(LocalizationUtil.getEventInt("actionbarBackgroundColor"));
        getRootView().findViewById(R.id.checkins_counter_border_1).setBackgroundColor(LocalizationUtil.getEventInt("actionbarContentColor"));
        getRootView().findViewById(R.id.checkins_counter_border_2).setBackgroundColor(LocalizationUtil.getEventInt("actionbarContentColor"));
        ((TextView) getRootView().findViewById(R.id.checkins_in_lbl)).setTextColor(LocalizationUtil.getEventInt("actionbarContentColor"));
        ((TextView) getRootView().findViewById(R.id.checkins_total_lbl)).setTextColor(LocalizationUtil.getEventInt("actionbarContentColor"));
        ((TextView) getRootView().findViewById(R.id.checkins_out_lbl)).setTextColor(LocalizationUtil.getEventInt("actionbarContentColor"));
        totalView.setTextColor(LocalizationUtil.getEventInt("actionbarContentColor"));
        inView.setTextColor(LocalizationUtil.getEventInt("actionbarContentColor"));
        outView.setTextColor(LocalizationUtil.getEventInt("actionbarContentColor"));

        getActivity().findViewById(R.id.checkins_total_ll).setOnClickListener(this);
        getActivity().findViewById(R.id.checkins_in_ll).setOnClickListener(this);
        getActivity().findViewById(R.id.checkins_out_ll).setOnClickListener(this);

        // Scan button
        final ImageView scan = getRootView().findViewById(R.id.scan);
        // Each button gets an oval background in the event's navbar colour; only when that colour
        // is white is the icon replaced by one tinted with the navigation colour.
        ShapeDrawable draw = new ShapeDrawable(new OvalShape());
        draw.getPaint().setColor(LocalizationUtil.getEventInt("navbarColor"));
        if (LocalizationUtil.getEventInt("navbarColor") == Color.WHITE) {
            scan.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_barcode, LocalizationUtil.getEventInt("navigationColor")));
        }
        scan.setBackgroundDrawable(draw);
        scan.setContentDescription(LocalizationUtil.getStringFromDb("general_action_scan"));
        scan.setOnClickListener(this);

        // Search button
        final ImageView search = getRootView().findViewById(R.id.search);
        draw = new ShapeDrawable(new OvalShape());
        draw.getPaint().setColor(LocalizationUtil.getEventInt("navbarColor"));
        if (LocalizationUtil.getEventInt("navbarColor") == Color.WHITE) {
            search.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_search, LocalizationUtil.getEventInt("navigationColor")));
        }
        search.setBackgroundDrawable(draw);
        search.setContentDescription(LocalizationUtil.getStringFromDb("general_label_search"));
        search.setOnClickListener(this);

        // The pager holds a single tab, the dashboard for the same parent, titled as the
        // checked-in label.
        pages = new ArrayList<CheckinTab>();
        pages.add(new CheckinTab(CheckinDashboardFragment.newInstance(this.parentType, this.parentId), LocalizationUtil.getStringFromDb("checkin_label_checked_in")));

        // Toggle counters on/off
        View outBorder = getRootView().findViewById(R.id.checkins_counter_border_2);
        View out = getRootView().findViewById(R.id.checkins_out_ll);
        // With checkout disabled, the in and out rows and their borders are hidden, leaving only
        // the total counter.
        if (checkoutDisabled) {
            out.setVisibility(View.GONE);
            outBorder.setVisibility(View.GONE);
            View in = getRootView().findViewById(R.id.checkins_in_ll);
            View inBorder = getRootView().findViewById(R.id.checkins_counter_border_1);
            in.setVisibility(View.GONE);
            inBorder.setVisibility(View.GONE);
        } else {
            out.setVisibility(View.VISIBLE);
            outBorder.setVisibility(View.VISIBLE);
            View in = getRootView().findViewById(R.id.checkins_in_ll);
            View inBorder = getRootView().findViewById(R.id.checkins_counter_border_1);
            in.setVisibility(View.VISIBLE);
            inBorder.setVisibility(View.VISIBLE);
        }

        // The adapter keeps a reference to this same pages list and uses the child fragment
        // manager, so the tab fragments are nested in this one.
        CheckinPagerAdapter adapter = new CheckinPagerAdapter(pages, getChildFragmentManager());
        ViewPager pager = getRootView().findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // On an offline broadcast, shows a red no-internet banner and, unless offline usage is
        // enabled for this event, makes search unclickable and gives it a grey oval.
        offlineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.showLoading(getActivity(), LocalizationUtil.getStringFromDb("checkin_label_no_internet"), Color.parseColor("#F44336"));

                if (!SecurePrefs.CheckinOffline.isOfflineUsage(context, eventId)) {
                    search.setClickable(false);
                    ShapeDrawable draw = new ShapeDrawable(new OvalShape());
                    draw.getPaint().setColor(Color.parseColor("#eaeaea"));
                    if (LocalizationUtil.getEventInt("navbarColor") == Color.WHITE) {
                        search.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_search, LocalizationUtil.getEventInt("navigationColor")));
                    }
                    search.setBackgroundDrawable(draw);
                }
            }
        };

        // On an online broadcast, hides the banner, restores the search button's normal look and
        // click, and starts syncPollTask, which rebuilds the menu once nothing is left unsynced.
        onlineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.hideLoading(getActivity());

                search.setClickable(true);
                ShapeDrawable draw = new ShapeDrawable(new OvalShape());
                draw.getPaint().setColor(LocalizationUtil.getEventInt("navbarColor"));
                if (LocalizationUtil.getEventInt("navbarColor") == Color.WHITE) {
                    search.setImageDrawable(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_search, LocalizationUtil.getEventInt("navigationColor")));
                }
                search.setBackgroundDrawable(draw);
                syncPollHandler.post(syncPollTask);
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 185, the camera request from onClick, is handled; the scan screen opens only
        // if the permission is now granted, otherwise nothing happens.
        switch (requestCode) {
            case 185: {
                // Carries the same extras as buildIntent except checkInType.
                Intent scanintent = new Intent();
                scanintent.putExtra("eventid", this.eventId);
                scanintent.putExtra("parenttype", this.parentType);
                scanintent.putExtra("parentid", this.parentId);
                if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                    Navigator.openActivity(getActivity(), scanintent, Navigator.checkinListClassName, LocalizationUtil.getStringFromDb("checkin_action_scan"));
                }
            }
            break;
        }
    }

    @Override
    public Object performTask(String taskName, Object param) {
        switch (taskName) {
            case "TASK_CHECKOUT_ALL": {
                CheckinManager dal = new CheckinManager(TCApplication.getInstance(), parentType, parentId);
                dal.checkOutAll();
                break;
            }
        }
        return null;
    }

    @Override
    public void postTask(String taskName, Object resultObj) {
    }

    @Override
    public void preTask(String taskName) {
    }

    @Override
    public void cancelTask(String taskName, Object data) {
    }

    /**
     * Pairs a tab's fragment with the title the pager shows for it.
     */
    private class CheckinTab {

        public Fragment fragment;
        public String title;

        public CheckinTab(Fragment fragment, String title) {
            this.fragment = fragment;
            this.title = title;
        }

    }

    /**
     * Inner class, so getArguments inside it resolves to the enclosing fragment's arguments.
     */
    public class CheckinPagerAdapter extends FragmentPagerAdapter {

        private List<CheckinTab> tabs;

        public CheckinPagerAdapter(List<CheckinTab> tabs, FragmentManager fm) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Before returning the tab fragment, each call gives it this fragment's own arguments,
            // so it sees the same eventid, parenttype and parentid.
            tabs.get(position).fragment.setArguments(getArguments());
            return tabs.get(position).fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }
    }

}
