package com.melvovio.app.modules.formsubmit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * The forms this device submitted in the current event, newest first, from formsubmissionV1: each
 * with the form's title, when it was filled in and whether it reached the server or still waits
 * in the offline queue. A row opens the submission in FormSubmitDetailFragment.
 */
public class FormSubmitFragment extends BaseFragment {

	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.trackScreen(this, Tracker.buildPath("44", "list", null));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_form_submit, container, false);
		RecyclerView list = rootView.findViewById(R.id.recycler_view);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		TextView emptyView = rootView.findViewById(R.id.tv_no_content);
		emptyView.setText(LocalizationUtil.getStringFromDb("activityfeed_label_no_content_yet"));
		ViewUtils.applyFont(emptyView);
		return rootView;
	}

	/**
	 * Reads the submissions again on every resume, so one sent from the queue meanwhile shows as
	 * sent.
	 */
	@Override
	public void onResume() {
		super.onResume();
		List<DataRecord> submissions = DatabaseHelper.queryRowsWithArgsOrdered("formsubmissionV1", "eventid = ?",
				new String[]{EventManager.getInstance().getEventId()}, "id DESC");
		RecyclerView list = rootView.findViewById(R.id.recycler_view);
		list.setAdapter(new SubmissionAdapter(submissions));
		rootView.findViewById(R.id.tv_no_content).setVisibility(submissions.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView = null;
	}

	/**
	 * The title of the submission's form, or an empty string when the form is no longer stored.
	 */
	static String formTitle(DataRecord submission) {
		return DatabaseHelper.getFirstRow("forms", "id", submission.getText("formid")).getTextOrDefault("title", "");
	}

	/**
	 * When the submission was saved: FormSubmitter builds its id as the form id, "_" and the time
	 * in milliseconds.
	 */
	static String submittedDate(DataRecord submission) {
		String id = submission.getTextOrDefault("id", "");
		try {
			long millis = Long.parseLong(id.substring(id.lastIndexOf('_') + 1));
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * "1" once the server took the submission; "0" while it waits in the queue.
	 */
	static String submittedStatus(DataRecord submission) {
		return LocalizationUtil.getStringFromDb("1".equals(submission.getText("submitted"))
				? "form_label_submission_successful" : "form_alert_message_offline");
	}

	private class SubmissionAdapter extends RecyclerView.Adapter<SubmissionAdapter.SubmissionViewHolder> {

		private final List<DataRecord> submissions;

		SubmissionAdapter(List<DataRecord> submissions) {
			this.submissions = submissions;
		}

		@Override
		public int getItemCount() {
			return submissions.size();
		}

		@Override
		public SubmissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_submit_item, parent, false);
			return new SubmissionViewHolder(view);
		}

		@Override
		public void onBindViewHolder(SubmissionViewHolder holder, int position) {
			DataRecord submission = submissions.get(position);
			holder.itemView.setTag(submission);
			String title = formTitle(submission);
			holder.titleView.setText(StringUtil.isNullOrBlank(title) ? submission.getText("formid") : title);
			holder.dateView.setText(submittedDate(submission));
			holder.statusView.setText(submittedStatus(submission));
		}

		class SubmissionViewHolder extends RecyclerView.ViewHolder {
			private TextView titleView, dateView, statusView;

			SubmissionViewHolder(View itemView) {
				super(itemView);
				titleView = itemView.findViewById(R.id.tv_title);
				dateView = itemView.findViewById(R.id.tv_date);
				statusView = itemView.findViewById(R.id.tv_status);
				ViewUtils.applyFonts((ViewGroup) itemView);
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DataRecord submission = (DataRecord) v.getTag();
						Intent intent = new Intent();
						intent.putExtra("id", submission.getText("id"));
						Navigator.openActivity(getActivity(), intent, Navigator.formSubmitDetailClassName, formTitle(submission));
					}
				});
			}
		}
	}
}
