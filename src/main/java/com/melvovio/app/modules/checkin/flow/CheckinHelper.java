/*
 * Puts a check-in/check-out toggle into an options menu or into a group of cells, for an event or,
 * when a session id is given, for a session. It does so when the check-in module is enabled for
 * the event, the logged-in account has an id and a scan code, and the event's checkinsettings row
 * enables self-service at that level. Each entry point builds a CheckinManager keyed by "event"
 * plus the event id or by "session" plus the session id. It asks the manager whether the account's
 * scan code is checked in, and uses the answer to pick the label. A tap calls checkInIfAllowed
 * when already checked in and checkIn otherwise, and its callback re-reads the state to relabel
 * and to log a "checkin" or "checkout" analytics event. A tap with nobody logged in opens the
 * login screen instead.
 */
package com.melvovio.app.modules.checkin.flow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

/**
 * Adds check-in / check-out controls to menus and cell lists.
 */
public class CheckinHelper {
    /**
     * Handles a click on the check-in menu item; opens the login screen when nobody is logged in.
     */
    public static void onCheckinMenuItem(final MenuItem item,
                                         final String id,
                                         final String sessionId,
                                         final FragmentActivity act) {
        // Only R.id.check_in_out, the id that addCheckinMenuItem gives its item, is handled; any
        // other item id falls through and does nothing. Pass the same id and sessionId that were
        // used to add the item, so the same CheckinManager scope is rebuilt.
        switch (item.getItemId()) {
            case R.id.check_in_out:
                // The session may have ended since the menu was built, so login is checked again
                // on every tap.
                if (!SessionStore.isLoggedIn(act)) {
                    openLogin(act);
                } else {
                    performCheckin(item, id, sessionId, act);
                }
        }
    }

    /**
     * Appends one tappable check-in cell to vg and makes vg visible, or returns without touching
     * vg when any precondition fails. showHighlighted picks a highlighted cell or a plain
     * clickable one. showIconOverlay picks a tinted generic icon or a state-specific one for
     * highlighted cells, and is also handed to the click listener. showProgress only controls the
     * listener's loading dialog.
     */
    public static void addCheckinCell(ViewGroup vg,
                                      final String eventId,
                                      final String sessionId,
                                      final FragmentActivity activity,
                                      boolean showHighlighted,
                                      boolean showProgress,
                                      boolean showIconOverlay) {
        if (!LauncherModules.hasModuleType(LauncherModules.CHECKIN, eventId)) return;
        if (!SessionStore.isLoggedIn(activity)) return;

        // The scan code is the key CheckinManager uses for the account, so an account without an
        // id or a scan code gets no cell.
        final DataRecord account = SessionStore.getAccountRecord(activity);
        if (!account.hasValue("id")) return;
        if (!account.hasValue("scancode")) return;

        final String scanCode = account.getTextOrDefault("scancode", null);

        DataRecord rec = DatabaseHelper.getFirstRow("checkinsettings", "eventid", eventId);
        // A null sessionId means an event-level check-in, so the event flag is read; otherwise the
        // session flag is read from the same event's settings row.
        String field = sessionId == null ? "selfserviceeventcheckin" : "selfservicesessioncheckin";

        // A missing flag defaults to "0" and counts as disabled; any other stored value enables
        // the cell.
        if (rec.getTextOrDefault(field, "0").equals("0")) return;

        // vg is shown only once every check has passed, so a group with no cell stays in whatever
        // visibility the caller gave it.
        vg.setVisibility(View.VISIBLE);
        // The scope and id follow the same null test on sessionId as the settings field, so the
        // event and session cases never mix.
        boolean checkedIn = new CheckinManager(
                activity,
                sessionId == null ? "event" : "session",
                sessionId == null ? eventId : sessionId
        ).isCheckedIn(scanCode);

        Cell cell;
        if (showHighlighted) {
            if (showIconOverlay) {
                // With the overlay, the icon is the same whatever the state, tinted
                // multiplicatively with the event's actionImageOverlayColor; only the label flips
                // between check-out and check-in.
                cell = ViewUtils.addHighlightedCell(
                        vg,
                        checkedIn ? LocalizationUtil.getStringFromDb("checkin_label_check_out") : LocalizationUtil.getStringFromDb("checkin_label_check_in"),
                        null,
                        ViewUtils.tintDrawableMultiply(
                                vg.getContext(),
                                R.drawable.icon_checkin,
                                LocalizationUtil.getEventInt("actionImageOverlayColor")
                        )
                );
            } else {
                // Without the overlay, the icon itself shows the state: ic_checkout when already
                // checked in, ic_checkin otherwise.
                cell = ViewUtils.addHighlightedCell(
                        vg,
                        checkedIn ? LocalizationUtil.getStringFromDb("checkin_label_check_out") : LocalizationUtil.getStringFromDb("checkin_label_check_in"),
                        null,
                        checkedIn ? vg.getResources().getDrawable(R.drawable.ic_checkout) : vg.getResources().getDrawable(R.drawable.ic_checkin)
                );
            }
        } else {
            // A plain cell always gets the tinted generic icon and needs showIcon to display it.
            // After a tap, the listener's icon choice follows showIconOverlay rather than
            // showHighlighted.
            cell = ViewUtils.addClickableCell(
                    vg,
                    checkedIn ? LocalizationUtil.getStringFromDb("checkin_label_check_out") : LocalizationUtil.getStringFromDb("checkin_label_check_in"),
                    null,
                    ViewUtils.tintDrawableMultiply(vg.getContext(),
                    R.drawable.icon_checkin, LocalizationUtil.getEventInt("actionImageOverlayColor")
                    )
            );
            cell.showIcon();
        }

        // The listener keeps the cell so it can relabel it and swap its icon once the check-in
        // call reports back.
        cell.setOnClickListener(new CheckinClickListener(
                        cell,
                        eventId,
                        sessionId,
                        activity,
                        showProgress,
                        showIconOverlay)
        );

        cell.setBackgroundDrawable(ViewUtils.transparentDrawable());
    }

