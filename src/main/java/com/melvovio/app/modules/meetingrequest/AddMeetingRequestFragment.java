/*
 * Builds and submits a meeting request for an event from a title, a message, a location, a start
 * and end date-time and a comma-separated list of invitee ids. Tapping the start or end row opens
 * a date picker and then a time picker through the two listener classes. Those listeners change
 * startCalendar and endCalendar in place and refresh the matching time label, so the two calendars
 * are state shared with them. Tapping the invitees row opens a selection screen, and its result
 * replaces the invitee list and the count shown. The submit menu item checks the form, shows a
 * blocking progress dialog and sends the request. The callback later re-enables the item, closes
 * the dialog and syncs the agenda.
 */
package com.melvovio.app.modules.meetingrequest;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.meetings.MeetingRequests;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rx.schedulers.Schedulers;

import rx.functions.Action1;

public class AddMeetingRequestFragment extends BaseFragment implements View.OnClickListener {
   	/**
   	 * Created on each submit and dismissed by the callback or the sync subscriber. Every dismissal
   	 * checks isShowing first, so repeated dismissals are harmless.
   	 */
   	private ProgressDialog progressDialog;

    /**
     * Both start at the moment the fragment is constructed. submitRequest formats them with
     * dateFormat.
     */
    Calendar startCalendar = Calendar.getInstance();
    Calendar endCalendar = Calendar.getInstance();

