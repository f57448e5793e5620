/*
 * Shows a labelled, non-focusable text box that, on tap, opens a dialog listing this field's
 * option values from the formfieldoptions table; picking one copies it into the box and closes the
 * dialog. The box text is what isValid checks, what getJSONString submits and what getNextPageId
 * looks up to find that option's next screen. The dialog field links onClick to the item listener,
 * which dismisses it.
 */
package com.melvovio.app.utils.forms;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectFormField extends FormField implements View.OnClickListener {
	private DataRecord record;
	private EditText editText;
	/**
	 * Replaced on every tap in onClick before show(), and read by the item listener to close it.
	 */
	private AlertDialog dialog;

	public SelectFormField(Fragment ctx, DataRecord record, Bundle state) {
		super(ctx, record, state);
		this.record = record;
		buildView();
	}

	@Override
	public boolean isValid() {
		return !(record.getTextOrDefault("required", "").equals("yes") && editText
				.getText().length() == 0);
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
	public boolean isReadOnly() {

		// True when any option of this field leads to a next screen other than "0"; no options
		// gives false.
		List<DataRecord> options = DatabaseHelper
				.queryRows("formfieldoptions",
						"formfieldid", record.getText("id"));

		for (DataRecord r : options) {
			if (!r.getText("formflow_nextscreenid").equals("0"))
				return true;
		}

		return false;
	}
	
	@Override
	public String getNextPageId() {
		// Quotes are doubled so that option values with an apostrophe stay a valid SQL literal
		DataRecord option = DatabaseHelper.getFirstRow("formfieldoptions",
				"value == '" + editText.getText().toString().replace("'", "''") + "' AND formfieldid",
				record.getText("id"));
		// A missing formflow_nextscreenid falls back to "0", the same value isReadOnly treats as
		// no next screen.
		return option.getTextOrDefault("formflow_nextscreenid", "0");
	}

	@Override
	public void onClick(View v) {
		// The adapter and list are rebuilt from the table on each tap, so option rows changed
		// since the last tap are listed.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getContext(), android.R.layout.select_dialog_singlechoice);

		List<DataRecord> options = DatabaseHelper
				.queryRows("formfieldoptions",
						"formfieldid", record.getText("id"));
		for (DataRecord r : options) {
			adapter.add(r.getText("value"));
		}

		ListView b = new ListView(getContext());
		b.setAdapter(adapter);

		b.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				editText.setText(adapter.getItem(position));
				// dialog is assigned below before show(), so it is set by the time a row can be
				// tapped.
				dialog.dismiss();
			}
		});
		
		// With a single option the box is filled before the dialog appears, from the "value"
		// column as list picks are.
		if(options.size() == 1)
				editText.setText(options.get(0).getText("value"));
		
		dialog = new AlertDialog.Builder(getContext()).setView(b).create();

		dialog.show();
	}

	public void buildView() {
		LayoutInflater inf = LayoutInflater.from(getContext());
		inf.inflate(R.layout.form_textinput, this);

		TextView label = (TextView) findViewById(R.id.label);
		label.setText(record.getTextOrDefault("label", ""));

		editText = (EditText) findViewById(R.id.edittext);
		// With focus off, the value comes from the option dialog or the default rather than from
		// typing.
		editText.setFocusable(false);
		editText.setOnClickListener(this);
		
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
