/*
 * Lets the signed-in registrant edit a free-text status, with three preset labels that can fill
 * the input. setupViews shows the session's profile image or initials, localizes and colours the
 * labels, and adds a text watcher that invalidates the options menu on every edit.
 * onCreateOptionsMenu then adds a save item only while the input is non-empty. Choosing that item
 * runs a background task that posts the status to "mood/update"; on success it stores the returned
 * data, logs an analytics event and closes the fragment, otherwise it shows the error as a toast.
 * onCreateOptionsMenu reads statusInput, so it relies on setupViews having assigned it.
 */
package com.melvovio.app.modules.editprofile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class StatusFragment extends BaseFragment {
    /**
     * Shared by the preset click handlers, the menu builder and the save handler, which reads its
     * text when save is chosen.
     */
    EditText statusInput;

    /**
     * The menu item is created with this id in onCreateOptionsMenu and recognised by it in
     * onOptionsItemSelected, so both places must keep using the same value.
     */
    private int saveItemId = 1;

    /**
     * statusInput is assigned before the context check, so the field is set even when the context
     * is null; in that case all the remaining view setup is skipped.
     */
    private void setupViews() {
        statusInput = rootView.findViewById(R.id.editText);
        final Context context = getContext();
        if (context != null) {
            DataRecord session = SessionStore.getSession(context);
            RoundedImageView profilePic = rootView.findViewById(R.id.image);
            final TextView initial = rootView.findViewById(R.id.initial);

            // With an image URL, the rounded image is shown with a white border of width 4 and the
            // initial label is hidden. Without one, the initial label shows the initials built
            // from firstname and name.
            if (session.hasValue("imageurl")) {

                profilePic.setVisibility(View.VISIBLE);
                profilePic.setBorderWidth(4);
                profilePic.setColor(Color.WHITE);
                initial.setVisibility(View.GONE);

                ImageUtil.showImage(profilePic,session.getText("imageurl", false));
            } else {
                profilePic.setVisibility(View.GONE);
                initial.setVisibility(View.VISIBLE);

                initial.setText(StringUtil.initials(
                        session.getText("firstname"),
                        session.getText("name")
                ));
            }

            ViewUtils3.setLocalizedText(rootView, R.id.editText, "status_placeholder_whatsonyourmind");
            ViewUtils3.setLocalizedTextAlt(rootView, R.id.textView, "status_label_select_predefined_status");
            ViewUtils3.setLocalizedTextAlt(rootView, R.id.preset_1, "status_label_predefined_looking_to_network");
            ViewUtils3.setLocalizedTextAlt(rootView, R.id.preset_2, "status_label_predefined_having_great_time");
            ViewUtils3.setLocalizedTextAlt(rootView, R.id.preset_3, "status_label_predefined_busy");

            final TextView preset1 = rootView.findViewById(R.id.preset_1);
            // This cast only succeeds if the layout gives the preset a GradientDrawable
            // background; each preset's fill is then set to the event's navbar colour.
            GradientDrawable drawable = (GradientDrawable)preset1.getBackground();
            drawable.setColor(LocalizationUtil.getEventInt("navbarColor"));

            preset1.setTextColor(LocalizationUtil.getEventInt("navigationColor"));
            preset1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the preset text into the input and moves the cursor to its end.
                    // Because setText fires the text watcher, the save item also appears after a
                    // preset is tapped.
                    statusInput.setText(preset1.getText());
                    statusInput.setSelection(statusInput.length());
                }
            });

            final TextView preset2 = rootView.findViewById(R.id.preset_2);
            preset2.setTextColor(LocalizationUtil.getEventInt("navigationColor"));
            drawable = (GradientDrawable)preset2.getBackground();
            drawable.setColor(LocalizationUtil.getEventInt("navbarColor"));


            preset2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statusInput.setText(preset2.getText());
                    statusInput.setSelection(statusInput.length());
                }
            });

            final TextView preset3 = rootView.findViewById(R.id.preset_3);
            preset3.setTextColor(LocalizationUtil.getEventInt("navigationColor"));
            drawable = (GradientDrawable)preset3.getBackground();
            drawable.setColor(LocalizationUtil.getEventInt("navbarColor"));

            preset3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statusInput.setText(preset3.getText());
                    statusInput.setSelection(statusInput.length());
                }
            });

            // Refresh the menu so the save action follows whether text is entered
            statusInput.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // getActivity returns null once the fragment is detached, so the refresh is
                    // skipped then. Otherwise each change causes onCreateOptionsMenu to run again.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.invalidateOptionsMenu();
                    }
                }

                @Override public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh layout is inflated only when the existing root is not in a view group. Otherwise
        // the cached view is reused, and it is first removed from its old parent, because a view
        // with a parent cannot be added to another container.
        if(DeviceUtils.isNotInViewGroup(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_status, container, false);
        } else {
        	viewReused = true;
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }
	
	@Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records a screen event once each time the fragment is created.
        Tracker.trackScreen(this, Tracker.createScreenEvent("90", "detail", null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == saveItemId) {
            // The status text arrives as args[0]. The task returns null for success or a message
            // to show to the user.
            AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                // Returns an error message, or null when the status was saved
                @Override
                protected String doInBackground(String... args) {
                    Context context = getContext();
                    if (context != null) {
                        DataRecord session = SessionStore.getSession(context);

                        ArrayList<NameValuePair> params = new ArrayList<>();
                        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
                        params.add(new BasicNameValuePair("registrantid", session.getText("id")));
                        params.add(new BasicNameValuePair("mood", args[0]));

                        String url = ApiClient.requestWithContext("mood/update", params, context);

                        // An empty response is treated as a connection failure and returns the
                        // localized "check your connection" text.
                        if (url.equals(""))
                            return LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection");
                        try {
                            JSONObject mood = new JSONObject(url);
                            String status = mood.getString("status");
                            // The status is compared as text; org.json's getString also converts a
                            // numeric 200 to "200", so either form matches.
                            if (status.equals("200")) {
                                // The server's "data" object is stored under the key "mood" before
                                // the analytics event records the registrant id and the new
                                // status.
                                JsonSyncParser.saveObject("mood", mood.getJSONObject("data"));
                                Analytics.EventTracker.trackEvent(
                                        "updatestatus",
                                        "registrant",
                                        session.getText("id"),
                                        args[0]
                                );
                            } else
                                return mood.getString("error");
                        } catch (Exception e) {
                            // A response that cannot be parsed, or that lacks "status", "data" or
                            // "error", ends up here and returns a generic message.
                            e.printStackTrace();
                            return "Something went wrong";
                        }
                    }
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The dialog is shown on the UI thread before the request starts, and only if
                    // the base fragment has one.
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                }

                @Override
                protected void onPostExecute(String error) {
                    super.onPostExecute(error);
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // A null result closes the fragment. An error is shown as a toast only while
                    // the fragment still has a context, because a detached fragment has none.
                    if (error == null) {
                        Navigator.closeFragment(StatusFragment.this);
                    } else if (getContext() != null) {
                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // The text is read here on the UI thread, so the background thread never touches the
            // EditText.
            task.execute(statusInput.getText().toString());
        }

        // The superclass result is returned even after the save task starts, so the selection is
        // not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this call the fragment receives no onCreateOptionsMenu callbacks, and the save
        // item would never appear.
        setHasOptionsMenu(true);

        setupViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // An empty input gets no save item, so an empty status cannot be submitted. Whitespace
        // still counts as text: an input of " " shows the item.
        if (!statusInput.getText().toString().equals("")) {
            MenuItem item = menu.add(0, saveItemId, 0, LocalizationUtil.getStringFromDb("status_action_save"));
            // The item is kept in the action bar, with its localized label visible, rather than
            // moved into the overflow menu.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }
}
