/*
 * Builds the signed-in registrant's profile screen from local database rows. It shows a header
 * with the name, title, company and either a photo or initials, then a scan-code barcode and cells
 * for personal info, interests, status, check-in, travel details, settings and privacy. It also
 * adds a login or logout cell, switches for push and discoverability, and, when the event has a
 * digital pass link, a floating button that opens a download/wallet popup. Each resume starts a
 * server fetch of the profile that rebuilds the screen when it finishes, and it also rebuilds at
 * once from local data, so every container is cleared before it is refilled. Push changes go
 * through BackgroundTaskUtil's observed task callbacks, and the switch is flipped back when the
 * device is offline or the task returns false. Logout asks for confirmation, then guards against
 * unsynced content before clearing the session or handing off to the launcher.
 */
package com.melvovio.app.modules.editprofile;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.callback.CompletionCallback;
import com.melvovio.app.modules.checkin.flow.CheckinHelper;
import com.melvovio.app.modules.profile.ProfileFeatures;
import com.melvovio.app.modules.profile.ProfileManager;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.networking.helper.DataSource;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.BarcodeBitmaps;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ExternalAppLauncher;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.localization.cache.Localization;
import com.melvovio.app.utils.tracking.Tracker;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.HintCell;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.LoopdTextView;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;
import com.google.zxing.WriterException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Acts as its own TaskCallback for the push task, and is passed as the DataSource to the meta
 * value helper and to the discoverability sync.
 */
public class MyProfileFragment extends BaseFragment implements BackgroundTaskUtil.TaskCallback, DataSource {



    /**
     * Reloaded from SessionStore on every populateProfile call, so it always reflects the latest
     * stored registrant.
     */
    private DataRecord registrant;
    /**
     * Taken from the "eventid" argument in populateProfile and sent back to the host activity in
     * onActivityResult.
     */
    private String eventId;

    private FloatingActionButton digitalPassFab;
    /**
     * True while the popup is closed and the button shows the download badge. The delayed click
     * handler flips it, and the popup's dismiss listener resets it.
     */
    private boolean fabCollapsed = true;
    /**
     * Shown while the popup is open, with a touch listener that consumes every touch so the screen
     * behind cannot be used.
     */
    private View backgroundDimmer;
    PopupWindow digitalPassPopup;
    /**
     * Read from the event row's "androiddigitalpass" column; the floating button is only set up
     * when it is non-empty.
     */
    private String digitalPassLink;

    /**
     * Runs in two passes when content is still unsynced. The first pass shows a warning dialog and
     * returns. Confirming that dialog sets syncSkipped and calls back here, so the second pass
     * skips the guard and performs the logout. The login mode then picks the path: "loginenabled"
     * or "private" clears the session and opens the splash picker, while any other mode uses the
     * launcher's logout. Outside a BaseLauncher the host finishes with result 415 or 245 instead.
     */
    private void checkLoginState() {
        //Don't close / logout, if we are not synced
        if(!syncSkipped && !NetworkChangeReceiver.hasNothingToSync(getActivity())) {

            InfoDialog.PositiveClickListener logoutListener = new InfoDialog.PositiveClickListener() {
                @Override
                public void onPositiveClick(View view, InfoDialog infoDialog) {
                    infoDialog.dismiss();
                    // Must be set before the recursive call; otherwise the same guard would show
                    // the dialog again without end.
                    syncSkipped = true;
                    checkLoginState();
                }
            };

            // No listener is given for the cancel button, so only the positive button carries the
            // logout forward from here.
            DialogHelper.showDialog(getActivity(), false, "", LocalizationUtil.getStringFromDb("profile_alert_message_not_all_content_synced"), LocalizationUtil.getStringFromDb("profile_action_logout"), LocalizationUtil.getStringFromDb("general_alert_button_cancel"), logoutListener, null);
            // Stops the logout while unsynced content remains and the user has not yet chosen to
            // skip it.
            return;
        }

        if(SessionStore.getLoginMode(getActivity()).equals("loginenabled") || SessionStore.getLoginMode(getActivity()).equals("private")) {
            SessionStore.clearSession(getActivity());
            if(getActivity() instanceof BaseLauncher)
                ((BaseLauncher) getActivity()).openSplashPicker(null);
            else {
                // 415 is the same code that onActivityResult handles when a login screen returns
                // it.
                getActivity().setResult(415);
                getActivity().finish();
            }
        } else {
            if(getActivity() instanceof BaseLauncher) {
                ((BaseLauncher) getActivity()).logout();
            } else {
                getActivity().setResult(245);
                getActivity().finish();
            }

        }
    }

