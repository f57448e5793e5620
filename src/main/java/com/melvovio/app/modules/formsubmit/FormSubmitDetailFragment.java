package com.melvovio.app.modules.formsubmit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One form submission of formsubmissionV1 (argument "id"): its form, date and status, and each
 * answer under its field's label. The answers are kept only while the submission waits in the
 * queue; once sent they live on the server.
 */
public class FormSubmitDetailFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.trackScreen(this, Tracker.buildPath("44", "detail", getArguments().getString("id")));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_form_submit_detail, container, false);
		DataRecord submission = DatabaseHelper.getFirstRow("formsubmissionV1", "id", getArguments().getString("id"));

		((TextView) view.findViewById(R.id.tv_title)).setText(FormSubmitFragment.formTitle(submission));
		((TextView) view.findViewById(R.id.tv_date)).setText(FormSubmitFragment.submittedDate(submission));
		((TextView) view.findViewById(R.id.tv_status)).setText(FormSubmitFragment.submittedStatus(submission));

		LinearLayout fields = view.findViewById(R.id.ll_fields);
		try {
			JSONArray answers = new JSONArray(submission.getTextOrDefault("formData", "[]"));
			for (int i = 0; i < answers.length(); i++) {
				JSONObject answer = answers.optJSONObject(i);
				if (answer == null) {
					continue;
				}
				View row = inflater.inflate(R.layout.form_submit_field_item, fields, false);
				String label = DatabaseHelper.getFirstRow("formfields", "id", answer.optString("formfieldid")).getTextOrDefault("label", "");
				((TextView) row.findViewById(R.id.tv_label)).setText(label);
				// Text answers are stored URL-encoded, as the form sends them.
				((TextView) row.findViewById(R.id.tv_value)).setText(StringUtil.urlDecode(answer.optString("value")));
				ViewUtils.setTextViewColor(R.id.tv_value, LocalizationUtil.getEventInt("textcolor"), row);
				fields.addView(row);
			}
		} catch (JSONException e) {
			// A submission without stored answers shows its header only.
		}
		ViewUtils.applyFonts((ViewGroup) view);
		return view;
	}
}
