/*
 * Shows a labelled, non-focusable text box that opens a date picker when tapped and keeps the
 * picked date as text. Taps go to onClick, which builds a DatePickerDialog preset to the current
 * date. Its callback writes the reformatted date back into the box, and isValid, getJSONString and
 * highlightError all read that same box.
 */
package com.melvovio.app.utils.forms;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.mkusapp300000470.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DateFormField extends FormField implements View.OnClickListener {
	private DataRecord record;
	private EditText editText;

	public DateFormField(Fragment ctx, DataRecord record, Bundle state) {
		super(ctx, record, state);
		this.record = record;
		buildView();
	}

	@Override
	public boolean isValid() {
		// Only a field whose "required" entry is exactly "yes" can fail; with any other value, or
		// none, an empty box is valid.
		return !(record.getTextOrDefault("required", "").equals("yes") && editText.getText().toString().length() == 0);
	}

	@Override
	public String getJSONString() {
		// Holds "formfieldid" and "value"; if a put throws, the trace is printed and whatever was
		// added so far is returned.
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
		// A new Calendar is made on each tap, so the picker opens on the current date, not on the
		// date already in the box.
		final Calendar c = Calendar.getInstance();
		DatePickerDialog dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				
				// monthOfYear is zero-based, the "MM" pattern is one-based
				String date =  dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
				
				editText.setText(TimeFormatter.reformatDate(getContext(), date, "dd/MM/yyyy"));

				
			}
			
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		dpd.show();
	}

	public void buildView() {
		LayoutInflater inf = LayoutInflater.from(getContext());
		inf.inflate(R.layout.form_textinput, this);

		TextView label = (TextView) findViewById(R.id.label);
		label.setText(record.getTextOrDefault("label", ""));

		editText = (EditText) findViewById(R.id.edittext);
		// With focus off, a tap opens the picker through this listener instead of a keyboard, so
		// the text comes from the picker rather than from typing.
		editText.setFocusable(false);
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
