/*
 * Shows the signed-in registrant's interests for the current event as rounded labels in a flexbox,
 * and lets the user add or remove them. refreshInterests reads the non-deleted rows from the local
 * "interests" table and rebuilds every label and the input field. In normal mode the text field
 * sends each comma-separated entry to "interest/add". In edit mode each label gets an X and a tap
 * sends "interest/delete". Each call runs on an AsyncTask, and on success the local table is
 * updated before refreshInterests runs again. The options menu offers Edit or Done according to
 * editMode and is rebuilt on every refresh.
 */
package com.melvovio.app.modules.editprofile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.RoundedLabelView;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InterestsFragment extends BaseFragment {

    /**
     * When true, labels show a delete marker and remove the interest on tap, and the input field
     * is hidden. The menu items toggle it, and refreshInterests clears it whenever the list is
     * empty.
     */
    boolean editMode;
    /**
     * Limits error toasts from add requests: once one is shown, further add errors are dropped
     * until a 5000 ms timer clears this flag.
     */
    boolean errorToastShown;

    /**
     * The two menu ids differ, so onOptionsItemSelected can tell Edit from Done; only one of them
     * is added to the menu at a time.
     */
    private int editMenuId = Menu.FIRST;
    private int doneMenuId = Menu.FIRST + 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracked in onCreate, so the screen is logged once per fragment instance rather than on
        // every resume.
        Tracker.trackScreen(this, Tracker.buildScreenParams("90", "list", null));
    }

    @Override
    public void onResume() {
        super.onResume();
        // ADJUST_RESIZE makes the window shrink above the soft keyboard instead of being covered
        // by it, which matters for the input field at the bottom.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView and viewReused are inherited. An existing rootView is kept, but it must be
        // detached from its previous parent first, because a view can have only one parent and
        // returning it still attached would fail when it is re-added.
        if (DeviceUtils.isNotInViewGroup(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_interests, container, false);
        } else {
            viewReused = true;
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item leaves editMode unchanged but still triggers a refresh.
        if (item.getItemId() == editMenuId) {
            editMode = true;
        } else if (item.getItemId() == doneMenuId) {
            editMode = false;
        }
        // The refresh rebuilds the labels for the new mode and invalidates the menu, so Edit and
        // Done swap places.
        refreshInterests();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Enabling the options menu here makes the activity call onCreateOptionsMenu, which reads
        // editMode and the interest count.
        setHasOptionsMenu(true);
        refreshInterests();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Context context = getContext();
        if (context != null) {
            DataRecord registrant = SessionStore.getRegistrant(context);
            // This is the same filter refreshInterests uses, so the menu agrees with the labels
            // shown; the registrant id is passed next to the clause rather than inside it.
            String whereClause = "isdeleted = '0' AND eventid = '" + EventManager.getInstance().getEventId() + "' AND registrantid";
            int interestCount = DatabaseHelper.countRowsWhere("interests", whereClause, registrant.getText("id"));

            // With zero interests no item is added, so edit mode cannot be entered on an empty
            // list.
            if (interestCount != 0) {
                // The menu shows the action that leaves the current mode: Done while editing, Edit
                // otherwise.
                if (editMode) {
                    menu.add(Menu.NONE, doneMenuId, Menu.NONE, LocalizationUtil.getStringFromDb("interests_action_done"))
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                } else {
                    menu.add(Menu.NONE, editMenuId, Menu.NONE, LocalizationUtil.getStringFromDb("interests_action_edit"))
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }
        }
    }

    private void refreshInterests() {
        Context context = getContext();
        if (context != null) {
            DataRecord registrant = SessionStore.getRegistrant(context);
            String whereClause = "isdeleted = '0' AND eventid = '" + EventManager.getInstance().getEventId() + "' AND registrantid";
            List<DataRecord> interests = DatabaseHelper.queryRows("interests", whereClause, registrant.getText("id"));

            Activity activity = getActivity();
            if (activity != null) {
                // Forces onCreateOptionsMenu to run again with the new count and editMode, for
                // example so Done disappears once the last interest is deleted.
                activity.invalidateOptionsMenu();
            }

            // An empty list forces editMode off, so the input field comes back and the centred
            // placeholder message replaces the labels.
            if (interests.size() == 0) {
                editMode = false;
                ViewUtils3.showLocalizedText(rootView, R.id.empty_center_msg, "interests_placeholder_center");
            } else {
                ViewUtils.hideView(R.id.empty_center_msg, rootView);
            }

            ViewUtils3.setLocalizedHint(rootView, R.id.et_interests, "interests_placeholder_add");

            final FlexboxLayout flexboxLayout = rootView.findViewById(R.id.flexbox);
            // The flexbox is cleared and rebuilt from the query on every refresh; without this
            // each call would append duplicate labels.
            flexboxLayout.removeAllViews();
            flexboxLayout.setFlexDirection(FlexDirection.ROW);

            if (interests.size() == 0) {
                // The three grey placeholder labels below are disabled examples only, so
                // accessibility services are told to skip the flexbox.
                flexboxLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                TextView tv1 = new RoundedLabelView(context, LocalizationUtil.getStringFromDb("interests_placeholder_interest_1"), Color.parseColor("#bbbbbb"), Color.WHITE, RoundedLabelView.CornerStyle.ROUND);
                tv1.setPadding(30, 30, 30, 30);
                tv1.setEnabled(false);
                flexboxLayout.addView(tv1);

                TextView tv2 = new RoundedLabelView(context, LocalizationUtil.getStringFromDb("interests_placeholder_interest_2"), Color.parseColor("#bbbbbb"), Color.WHITE, RoundedLabelView.CornerStyle.ROUND);
                tv2.setPadding(30, 30, 30, 30);
                tv2.setEnabled(false);
                flexboxLayout.addView(tv2);

                TextView tv3 = new RoundedLabelView(context, LocalizationUtil.getStringFromDb("interests_placeholder_interest_3"), Color.parseColor("#bbbbbb"), Color.WHITE, RoundedLabelView.CornerStyle.ROUND);
                tv3.setPadding(30, 30, 30, 30);
                tv3.setEnabled(false);
                flexboxLayout.addView(tv3);
            }

            // Fill data
            for (final DataRecord record : interests) {
                String text = record.getTextOrDefault("name", "");
                if (editMode) {
                    // The spaces and X change only the label text as a visual delete marker; the
                    // whole label is the click target.
                    text += "      X";
                }

                // Real interests use the event's navigation colours, unlike the fixed grey
                // placeholders.
                TextView tv = new RoundedLabelView(context, text, LocalizationUtil.getEventInt("navigationColor"), LocalizationUtil.getEventInt("navbarColor"), RoundedLabelView.CornerStyle.ROUND);
                tv.setPadding(30, 30, 30, 30);
                if (editMode) {
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // doInBackground returns null on success or a message to show.
                            // onPostExecute then runs on the main thread, where it updates the
                            // database and views.
                            new AsyncTask<DataRecord, Void, String>() {
                                @Override
                                protected String doInBackground(DataRecord... params) {
                                    String result = null;

                                    Context context = getContext();
                                    if (context != null) {
                                        DataRecord registrant = SessionStore.getRegistrant(context);

                                        ArrayList<NameValuePair> postParameters = new ArrayList<>();
                                        postParameters.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
                                        postParameters.add(new BasicNameValuePair("registrantid", registrant.getText("id")));
                                        // record is passed in as params[0] and also captured from
                                        // the loop, so onPostExecute can use the same row's id.
                                        postParameters.add(new BasicNameValuePair("interestid", params[0].getTextOrDefault("id", "")));
                                        String response = ApiClient.requestWithContext("interest/delete", postParameters, context);

                                        // An empty response is treated as no connection and mapped
                                        // to the localized connection message.
                                        if (response.equals("")) {
                                            result = LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection");
                                        } else {
                                            try {
                                                JSONObject object = new JSONObject(response);
                                                // The status is compared as the string "200". Any
                                                // other value returns the server's "error" text, and
                                                // unparsable JSON or a missing key falls into the
                                                // catch with a generic message.
                                                if (object.getString("status").equals("200")) {
                                                    Analytics.EventTracker.trackEvent("removeinterest", "registrant", registrant.getText("id"), params[0].getTextOrDefault("name", ""));
                                                } else {
                                                    result = object.getString("error");
                                                }
                                            } catch (final Exception e) {
                                                e.printStackTrace();
                                                result = "Something went wrong";
                                            }
                                        }
                                    }
                                    return result;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    super.onPostExecute(result);
                                    // The delete task does not show loadingDialog itself; it only
                                    // dismisses it if it is already showing.
                                    ProgressDialog dialog = loadingDialog;
                                    if (dialog != null && dialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    if (result == null) {
                                        // The delete is a soft delete: setting isdeleted to "1"
                                        // removes the row from the "isdeleted = '0'" filter, so
                                        // the next refresh drops its label.
                                        ContentValues values = new ContentValues();
                                        values.put("isdeleted", "1");

                                        DatabaseHelper.updateWhere("interests", values, "id = '" + record.getText("id") + "'");

                                        refreshInterests();
                                    } else {
                                        Context context = getContext();
                                        if (context != null) {
                                            // Delete errors are toasted every time; the
                                            // errorToastShown limit applies only to adds.
                                            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }.execute(record);
                        }
                    });
                }
                flexboxLayout.addView(tv);
            }
            // Set params for flexbox
            for (int i = 0; i < flexboxLayout.getChildCount(); i++) {
                View child = flexboxLayout.getChildAt(i);
                FlexboxLayout.LayoutParams layoutParams = (FlexboxLayout.LayoutParams) child.getLayoutParams();
                layoutParams.setMargins(10, 10, 10, 10);
                child.setLayoutParams(layoutParams);
            }

            final EditText editText = rootView.findViewById(R.id.et_interests);
            // Adding is only possible outside edit mode; the listener is installed again on each
            // refresh, replacing the previous one.
            if (!editMode) {
                editText.setVisibility(View.VISIBLE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setSingleLine();
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                        String text = v.getText().toString();
                        // The mask keeps only the action bits of actionId. Blank input is ignored,
                        // and false is returned so the event is handled as usual.
                        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE && !text.equals("")) {
                            // Each comma-separated piece is trimmed and sent as its own request.
                            // For example, "music, art,,  " yields "music", "art", "" and "", so
                            // exactly two add requests are made.
                            final String[] splitText = text.split(",");
                            for (int i = 0; i < splitText.length; i++) {
                                String item = splitText[i].trim();

                                if (!item.equals("")) {
                                    // One task per item. The tasks share loadingDialog: each shows
                                    // it if hidden, and each dismisses it on completion if it is
                                    // still showing.
                                    new AsyncTask<String, Void, String>() {
                                        @Override
                                        protected String doInBackground(String... params) {
                                            String error = null;

                                            Context context = getContext();
                                            if (context != null) {
                                                DataRecord registrant = SessionStore.getRegistrant(context);

                                                ArrayList<NameValuePair> postParameters = new ArrayList<>();
                                                postParameters.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
                                                postParameters.add(new BasicNameValuePair("registrantid", registrant.getText("id")));
                                                postParameters.add(new BasicNameValuePair("interest", params[0]));
                                                String response = ApiClient.requestWithContext("interest/add", postParameters, context);

                                                if (response.equals("")) {
                                                    error = LocalizationUtil.getStringFromDb("general_alert_message_please_check_your_connection");
                                                } else {
                                                    try {
                                                        JSONObject object = new JSONObject(response);
                                                        if (object.getString("status").equals("200")) {
                                                            // The returned "data" object is saved into the local
                                                            // "interests" table, which is how the new label
                                                            // appears on the next refresh.
                                                            JsonSyncParser.saveObject("interests", object.getJSONObject("data"));
                                                            Analytics.EventTracker.trackEvent("addinterest", "registrant", registrant.getText("id"), params[0]);
                                                        } else {
                                                            error = object.getString("error");
                                                        }
                                                    } catch (final Exception e) {
                                                        e.printStackTrace();
                                                        error = "Something went wrong";
                                                    }
                                                }
                                            }
                                            return error;
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            ProgressDialog dialog = loadingDialog;
                                            if (dialog != null && !dialog.isShowing()) {
                                                loadingDialog.show();
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute(String result) {
                                            super.onPostExecute(result);
                                            ProgressDialog dialog = loadingDialog;
                                            if (dialog != null && dialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }
                                            if (result == null) {
                                                // Clearing the field after a successful add means a
                                                // later Done does not resend the same text; with
                                                // several items, each success clears it and
                                                // refreshes again.
                                                v.setText("");

                                                refreshInterests();
                                            } else {
                                                // If three items fail together, only the first
                                                // failure shows a toast. The flag is reset 5000 ms
                                                // later by a Handler created on the main thread,
                                                // where onPostExecute runs.
                                                if (!errorToastShown) {
                                                    errorToastShown = true;
                                                    Context context = getContext();
                                                    if (context != null) {
                                                        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                                                    }
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            errorToastShown = false;
                                                        }
                                                    }, 5000);
                                                }
                                            }
                                        }
                                    }.execute(item);
                                }
                            }
                            // True consumes the Done action, so the keyboard's default behaviour
                            // for it is skipped.
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                // Hidden while editing, so taps on labels are the only action available in that
                // mode.
                editText.setVisibility(View.GONE);
            }
        }
    }
}
