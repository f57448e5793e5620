/*
 * Builds a labelled set of radio buttons, one per formfieldoptions row for this field's id, and
 * uses the selected option both as the submitted value and to choose the next screen. buildView
 * fills the buttons list, which isValid, getJSONString and getNextPageId then scan. isReadOnly and
 * getNextPageId read each option's formflow_nextscreenid, and "0" is the value used when none is
 * set.
 */
package com.melvovio.app.utils.forms;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioFormField extends FormField {
	private DataRecord record;
	/**
	 * Holds the same buttons as the group's children, in the order the query returned their rows.
	 */
	private List<RadioButton> buttons = new ArrayList<RadioButton>();

	public RadioFormField(Fragment ctx, DataRecord record, Bundle state) {
		super(ctx, record, state);
		this.record = record;
		buildView();
	}

	@Override
	public boolean isValid() {
		// Unless "required" is "yes", the field is valid even with nothing checked.
		if(record.getTextOrDefault("required", "").equals("yes")) {
			for(RadioButton b : buttons) {
				if(b.isChecked()) return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public String getJSONString() {
		JSONObject o = new JSONObject();
		try {
			o.put("formfieldid", record.getText("id"));
			// Checked labels are joined together; the listener below keeps one button checked, so
			// this is that label, or "" when none is.
			String selectedText = "";
			for(RadioButton b : buttons) {
				if(b.isChecked())
					selectedText += b.getText();
			}
			o.put("value", selectedText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o.toString();
	}
	
	@Override
	public boolean isReadOnly() {
		
		List<DataRecord> options = DatabaseHelper.queryRows("formfieldoptions", "formfieldid", record.getText("id"));
		
		for(DataRecord r : options) {
			// Returns true at the first option whose next screen is not "0"; an empty option list
			// gives false.
			if(!r.getText("formflow_nextscreenid").equals("0"))
				return true;
		}
		
		return false;
	}
	
	@Override
	public String getNextPageId() {
		String selectedText = "";
		for (RadioButton b : buttons) {
			if (b.isChecked()) {
				selectedText += b.getText();
			}
		}
		// Quotes are doubled so that option values with an apostrophe stay a valid SQL literal
		DataRecord option = DatabaseHelper.getFirstRow("formfieldoptions",
				"value == '" + selectedText.replace("'", "''") + "' AND formfieldid",
				record.getText("id"));
		return option.getTextOrDefault("formflow_nextscreenid", "0");
	}
	
	public void buildView() {
		LayoutInflater inf = LayoutInflater.from(getContext());
		inf.inflate(R.layout.form_radio_group, this);

		TextView label = (TextView) findViewById(R.id.label);
		label.setText(record.getTextOrDefault("label", ""));

		final RadioGroup group = (RadioGroup) findViewById(R.id.group);
		
		List<DataRecord> options = DatabaseHelper.queryRows("formfieldoptions", "formfieldid", record.getText("id"));
		for(DataRecord r : options) {
			final RadioButton button = new RadioButton(getContext());
			button.setText(r.getText("value"));
			
			if(record.hasValue("defaultvalue"))
				if(r.getText("value").equals(record.getText("defaultvalue"))) {
					// clearCheck drops any check already held in the group before this button
					// takes the default.
					group.clearCheck();
					button.setChecked(true);
				}
			
			// Buttons are added to the group manually, so other buttons are unchecked here
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only check events act: every child is unchecked, then this button is checked
					// again, so it ends up the only one selected.
					if(isChecked) {
						for(int i=0; i<group.getChildCount(); i++ ) {
							((RadioButton)group.getChildAt(i)).setChecked(false);
						}
						button.setChecked(true);
					}
				}
			});
			group.addView(button);
			buttons.add(button);
		}
	}

	@Override
	public void highlightError() {
		if(record.getTextOrDefault("required", "").equals("yes") && !isValid())
			findViewById(R.id.group).setBackgroundColor(errorColor);
		else
			findViewById(R.id.group).setBackgroundColor(Color.TRANSPARENT);
	}
}
