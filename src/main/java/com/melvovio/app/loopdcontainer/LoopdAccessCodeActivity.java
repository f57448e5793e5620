/*
 * This is the home screen where a user types or scans an event access code. The code goes to a
 * global service as a GET query, and the JSON array that comes back replaces any stored rows for
 * that code in the appcontainer table. The first stored row supplies the app id and event id that
 * become current, and the event's localized strings are refreshed. Splash and navbar images are
 * then prefetched before LoopdSplashActivity opens. While the request runs, the OK button shows a
 * loading state and the window ignores touches. Each onResume picks one of two layouts from the
 * stored recent events and rebinds every view, including a horizontal list of recent events with a
 * delete mode and an update banner driven by an "appUpdate" broadcast.
 */
package com.melvovio.app.loopdcontainer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.EventOpener;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.EventLaunchRouter;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.UpdateChecker;
import com.melvovio.app.utils.UpdateCheckTask;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.ControlText;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

import org.json.JSONArray;

public class LoopdAccessCodeActivity extends TCActivity {

    /**
     * A new instance is made in onCreate and replaced by a newly registered one on each onResume.
     * onDestroy unregisters whichever one is held and ignores the IllegalArgumentException raised
     * when it is not registered.
     */
    private UploadReceiver uploadReceiver;
    private LinearLayout updateBox;
    private Button updateButton;
    private TextView updateTextView;

    private LoopdContainerButton qrButton;
    private LoopdContainerButton okButton;

    /**
     * Set to true when loadRecentEvents returns rows. It picks the layout in onResume and decides
     * whether bindViews wires the QR image, the recent list and the gear controls.
     */
    private boolean hasRecentEvents = false;
    /**
     * The same list object is handed to the adapter in bindViews; RecentEventsRefresher swaps in a
     * fresh query result after a delete.
     */
    private List<DataRecord> recentEvents;
    private RecyclerView recentEventsList;
    private LoopdEventCardAdapter recentEventsAdapter;

