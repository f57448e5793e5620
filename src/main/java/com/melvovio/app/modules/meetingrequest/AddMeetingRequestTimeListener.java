/*
 * Finishes the date-then-time choice begun by AddMeetingRequestDateListener. It uses that
 * listener's view id and fragment to set hour and minute on the same start or end calendar. It
 * then rewrites the matching label as the formatted date-time followed by the event's time zone
 * label.
 */
package com.melvovio.app.modules.meetingrequest;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.DateUtils2;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.Calendar;

class AddMeetingRequestTimeListener implements TimePickerDialog.OnTimeSetListener {
	/**
	 * A new time listener is created for each date picked.
	 */
	final AddMeetingRequestDateListener dateListener;

	AddMeetingRequestTimeListener(AddMeetingRequestDateListener dateListener) {
		this.dateListener = dateListener;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Calendar cal = null;
		if (dateListener.viewId == R.id.start) {
			cal = dateListener.fragment.startCalendar;
		}
		if (dateListener.viewId == com.melvovio.mkusapp300000470.R.id.end) {
			cal = dateListener.fragment.endCalendar;
		}

		// Only the hour and minute change. Seconds and milliseconds stay as they were when the
		// calendar was created, so those seconds appear in the submitted "ss" field.
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);

		if (dateListener.viewId == R.id.start) {
			dateListener.fragment.startCalendar = cal;
		}

		if (dateListener.viewId == com.melvovio.mkusapp300000470.R.id.end) {
			dateListener.fragment.endCalendar = cal;
		}

		if (dateListener.viewId == R.id.start) {
			dateListener.fragment.startTimeView.setText(StringUtil.joinWithSpace(new String[]{
					TimeFormatter.formatDateTime(dateListener.fragment.getHostActivity(), cal.getTime()),
					DateUtils2.getTimeZoneLabel(dateListener.fragment.eventId)}));
		}
		if (dateListener.viewId == com.melvovio.mkusapp300000470.R.id.end) {
			dateListener.fragment.endTimeView.setText(StringUtil.joinWithSpace(new String[]{
					TimeFormatter.formatDateTime(dateListener.fragment.getHostActivity(), cal.getTime()),
					DateUtils2.getTimeZoneLabel(dateListener.fragment.eventId)}));
		}
	}
}
