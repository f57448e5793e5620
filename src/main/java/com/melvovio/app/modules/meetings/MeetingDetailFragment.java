package com.melvovio.app.modules.meetings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

/**
 * Detail of one meeting (the "id" argument) from the local "meetings" table, as meeting/get
 * stores it: its name, day and times, location, description and the user's answer ("persprog"
 * row of the user's attendee id), with a row that lists the participants.
 */
public class MeetingDetailFragment extends BaseFragment {

	protected String meetingId;

	/**
	 * The label of a participant's answer: "awaiting response", "confirmed" or "declined".
	 */
	public static String statusLabel(String meetingStatus) {
		if ("confirmed".equalsIgnoreCase(meetingStatus)) {
			return LocalizationUtil.getStringFromDb("meetingrequest_label_confirmed");
		}
		if ("declined".equalsIgnoreCase(meetingStatus)) {
			return LocalizationUtil.getStringFromDb("meetingrequest_label_declined");
		}
		return LocalizationUtil.getStringFromDb("meetingrequest_label_awaiting_response");
	}

	/**
	 * The day and times of a meeting row, e.g. "12/05/2024 14:00 - 15:00" and the event's time zone.
	 */
	public static String timeLabel(BaseFragment fragment, DataRecord meeting) {
		String day = meeting.hasValue("startdate")
				? TimeFormatter.reformatDate(fragment.getContext(), meeting.getText("startdate"), "yyyy-MM-dd") : "";
		return StringUtil.joinWithSpace(day,
				TimeFormatter.formatTimeString(fragment.getContext(), meeting.getTextOrDefault("starttime", "").replace("h", ":"), "HH:mm"),
				"-",
				TimeFormatter.formatTimeString(fragment.getContext(), meeting.getTextOrDefault("endtime", "").replace("h", ":"), "HH:mm"),
				DateUtils2.getTimeZoneLabel(meeting.getText("eventid")));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		meetingId = getArguments() == null ? null : getArguments().getString("id");
		Tracker.trackScreen(this, Tracker.buildScreenName("95", "detail", meetingId));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_meeting_detail, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		showMeeting();
	}

	/**
	 * The user's "persprog" row of this meeting (meetingstatus, meetingrole), empty when the user
	 * is no participant.
	 */
	protected DataRecord getOwnParticipation() {
		return DatabaseHelper.getFirstRowArgs("persprog", "sessionid = ? AND attendeeid = ?",
				new String[]{String.valueOf(meetingId), String.valueOf(SessionStore.getAttendeeId(getContext()))});
	}

	protected void showMeeting() {
		DataRecord meeting = DatabaseHelper.getFirstRow("meetings", "id", meetingId);
		setText(R.id.title, meeting.getText("name"));
		setText(R.id.time, timeLabel(this, meeting));
		setText(R.id.location, meeting.getText("location"));
		setText(R.id.description, meeting.hasValue("description") ? Html.fromHtml(meeting.getText("description")).toString() : null);

		DataRecord participation = getOwnParticipation();
		setText(R.id.status, participation.hasValue("meetingstatus") ? statusLabel(participation.getText("meetingstatus")) : null);

		int count = DatabaseHelper.countQueryArgs("persprog", "sessionid = ?", new String[]{String.valueOf(meetingId)});
		TextView participants = (TextView) rootView.findViewById(R.id.participants);
		participants.setText(LocalizationUtil.getStringFromDb("meetingrequest_label_invitees") + " (" + count + ")");
		participants.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("id", meetingId);
				Navigator.openActivity(getActivity(), intent, Navigator.meetingAttendeeListClassName,
						LocalizationUtil.getStringFromDb("meetingrequest_label_invitees"));
			}
		});
	}

	protected void setText(int viewId, String text) {
		TextView view = (TextView) rootView.findViewById(viewId);
		view.setText(text);
		view.setVisibility(StringUtil.isNullOrBlank(text) ? View.GONE : View.VISIBLE);
	}
}