    /**
     * Only the unsynced-content dialog sets this to true. After that it stays true for this
     * fragment instance, so later logouts skip the sync check.
     */
    private boolean syncSkipped;

    /**
     * Uses getView() and does nothing before the view exists. It is called at the end of
     * populateProfile so the event title colors override whatever the layout sets.
     */
    private void applyTitleColors() {
        final View view = getView();
        if (view != null) {
            view.findViewById(R.id.header).setBackgroundColor(LocalizationUtil.getEventInt("titleBackgroundColor"));
            ((TextView) view.findViewById(R.id.name)).setTextColor(LocalizationUtil.getEventInt("titleFontColor"));
            ((TextView) view.findViewById(R.id.title)).setTextColor(LocalizationUtil.getEventInt("titleFontColor"));
            ((TextView) view.findViewById(R.id.company)).setTextColor(LocalizationUtil.getEventInt("titleFontColor"));
        }
    }

    /**
     * First of two confirmations: choosing yes here leads to checkLoginState, which may ask a
     * second time about unsynced content.
     */
    private void confirmLogout() {

        InfoDialog.PositiveClickListener logoutListener = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog infoDialog) {
                infoDialog.dismiss();
                checkLoginState();
            }
        };

        DialogHelper.showDialog(getActivity(), false, "", LocalizationUtil.getStringFromDb("profile_alert_message_are_you_sure"), LocalizationUtil.getStringFromDb("general_alert_button_yes"), LocalizationUtil.getStringFromDb("general_alert_button_no"), logoutListener, null);

    }

    /**
     * Posts the registrant id and current event id to "profile/get" on a background thread. A
     * reply whose "status" is the string "200" has its "data" object handed to
     * JsonSyncParser.parseRegistrant. Any exception is printed and swallowed. onPostExecute calls
     * populateProfile whether or not the request worked, so the screen is always redrawn from
     * local data.
     */
    private void loadProfileFromServer() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // getContext() returns null once the fragment is detached; the whole request is
                // then skipped and only the redraw runs.
                Context context = getContext();

                //check if the context is null before further processing.
                if (context != null) {
                    DataRecord registrant = SessionStore.getCurrentRegistrant(context);
                    List<NameValuePair> postParams = new ArrayList<NameValuePair>();
                    postParams.add(new BasicNameValuePair("registrantid", registrant.getText("id")));
                    postParams.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
                    String post = ApiClient.requestWithContext("profile/get", postParams, context);


                    try {
                        JSONObject jsonObject = new JSONObject(post);
                        String status = jsonObject.getString("status");

                        // The status is compared as a string, so a reply carrying "200" as text is
                        // needed to reach the parse step.
                        if (status.equals("200")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JsonSyncParser.parseRegistrant(data);

                        } else {
                            String error = jsonObject.getString("error");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;

            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread, which is why the view rebuild happens here rather than
                // in doInBackground.
                populateProfile();
            }
        }.execute();
    }

    /**
     * Requires non-null arguments holding "eventid". It reads the event's profile settings, app
     * and event rows, then fills each section only when context is available. The digital pass
     * button and title colors are set up even without a context. Every container is emptied first
     * because this runs twice per resume: once directly and once after the server fetch.
     */
    public void populateProfile() {
        Bundle b = getArguments();
        eventId = b.getString("eventid");

        Context context = getContext();

        DataRecord myProfileSettingsRecord = DatabaseHelper.getFirstRow("myprofilesettings", "eventid", eventId);
        DataRecord appRow = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
        DataRecord evtRow = DatabaseHelper.getFirstRow("events", "id", eventId);

        digitalPassLink = evtRow.getText("androiddigitalpass");

        //check if context is null before further processing.
        if (context != null) {
            registrant = SessionStore.getCurrentRegistrant(context);
            // Without a stored id the header is hidden, and the id-dependent sections below
            // (personal info, interests, status) are skipped too.
            if (!registrant.hasValue("id")) {
                rootView.findViewById(R.id.header_container).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.header_container).setVisibility(View.VISIBLE);
                // Gives screen readers one description built from the first name, name, function
                // and company.
                ViewUtils.setDescription(rootView.findViewById(R.id.header_container), registrant.getTexts("firstname", "name", "function", "company"));
                ((TextView) rootView.findViewById(R.id.name)).setText(registrant.getTextOrDefault("firstname", "") + " " + registrant.getTextOrDefault("name", ""));
                if (registrant.hasValue("function")) {
                    rootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.title)).setText(registrant.getText("function"));
                } else {
                    rootView.findViewById(R.id.title).setVisibility(View.GONE);
                }
                if (registrant.hasValue("company")) {
                    rootView.findViewById(R.id.company).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.company)).setText(registrant.getText("company"));
                } else {
                    rootView.findViewById(R.id.company).setVisibility(View.GONE);
                }

                RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.image);
                TextView placeholder = (TextView) rootView.findViewById(R.id.initial);

                image.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));
                placeholder.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));

                // With an image URL, shows the rounded photo with a 4-pixel white border and hides
                // the initials. Otherwise it shows initials from "firstname name". For example,
                // "Ana" and "Ruiz" pass "Ana Ruiz" to getInitials, and if both are missing the
                // string is a single space.
                if (registrant.hasValue("imageurl")) {
                    image.setVisibility(View.VISIBLE);
                    image.setBorderWidth(4);
                    image.setColor(0xFFFFFFFF);

                    placeholder.setVisibility(View.GONE);
                    ImageUtil.showImage(image, registrant.getText("imageurl", false));
                } else {
                    image.setVisibility(View.GONE);

                    placeholder.setVisibility(View.VISIBLE);
                    placeholder.setText(DensityUtils.getInitials(registrant.getTextOrDefault("firstname", "") + " " + registrant.getTextOrDefault("name", "")));

                }
            }
            Cell cell;

            // Personal information
            LinearLayout container0 = (LinearLayout) rootView.findViewById(R.id.container_0);
            container0.removeAllViews();

            // container0 is only made visible here or by the barcode branch; neither branch hides
            // it.
            if (registrant.hasValue("id")) {
                container0.setVisibility(View.VISIBLE);

                cell = new Cell(context, LocalizationUtil.getStringFromDb("profile_label_personal_info"), true);

                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        Navigator.openActivity(getActivity(), intent, Navigator.PERSONAL_INFO, (getArguments().getString("title")));
                    }
                });

                container0.addView(cell);
            }

            // Barcode
            if (myProfileSettingsRecord.getTextOrDefault("showbarcode", "0").equals("1") && registrant.hasValue("scancode")) {

                container0.setVisibility(View.VISIBLE);

                View bcell = LayoutInflater.from(getActivity()).inflate(R.layout.cell_barcode, container0, false);

                ((TextView) bcell.findViewById(R.id.text)).setText(registrant.getText("scancode"));

                // Full window width in pixels, so the code spans the screen at a fixed 84 dp
                // height.
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

                ImageView qr = (ImageView) bcell.findViewById(R.id.barcode);

                try {
                    // Encodes the scan code as a CODE_128 linear barcode. On a WriterException the
                    // cell is still added, just without an image.
                    Bitmap bitmap = BarcodeBitmaps.encode(registrant.getText("scancode"), com.google.zxing.BarcodeFormat.CODE_128, width, DensityUtils.dpToPx(84, getActivity()));
                    qr.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                container0.addView(bcell);
            }

            // Meta data
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.container);
            container.setVisibility(View.VISIBLE);
            container.removeAllViews();

            // Adds rows from "registrantmetavalue" keyed by this registrant's id, passing the
            // fragment as DataSource and the root view for the helper to work in.
            ViewUtils.addMetaValueCells(this, "registrantmetavalue", "registrantid", registrant.getText("id"), rootView, false);

            // Interests and status
            LinearLayout container1 = (LinearLayout) rootView.findViewById(R.id.container_1);
            container1.removeAllViews();

            // The "hideattendeesinterests" setting must be "0" (the default) for the interests
            // cell to appear.
            if (registrant.hasValue("id") && myProfileSettingsRecord.getTextOrDefault("hideattendeesinterests", "0").equals("0")) {
                container1.setVisibility(View.VISIBLE);

                String interests = "";
                // Joins the names of non-deleted interests with ", ": "Music" then "Tech" gives
                // "Music, Tech". No rows leave the hint empty.
                for (DataRecord interest : DatabaseHelper.queryRows("interests", "isdeleted = '0' AND registrantid", registrant.getText("id"))) {
                    if (!interests.equals("")) {
                        interests = interests + ", ";
                    }
                    interests = interests + interest.getTextOrDefault("name", "");
                }

                HintCell interestCell = new HintCell(context, R.layout.cell_info_data_hint);
                interestCell.setFieldText(R.id.text, LocalizationUtil.getStringFromDb("profile_label_interests"));
                interestCell.setFieldText(R.id.hint, interests);
                interestCell.setCellClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        Navigator.openActivity(getActivity(), intent, Navigator.INTERESTS, LocalizationUtil.getStringFromDb("interests_title_interests"));
                    }
                });
                container1.addView(interestCell);
            }

            // The status cell follows the same rule through "hideattendeestatus", showing the name
            // of the first non-deleted mood row.
            if (registrant.hasValue("id") && myProfileSettingsRecord.getTextOrDefault("hideattendeestatus", "0").equals("0")) {
                container1.setVisibility(View.VISIBLE);

                DataRecord moodRecord = DatabaseHelper.getFirstRow("mood", "isdeleted = '0' AND registrantid", registrant.getText("id"));

                HintCell interestCell = new HintCell(context, R.layout.cell_info_data_hint);
                interestCell.setFieldText(R.id.text, LocalizationUtil.getStringFromDb("profile_label_status"));
                interestCell.setFieldText(R.id.hint, moodRecord.getTextOrDefault("name", ""));
                interestCell.setCellClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        Navigator.openActivity(getActivity(), intent, Navigator.STATUS, LocalizationUtil.getStringFromDb("status_title_status"));
                    }
                });
                container1.addView(interestCell);
            }
            // Added whatever the settings, using the registrant's own "eventid" rather than the
            // fragment's eventId field.
            CheckinHelper.addCheckinCell(container1, registrant.getText("eventid"), null, getActivity(), false, true, false);

            if (myProfileSettingsRecord.getTextOrDefault("traveldetailsenabled", "0").equals("1")) {
                rootView.findViewById(R.id.container_2).setVisibility(View.VISIBLE);
                LinearLayout container2 = (LinearLayout) rootView.findViewById(R.id.container_2);
                container2.removeAllViews();

                cell = new Cell(context, LocalizationUtil.getStringFromDb("profile_action_traveldetails"), ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_travel, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        Navigator.openActivity(getActivity(), intent, Navigator.TRAVEL_DETAILS, LocalizationUtil.getStringFromDb("traveldetails_title_traveldetails"));
                    }
                });

                container2.addView(cell);
            } else {
                rootView.findViewById(R.id.container_2).setVisibility(View.GONE);
            }

            // The third container is always hidden on this screen.
            rootView.findViewById(R.id.container_3).setVisibility(View.GONE);

            LinearLayout container4 = (LinearLayout) rootView.findViewById(R.id.container_4);
            // The switch row is looked up before removeAllViews so it can be put back afterwards.
            // If it is not found, only the settings cell is added.
            final View switchViewParent = container4.findViewById(R.id.switchViewParent);
            container4.removeAllViews();

            if (switchViewParent != null) {
                // Screen readers announce the whole container as a Switch.
                container4.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setClassName(Switch.class.getName());
                    }
                });
                container4.addView(switchViewParent);
            }

            cell = new Cell(context, LocalizationUtil.getStringFromDb("profile_action_settings"), ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_settings, LocalizationUtil.getEventInt("actionImageOverlayColor")));
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("from_my_profile", true);
                    Navigator.openActivity(getActivity(), intent, Navigator.SETTINGS, LocalizationUtil.getStringFromDb("settings_title_page"));
                }
            });

            // Inserted at index 0 so the settings cell sits above the re-added switch row.
            container4.addView(cell, 0);

            LinearLayout container5 = (LinearLayout) rootView.findViewById(R.id.container_5);
            container5.removeAllViews();

            // The privacy cell appears only when the app row has a privacy URL. A tap opens the
            // URL in the in-app web view and tracks it with the app id.
            if (appRow.hasValue("privacyurl")) {
                cell = new Cell(context, LocalizationUtil.getStringFromDb("profile_action_privacy"), ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_privacy, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String link = appRow.getText("privacyurl");

                        Intent intent = new Intent();
                        intent.putExtra("url", link);
                        Navigator.openActivity(getActivity(), intent, Navigator.WEB_VIEW, LocalizationUtil.getStringFromDb("profile_action_privacy"));

                        Tracker.trackEvent("privacy", "app", AppConfig.appId, link);
                    }
                });

                container5.addView(cell);
            }

            // Discoverable
            if (ProfileFeatures.isPushAvailable()) {
                // The stored discoverable state is applied before the listener is attached, so the
                // first build does not start a sync just by showing it.
                boolean discoverable = ProfileFeatures.isDiscoverable(getContext());

                SwitchCompat switchView = (SwitchCompat) rootView.findViewById(R.id.switchDiscoverable);
                switchView.setChecked(discoverable);
                switchView.setOnCheckedChangeListener(discoverableSwitchListener);

                TextView textLabel = (TextView) rootView.findViewById(R.id.switchDiscoverableLabel);
                textLabel.setTextColor(LocalizationUtil.getEventInt("textcolor"));
                textLabel.setContentDescription(LocalizationUtil.getStringFromDb("networking_label_discoverable"));
                textLabel.setText(LocalizationUtil.getStringFromDb("networking_label_discoverable"));

                TextView textDescription = (TextView) rootView.findViewById(R.id.switchDiscoverableDescription);
                textDescription.setText(LocalizationUtil.getStringFromDb("networking_label_discoverable_info"));
            } else {
                // Without push support the whole discoverability block is hidden.
                rootView.findViewById(R.id.container_5b).setVisibility(View.GONE);
            }

            // Push
            boolean pushEnabled = PushUtil.isEventEnabled(EventManager.getInstance().getEventId());

            SwitchCompat pushCheckBox = (SwitchCompat) rootView.findViewById(R.id.switchview);
            // As with discoverability, the state is set before pushSwitchListener is attached so
            // that showing it does not run the push task on the first build.
            pushCheckBox.setChecked(pushEnabled);

            TextView textView = (TextView) rootView.findViewById(R.id.push);
            textView.setTextColor(LocalizationUtil.getEventInt("textcolor"));
            textView.setText(LocalizationUtil.getStringFromDb("profile_action_allow_push"));

            pushCheckBox.setOnCheckedChangeListener(pushSwitchListener);

            //(if permission is not public or login mode is loginenabled or private)
            boolean showContainer6 = !evtRow.getTextOrDefault("permissions", "public").equals("public") || SessionStore.getLoginMode(context).equals("loginenabled") || SessionStore.getLoginMode(context).equals("private");


            if (showContainer6) {
                LinearLayout container6 = (LinearLayout) rootView.findViewById(R.id.container_6);
                container6.removeAllViews();
                // Both cells use the logout icon. The login cell starts the login screen for a
                // result, which onActivityResult handles.
                if (SessionStore.isLoggedIn(getActivity())) {

                    cell = new Cell(context, LocalizationUtil.getStringFromDb("profile_action_logout"), ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_logout, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmLogout();
                        }
                    });
                } else {

                    cell = new Cell(context, LocalizationUtil.getStringFromDb("profile_action_login"), ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_logout, LocalizationUtil.getEventInt("actionImageOverlayColor")));
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = Login.createIntent(getContext());
                            intent.putExtra("homebutton", false);
                            intent.putExtra("restart", true);
                            intent.putExtra("showFinishMenu", true);
                            intent.putExtra("loginFromModule", true);
                            startActivityForResult(intent, 0);
                        }
                    });
                }
                container6.addView(cell);
            } else {
                rootView.findViewById(R.id.container_6).setVisibility(View.GONE);
            }
        }

        // Set up outside the context check, so the button appears whenever the event has a digital
        // pass link.
        if (!TextUtils.isEmpty(digitalPassLink)) {
            digitalPassFab = rootView.findViewById(R.id.fabDigitalPass);
            digitalPassFab.setVisibility(View.VISIBLE);
            backgroundDimmer = rootView.findViewById(R.id.background_dimmer);
            // A pure white navbar color switches the button tint to the navigation color; any
            // other navbar color is used directly.
            if (LocalizationUtil.getEventInt("navbarColor") == Color.WHITE) {
                digitalPassFab.setBackgroundTintList(ColorStateList.valueOf(LocalizationUtil.getEventInt("navigationColor")));
            } else {
                digitalPassFab.setBackgroundTintList(ColorStateList.valueOf(LocalizationUtil.getEventInt("navbarColor")));
            }
            digitalPassFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap toggles after a 200 ms delay. Opening swaps in the close icon,
                    // shows the touch-blocking dimmer and the popup. Closing restores the badge
                    // icon, hides the dimmer and dismisses any open popup.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fabCollapsed) {
                                digitalPassFab.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_fab_close));
                                fabCollapsed = false;
                                backgroundDimmer.setVisibility(View.VISIBLE);
                                backgroundDimmer.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        return true;
                                    }
                                });
                                showDigitalPassPopup();
                            } else {
                                digitalPassFab.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_download_badge));
                                fabCollapsed = true;
                                backgroundDimmer.setVisibility(View.GONE);
                                if (digitalPassPopup != null && digitalPassPopup.isShowing())
                                    digitalPassPopup.dismiss();
                            }
                        }
                    }, 200);
                }
            });
        }

        applyTitleColors();

    }

    /**
     * Inflates the two-action layout and measures it with unspecified specs so the popup takes the
     * content's natural size. It is made outside-touchable and focusable with a transparent
     * background, so a tap outside closes it, and it is anchored below the floating button.
     */
    public void showDigitalPassPopup() {
        View popup =  getLayoutInflater().inflate(R.layout.dialog_layout, null);

        LoopdTextView downlodPassTxtView = popup.findViewById(R.id.tv_download_pass);
        LoopdTextView openWalletTxtView = popup.findViewById(R.id.tv_open_wallet);

        downlodPassTxtView.setText(Localization.getLocalizedValue("digital_pass_download"));
        openWalletTxtView.setText(Localization.getLocalizedValue("digital_pass_open_wallet_android"));

        digitalPassPopup = new PopupWindow(getActivity());

        popup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        digitalPassPopup.setWidth(popup.getMeasuredWidth());
        digitalPassPopup.setHeight(popup.getMeasuredHeight());

        digitalPassPopup.setContentView(popup);
        digitalPassPopup.setOutsideTouchable(true);
        digitalPassPopup.setFocusable(true);
        digitalPassPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        digitalPassPopup.showAsDropDown(digitalPassFab);

        // Resets the button state on any dismissal, including a tap outside the popup, which never
        // reaches the button's own click handler.
        digitalPassPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                digitalPassFab.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_download_badge));
                fabCollapsed = true;
                backgroundDimmer.setVisibility(View.GONE);
            }
        });
        downlodPassTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The loading dialog, an inherited field that may be null, is shown on onSuccess
                // and cancelled on finish or error. Both onFinish and onSuccessWithMessage close
                // the popup. An empty error message is replaced with the generic "something wrong"
                // text before the toast.
                ExternalAppLauncher.openRemoteLink(getContext(), digitalPassLink, new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        if (loadingDialog != null)
                            loadingDialog.show();
                    }

                    @Override
                    public void onFinish() {
                        if (loadingDialog != null)
                            loadingDialog.cancel();
                        digitalPassPopup.dismiss();
                    }

                    @Override
                    public void onSuccessWithMessage(String errormessage) {
                        digitalPassPopup.dismiss();
                        if (loadingDialog != null)
                            loadingDialog.cancel();
                        if ("".equals(errormessage))
                            errormessage = LocalizationUtil.getStringFromDb("general_alert_message_something_wrong");
                        Toast.makeText(getActivity(), errormessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        openWalletTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launches the wallet through ExternalAppLauncher and closes the popup straight
                // away.
                ExternalAppLauncher.openWallet(getContext());
                digitalPassPopup.dismiss();
            }
        });
    }

    /**
     * Starts the server refresh first, then tracks the screen with the launcher id and draws from
     * local data at once. The refresh calls populateProfile again when it completes.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadProfileFromServer();

        String id = getArguments().getString("launcherid", null);
        Tracker.trackScreen("launcher", id);
        populateProfile();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Records the screen through the tracker, using the name built from "90", "list" and no
        // extra value.
        com.melvovio.app.utils.Tracker.trackScreen(this, com.melvovio.app.utils.Tracker.screenName("90", "list", null));
    }

    /**
     * Keeps one root view for the fragment's lifetime. On reuse it sets the inherited viewReused
     * flag and detaches the view from its old parent, since a view with a parent cannot be added
     * to a new container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_profile_new, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    //PUSH related

    private void onPushToggled(CompoundButton checkbox, boolean isChecked) {
        // When offline, shows a toast and flips the switch back. The listener is removed during
        // the flip so the revert does not re-enter this method.
        if (!DeviceUtils.isNetworkConnected()) {
            Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection"), Toast.LENGTH_SHORT).show();
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(!checkbox.isChecked());
            checkbox.setOnCheckedChangeListener(pushSwitchListener);
            return;
        }
        // EVENTTRACKING
        Tracker.trackEvent("pushpermission", "event", EventManager.getInstance().getEventId(), (isChecked ? "enabled" : "disabled"));
        // Otherwise tracks the choice and runs "MyProfileAllowPushTask" with the requested state.
        // Its result arrives in postTask.
        BackgroundTaskUtil.runTaskObserved(this, this, "MyProfileAllowPushTask", isChecked);
    }

    @Override
    public void preTask(String task) {
    }

    @Override
    public Object performTask(String task, Object param) {
        // The task parameter is the requested push state: true enables push and false disables it.
        // The Boolean it returns tells postTask whether the change worked.
        if (param instanceof Boolean) {
            boolean set = (Boolean) param;
            if (set) {
                return ProfileManager.enablePush();
            } else {
                return ProfileManager.disablePush(getActivity());
            }
        }
        // A non-Boolean parameter gives null, which postTask ignores, so the switch keeps its new
        // position.
        return null;
    }

    @Override
    public void postTask(String task, Object result) {
        // A false result flips the switch back with its listener detached. This inverts the
        // current position rather than restoring a stored value.
        if (result != null && result instanceof Boolean) {
            if (!(Boolean) result) {
                // Revert the switch when the task failed
                SwitchCompat checkbox = (SwitchCompat) rootView.findViewById(R.id.switchview);
                checkbox.setOnCheckedChangeListener(null);
                checkbox.setChecked(!checkbox.isChecked());
                checkbox.setOnCheckedChangeListener(pushSwitchListener);
            }
        }
    }

    @Override
    public void cancelTask(String task, Object result) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A 415 result without data, as from the login screen, gets an intent carrying the event
        // id and a module link. Launcher id "12" gives "/launcherId:12", and the host finishes
        // with 415. Other results pass straight through.
        if (resultCode == 415 && data == null) {
            data = new Intent();
            data.putExtra("eventid", eventId);
            data.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
            getActivity().setResult(415, data);
            getActivity().finish();
        }
        // Receives the replaced intent when the 415 branch built one.
        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Created with the fragment and attached in populateProfile. It is also re-attached after each
     * revert so later taps reach onPushToggled again.
     */
    private CompoundButton.OnCheckedChangeListener pushSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            onPushToggled(compoundButton, checked);
        }
    };

    /**
     * Starts the discoverability sync with the new value, passing this fragment as the DataSource.
     */
    private CompoundButton.OnCheckedChangeListener discoverableSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean visible) {
            ProfileFeatures.startSync(getActivity(), MyProfileFragment.this, visible);
        }
    };
}