    /**
     * One listener per cell; it lazily creates a single ProgressDialog and reuses it on every
     * later tap.
     */
    private static class CheckinClickListener implements View.OnClickListener {
        private boolean showProgress;
        private ProgressDialog progressDialog;
        private boolean showIconOverlay;
        private Cell cell;
        private String id;
        private FragmentActivity activity;
        private String sessionId;

        public CheckinClickListener(Cell cell, String id, String sessionId, FragmentActivity act, boolean showProgress, boolean showIconOverlay) {
            this.cell = cell;
            this.id = id;
            this.sessionId = sessionId;
            activity = act;
            this.showProgress = showProgress;
            this.showIconOverlay = showIconOverlay;
        }

        @Override
        public void onClick(final View view) {
            // The view stays disabled while a request is pending, which blocks repeated taps. The
            // login branch, onResult, onError and onFinished each re-enable it.
            view.setEnabled(false);
            if (!SessionStore.isLoggedIn(activity)) {
                openLogin(activity);
                view.setEnabled(true);
                return;
            }
            showProgress();

            final DataRecord account = SessionStore.getAccountRecord(activity);
            final CheckinManager checkinManager = new CheckinManager(
                    activity,
                    sessionId == null ? "event" : "session",
                    sessionId == null ? id : sessionId
            );

            // The current state decides the call: an account already checked in goes through
            // checkInIfAllowed, any other goes through checkIn, and both share the same handling.
            if (checkinManager.isCheckedIn(account.getText("scancode"))) {
                checkinManager.checkInIfAllowed(account.getText("scancode"), new CheckinManager.CheckinCallback() {
                    @Override
                    public void onResult(String scanCode, boolean moreEventsAvailable) {
                        DataRecord table = DatabaseHelper.getFirstRow(sessionId == null ? "events" : "sessions", "id", sessionId == null ? id : sessionId);
                        String itemName = table.getText("name");
                        // The callback does not carry the new state, so it is queried again after
                        // the call. Here a blank sessionId counts as absent for analytics, while
                        // the manager scope and the table lookup test only for null.
                        if (checkinManager.isCheckedIn(account.getText("scancode")))
                            Analytics.tracker.logEvent("checkin", !StringUtil.isNullOrBlank(sessionId) ? "session" : "event", StringUtil.isNullOrBlank(sessionId) ? id : sessionId);
                        else
                            Analytics.tracker.logEvent("checkout", !StringUtil.isNullOrBlank(sessionId) ? "session" : "event", StringUtil.isNullOrBlank(sessionId) ? id : sessionId);

                        boolean checkedIn = checkinManager.isCheckedIn(account.getText("scancode"));
                        cell.setText(checkedIn ? LocalizationUtil.getStringFromDb("checkin_label_check_out") : LocalizationUtil.getStringFromDb("checkin_label_check_in"));

                        // The icon choice matches addCheckinCell's highlighted variants. The
                        // second setIcon argument is true only for the generic overlay icon.
                        if (showIconOverlay) {
                            cell.setIcon(cell.getResources().getDrawable(R.drawable.icon_checkin), true);
                        } else {
                            cell.setIcon(checkedIn ? cell.getResources().getDrawable(R.drawable.ic_checkout) : cell.getResources().getDrawable(R.drawable.ic_checkin), false);
                        }

                        // Clearing the dialog before re-enabling the view keeps a fresh tap from
                        // stacking a second show over a dialog still open.
                        dismissProgress();
                        view.setEnabled(true);
                    }

                    @Override
                    public void onError(String identifier, String message, String resultType) {
                        // resultType must not be null, because a switch on a null String throws
                        // NullPointerException. The three known codes become localized text, and
                        // any other code is shown as it is.
                        switch (resultType) {
                            case "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED":
                            case "RESULT_ACCESS_DENIED":
                                resultType = LocalizationUtil.getStringFromDb("checkin_label_access_denied");
                                break;
                            case "RESULT_INVALID_REGISTRANT":
                                resultType = LocalizationUtil.getStringFromDb("checkin_label_invalid_code");
                                break;
                        }
                        // The dialog has an empty title, and the mapped or raw result text is its
                        // message.
                        DialogHelper.showDialog(activity, false, "", resultType);
                        dismissProgress();
                        view.setEnabled(true);
                    }

                    @Override
                    public void onFinished() {
                        dismissProgress();
                        view.setEnabled(true);
                    }
                });
            } else {
                // This path is the same as the branch above except that it calls checkIn; change
                // the two together.
                checkinManager.checkIn(account.getText("scancode"), new CheckinManager.CheckinCallback() {
                    @Override
                    public void onResult(String scanCode, boolean moreEventsAvailable) {
                        DataRecord table = DatabaseHelper.getFirstRow(sessionId == null ? "events" : "sessions", "id", sessionId == null ? id : sessionId);
                        String itemName = table.getText("name");
                        if (checkinManager.isCheckedIn(account.getText("scancode")))
                            Analytics.tracker.logEvent("checkin", !StringUtil.isNullOrBlank(sessionId) ? "session" : "event", StringUtil.isNullOrBlank(sessionId) ? id : sessionId);
                        else
                            Analytics.tracker.logEvent("checkout", !StringUtil.isNullOrBlank(sessionId) ? "session" : "event", StringUtil.isNullOrBlank(sessionId) ? id : sessionId);

                        boolean checkedIn = checkinManager.isCheckedIn(account.getText("scancode"));
                        cell.setText(checkedIn ? LocalizationUtil.getStringFromDb("checkin_label_check_out") : LocalizationUtil.getStringFromDb("checkin_label_check_in"));

                        if (showIconOverlay) {
                            cell.setIcon(cell.getResources().getDrawable(R.drawable.icon_checkin), true);
                        } else {
                            cell.setIcon(checkedIn ? cell.getResources().getDrawable(R.drawable.ic_checkout) : cell.getResources().getDrawable(R.drawable.ic_checkin), false);
                        }

                        dismissProgress();
                        view.setEnabled(true);
                    }

                    @Override
                    public void onError(String identifier, String message, String resultType) {
                        switch (resultType) {
                            case "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED":
                            case "RESULT_ACCESS_DENIED":
                                resultType = LocalizationUtil.getStringFromDb("checkin_label_access_denied");
                                break;
                            case "RESULT_INVALID_REGISTRANT":
                                resultType = LocalizationUtil.getStringFromDb("checkin_label_invalid_code");
                                break;
                        }
                        DialogHelper.showDialog(activity, false, "", resultType);
                        dismissProgress();
                        view.setEnabled(true);
                    }

                    @Override
                    public void onFinished() {
                        dismissProgress();
                        view.setEnabled(true);
                    }
                });
            }
        }

