/*
 * Shows how many people have checked in to an event or session, and lets the user keep registrants
 * and check-ins downloaded for offline use. onResume refreshes the counter and the offline section
 * from the local database and SecurePrefs. The offline switch and the refresh icon start a
 * download task through BackgroundTaskUtil, which calls back into preTask, performTask and
 * postTask on this fragment; postTask stores the per-event offline flag and rebuilds the section.
 * Switching off clears that flag and, when online, starts a check-in sync task. All view updates
 * go through rootView6, so it must exist before onResume or any task callback runs.
 */
package com.melvovio.app.modules.checkin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.flow.CheckinManager;
import com.melvovio.app.modules.checkin.flow.CheckinSync;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.SyncHelper;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.mkusapp300000470.R;

public class CheckinDashboardFragment extends BaseFragment implements BackgroundTaskUtil.TaskCallback {

    /**
     * Kept across onCreateView calls so the same view tree can be reused when the fragment's view
     * is recreated.
     */
    private View rootView6;

    /**
     * Only the value "session" makes updateCounter read a registrant count. It is set by
     * newInstance and replaced in onCreate whenever the fragment has arguments.
     */
    private String type;
    private String itemId;

    /**
     * Task name checked by preTask, performTask and postTask; the offline views change only for
     * this name.
     */
    private static final String TASK_DOWNLOAD = "download_registrants_and_checkins";

    /**
     * Application context taken in onCreate and used by performTask off the main thread.
     */
    private Context appContext;

    // Static factory
    public static CheckinDashboardFragment newInstance(String type, String itemId) {
        // The values go into fields, not into arguments, and onCreate overwrites them only when
        // arguments are present.
        CheckinDashboardFragment fragment = new CheckinDashboardFragment();
        fragment.type = type;
        fragment.itemId = itemId;
        return fragment;
    }

