/*
 * Shows a read-only label taken from the record, sized by its "fontsize" entry, and takes no part
 * in submission: isValid returns true, getJSONString returns null and highlightError does nothing.
 */
package com.melvovio.app.utils.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.mkusapp300000470.R;

public class LabelFormField extends FormField {
	private DataRecord record;

	public LabelFormField(Fragment ctx, DataRecord record, Bundle state) {
		super(ctx, record, state);
		this.record = record;
		buildView();
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public String getJSONString() {
		return null;
	}

	public void buildView() {
		LayoutInflater inf = LayoutInflater.from(getContext());
		inf.inflate(R.layout.form_label, this);

		TextView label = (TextView) findViewById(R.id.label);
		label.setText(record.getTextOrDefault("label", ""));
		
		// "subtitle" gives 18 and "title" 20, in the scale-independent units TextView.setTextSize
		// uses; any other value keeps the size from the layout.
		if(record.getTextOrDefault("fontsize", "").equals("subtitle"))
			label.setTextSize(18);
		else if(record.getTextOrDefault("fontsize", "").equals("title"))
			label.setTextSize(20);
		
	}
	
	@Override
	public void highlightError() {
	}
}
