/*
 * Form field that shows one checkbox whose text is the field's label, and submits "1" or "0" for
 * its checked state. The view is inflated in the constructor, so isValid, getJSONString and
 * highlightError can read the checkbox at any later point. A required field is valid only while
 * checked.
 */
package com.melvovio.app.utils.forms;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckBoxField extends FormField {

    private CheckBox checkBox;
    private DataRecord fieldData;

    public CheckBoxField(Fragment fragment, DataRecord fieldData, Bundle args) {
        super(fragment, fieldData, args);
        this.fieldData = fieldData;
        initView();
    }

    /**
     * Valid when checked, or when the field is not required; highlightError checks "required"
     * itself.
     */
    @Override
    public boolean isValid() {
        return !fieldData.getTextOrDefault("required", "").equals("yes") || checkBox.isChecked();
    }

    @Override
    public String getJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("formfieldid", fieldData.getText("id"));
            // The state is sent as the strings "1" and "0", not as a JSON boolean.
            jsonObject.put("value", checkBox.isChecked() ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_checkboxes, this);

        // In this layout the label id is the checkbox itself, so its text serves as the label and
        // its background is what highlightError colours.
        checkBox = (CheckBox) findViewById(R.id.label);
        checkBox.setText(fieldData.getTextOrDefault("label", ""));
    }

    @Override
    public void highlightError() {
        // For a required field the colour follows the checked state; an optional field is always
        // reset to transparent.
        if (!fieldData.getTextOrDefault("required", "").equals("yes") || isValid()) {
            findViewById(R.id.label).setBackgroundColor(Color.TRANSPARENT);
        } else {
            findViewById(R.id.label).setBackgroundColor(errorColor);
        }
    }
}
