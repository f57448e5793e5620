/*
 * Handles the date picked for the start or end of a meeting request. It writes the year, month and
 * day into the matching fragment calendar, then opens a time picker set to that calendar's hour
 * and minute.
 */
package com.melvovio.app.modules.meetingrequest;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.Calendar;

class AddMeetingRequestDateListener implements DatePickerDialog.OnDateSetListener {
	/**
	 * Must be R.id.start or R.id.end. It picks the fragment calendar to edit, and the time
	 * listener reads it again.
	 */
	final int viewId;
	final AddMeetingRequestFragment fragment;

	AddMeetingRequestDateListener(AddMeetingRequestFragment fragment, int viewId) {
		this.fragment = fragment;
		this.viewId = viewId;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar cal = null;
		if (viewId == R.id.start) {
			cal = fragment.startCalendar;
		}

		if (viewId == com.melvovio.mkusapp300000470.R.id.end) {
			cal = fragment.endCalendar;
		}

		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		if (viewId == R.id.start) {
			fragment.startCalendar = cal;
		}

		if (viewId == com.melvovio.mkusapp300000470.R.id.end) {
			fragment.endCalendar = cal;
		}

		// The time listener keeps a reference to this object so it edits the same calendar.
		DialogHelper.showTimePicker(fragment.getContext(), new AddMeetingRequestTimeListener(this), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}
}
