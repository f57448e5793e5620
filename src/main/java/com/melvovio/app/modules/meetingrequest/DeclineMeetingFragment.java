/*
 * Lets the signed-in attendee decline a meeting with an optional comment. setupViews localizes the
 * screen and builds an intro line from the name of the meeting's owner, looked up in the persprog
 * and attendees tables. Pressing decline shows the loading dialog and sends the decline with the
 * comment. On success the local persprog row is marked declined, the event is tracked and the host
 * activity finishes. On error the message is shown in a dialog.
 */
package com.melvovio.app.modules.meetingrequest;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.meetings.MeetingRequests;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

public class DeclineMeetingFragment extends BaseFragment {

	/**
	 * The meeting's session id, read from the "id" argument in onViewCreated before any click. It
	 * is used in both table lookups, the status update and the decline call.
	 */
	String meetingId;

	private View.OnClickListener declineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadingDialog.show();

			MeetingRequests.MeetingCallback meetingCallback = new MeetingRequests.MeetingCallback() {
				@Override
				public void onSuccess() {
					ContentValues cv = new ContentValues();
					cv.put("meetingstatus", "declined");
					// Only the row pairing this session with the signed-in attendee changes, so
					// other attendees' rows keep their status.
					DatabaseHelper.updateWhere("persprog", cv, "sessionid = " + meetingId + " AND attendeeid = " + SessionStore.getAttendeeId(getContext()));

					EventTracker.trackEvent("declinemeeting", "session", meetingId);

					if(loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					getHostActivity().finish();
				}

				@Override
				public void onError(String errorMessage) {
					if(loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					DialogHelper.showMessageDialog(getHostActivity(), false, "", errorMessage);
				}
			};

			// false marks the response as a decline. The comment is sent as typed and may be
			// empty.
			MeetingRequests.respondToMeeting(getHostActivity(), meetingCallback, meetingId, false, ((EditText) getContentView().findViewById(R.id.edComment)).getText().toString());
		}
	};

	private void setupViews() {
		ViewUtils3.setHintById(rootView, R.id.edComment, "meetingrequest_placeholder_add_comment");

		TextView button = (TextView) rootView.findViewById(R.id.decline);
		button.setOnClickListener(declineListener);
		ViewUtils3.setLocalizedText(button, "inbox_action_decline");

		// Intro line naming the meeting owner
		TextView introduction = (TextView) rootView.findViewById(R.id.declinemeetingintro);
		// The owner is the persprog row for this session whose meetingrole is 'owner'. Its
		// attendeeid is then looked up in attendees.
		String attendeeid = DatabaseHelper.getFirstRow("persprog", "meetingrole = 'owner' AND sessionid", meetingId).getText("attendeeid");
		DataRecord inviterRecord = DatabaseHelper.getFirstRow("attendees", "id", attendeeid);

		// The two name parts are joined by one space only when both are non-blank. For example,
		// "X" and "Y" give "X Y", and "X" with a blank name gives "X". When both are blank the
		// intro is hidden.
		StringBuilder printedName = new StringBuilder();
		String firstname = inviterRecord.getTextOrDefault("firstname", "");
		String lastname = inviterRecord.getTextOrDefault("name", "");
		if (!StringUtil.isNullOrBlank(firstname)) {
			printedName.append(firstname);
		}
		if (!StringUtil.isNullOrBlank(lastname)) {
			if (!StringUtil.isNullOrBlank(printedName.toString())) {
				printedName.append(" ");
			}
			printedName.append(lastname);
		}
		if (StringUtil.isNullOrBlank(printedName.toString())) {
			introduction.setVisibility(View.GONE);
		} else {
			// The localized template takes the joined name as its format argument.
			introduction.setText(String.format(LocalizationUtil.getStringFromDb("meetingrequest_label_why_decline_android"), printedName.toString()));
		}

		ViewUtils3.setLocalizedText(button, "inbox_action_decline");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the kept rootView is reused, it is first removed from its old parent so it can be
		// returned again.
		if (DeviceUtils.isNotInViewGroup(rootView)) {
			rootView = inflater.inflate(R.layout.declinemeeting, container, false);
		} else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		meetingId = getArgs().getString("id");

		setupViews();

		Tracker.trackScreen(this, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