    /**
     * Called from the OK button and from fillAccessCode, which is fed by a scan result or an
     * "accessCode" launch extra. A blank input shows the localized invalid-code dialog and sends
     * nothing. If the input view is missing, nothing happens.
     */
    private void submitAccessCode() {
        EditText et = (EditText) findViewById(R.id.access_code_input);
        if (et != null) {
            final String accessCode = et.getText().toString();

            if (StringUtil.isNullOrBlank(accessCode)) {
                DialogHelper.showDialog(this, false, LocalizationUtil.getStringFromDb("homescreen_error_invalid_code"));
                return;
            }

            // For example, the code ABC123 gives "containerapps?accesscode=ABC123", which
            // UrlUtil.getGlobalServiceUrl turns into the request URL.
            String params = "?accesscode=" + accessCode;
            RequestBuilder rb = new RequestBuilder(this,
                    UrlUtil.getGlobalServiceUrl("containerapps" + params),
                    RequestBuilder.HttpMethod.GET
            );

            rb.setCallback(new RequestBuilder.RequestCallback() {
                @Override
                protected void onJsonArrayReceived(JSONArray json) {
                    super.onJsonArrayReceived(json);


                    // if null, json contains 1 object that is equal to 'null'
                    if (json == null || json.length() == 0) {
                        // An empty or missing array clears the loading state and the untouchable
                        // window flag set in onStart, then returns.
                        resetAccessCodeButton();
                        return;
                    } else {
                        try {
                            // A single element whose string form is "null" means the service found
                            // no container for the code. If json.get throws, the trace is printed
                            // and the code still goes on to store the array.
                            if (json.length() == 1 && json.get(0) != null && json.get(0).toString().equals("null")) {
                                DialogHelper.showDialog(LoopdAccessCodeActivity.this, false, "",
                                        LocalizationUtil.getStringFromDb("homescreen_error_invalid_code"));
                                resetAccessCodeButton(); // reset button
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // remove it from the database.
                    DatabaseHelper.deleteRows("appcontainer", "accesscode", accessCode);

                    // insert the result to database
                    JsonSyncParser.saveArray("appcontainer", json);

                    // load from database
                    DataRecord result = DatabaseHelper.getFirstRow("appcontainer", "accesscode", accessCode);

                    // The global app id is set before the event id and strings, so the calls that
                    // follow already see the new app.
                    AppConfig.appId = result.getText("tcappid");
                    EventManager.getInstance().setEventId(LoopdAccessCodeActivity.this, result.getText("tceventid"));

                    // Removal runs before storing for the same app and event pair, so the store is
                    // not undone by it.
                    LocalizationUtil.removeEventStrings(result.getText("tcappid"), result.getText("tceventid"));
                    LocalizationUtil.storeEventString(result.getText("tcappid"), result.getText("tceventid"));

                    // The chain continues as splash prefetch, then navbar prefetch, then
                    // openSplashActivity, which also resets the button.
                    showSplashImageThenOpen(result.getText("tcappid"), result.getText("tceventid"));
                }

                @Override
                public void onRequestError(String message) {
                    super.onRequestError(message);
                    resetAccessCodeButton();
                }

                @Override
                public void onStart() {
                    super.onStart();

                    if (okButton != null) {
                        okButton.setLoading();
                    }
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    );
                }
            });

            rb.execute();
        }
    }

    private void openLostAccessCode() {
        startActivity(new Intent(getApplicationContext(), LoopdLostAccessCodeActivity.class));
    }

    /**
     * Undoes what onStart set. It is called on every ending path that does not reach the
     * stored-data step, and after the splash activity is started.
     */
    private void resetAccessCodeButton() {
        if (okButton != null) {
            okButton.resetState();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Only events stored from the get-event call ('1') count. GROUP BY id folds duplicate ids into
     * one row, and rows are sorted by datefrom, then by name, both ascending. An empty result
     * means the plain login layout.
     */
    private List<DataRecord> loadRecentEvents() {
        return DatabaseHelper.rawQueryAll(
                "SELECT * " +
                        "FROM events " +
                        "WHERE datafromgeteventcall = '1' " +
                        "GROUP BY id " +
                        "ORDER BY datefrom ASC, name ASC"
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ScanFragment.REQUEST_CODE is the code the QR button uses to start
        // LoopdScanAccessCodeActivity. A returned code is filled in and submitted right away.
        if (requestCode == ScanFragment.REQUEST_CODE) {
            if (data != null && data.hasExtra(ScanFragment.EXTRA_ACCESS_CODE)) {
                fillAccessCode(data.getStringExtra(ScanFragment.EXTRA_ACCESS_CODE));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After an app version change, the timestamp column in the events and app tables is set to
        // "0". The new version is saved so this runs once per change.
        if (UpdateChecker.hasVersionChanged(this)) {
            ContentValues values = new ContentValues();
            values.put("timestamp", "0");
            DatabaseHelper.updateRows("events", values);
            DatabaseHelper.updateRows("app", values);
            UpdateChecker.saveVersion(this);
        }

        uploadReceiver = new UploadReceiver();

        new UpdateCheckTask(this).execute();

        // Here recent events only decide whether a notification tap is routed to its event. With
        // none stored, the tap just shows this screen.
        recentEvents = loadRecentEvents();
        if (recentEvents.size() > 0) {
            hasRecentEvents = true;
        }

        if (getIntent().getBooleanExtra("notificationClicked", false)) {
            // Only open from notification if events have been loaded before
            if (hasRecentEvents) {
                String eventId = getIntent().getStringExtra("eventid");
                String conversationId = getIntent().getStringExtra("conversationId");
                EventLaunchRouter.openEventFromNotification(this, getIntent(), eventId, conversationId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uploadReceiver != null) {
            try {
                unregisterReceiver(uploadReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The log reference is null, so the log call below never runs.
        AppConfig.DebugLog log = null;
        if (log != null) {
            log.log("FRD_FROMURL", "LoopdAccessCodeActivity ON NEW INtent");
        }
        // The extras read below come from the new intent passed in.
        if (intent.hasExtra("notification")) {
            String notification = intent.getStringExtra("notification");
            // msgId stays null when the intent has no "messageid" extra.
            String msgId = (intent.hasExtra("messageid")) ? intent.getStringExtra("messageid") : null;

            new AlertDialog.Builder(this)
                    .setMessage(notification)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            ContentValues cv = new ContentValues();
            cv.put("read", "1");

            // quotes are doubled so the id cannot break out of the SQL literal
            String escapedId = msgId != null ? msgId.replace("'", "''") : null;
            DatabaseHelper.updateWhere("messages", cv, "id == '" + escapedId + "'");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is queried again on each resume and the whole content view is rebuilt. This way
        // the layout switches to the one with content once events exist.
        recentEvents = loadRecentEvents();
        if (recentEvents.size() > 0) {
            hasRecentEvents = true;
        }

        if (hasRecentEvents) {
            setContentView(R.layout.layout_loopd_login_with_content);
        } else {
            setContentView(R.layout.layout_loopd_login);
        }
        // Must follow setContentView, since every lookup in bindViews targets the layout just
        // inflated.
        bindViews();
        this.uploadReceiver = new UploadReceiver();
        registerReceiver(this.uploadReceiver, new IntentFilter("appUpdate"));
    }

    /**
     * Looks up and wires every view of the current layout. In both layouts it expects the QR, OK,
     * lost-code and update views to exist, and with recent events it also expects the recycler,
     * gear and done views.
     */
    public void bindViews() {
        ViewUtils3.setLocalizedText((TextView) findViewById(R.id.access_code_label), "homescreen_label_access_code");
        ViewUtils3.setLocalizedText((TextView) findViewById(R.id.access_code_or), "homescreen_label_or");
        ViewUtils3.setLocalizedText((LoopdContainerButton) findViewById(R.id.access_code_ok), "homescreen_action_go");
        ViewUtils3.setLocalizedText((TextView) findViewById(R.id.access_code_lost), "homescreen_action_lost_access_code");

        qrButton = (LoopdContainerButton) findViewById(R.id.access_code_qr);
        qrButton.setContentDescription(LocalizationUtil.getStringFromDb("general_action_scan"));
        qrButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityForResult(
                        new Intent(getApplicationContext(), LoopdScanAccessCodeActivity.class),
                        ScanFragment.REQUEST_CODE
                );
            }
        });

        // With recent events, the QR button shows only the qr_scan image. Without them it carries
        // a localized text label.
        if (hasRecentEvents) {
            qrButton.setText(null);
            qrButton.setImageResource(R.drawable.qr_scan);
          ViewUtils3.setLocalizedText((TextView) findViewById(R.id.access_code_recent_events), "homescreen_label_recent_events");
        } else {

            ViewUtils3.setLocalizedText((LoopdContainerButton) findViewById(R.id.access_code_qr), "homescreen_action_scan_code");
        }

        findViewById(R.id.access_code_lost).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openLostAccessCode();
            }
        });

        okButton = (LoopdContainerButton) findViewById(R.id.access_code_ok);
        okButton.setContentDescription(LocalizationUtil.getStringFromDb("homescreen_action_go"));
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitAccessCode();
            }
        });

        if (hasRecentEvents) {
            recentEventsList = findViewById(R.id.recyclerView);
            recentEventsList.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recentEventsList.setLayoutManager(layoutManager);
            recentEventsAdapter = new LoopdEventCardAdapter(this, recentEvents, new RecentEventsRefresher());
            recentEventsList.setAdapter(recentEventsAdapter);

            // The list starts scrolled to the index the adapter reports for the live event, and
            // only when there are items.
            if (recentEventsAdapter.getItemCount() > 0) {
                recentEventsList.scrollToPosition(recentEventsAdapter.findLiveEventIndex());
            }

            // Done starts hidden. The gear and done controls hide each other, and they switch the
            // adapter's delete mode on and off.
            TextView edit_done = (TextView) findViewById(R.id.access_code_recent_events_gear_done);
            edit_done.setVisibility(View.GONE);
            ViewUtils3.setLocalizedText(edit_done, "general_action_done");

            View gear = findViewById(R.id.access_code_recent_events_gear);
            gear.setContentDescription(LocalizationUtil.getStringFromDb("general_action_edit"));
            gear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.access_code_recent_events_gear_done).setVisibility(View.VISIBLE);
                    findViewById(R.id.access_code_recent_events_gear).setVisibility(View.GONE);
                    recentEventsAdapter.enableDeleteMode();
                }
            });

            edit_done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.access_code_recent_events_gear).setVisibility(View.VISIBLE);
                    findViewById(R.id.access_code_recent_events_gear_done).setVisibility(View.GONE);
                    recentEventsAdapter.disableDeleteMode();
                }
            });
        }

        // Launch extras are read from the activity's current intent. A filled access code is also
        // submitted at once.
        Intent i = getIntent();
        if (i.hasExtra("accessCode")) {
            fillAccessCode(i.getStringExtra("accessCode"));
            i.removeExtra("accessCode");
        }

        // Each extra is removed once used, so a later resume, which calls bindViews again, does
        // not send the code or open the event a second time.
        if (i.hasExtra("openEventId")) {
            EventOpener.openEvent(this, i.getStringExtra("openEventId"), i.getBooleanExtra(EventOpener.SKIP_EVENT_LIST_EXTRA, false));
            i.removeExtra("openEventId");
        }

        updateTextView = (TextView) findViewById(R.id.text_view_update_text);
        ViewUtils.applyFont(updateTextView);
        updateTextView.setText(LocalizationUtil.getStringFromDb("update_app_label_update_available_android"));

        updateButton = (Button) findViewById(R.id.button_update_text);

        updateButton.setText(LocalizationUtil.getStringFromDb("update_app_action_update"));

        updateBox = (LinearLayout) findViewById(R.id.linear_update_box);
        // The banner shows when UpdateChecker.shouldNotifyUpdate says so. UploadReceiver repeats
        // the same check when an "appUpdate" broadcast arrives.
        if (UpdateChecker.shouldNotifyUpdate(this)) {
            updateBox.setVisibility(View.VISIBLE);
        } else {
            updateBox.setVisibility(View.GONE);
        }
        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The market URI opens the store app for this package. If no activity handles it,
                // the same package id goes to the web store URL.
                String packageName = view.getContext().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    // Google Play is not installed... send an intent to a browser instead
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
    }

    /**
     * The button is reset after the splash activity starts, so the screen takes touches again when
     * the user comes back.
     */
    private void openSplashActivity(String eventId) {
        Intent splashScreenIntent = new Intent(this, LoopdSplashActivity.class);
        splashScreenIntent.putExtra("eventid", eventId);
        startActivity(splashScreenIntent);
        resetAccessCodeButton();
    }

    /**
     * A null code is ignored. Otherwise the field is filled and the code is sent at once, without
     * the user pressing OK.
     */
    private void fillAccessCode(String code) {
        if (code != null) {
            EditText et = (EditText) findViewById(R.id.access_code_input);
            if (et != null) {
                et.setText(code);
                submitAccessCode();
            }
        }
    }

    /**
     * updateBox is the view found by the latest bindViews. onResume registers the receiver only
     * after bindViews, so that field is set when a broadcast arrives.
     */
    public class UploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UpdateChecker.shouldNotifyUpdate(LoopdAccessCodeActivity.this)) {
                updateBox.setVisibility(View.VISIBLE);
            } else {
                updateBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The URL comes from the "splashscreeniPhone5" control string for this app and event. Both a
     * successful and a failed prefetch move on to the navbar step, and a null URL skips the
     * prefetch.
     */
    private void showSplashImageThenOpen(final String appId, final String eventId) {
        String splashScreenUrl = ControlText.getControlString("splashscreeniPhone5", appId, eventId);
        if (splashScreenUrl != null) {
            ImageUtil.prefetch(splashScreenUrl, new ImageUtil.ImageLoadCallback() {
                @Override
                public void onSuccess() {
                    showNavbarImageThenOpen(appId, eventId);
                }

                @Override
                public void onError() {
                    showNavbarImageThenOpen(appId, eventId);
                }
            });
        } else {
            showNavbarImageThenOpen(appId, eventId);
        }
    }

    /**
     * Unlike the splash step, a failed navbar image load stops the flow: no splash opens, and the
     * button is reset so the window takes touches again.
     */
    private void showNavbarImageThenOpen(String appId, final String eventId) {
        String navbarUrl = ControlText.getControlString("navbarTitleImage", appId, eventId);
        if (navbarUrl != null) {
            ImageUtil.prefetch(navbarUrl, new ImageUtil.ImageLoadCallback() {
                @Override
                public void onSuccess() {
                    // open the event splash screen
                    openSplashActivity(eventId);
                }

                @Override
                public void onError() {
                    // nothing is opened when the image fails to load
                    resetAccessCodeButton();
                }
            });
        } else {
            openSplashActivity(eventId);
        }
    }

    /**
     * Set as the adapter's delete listener. After a delete it queries the events again, gives the
     * new list to the adapter, redraws it, and hides the whole recent-events wrapper once the list
     * is empty.
     */
    private class RecentEventsRefresher implements LoopdEventCardAdapter.OnDeleteListener {

        @Override
        public void onDelete() {
            recentEvents = loadRecentEvents();
            recentEventsAdapter.setEvents(recentEvents);
            recentEventsAdapter.notifyDataSetChanged();

            if (recentEvents.size() == 0) {
                findViewById(R.id.recent_events_wrapper).setVisibility(View.GONE);
            } else {
                findViewById(R.id.recent_events_wrapper).setVisibility(View.VISIBLE);
            }
        }
    }

}
