/*
 * Shows a labelled multi-line text box, pre-filled from the record's "defaultvalue" when it has
 * one, and submits the box text as the field's value. isValid checks the box only when "required"
 * is "yes", and highlightError colours the layout's parent view from that result.
 */
package com.melvovio.app.utils.forms;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MultilineFormField extends FormField {
	private DataRecord record;
	private EditText editText;

	public MultilineFormField(Fragment ctx, DataRecord record, Bundle state) {
		super(ctx, record, state);
		this.record = record;
		buildView();
	}

	@Override
	public boolean isValid() {
		// Only length is checked, so a box holding just spaces passes.
		return !(record.getTextOrDefault("required", "").equals("yes") && editText.getText().length() == 0);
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

	public void buildView() {
		LayoutInflater inf = LayoutInflater.from(getContext());
		inf.inflate(R.layout.form_textinput_multi, this);

		TextView label = (TextView) findViewById(R.id.label);
		label.setText(record.getTextOrDefault("label", ""));

		editText = (EditText) findViewById(R.id.edittext);
		
		if(record.hasValue("defaultvalue")) {
			editText.setText(record.getText("defaultvalue"));
		}

	}
	
	@Override
	public void highlightError() {
		if(record.getTextOrDefault("required", "").equals("yes") && !isValid())
			findViewById(R.id.parent).setBackgroundColor(errorColor);
		else
			findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
	}
}
