/*
 * Form field with no view of its own that is always valid and never highlights. It submits its
 * field id, plus the barcode from the arguments Bundle when its default value is the lead-code
 * marker.
 */
package com.melvovio.app.utils.forms;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeField extends FormField {

    private DataRecord fieldData;
    private Bundle args;

    public BarcodeField(Fragment fragment, DataRecord fieldData, Bundle args) {
        super(fragment, fieldData, args);

        this.fieldData = fieldData;
        this.args = args;
    }

    @Override
    public String getJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("formfieldid", fieldData.getText("id"));
            // Only a defaultvalue exactly equal to %LEAD_CODE% adds a value key; otherwise the
            // JSON holds formfieldid alone. If args has no barcode entry, get returns null and
            // org.json drops the key on put.
            if (fieldData.getTextOrDefault("defaultvalue", "").equals("%LEAD_CODE%")) {
                jsonObject.put("value", args.get("barcode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void highlightError() {
    }
}
