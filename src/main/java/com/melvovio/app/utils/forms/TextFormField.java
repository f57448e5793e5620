/*
 * Shows a labelled input box whose keyboard is set for signed decimal numbers, pre-filled from the
 * record's "defaultvalue" when it has one, and submits the box text as the field's value. isValid
 * depends on the "required" entry, and highlightError colours the parent view when a required box
 * is empty.
 */
package com.melvovio.app.utils.forms;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TextFormField extends FormField {
	private DataRecord record;
	private EditText editText;

	public TextFormField(Fragment ctx, DataRecord record, Bundle state) {
		super(ctx, record, state);
		this.record = record;
		buildView();
	}

	@Override
	public boolean isValid() {
		// Fields that are not required return here, so the text is read only when "required" is
		// "yes", and the check below then fails just on an empty string.
		if (!record.getTextOrDefault("required", "").equals("yes")) {
			return true;
		}
		String s = editText.getText().toString();

		return !(record.getTextOrDefault("required", "").equals("yes") && s
				.length() == 0);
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
	
	public void buildView() {
		LayoutInflater inf = LayoutInflater.from(getContext());
		inf.inflate(R.layout.form_textinput, this);

		TextView label = (TextView) findViewById(R.id.label);
		label.setText(record.getTextOrDefault("label", ""));

		editText = (EditText) findViewById(R.id.edittext);
		// The flags allow a minus sign and a decimal point, as in "-2.5"; they shape the keyboard,
		// and nothing here parses the text.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		if(record.hasValue("defaultvalue"))
			editText.setText(record.getText("defaultvalue"));
	}

	@Override
	public void highlightError() {
		if (record.getTextOrDefault("required", "").equals("yes") && !isValid())
			findViewById(R.id.parent).setBackgroundColor(errorColor);
		else
			findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
	}
}