        private void dismissProgress() {
            // The guard covers a listener built with showProgress false, a dialog never created,
            // and a dialog already dismissed.
            if (showProgress && progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        private void showProgress() {
            // With showProgress false, no dialog is ever created, so progressDialog stays null for
            // the listener's whole life.
            if (!showProgress)
                return;

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(LocalizationUtil.getStringFromDb("general_alert_message_loading"));
                // The dialog cannot be cancelled, so it stays up until a callback dismisses it.
                progressDialog.setCancelable(false);
            }

            progressDialog.show();
        }
    }

    /**
     * Starts the login screen for a result with request code 0, passing the homebutton and restart
     * extras as true.
     */
    private static void openLogin(Activity act) {
        Intent intent = Login.createIntent(act);
        intent.putExtra("homebutton", true);
        intent.putExtra("restart", true);
        act.startActivityForResult(intent, 0);
    }

    /**
     * Adds the toggle item under the same conditions as addCheckinCell. It also returns when the
     * check-in module is hidden, and for a session whose meeting field is "1".
     */
    public static void addCheckinMenuItem(final Menu menu,
                                           final MenuInflater inflater,
                                           final String id,
                                           final String sessionId,
                                           final FragmentActivity activity) {
        if (!LauncherModules.hasModuleType(LauncherModules.CHECKIN, id)) return;
        if (LauncherModules.isHidden(LauncherModules.CHECKIN)) return;

        DataRecord account = null;
        if (SessionStore.isLoggedIn(activity)) {
            // account stays null when nobody is logged in, and the null test below then ends the
            // method.
            account = SessionStore.getAccountRecord(activity.getApplicationContext());
        }
        if (account == null || !account.hasValue("id") || !account.hasValue("scancode")) return;

        DataRecord rec = DatabaseHelper.getFirstRow("checkinsettings", "eventid", id);
        String field = sessionId == null ? "selfserviceeventcheckin" : "selfservicesessioncheckin";

        // As in addCheckinCell, a missing or "0" self-service flag means no item.
        if (rec.getTextOrDefault(field, "0").equals("0")) {
            return;
        }

        {int size = menu.size();

        // meetings get no check-in item
        if (sessionId != null) {
            // A missing meeting field defaults to "", so a session row without it counts as a
            // normal session and gets the item.
            DataRecord session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
            if ("1".equals(session.getTextOrDefault("meeting", ""))) {
                return;
            }
        }

        // The title comes from the current check-in state. Using R.id.check_in_out as the item id
        // is what routes its taps to onCheckinMenuItem.
        MenuItem item = menu.add(0, R.id.check_in_out, 0, LocalizationUtil.getStringFromDb(new CheckinManager(
                activity,
                sessionId == null ? "event" : "session",
                sessionId != null ? sessionId : id).isCheckedIn(account.getText("scancode"))
                ? "checkin_label_check_out" : "checkin_label_check_in"));
        // size was read before the add, so only an item added to an empty menu is promoted to the
        // action bar, with an icon tinted by navigationColor. For example, a menu that already has
        // 2 items gives size 2, and the item is shown WITH_TEXT.
        if (size == 0) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(ViewUtils.tintDrawableMultiply(activity, R.drawable.ic_checkin, LocalizationUtil.getEventInt("navigationColor")));
        } else {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }}
    }

