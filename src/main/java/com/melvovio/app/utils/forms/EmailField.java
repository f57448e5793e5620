/*
 * Form field for an email address: a labelled text input, prefilled from defaultvalue, whose text
 * is submitted unchanged. Validity combines a pattern check with the required flag. highlightError
 * colours the whole parent container only when a required field is invalid.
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

public class EmailField extends FormField {

    private EditText editText;
    private DataRecord fieldData;

    public EmailField(Fragment fragment, DataRecord fieldData, Bundle args) {
        super(fragment, fieldData, args);
        this.fieldData = fieldData;
        initView();
    }

    /**
     * The pattern is checked before "required", and an empty optional field is accepted; the later length
     * check can never fail once the pattern matches.
     */
    @Override
    public boolean isValid() {
        // Matches regex
        boolean valid = editText.getText().toString().matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,63}");

        if (!valid) {
            return editText.getText().length() == 0 && !fieldData.getTextOrDefault("required", "").equals("yes");
        } else if (fieldData.getTextOrDefault("required", "").equals("yes")) {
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
        LayoutInflater.from(getContext()).inflate(R.layout.form_emailinput, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(fieldData.getTextOrDefault("label", ""));
        editText = (EditText) findViewById(R.id.edittext);
        // getText is read only when hasValue reports an entry; fields without defaultvalue start
        // empty.
        if (fieldData.hasValue("defaultvalue"))
            editText.setText(fieldData.getText("defaultvalue"));
    }

    @Override
    public void highlightError() {
        // Optional fields always clear to transparent; required ones turn errorColor while isValid
        // fails.
        if (!fieldData.getTextOrDefault("required", "").equals("yes") || isValid()) {
            findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
        } else {
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        }
    }
}
