/*
 * Shows a session location on the floor plan; tapping it, or selecting it, logs an analytics event
 * and opens a dialog. The dialog lists every session in the same event that shares the tapped
 * session's location, under date headings. Drawing is left to the base addToGroup, and this class
 * only attaches the click handler afterwards. In onCreate the dialog queries the database, builds
 * a mixed list of date strings and Attendee rows, and shows the list in a RecyclerView headed by
 * the location name.
 */
package com.melvovio.app.modules.agenda.routing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SessionMarker extends BaseMarker implements View.OnClickListener {

    private String sessionId;
    private String eventId;

    public SessionMarker(BaseFragment fragment, DataRecord session, String xField, String yField, float zoom) {
        super(fragment, session, xField, yField, "name", zoom);
        sessionId = session.getText("id");
        eventId = session.getText("eventid");
        String title = session.getText("name");
    }

    @Override
    public void onClick(View view) {
        Analytics.instance.track("sessionfromfloorplan", "session", sessionId);
        try {
            // Any exception while the dialog is created or shown is logged, so a failed tap does
            // nothing instead of crashing.
            new SessionDialog(fragment.getActivity()).show();
        } catch (Exception e) {
            DebugLog.log("SessionMarker", "Error while showing the session dialog : " + e.getLocalizedMessage());
        }
    }

    @Override
    public void addToGroup(ViewGroup viewGroup, Bitmap bitmap, Matrix zoomMatrix) {
        super.addToGroup(viewGroup, bitmap, zoomMatrix);
        // If markerView is still null after the base call, no click listener is attached.
        if(markerView == null)
            return;
        markerView.setOnClickListener(this);
    }


    @Override
    public void onSelected() {
        // Selection reuses the tap path; onClick ignores its view argument, so null is fine.
        onClick(null);
    }

    private class SessionDialog extends Dialog implements AdapterView.OnItemClickListener {

        public SessionDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = getLayoutInflater().inflate(R.layout.sessionlist, null);

            //get session info
            String select = String.format("(location IN (SELECT location FROM sessions WHERE id =='%1$s') AND NULLIF(sessions.location, '') " +
                    " IS NOT NULL OR (locationid IN (SELECT locationid FROM sessions WHERE id =='%1$s')))", sessionId);

            // Each session becomes one row, with its tags joined by spaces and its speakers joined
            // as "firstname name" by commas, sorted by surname. The joined location name fills in
            // when the free-text location is empty. Rows are limited to the marker's event and
            // sorted by date, times and name.
            List<DataRecord> sessions = DatabaseHelper.rawQueryAll(
                    "SELECT sessions.*, sessions.starttime, sessions.endtime,locations.name as locationname, GROUP_CONCAT(tagsv2.tag, ' ') AS tag, " +
                    "(SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM " +
                    "speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid " +
                    "WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) " +
                    "AS speakernames FROM sessions LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session' " +
                    "LEFT OUTER  JOIN locations ON sessions.locationid=locations.id " +
                    "WHERE " + select + " AND sessions.eventid == '"+ eventId + "' GROUP BY sessions.id" +
                    " ORDER BY sessions.date, sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE"
            );

            // When no rows match, the dialog dismisses itself before any content is added.
            if (sessions.size() == 0) {
                dismiss();
                return;
            }

            // Dates are parsed as dd/MM/yyyy, and "00/00/0000" counts as no date, giving an empty
            // heading.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            List<Object> liItems = new ArrayList<>();
            String language = EmailSettings.resolveLanguage(fragment.getActivity(), EventManager.getInstance().getEventId());

            for (DataRecord session : sessions) {
                try {
                    String dateString = session.getText("date");
                    String date = "";
                    Date d;
                    if (!"00/00/0000".equalsIgnoreCase((dateString))) {
                        d = sdf.parse(dateString);
                        date = TimeFormatter.formatDateWithPattern(fragment.getActivity(), d, language);
                    }

                    // Each distinct date string is inserted once, at its first occurrence, right
                    // before the first session with that date. If the parse fails, no heading is
                    // added, but the session still is.
                    if (!liItems.contains(date)) {
                        liItems.add(date);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Times are stored with "h" as the separator, so "14h30" becomes "14:30" before it
                // is reformatted with the HH:mm pattern.
                String starttime = session.getText("starttime").replace("h", ":");
                String endtime = session.getText("endtime").replace("h", ":");

                // Attendee serves as the session row: id, title, a "start - end" time range and
                // the speaker names.
                Attendee attendee = new Attendee(
                        session.getText("id"),
                        session.getText("name"),
                        TimeFormatter.reformatDateWithPattern(fragment.getActivity(), starttime, "HH:mm", language)
                        + " - " + TimeFormatter.reformatDateWithPattern(fragment.getActivity(), endtime, "HH:mm", language),
                        session.getText("speakernames"), null
                );
                attendee.setTags(session.getTextOrDefault("tag", ""));

                liItems.add(attendee);
            }

            // The adapter gets both date strings and Attendee items in list order.
            SessionListAdapter adapter = new SessionListAdapter(liItems, fragment.getActivity());

            RecyclerView rv = (RecyclerView) view.findViewById(R.id.recycle_view_session);
            rv.setVisibility(View.VISIBLE);
            rv.setLayoutManager(new LinearLayoutManager(fragment.getActivity()));
            rv.setAdapter(adapter);

            // The ListView from the shared layout is hidden, and the RecyclerView takes its place.
            ListView lv = (ListView) view.findViewById(R.id.list);
            lv.setVisibility(View.GONE);

            ImageView close = (ImageView) view.findViewById(R.id.close);
            close.setOnClickListener(dismissListener);
            close.setContentDescription(LocalizationUtil.getStringFromDb("general_alert_button_close"));
            close.setImageDrawable(ViewUtils.tintDrawableMultiply(getContext(), R.drawable.ad_close_x, Color.BLACK));

            // The heading comes from the first row: its free-text location, or else the joined
            // location name.
            String location = StringUtil.isNullOrBlank(sessions.get(0).getText("location")) ? sessions.get(0).getText("locationname") : sessions.get(0).getText("location");

            TextView txtLocation = (TextView) view.findViewById(R.id.location);
            txtLocation.setText(location);

            RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addContentView(view, layoutparams);

        }

        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Object object = adapterView.getItemAtPosition(position);
            // Only session rows react to a click; date headings are ignored.
            if (object.getClass() == Attendee.class) {
                Attendee attendee = (Attendee) object;

                // When launcher "107" exists in the current event, the detail screen also gets
                // isFromAgenda=true.
                if (LauncherModules.hasLauncherInCurrentEvent("107")) {
                    Intent intent = new Intent();
                    intent.putExtra("id", attendee.getId());
                    intent.putExtra("isFromAgenda", true);
                    Navigator.openActivity(fragment.getActivity(), intent, Navigator.sessionDetailClassName, LocalizationUtil.getStringFromDb("session_title_detail"));
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("id", attendee.getId());
                    Navigator.openActivity(fragment.getActivity(), intent, Navigator.sessionDetailClassName, LocalizationUtil.getStringFromDb("session_title_detail"));
                }

            }
        }
    }

}
