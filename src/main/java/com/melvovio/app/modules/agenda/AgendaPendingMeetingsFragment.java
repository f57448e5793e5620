/*
 * Shows, as a RecyclerView list, the current attendee's meetings for the current event whose
 * status is 'awaiting response'. onCreateView inflates the layout, reads the event and attendee
 * ids and styles the empty-state views, then calls loadMeetings. loadMeetings runs one SQL query
 * through queryMeetings, which wraps each row in a DataRecord and fills a blank "date" from
 * "startdate". A non-empty result gets a new MeetingsAdapter, while an empty one closes the
 * fragment. onResume reloads, so the ids must already be set by onCreateView before any load runs.
 */
package com.melvovio.app.modules.agenda;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgendaPendingMeetingsFragment extends BaseFragment {

    private View rootView2;
    /**
     * Read once in onCreateView and bound as query arguments through String.valueOf, so a null id
     * is sent as the text "null" and matches no rows.
     */
    private String eventId;
    private String attendeeId;
    private RecyclerView recyclerView;
    private ImageView emptyImageView;
    private TextView oopsTextView;
    private TextView noContentTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView2 = inflater.inflate(R.layout.fragment_pending_meetings, container, false);
        eventId = EventManager.getInstance().getEventId();
        attendeeId = SessionStore.getAttendeeId(getHostContext());

        initViews(rootView2);

        // onResume runs after this and loads again, so the first display runs the query twice,
        // each time with a new adapter.
        loadMeetings();

        return rootView2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tracker.trackScreen(this, Tracker.buildParams("95", "detail", null));
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so rows whose status is no longer 'awaiting response' drop out;
        // if none remain, loadMeetings closes the fragment.
        loadMeetings();

        super.onResume();
    }

    private void initViews(View v) {
        recyclerView = v.findViewById(R.id.recycle_view_pending_meetings);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(getHostContext());
        recyclerView.setLayoutManager(layoutManager1);

        emptyImageView = v.findViewById(R.id.image_view_empty_content);
        // The empty-state icon is tinted with the event's button background color, and the two
        // labels below use the event text color and localized strings.
        Drawable emptyStateIcon = ViewUtils.tintDrawableMultiply(getHostContext(), R.drawable.empty_state_no_content, LocalizationUtil.getEventInt("buttonBackgroundColor"));
        emptyImageView.setImageDrawable(emptyStateIcon);

        oopsTextView = v.findViewById(R.id.text_view_oops);
        noContentTextView = v.findViewById(R.id.text_view_no_content_available);
        ViewUtils.applyFont(oopsTextView);
        ViewUtils.applyFont(noContentTextView);
        ViewUtils.setTextViewColor(R.id.text_view_oops, LocalizationUtil.getEventInt("textcolor"), v);
        ViewUtils.setTextViewColor(R.id.text_view_no_content_available, LocalizationUtil.getEventInt("textcolor"), v);

        noContentTextView.setText(LocalizationUtil.getStringFromDb("empty_label_nothing_found"));
        oopsTextView.setText(LocalizationUtil.getStringFromDb("empty_label_oops"));
    }

    /**
     * Inner, not static, so binding can call the fragment's getHostContext(). It has one view
     * type, and each DataRecord fills one row.
     */
    class MeetingsAdapter extends RecyclerView.Adapter<MeetingsAdapter.MeetingViewHolder> {
        private List<DataRecord> meetings = new ArrayList<>();

        public MeetingsAdapter(List<DataRecord> meetings) {
            // The field's initial empty list is replaced by the caller's list, which is kept as
            // given; getItemCount and binding read it directly.
            this.meetings = meetings;
        }

        @Override
        public MeetingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.agenda_recycle_view, parent, false);
            MeetingViewHolder holder = new MeetingViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final MeetingViewHolder holder, final int position) {

            final DataRecord meeting = meetings.get(position);

            holder.nameText.setText(LocalizationUtil.getStringFromDb("meeting_label_meeting") + ": " + meeting.getText("name"));
            // Builds a half-transparent navbar color. For example, 0xFF1A2B3C gives hex
            // "ff1a2b3c", substring(2) drops the alpha "ff", and the "#80" prefix makes
            // "#801a2b3c". This assumes the hex text has eight digits, which means the alpha byte
            // is at least 0x10.
            holder.sessionLayout.setBackgroundColor(Color.parseColor("#80" + Integer.toHexString(LocalizationUtil.getEventInt("navbarColor")).substring(2)));
            holder.sessionLayout.setAlpha(0.8f);

            String startDate = meeting.getText("startdate");
            String endDate = meeting.getText("enddate");

            Date startDateJava = null;
            Date endDateJava = null;
            String startDateNew = "";
            String endDateNew = "";
            String startTime1;
            String endTime1;

            // Same day: times only; otherwise include the dates
            if (AgendaManager.formatDate(startDate, "yyyy-MM-dd").equalsIgnoreCase(AgendaManager.formatDate(endDate, "yyyy-MM-dd"))) {
                // Stored times such as "14h30" become "14:30" before formatting with the "HH:mm"
                // pattern. A missing time is passed as an empty string.
                startTime1 = TimeFormatter.formatTimeString(getHostContext(), meeting.getTextOrDefault("starttime", "").replace("h", ":"), "HH:mm");
                endTime1 = TimeFormatter.formatTimeString(getHostContext(), meeting.getTextOrDefault("endtime", "").replace("h", ":"), "HH:mm");
                holder.dateTimeText.setText(startTime1 + " - " + endTime1);
            } else {
                // "hh" is the 12-hour field, and the pattern must match the stored
                // startdate/enddate text exactly. If parsing fails, the exception is only printed
                // and the date stays null, which is then shown as empty text.
                SimpleDateFormat dateFormatStart = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                try {
                    startDateJava = dateFormatStart.parse(startDate);
                    endDateJava = dateFormatStart.parse(endDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The date part is the short month name and day in the default locale, for example
                // "Mar 05".
                SimpleDateFormat formatter = new SimpleDateFormat("MMM dd");
                startDateNew = startDateJava != null ? formatter.format(startDateJava) : "";
                endDateNew = endDateJava != null ? formatter.format(endDateJava) : "";

                startTime1 = TimeFormatter.formatTimeString(getHostContext(), meeting.getTextOrDefault("starttime", "").replace("h", ":"), "HH:mm");
                endTime1 = TimeFormatter.formatTimeString(getHostContext(), meeting.getTextOrDefault("endtime", "").replace("h", ":"), "HH:mm");

                // For example, a meeting spanning two days shows "Mar 05 09:00 - Mar 06 17:00". If
                // parsing failed, the date part is empty and the text starts with a space.
                holder.dateTimeText.setText(startDateNew + " " + startTime1 + " - " + endDateNew + " " + endTime1);
            }

            // A "meeting" value of "0", or no value, reads the location from "locationname"; any
            // other value reads "location". Both branches set visibility, because recycled holders
            // keep the previous row's state.
            if (meeting.getTextOrDefault("meeting", "0").equals("0")) {
                if (meeting.hasValue("locationname"))
                    holder.showLocation(meeting.getTextOrDefault("locationname", ""));
                else holder.hideLocation();
            } else {
                if (meeting.hasValue("location"))
                    holder.showLocation(meeting.getText("location"));
                else holder.hideLocation();
            }

            // The query's GROUP_CONCAT returns NULL when a session has no speakers, which hides
            // the row. Only null hides it; an empty string would still show an empty speaker row.
            if (meeting.getText("speakernames") != null) {
                holder.speakerLayout.setVisibility(View.VISIBLE);
                holder.speakersText.setText(meeting.getText("speakernames"));
            } else {
                holder.speakerLayout.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The session id and the flag are the only extras the detail screen receives
                    // from this list.
                    intent.putExtra("id", meeting.getText("id"));
                    intent.putExtra("isFromAgendaMeeting", true);

                    Navigator.openWithType(getHostContext(), intent, Navigator.SESSION_DETAIL,
                            LocalizationUtil.getStringFromDb("session_title_detail"), Navigator.NavigationType.Activity, false);
                }
            });

            // measure(0, 0) uses UNSPECIFIED in both dimensions, so this is the content's natural
            // height after the texts above are set. It is taken before RecyclerView lays out the
            // row.
            holder.sessionLayout.measure(0, 0);
            int layoutHeight = holder.sessionLayout.getMeasuredHeight();

            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(ViewUtils.tintDrawableMultiply(getHostContext(), R.drawable.icon_timeline_meeting, LocalizationUtil.getEventInt("actionImageOverlayColor")));

            // The circle marker is always hidden here, and the meeting icon is always shown in its
            // place.
            holder.circleLayout.setVisibility(View.GONE);

            holder.meetingImage.measure(0, 0);
            int meetingImageHeight = holder.meetingImage.getMeasuredHeight();
            // Side line spans the taller of the content and the icon
            if (layoutHeight > meetingImageHeight) {
                ViewGroup.LayoutParams params = holder.sideLine.getLayoutParams();
                // The side line is set to the taller of content and icon plus 30 pixels. For
                // example, content of 120 and an icon of 48 give 150.
                params.height = layoutHeight + 30;
                holder.sideLine.requestLayout();
            } else {
                ViewGroup.LayoutParams params = holder.sideLine.getLayoutParams();
                params.height = meetingImageHeight + 30;
                holder.sideLine.requestLayout();
            }

        }

        @Override
        public int getItemCount() {
            return meetings.size();
        }

        /**
         * Looks up all views once and applies fonts, text colors and icon tints when the holder is
         * created, so onBindViewHolder only sets per-row content and visibility.
         */
        class MeetingViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText;
            private TextView dateTimeText;
            private TextView locationText;
            private TextView speakersText;
            private LinearLayout sessionLayout;
            private RelativeLayout locationLayout;
            private RelativeLayout speakerLayout;

            private LinearLayout circleLayout;
            private ImageView meetingImage;
            private View sideLine;
            private ImageView speakerIcon;
            private ImageView locationIcon;

            public MeetingViewHolder(View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.tv_session_name);

                dateTimeText = itemView.findViewById(R.id.tv_session_date_and_time);
                locationText = itemView.findViewById(R.id.tv_session_location);
                speakersText = itemView.findViewById(R.id.tv_session_speakers);
                sessionLayout = itemView.findViewById(R.id.linear_agenda_session);
                locationLayout = itemView.findViewById(R.id.rel_session_location);
                speakerLayout = itemView.findViewById(R.id.rel_session_speaker);

                circleLayout = itemView.findViewById(R.id.linear_circle);
                meetingImage = itemView.findViewById(R.id.meeting_image);
                sideLine = itemView.findViewById(R.id.side_line);
                speakerIcon = itemView.findViewById(R.id.iv_session_speaker);
                locationIcon = itemView.findViewById(R.id.iv_session_location);

                ViewUtils.applyFont(nameText);
                // The meeting name uses the navbar color, while the date, location and speaker
                // texts and the two icons use the event text color.
                ViewUtils.setTextViewColor(R.id.tv_session_name, LocalizationUtil.getEventInt("navbarColor"), itemView);

                ViewUtils.applyFont(dateTimeText);
                ViewUtils.setTextViewColor(R.id.tv_session_date_and_time, LocalizationUtil.getEventInt("textcolor"), itemView);
                ViewUtils.applyFont(locationText);
                ViewUtils.setTextViewColor(R.id.tv_session_location, LocalizationUtil.getEventInt("textcolor"), itemView);
                ViewUtils.applyFont(speakersText);
                ViewUtils.setTextViewColor(R.id.tv_session_speakers, LocalizationUtil.getEventInt("textcolor"), itemView);

                Drawable speakerDrawable = ViewUtils.tintDrawableMultiply(getHostContext(), R.drawable.icon_inline_speaker, LocalizationUtil.getEventInt("textcolor"));
                speakerIcon.setImageDrawable(speakerDrawable);
                Drawable locationDrawable = ViewUtils.tintDrawableMultiply(getHostContext(), R.drawable.icon_location_agenda, LocalizationUtil.getEventInt("textcolor"));
                locationIcon.setImageDrawable(locationDrawable);
            }

            public void hideLocation() {
                locationLayout.setVisibility(View.GONE);
            }

            public void showLocation(String loc) {
                locationLayout.setVisibility(View.VISIBLE);
                locationText.setText(loc);
            }
        }
    }

    private void loadMeetings() {
        // Joins persprog to sessions for this event and attendee and keeps only status 'awaiting
        // response'; GROUP BY sessions.id leaves one row per session. Because of that filter, the
        // CASE in ORDER BY is always 0, so rows are ordered by date(startdate), then starttime,
        // then endtime. Speakers are sorted by last name and then first name, ignoring case, and
        // joined as "First Last, First Last". A missing first name gives " Last".
        String query = "SELECT DISTINCT sessions.*, sessions.starttime, sessions.endtime," +
                "(SELECT GROUP_CONCAT(IFNULL(firstname, '') || ' ' || IFNULL(name, ''), ', ') FROM (SELECT  * FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid WHERE speaker_session.sessionid = sessions.id ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE)) AS speakernames, persprog.meetingstatus FROM persprog " +
                "\n\t\t\tINNER JOIN sessions ON persprog.sessionid == sessions.id " +
                "\n\t\t\t\tWHERE sessions.eventid == ? AND persprog.attendeeid == ? AND meetingstatus=='awaiting response' " +
                "\n\t\t\t\tGROUP BY sessions.id " +
                "\n\t\t\t\tORDER BY CASE WHEN meetingstatus IS NULL THEN 1 WHEN meetingstatus = 'awaiting response' THEN 0 WHEN meetingstatus != 'awaiting response' THEN 1 END, date(startdate), starttime, endtime";

        // The two placeholders are bound in order: the event id, then the attendee id.
        List<DataRecord> meetings = queryMeetings(query, new String[]{String.valueOf(eventId), String.valueOf(attendeeId)});

        // An empty result closes this screen instead of showing the empty-state views set up in
        // initViews.
        if (meetings.size() > 0) {
            MeetingsAdapter listAdapter = new MeetingsAdapter(meetings);
            recyclerView.setAdapter(listAdapter);
        } else {
            // Nothing pending: leave this screen
            Navigator.closeFragment(this);
        }
    }

    /**
     * Reads every row of the query into DataRecords in cursor order. A null cursor gives an empty
     * list, and the cursor is closed once all rows are read.
     */
    private List<DataRecord> queryMeetings(String query, String[] args) {
        List<DataRecord> sessions = new ArrayList<>();

        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, args);

        if (cursor != null) {
            // The cursor starts before the first row, so this moveToNext both tests for an empty
            // result and positions on row one. The do-while then handles each row exactly once.
            if (cursor.moveToNext()) {
                do {
                    DataRecord record = new DataRecord(cursor);

                    String startTime1 = record.getText("starttime");

                    // Fill in a missing date from the start date
                    if(StringUtil.isNullOrBlank(record.getText("date"))){
                        // Fills "date" in day/month/year form from "startdate", which must match
                        // "yyyy-MM-dd hh:mm:ss". If parsing fails, "date" is set to an empty
                        // string and stays blank.
                        String date1 = "dd/MM/yyyy";
                        String startDate = record.getText("startdate");
                        Date startDateJava = null;

                        SimpleDateFormat dateFormatStart = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        try {
                            startDateJava = dateFormatStart.parse(startDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        SimpleDateFormat formatter1 = new SimpleDateFormat(date1);
                        String newDate = startDateJava != null ? formatter1.format(startDateJava) : "";
                        // Writes into the record's own values, so later getText("date") calls on
                        // this record return the derived text.
                        record.values.put("date", newDate);
                    }

                    sessions.add(record);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return sessions;
    }
}
