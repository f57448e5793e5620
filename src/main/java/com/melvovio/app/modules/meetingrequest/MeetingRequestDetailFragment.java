package com.melvovio.app.modules.meetingrequest;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.melvovio.app.modules.meetings.MeetingDetailFragment;
import com.melvovio.app.modules.meetings.MeetingRequests;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

/**
 * A meeting request as its invitee sees it: the meeting's detail and, while the user's answer is
 * awaited, accept and decline. Accepting sends meeting/confirm and marks the user's "persprog" row
 * confirmed, which puts the meeting in the agenda; declining opens the decline screen, which asks
 * for a reason.
 */
public class MeetingRequestDetailFragment extends MeetingDetailFragment {

	@Override
	protected void showMeeting() {
		super.showMeeting();
		DataRecord participation = getOwnParticipation();
		boolean awaiting = "awaiting response".equalsIgnoreCase(participation.getText("meetingstatus"))
				&& !"owner".equalsIgnoreCase(participation.getText("meetingrole"));
		rootView.findViewById(R.id.respond).setVisibility(awaiting ? View.VISIBLE : View.GONE);

		Button accept = (Button) rootView.findViewById(R.id.accept);
		accept.setText(LocalizationUtil.getStringFromDb("inbox_action_accept"));
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});
		Button decline = (Button) rootView.findViewById(R.id.decline);
		decline.setText(LocalizationUtil.getStringFromDb("inbox_action_decline"));
		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("id", meetingId);
				Navigator.openActivity(getActivity(), intent, Navigator.DECLINE_MEETING,
						DatabaseHelper.getFirstRow("meetings", "id", meetingId).getText("name"));
			}
		});
	}

	private void accept() {
		if (loadingDialog != null) {
			loadingDialog.show();
		}
		MeetingRequests.respondToMeeting(getActivity(), new MeetingRequests.MeetingCallback() {
			@Override
			public void onSuccess() {
				ContentValues values = new ContentValues();
				values.put("meetingstatus", "confirmed");
				DatabaseHelper.updateWhereArgs("persprog", values, "sessionid = ? AND attendeeid = ?",
						new String[]{meetingId, String.valueOf(SessionStore.getAttendeeId(getContext()))});
				EventTracker.trackEvent("acceptmeeting", "session", meetingId);
				dismissLoading();
				if (isAdded()) {
					showMeeting();
				}
			}

			@Override
			public void onError(String errorMessage) {
				dismissLoading();
				DialogHelper.showMessageDialog(getActivity(), false, "", errorMessage);
			}
		}, meetingId, true);
	}

	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