	TextView startTimeView, endTimeView;
	private MenuItem submitMenuItem;
	private EditText titleEdit;
	private EditText messageEdit;
	private EditText locationEdit;
	private TextView inviteesCountView;
	/**
	 * Comma-separated attendee ids. Empty means no invitee, which blocks submission.
	 */
	private String invitees = "";
	/**
	 * Read from the "eventid" argument. It is passed to createMeeting and the invitee screen, and
	 * it picks the time zone label.
	 */
	String eventId;
	/**
	 * Uses the English locale and the default time zone. Its output is the start and end text sent
	 * to createMeeting.
	 */
	private SimpleDateFormat dateFormat;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setOptionsMenuEnabled(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across view recreation; viewReused then tells onViewCreated to skip
		// setting the form up a second time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_add_meeting_request, container, false);
		} else {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
			viewReused = true;
		}
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 18987 is the id given to the submit item in onCreateOptionsMenu.
		if (item.getItemId() == 18987) {
			submitRequest();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Tracker.trackScreen(this, Tracker.buildScreenName("95", "detail", null));
		// The screen is tracked before this check, so a reused view is still tracked. Its fields,
		// texts and listeners are kept from the first setup.
		if (viewReused) {
			return;
		}

		eventId = getArgs().getString("eventid");
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		titleEdit = (EditText) this.getContentView().findViewById(com.melvovio.mkusapp300000470.R.id.title);
		messageEdit = (EditText) this.getContentView().findViewById(R.id.message);
		locationEdit = (EditText) this.getContentView().findViewById(R.id.location);
		startTimeView = (TextView) this.getContentView().findViewById(R.id.starttime);
		endTimeView = (TextView) this.getContentView().findViewById(R.id.endtime);
		inviteesCountView = (TextView) this.getContentView().findViewById(R.id.inviteescount);

		// An attendeeid argument preselects one invitee, so the count starts at 1. Without it the
		// invitee list stays empty and the count label is left as the layout has it.
		String attendeeid = getArgs().getString("attendeeid");
		if (attendeeid != null) {
			invitees = attendeeid;
			inviteesCountView.setText("1");
		}

		ViewUtils3.setLocalizedText(titleEdit, "meetingrequest_label_title");
		ViewUtils3.setLocalizedText(messageEdit, "meetingrequest_label_message");
		ViewUtils3.setLocalizedText(locationEdit, "meetingrequest_label_location");
		ViewUtils3.setTextById(rootView, R.id.starttxt, "meetingrequest_label_starts");
		ViewUtils3.setTextById(rootView, R.id.endtxt, "meetingrequest_label_ends");
		ViewUtils3.setTextById(rootView, R.id.invitieestxt, "meetingrequest_label_invitees");

		getContentView().findViewById(R.id.start).setOnClickListener(this);
		getContentView().findViewById(com.melvovio.mkusapp300000470.R.id.end).setOnClickListener(this);
		getContentView().findViewById(R.id.invitees).setOnClickListener(this);

		getContentView().findViewById(R.id.start).setBackgroundDrawable(ViewUtils.transparentDrawable());
		getContentView().findViewById(com.melvovio.mkusapp300000470.R.id.end).setBackgroundDrawable(ViewUtils.transparentDrawable());
		getContentView().findViewById(R.id.invitees).setBackgroundDrawable(ViewUtils.transparentDrawable());

		// Both labels start with the current date-time and the event's time zone label, close to
		// the calendars' default values.
		this.startTimeView.setText(StringUtil.joinWithSpace(new String[]{TimeFormatter.formatDateTime(getHostActivity(), new Date()), DateUtils2.getTimeZoneLabel(eventId)}));
		this.endTimeView.setText(StringUtil.joinWithSpace(new String[]{TimeFormatter.formatDateTime(getHostActivity(), new Date()), DateUtils2.getTimeZoneLabel(eventId)}));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// SHOW_AS_ACTION_ALWAYS keeps the item in the action bar.
		this.submitMenuItem = menu.add(0, 18987, 0, LocalizationUtil.getStringFromDb("meetingrequest_action_add"));
		this.submitMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	private void submitRequest() {
		// Disabled so a second tap can't resubmit. Each early return below re-enables it, and so
		// do both callbacks.
		submitMenuItem.setEnabled(false);
		// Title, location and at least one invitee are required. The message may be empty.
		if (titleEdit.getText().length() == 0 || invitees.length() == 0 || locationEdit.getText().length() == 0) {
			submitMenuItem.setEnabled(true);
			Toast.makeText(getHostActivity(), LocalizationUtil.getStringFromDb("meetingrequest_alert_message_complete_form"), Toast.LENGTH_SHORT).show();
			return;
		}
		// An end equal to the start passes. For example, a start of 10:00 and an end of 09:30 on
		// the same day is rejected.
		if(endCalendar.getTimeInMillis() < startCalendar.getTimeInMillis()){
			submitMenuItem.setEnabled(true);
			Toast.makeText(getContext(), LocalizationUtil.getStringFromDb("meetingrequest_error_endtime_greater_than_starttime"), Toast.LENGTH_SHORT).show();
			return;
		}

		// Not cancelable, so the user can't dismiss it before the callback or the sync closes it.
		progressDialog = new ProgressDialog(getHostActivity());
		progressDialog.setMessage(LocalizationUtil.getStringFromDb("general_alert_message_loading"));
		progressDialog.setCancelable(false);
		progressDialog.show();

		MeetingRequests.createMeeting(getHostActivity(),meetingCallback, eventId, titleEdit.getText().toString(),
				messageEdit.getText().toString(), dateFormat.format(startCalendar.getTime()), dateFormat.format(endCalendar.getTime()), locationEdit.getText().toString().trim(), invitees);

		// The refresh result is set right after createMeeting is called, without waiting for the
		// callback.
		finishWithResult(true);
	}


	/**
	 * Both paths re-enable the submit item and close the progress dialog. On success the agenda is
	 * then synced.
	 */
	private MeetingRequests.MeetingCallback meetingCallback = new MeetingRequests.MeetingCallback() {

		@Override
		public void onSuccess() {
			submitMenuItem.setEnabled(true);
			Toast.makeText(TCApplication.getInstance().getApplicationContext(),
					LocalizationUtil.getStringFromDb("meetingrequest_alert_message_request_send"),Toast.LENGTH_SHORT).show();

			// The sync runs on the io scheduler and its results are handled on the main thread.
			new AgendaManager(getHostActivity())
					.syncMeetingsAsync(getHostActivity())
					.subscribeOn(Schedulers.io())
					.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).
					doOnNext((Action1<Object>) aVoid -> {
						if(progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}).subscribe(syncResultMessage -> {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				String message = (String) syncResultMessage;

				if (!StringUtil.isNullOrBlank(message)) {
					if(message.equalsIgnoreCase("complete")){
						ComponentActivity activity = getHostActivity();
						if(activity != null){
							activity.onBackPressed();
						}
					} else{
						DialogHelper.showMessageDialog(getHostActivity(), false, "", message);
					}
				}
			});


			// This runs as soon as the subscription is made, not after the sync finishes.
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onError(String errorMessage) {
			submitMenuItem.setEnabled(true);
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			DialogHelper.showMessageDialog(getHostActivity(), false, "", errorMessage);
		}
	};

	/**
	 * Sends the current selection and the event id. Request code 17887 is matched in
	 * onActivityResult.
	 */
	private void openInvitees() {
		Intent intent = new Intent();
		intent.putExtra("invitees", invitees);
		intent.putExtra("eventid", eventId);
		Navigator.openForResult(getHostActivity(), intent, Navigator.INVITEE_SELECTION, LocalizationUtil.getStringFromDb("meetingrequest_label_invitees"), 17887);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 17887) {
			if (resultCode == Activity.RESULT_OK) {
				this.invitees = data.getStringExtra("invitees");
				// The count is the number of comma-separated parts: "12,40,7" gives 3, and an
				// empty string gives 0.
				inviteesCountView.setText("" + TextUtils.split(invitees, ",").length);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The dialog opens on the date of the calendar matching the tapped row. The date listener goes
	 * on to the time picker.
	 */
	private void showDatePicker(int id) {
        Calendar calToUse = null;

        if (id == R.id.start) {
            calToUse = startCalendar;
        }

        if (id == com.melvovio.mkusapp300000470.R.id.end) {
            calToUse = endCalendar;
        }

        DatePickerDialog dpd = new DatePickerDialog(getHostActivity(), new AddMeetingRequestDateListener(this, id),
                calToUse.get(Calendar.YEAR),
                calToUse.get(Calendar.MONTH),
                calToUse.get(Calendar.DAY_OF_MONTH));

        dpd.show();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.start:
			case com.melvovio.mkusapp300000470.R.id.end:

				// Hides the soft keyboard that the text fields may have left open before the
				// picker appears.
				InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				showDatePicker(v.getId());
				break;
			case R.id.invitees:
				openInvitees();
				break;
		}
	}

	/**
	 * Stores the refresh flag under result code 6989 on the host activity, then passes the same
	 * intent and code to launchActivity.
	 */
	private void finishWithResult(boolean refresh) {
		Intent intent = new Intent();
		intent.putExtra("AGENDA_KEY_REFRESH_DATA", refresh);
		getHostActivity().setResult(6989, intent);
		launchActivity(6989, intent);
	}

}