    /**
     * The caller must have checked login already, since the account's scan code is read without a
     * check. The callback only retitles the menu item: onError and onFinished do nothing, so a
     * failure shows no message and leaves the title unchanged.
     */
    private static void performCheckin(final MenuItem item, final String id, final String sessionId, FragmentActivity act) {
        final FragmentActivity activity = act;
        final DataRecord account = SessionStore.getAccountRecord(activity);
        final CheckinManager checkinManager = new CheckinManager(
                activity,
                sessionId == null ? "event" : "session",
                sessionId == null ? id : sessionId
        );

        final CheckinManager.CheckinCallback callback = new CheckinManager.CheckinCallback() {
            @Override
            public void onResult(String scanCode, boolean moreEventsAvailable) {
                DataRecord table = DatabaseHelper.getFirstRow(sessionId == null ? "events" : "sessions", "id", sessionId == null ? id : sessionId);
                String itemName = table.getText("name");
                // The state is read with the scan code the callback reports, not by reading the
                // account again as the cell listener does.
                boolean checkedIn = checkinManager.isCheckedIn(scanCode);
                if (checkedIn)
                    Analytics.tracker.logEvent("checkin", !StringUtil.isNullOrBlank(sessionId) ? "session" : "event", StringUtil.isNullOrBlank(sessionId) ? id : sessionId);
                else
                    Analytics.tracker.logEvent("checkout", !StringUtil.isNullOrBlank(sessionId) ? "session" : "event", StringUtil.isNullOrBlank(sessionId) ? id : sessionId);
                // The title flips to the label for the next action: check-out once checked in,
                // check-in otherwise.
                item.setTitle(LocalizationUtil.getStringFromDb(checkedIn ? "checkin_label_check_out" : "checkin_label_check_in"));
            }

            @Override
            public void onError(String identifier, String message, String resultType) {}

            @Override
            public void onFinished() {}
        };

        // Same routing as the cell listener: checkInIfAllowed when already checked in, checkIn
        // otherwise, both with the shared callback.
        if (checkinManager.isCheckedIn(account.getText("scancode"))) {
            checkinManager.checkInIfAllowed(account.getText("scancode"), callback);
        } else {
            checkinManager.checkIn(account.getText("scancode"), callback);
        }
    }
}
