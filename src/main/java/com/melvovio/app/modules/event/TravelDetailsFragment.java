/*
 * Shows the signed-in registrant's travel entries from the local "traveldetails" table: hotel
 * stays, flights, and free-text information items. Once the view exists, FetchTravelDetailsTask is
 * started and the view is rendered straight away from the rows already stored. The task requests
 * fresh rows for the current registrant and event, and on status "200" saves them into the same
 * table. Its onPostExecute then renders again, so new data replaces what was shown first. Both
 * renders read the rootView assigned in onCreateView, so that assignment must happen before either
 * render.
 */
package com.melvovio.app.modules.event;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TravelDetailsFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.trackScreen(this, Tracker.buildEvent("90", "detail", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // renderTravelDetails looks up its container and empty-state views through this field, so
        // it has to be set here before onViewCreated triggers the first render.
        rootView = inflater.inflate(R.layout.fragment_travel_details, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The task is started before the synchronous render, so the cached rows appear at once.
        // The render queued in onPostExecute later redraws with whatever the fetch saved.
        FetchTravelDetailsTask task = new FetchTravelDetailsTask();
        task.execute();

        renderTravelDetails();
    }

     private void renderTravelDetails() {
        Context context = getContext();
        View container = rootView.findViewById(R.id.travel_detail_container);

        // Returning early also covers the second render from onPostExecute, which can arrive after
        // the fragment has lost its context.
        if(context == null || container == null || !(container instanceof LinearLayout)) {
            return;
        }
        LinearLayout travelContainer = (LinearLayout) container;
        // Clearing first means the second render replaces the cells of the first instead of
        // appending duplicates.
        travelContainer.removeAllViews();
        DataRecord currentUser = SessionStore.getCurrentUser(context);

        // Rows are filtered to non-deleted entries whose registrantid matches the current user's
        // id. The "+0" makes SQL compare sortorder as a number: values "10" and "9" sort 10 then
        // 9, not by text. Ties are ordered by name A to Z.
        List<DataRecord> records =
                DatabaseHelper.queryRowsOrdered("traveldetails",
                "isdeleted = '0' AND registrantid",
                currentUser.getText("id"),
                "sortorder +0 DESC, name ASC");

        // Exactly one of the empty panel and the list view is visible. The else branch matters
        // when a refetch turns an empty table into a filled one.
        if (records.size() == 0) {
            rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view).setVisibility(View.GONE);
            ViewUtils3.setLocalizedText(rootView, R.id.no_items,
                    "traveldetails_label_no_traveldetails");
        } else {
            rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
            rootView.findViewById(R.id.view).setVisibility(View.VISIBLE);
        }

        for (int i=0; i < records.size(); i++) {
            DataRecord record = records.get(i);
            View cellRootView;
            // Only the first cell gets top padding; every cell gets 40 at the bottom. With three
            // rows the paddings (top, bottom) are 40/40, 0/40, 0/40, so cells are spaced 40 apart.
            int topMarginCorrection = 0;

            if (i==0) {
                topMarginCorrection = 40;
            }

            // traveltype picks the cell layout. "hotel" and "flight" get their own layouts, and
            // any other value falls through to the information cell.
            if (record.getText("traveltype").equals("hotel")) {
                cellRootView = LayoutInflater.from(context).inflate(R.layout.cell_travel_details_hotel, null);

                ((ImageView)cellRootView.findViewById(R.id.hotel_icon)).setImageDrawable(ViewUtils.tintDrawableMultiply(context, R.drawable.icon_travel_hotel, LocalizationUtil.getEventInt("buttonBackgroundColor")));
                ViewUtils.setLabelOrHide(R.id.title, record.getTextOrDefault("name", "-"), cellRootView);
                ViewUtils.setLabelOrHide(R.id.cell_1_title, LocalizationUtil.getStringFromDb("traveldetails_label_checkindate"), cellRootView);
                ViewUtils.setLabelOrHide(R.id.cell_2_title, LocalizationUtil.getStringFromDb("traveldetails_label_checkoutdate"), cellRootView);
                // Check-in reads checkinfromdatetime and check-out reads checkouttodatetime, both
                // through the default formatter.
                ViewUtils.setLabelOrHide(R.id.cell_1_text, TimeFormatter.formatDefaultString(context, record.getText("checkinfromdatetime")), cellRootView);
                ViewUtils.setLabelOrHide(R.id.cell_2_text, TimeFormatter.formatDefaultString(context, record.getText("checkouttodatetime")), cellRootView);

                cellRootView.setPadding(0, topMarginCorrection, 0, 40);

                travelContainer.addView(cellRootView);
            } else if (record.getText("traveltype").equals("flight")) {
                cellRootView = LayoutInflater.from(context).inflate(R.layout.cell_travel_details_plane, null);

                // Only "inbound" gets the arrival icon; every other flighttype, including an empty
                // one, gets the departure icon. The same split picks arrival or departure time
                // below.
                if (record.getText("flighttype").equals("inbound")) {
                    ((ImageView)cellRootView.findViewById(R.id.flight_icon)).setImageDrawable(ViewUtils.tintDrawableMultiply(context, R.drawable.icon_travel_arrive, LocalizationUtil.getEventInt("buttonBackgroundColor")));
                } else {
                    ((ImageView)cellRootView.findViewById(R.id.flight_icon)).setImageDrawable(ViewUtils.tintDrawableMultiply(context, R.drawable.icon_travel_leave, LocalizationUtil.getEventInt("buttonBackgroundColor")));
                }

                // Builds a title such as "AMS to JFK", with the localized word between the two
                // places and "-" standing in for a missing origin or destination.
                ViewUtils.setLabelOrHide(R.id.title, record.getTextOrDefault("flightorigin", "-")
                        + " " + (LocalizationUtil.getStringFromDb("traveldetails_label_to")) + " "
                        + record.getTextOrDefault("flightdestination", "-"), cellRootView);
                if (record.getText("flighttype").equals("inbound")) {
                    ViewUtils.setLabelOrHide(R.id.subtitle, TimeFormatter.formatDefaultString(context, record.getText("arrivaldatetime")), cellRootView);

                } else {
                    ViewUtils.setLabelOrHide(R.id.subtitle, TimeFormatter.formatDefaultString(context, record.getText("departuredatetime")), cellRootView);
                }
                ViewUtils.setLabelOrHide(R.id.cell_1_title, LocalizationUtil.getStringFromDb("traveldetails_label_time"), cellRootView);
                ViewUtils.setLabelOrHide(R.id.cell_2_title, LocalizationUtil.getStringFromDb("traveldetails_label_airline"), cellRootView);
                ViewUtils.setLabelOrHide(R.id.cell_3_title, LocalizationUtil.getStringFromDb("traveldetails_label_flightnumber"), cellRootView);

                // The time cell formats the same field as the subtitle, but through
                // formatDateString instead of formatDefaultString.
                String time = record.getText("flighttype").equals(
                        "inbound") ?
                        TimeFormatter.formatDateString(context,
                                record.getText("arrivaldatetime")):
                        TimeFormatter.formatDateString(context,
                                record.getText("departuredatetime"));
                // An empty formatted time becomes "-", the same placeholder used for a missing
                // airline or flight number.
                if (time.equals("")) time = "-";
                ViewUtils.setLabelOrHide(R.id.cell_1_text, time, cellRootView);
                ViewUtils.setLabelOrHide(R.id.cell_2_text, record.getTextOrDefault("airline", "-"), cellRootView);
                ViewUtils.setLabelOrHide(R.id.cell_3_text, record.getTextOrDefault("flightnumber", "-"), cellRootView);

                cellRootView.setPadding(0, topMarginCorrection, 0, 40);

                travelContainer.addView(cellRootView);
            } else {
                // The information cell shows only the description and an icon, so any unknown
                // traveltype still produces a visible entry.
                cellRootView = LayoutInflater.from(context).inflate(R.layout.cell_travel_details_information, null);

                ViewUtils.setLabelOrHide(R.id.information_text, record.getText("description"), cellRootView);
                ((ImageView)cellRootView.findViewById(R.id.information_icon)).setImageDrawable(ViewUtils.tintDrawableMultiply(context, R.drawable.icon_travel_info, LocalizationUtil.getEventInt("buttonBackgroundColor")));

                cellRootView.setPadding(0, topMarginCorrection, 0, 40);

                travelContainer.addView(cellRootView);
            }
        }
    }

    /**
     * The result is null on success or without a context, the server's "error" text for a non-200
     * status, or a fixed message on any exception. onPostExecute re-renders whatever the result.
     */
    private class FetchTravelDetailsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // The fragment may already be detached when this runs off the main thread. In that
            // case no request is made and null is returned.
            Context context = getContext();
            String result = null;

            if (context != null) {
                DataRecord currentUser = SessionStore.getCurrentUser(context);
                List<NameValuePair> requestParams = new ArrayList<>();
                requestParams.add(new BasicNameValuePair("registrantid",
                        currentUser.getText("id")));
                requestParams.add(new BasicNameValuePair("eventid",
                        EventManager.getInstance().getEventId()));
                // The request is sent with the registrant id and the current event id as
                // name/value pairs.
                String response = ApiClient.requestWithContext(
                        "traveldetail/get", requestParams, context);
                try {
                    // 1. Read response
                    JSONObject responseJSON = new JSONObject(response);
                    if(responseJSON.getString("status").equals("200")) {
                        // 2. Save and read JSON data
                        JSONArray jsonArray = responseJSON.getJSONArray("data");
                        // Rows are saved into the table that renderTravelDetails queries, which is
                        // how the fetched data reaches the screen.
                        JsonSyncParser.saveArray("traveldetails", jsonArray);
                    } else {
                        // Something went wrong
                        result = responseJSON.getString("error");
                    }
                } catch (Exception e) {
                    // This catches any failure from parsing the response or reading a missing key,
                    // so the task still finishes and the list is redrawn.
                    e.printStackTrace();
                    result = "Something went wrong";
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so rebuilding the views here is allowed.
            super.onPostExecute(result);

            // Refresh Fragment UI and lists
            renderTravelDetails();
        }
    }

}
