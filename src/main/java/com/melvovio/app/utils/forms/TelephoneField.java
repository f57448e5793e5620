/*
 * Form field for a telephone number: a labelled text input from the telephone layout, prefilled
 * from defaultvalue, whose text is submitted as the value without any format check. A required
 * field is valid once it holds any character, so "x" passes. highlightError marks the parent
 * container with errorColor when a required field is empty.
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

public class TelephoneField extends FormField {

    private EditText editText;
    private DataRecord fieldData;

    public TelephoneField(Fragment fragment, DataRecord fieldData, Bundle args) {
        super(fragment, fieldData, args);
        this.fieldData = fieldData;
        initView();
    }

    @Override
    public boolean isValid() {
        if (fieldData.getTextOrDefault("required", "").equals("yes")) {
            // Length counts every character, including spaces, so a single space counts as filled.
            return editText.getText().length() != 0;
        }
        return true;
    }

    @Override
    public String getJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("formfieldid", fieldData.getText("id"));
            jsonObject.put("value", editText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_telephoneinput, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(fieldData.getTextOrDefault("label", ""));
        editText = (EditText) findViewById(R.id.edittext);
        // getText is called only after hasValue confirms the entry; otherwise the box starts
        // empty.
        if (fieldData.hasValue("defaultvalue"))
            editText.setText(fieldData.getText("defaultvalue"));
    }

    @Override
    public void highlightError() {
        // Optional fields always reset to transparent; a required empty field turns errorColor.
        if (!fieldData.getTextOrDefault("required", "").equals("yes") || isValid()) {
            findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
        } else {
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        }
    }
}