    /**
     * Needs rootView6 and type to be set. It shows the empty view when there are no check-ins, and
     * otherwise the widget with a counter and a progress bar.
     */
    public void updateCounter() {
        View widget = rootView6.findViewById(R.id.widget);
        View no_content = rootView6.findViewById(R.id.no_content);

        Context context = getContextCompat();
        int checkinCount = new CheckinManager(context, type, itemId).getCheckinCount();
        String registrantCount = "-";

        // Only sessions have a registrant count, read from the session row's regcount; for any
        // other type it stays "-".
        if (type.equals("session")) {
            registrantCount = DatabaseHelper.getFirstRow("sessions", "id", itemId).getTextOrDefault("regcount", "-");
        }

        if (checkinCount <= 0) {
            no_content.setVisibility(View.VISIBLE);
            widget.setVisibility(View.GONE);
        } else {
            no_content.setVisibility(View.GONE);
            widget.setVisibility(View.VISIBLE);

            ProgressBar progressBar = (ProgressBar) rootView6.findViewById(R.id.progressBar);
            // setProgressTintList exists only from API 21, so older devices keep the default bar
            // colour.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                progressBar.setProgressTintList(ColorStateList.valueOf(LocalizationUtil.getEventInt("buttonBackgroundColor")));
            }

            TextView total_counter = (TextView) rootView6.findViewById(R.id.total_counter);

            // With a known count the bar is scaled to registrants: 12 check-ins against regcount
            // "40" give max 40, progress 12 and the text "12/40". regcount must be a numeric
            // string here, because Integer.parseInt throws NumberFormatException on anything else.
            if (!registrantCount.equals("-") && !registrantCount.equals("0")) {
                progressBar.setMax(Integer.parseInt(registrantCount));
                progressBar.setProgress(checkinCount);

                total_counter.setText(checkinCount + "/" + registrantCount);
                String contentDesc = checkinCount + "/" + registrantCount + "," + LocalizationUtil.getStringFromDb("checkin_label_checked_in");
                total_counter.setContentDescription(contentDesc);
            } else {
                // Without a usable registrant count only the number is shown, such as "12", and
                // the bar is filled completely at 100 of 100.
                total_counter.setText(String.valueOf(checkinCount));
                total_counter.setContentDescription(checkinCount + ","+LocalizationUtil.getStringFromDb("checkin_label_checked_in"));
                progressBar.setMax(100);
                progressBar.setProgress(100);
            }
        }
    }

    /**
    * Get sync status text for offline section
     */
    private String getSyncStatusText() {
        // The timestamp is stored per event. A null or blank value means no download has finished
        // yet, so the downloading label is returned instead.
        String lastSync = SecurePrefs.CheckinOffline.getSyncTimestamp(getContext(), EventManager.getInstance().getEventId());
        if (StringUtil.isNullOrBlank(lastSync)) {
            return LocalizationUtil.getStringFromDb("checkin_label_downloading");
        }
        return LocalizationUtil.getStringFromDb("checkin_label_downloaded") + " - " + LocalizationUtil.getStringFromDb("checkin_label_last_sync") + ": " + lastSync;
    }

    /**
     * Reads the per-event offline flag, which postTask sets to true and the switch's off branch
     * sets to false.
     */
    private boolean isDownloaded() {
        return SecurePrefs.CheckinOffline.isOfflineUsage(getContext(), EventManager.getInstance().getEventId());
    }

        /**
         * Update offline section visibility with download status
         */
        private void updateOfflineSection() {
            // Offline support is on unless the event's checkinsettings row has
            // supportofflinebehaviour "0" or lacks the field. In that case the whole offline
            // container is hidden and nothing else is set up.
            DataRecord checkinsettings = DatabaseHelper.getFirstRow("checkinsettings", "eventid", EventManager.getInstance().getEventId());
            String OfflineBehaviour = checkinsettings.getTextOrDefault("supportofflinebehaviour","0");
            boolean isOfflineBehaviour = OfflineBehaviour.equals("0") ? false : true;
            if (!isOfflineBehaviour) {
                rootView6.findViewById(R.id.offline_container).setVisibility(View.GONE);
                return;
            }
            ImageView syncIcon = rootView6.findViewById(R.id.offline_refresh_icon);
            syncIcon.setImageDrawable(ViewUtils.tintDrawableMultiply(getContext(), R.drawable.ic_sync,LocalizationUtil.getEventInt("navbarColor")));
            // The refresh icon reruns the same download task and does not check connectivity
            // first.
            syncIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BackgroundTaskUtil.runTaskObserved(CheckinDashboardFragment.this, CheckinDashboardFragment.this, TASK_DOWNLOAD, null);
                }
            });
            TextView offline_subtitle = rootView6.findViewById(R.id.offline_subtitle);
            offline_subtitle.setText(getSyncStatusText());
            SwitchCompat offlineSwitch = rootView6.findViewById(R.id.offline_switch);
            offlineSwitch.setContentDescription(LocalizationUtil.getStringFromDb("checkin_label_download_all_registrants"));
            // The switch shows the stored offline flag each time this method runs.
            offlineSwitch.setChecked(isDownloaded());
            offlineSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on starts the download only when the device is online;
                    // postTask stores the flag once the download finishes.
                    if (isChecked) {
                        if (DeviceUtils.isOnline(getContext())) {
                            BackgroundTaskUtil.runTaskObserved(CheckinDashboardFragment.this, CheckinDashboardFragment.this, "download_registrants_and_checkins", null);
                        } else {
                            Toast.makeText(buttonView.getContext(), LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"), Toast.LENGTH_SHORT).show();
                            // Unchecking here calls this listener again with false, so the off
                            // branch below also runs.
                            buttonView.setChecked(false);
                        }
                    } else {
                        // Hide subtitle and refresh icon while switching off
                        rootView6.findViewById(R.id.offline_subtitle).setVisibility(View.GONE);
                        View findViewById1 = rootView6.findViewById(R.id.offline_refresh_icon);
                        findViewById1.setVisibility(View.GONE);
                        // Storing false before updateOfflineSection makes the rebuilt section hide
                        // the subtitle and the refresh icon.
                        SecurePrefs.CheckinOffline.setOfflineUsage(getContext(), EventManager.getInstance().getEventId(), isChecked);
                        updateOfflineSection();
                        // Check-ins are synced through the sync task only when a connection is
                        // available.
                        if (DeviceUtils.isOnline(getContext())) {
                            startSync(getContext().getApplicationContext());
                        }
                    }
                }
            });
            // Both branches set the same title. They differ only in whether the subtitle with the
            // last sync time and the refresh icon are shown.
            if (isDownloaded()) {
                ViewUtils3.setLocalizedText(rootView6, R.id.offline_title, "checkin_label_download_all_registrants");
                rootView6.findViewById(R.id.offline_subtitle).setVisibility(View.VISIBLE);
                ((TextView) rootView6.findViewById(R.id.offline_subtitle)).setText(getSyncStatusText());
                ImageView syncIcon1 = rootView6.findViewById(R.id.offline_refresh_icon);
                syncIcon1.setVisibility(View.VISIBLE);
                syncIcon1.setContentDescription(LocalizationUtil.getStringFromDb("general_action_refresh_data"));
            } else {
                ViewUtils3.setLocalizedText(rootView6, R.id.offline_title, "checkin_label_download_all_registrants");
                rootView6.findViewById(R.id.offline_subtitle).setVisibility(View.GONE);
                rootView6.findViewById(R.id.offline_refresh_icon).setVisibility(View.GONE);
            }
        }
        @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the counter and the offline section every time the fragment returns to the
     * foreground, so changes made on other screens show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateCounter();
        updateOfflineSection();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept view that is still attached is detached from its old parent and reused. Otherwise
        // a new view is inflated, and it replaces any kept view that has no parent.
        if (rootView6 != null && rootView6.getClass() != ViewGroup.class && rootView6.getParent() != null) {
            ((ViewGroup) rootView6.getParent()).removeView(rootView6);
        } else {
            rootView6 = inflater.inflate(R.layout.fragment_checkin_dashboard, container, false);
        }

        // These texts are set on every call, for both reused and newly inflated views.
        ViewUtils3.setLocalizedText(rootView6, R.id.dashboard_text, "checkin_label_total_checkins");
        ViewUtils3.setLocalizedText(rootView6, R.id.leadtracking_label_explain_scan_code, "checkin_label_explain_scan_code");
        ViewUtils3.setLocalizedText(rootView6, R.id.leadtracking_label_explain_email_leads, "checkin_label_search_for_attendees");

        return rootView6;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager hands each tab the check-in screen's arguments, which a restored tab keeps.
        if (getArguments() != null) {
            // Argument values take precedence over the ones set by newInstance.
            type = getArguments().getString("parenttype");
            itemId = getArguments().getString("parentid");
        }
        // getContext() is available here because a fragment is attached to its host before
        // onCreate runs.
        appContext = getContext().getApplicationContext();

        Tracker.trackScreen(this, Tracker.createScreenData("93", "list", null));
    }

    private void startSync(final Context context) {
        // Runs the check-in sync task and shows the uploading message while it runs.
        BackgroundTaskUtil.runTaskObservedWithMessage(CheckinDashboardFragment.this, CheckinDashboardFragment.this, TASK_SYNC, null, LocalizationUtil.getStringFromDb("photosharer_alert_message_uploading"));
    }

    /**
     * preTask and postTask have no handling for this task name.
     */
    private static final String TASK_SYNC = "TASK_SYNC";

    @Override
    public void preTask(String taskName) {
        // While the download runs, the switch is disabled and the progress bar is shown in place
        // of the refresh icon.
        if (TASK_DOWNLOAD.equals(taskName)) {
            rootView6.findViewById(R.id.offline_switch).setEnabled(false);
            ViewUtils3.setLocalizedText(rootView6, R.id.offline_subtitle, "checkin_label_downloading");
            rootView6.findViewById(R.id.offline_subtitle).setVisibility(View.VISIBLE);
            rootView6.findViewById(R.id.offline_progress_bar).setVisibility(View.VISIBLE);
            rootView6.findViewById(R.id.offline_refresh_icon).setVisibility(View.GONE);
        }
    }

    @Override
    public Object performTask(String taskName, Object data) {
        // Runs off the main thread. Both branches return null, so postTask cannot rely on a
        // result.
        if (TASK_DOWNLOAD.equals(taskName)) {
            SyncHelper.syncEventData(appContext, EventManager.getInstance().getEventId());
        } else if (TASK_SYNC.equals(taskName)) {
            CheckinSync.syncCheckins(appContext, true);
        }
        return null;
    }

    @Override
    public void postTask(String taskName, Object result) {
        // This runs after every download finishes, since performTask returns no result to check.
        // The offline flag is then set to true.
        if (TASK_DOWNLOAD.equals(taskName)) {
            rootView6.findViewById(R.id.offline_switch).setEnabled(true);
            SecurePrefs.CheckinOffline.setOfflineUsage(getContext(), EventManager.getInstance().getEventId(), true);
            // updateOfflineSection shows the subtitle and the icon because the flag is now true.
            // It does not touch offline_progress_bar, which is hidden just below.
            updateOfflineSection();
            ((TextView) rootView6.findViewById(R.id.offline_subtitle)).setText(getSyncStatusText());
            rootView6.findViewById(R.id.offline_subtitle).setVisibility(View.VISIBLE);
            rootView6.findViewById(R.id.offline_progress_bar).setVisibility(View.GONE);
            rootView6.findViewById(R.id.offline_refresh_icon).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void cancelTask(String taskName, Object o) {
    }






}
