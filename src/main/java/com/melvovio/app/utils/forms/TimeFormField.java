/*
 * Shows a labelled, non-focusable text box that opens a time picker on tap and writes the picked
 * time back as formatted text. The tap goes through DialogHelper.showTimePicker with a listener
 * that builds a Calendar from the chosen hour and minute. isValid, getJSONString and
 * highlightError all read the resulting box text.
 */
package com.melvovio.app.utils.forms;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeFormField extends FormField implements View.OnClickListener {
	private DataRecord record;
	private EditText editText;

	public TimeFormField(Fragment ctx, DataRecord record, Bundle state) {
		super(ctx, record, state);
		this.record = record;
		buildView();
	}

	@Override
	public boolean isValid() {
		// An empty box fails only when "required" is exactly "yes".
		return !(record.getTextOrDefault("required", "").equals("yes") && editText.getText().toString().length() == 0);
	}

	@Override
	public String getJSONString() {
		JSONObject o = new JSONObject();
		try {
			o.put("formfieldid", record.getText("id"));
			o.put("value", editText.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o.toString();
	}

	@Override
	public void onClick(View v) {
		
		DialogHelper.showTimePicker(getContext(), new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// The Calendar starts at the current moment and only hour and minute are replaced,
				// so picking 14 and 5 gives today at 14:05 with the current seconds, which
				// formatTime then renders.
				final Calendar c = Calendar.getInstance();

				c.set(Calendar.HOUR_OF_DAY,hourOfDay);
				c.set(Calendar.MINUTE,minute);
				editText.setText(TimeFormatter.formatTime(getContext(), c.getTime()));
				
			}
		});
	}

	public void buildView() {
		LayoutInflater inf = LayoutInflater.from(getContext());
		inf.inflate(R.layout.form_textinput, this);

		TextView label = (TextView) findViewById(R.id.label);
		label.setText(record.getTextOrDefault("label", ""));

		editText = (EditText) findViewById(R.id.edittext);
		editText.setFocusable(false);
		// With focus off, a tap reaches this listener instead of opening a keyboard.
		editText.setOnClickListener(this);
	}

	@Override
	public void highlightError() {
		if(record.getTextOrDefault("required", "").equals("yes") && !isValid())
			findViewById(R.id.parent).setBackgroundColor(errorColor);
		else
			findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
	}
}
