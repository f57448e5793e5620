/*
 * Form field whose value is picked from rows of a database query passed in args under "query".
 * Tapping the read-only text box runs the query, lists each row's name in a dialog, and copies the
 * tapped name into the box. The query also runs once at construction, so a single result is filled
 * in automatically. Validity is only the required check, and the text is submitted as it stands.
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

public class LookupField extends FormField implements View.OnClickListener {

    private EditText editText;
    private Bundle args;
    private AlertDialog dialog;
    private DataRecord fieldData;

    public LookupField(Fragment fragment, DataRecord fieldData, Bundle args) {
        super(fragment, fieldData, args);
        this.fieldData = fieldData;
        this.args = args;
        initView();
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

    @Override
    public void onClick(View v) {
        // A fresh adapter and list are built on each tap, so the choices reflect the query result
        // at that moment rather than at construction.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.select_dialog_singlechoice);

        // Only the name column of each row is shown and stored; other columns in the result are
        // ignored.
        List<DataRecord> list = DatabaseHelper.rawQueryAll(args.getString("query"));
        for (DataRecord record : list) {
            adapter.add(record.getText("name"));
        }

        ListView listView = new ListView(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("rawtypes")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // dialog is the field assigned below. The listener runs only after show, so the
                // field is set by then.
                editText.setText((String) (adapter.getItem(position)));
                dialog.dismiss();
            }
        });

        // Automatically select if there is one value from the lookup
        if (list.size() == 1) {
            // This runs on every tap, so with exactly one row the box is filled even if the user
            // closes the dialog without choosing.
            editText.setText(list.get(0).getText("name"));
        }

        // The reference is kept in a field so the item listener can dismiss it; each tap replaces
        // it with a new dialog.
        dialog = new AlertDialog.Builder(getContext()).setView(listView).create();
        dialog.show();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(fieldData.getTextOrDefault("label", ""));

        editText = (EditText) findViewById(R.id.edittext);
        // Because the box is not focusable it cannot be typed into, and its text changes only
        // through the lookup; clicks still reach onClick.
        editText.setFocusable(false);
        editText.setOnClickListener(this);

        // Running the query here fills a single-result lookup before the user ever taps it. With
        // zero or several rows the box stays empty.
        List<DataRecord> list = DatabaseHelper.rawQueryAll(args.getString("query"));

        // Automatically select if there is one value from the lookup
        if (list.size() == 1) {
            editText.setText(list.get(0).getText("name"));
        }
    }

    @Override
    public void highlightError() {
        if (!fieldData.getTextOrDefault("required", "").equals("yes") || isValid()) {
            findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
        } else {
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        }
    }

    @Override
    public boolean isValid() {
        // Any non-empty text passes, and the lookup only ever writes names from the query.
        if (fieldData.getTextOrDefault("required", "").equals("yes")) {
            return editText.getText().length() != 0;
        }
        return true;
    }
}
