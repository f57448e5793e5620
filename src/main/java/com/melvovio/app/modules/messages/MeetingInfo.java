package com.melvovio.app.modules.messages;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Detail of one message of the messages module: the stored "messages" row of the "id" argument
 * (title, sender, time, text and, for a meeting invitation, whether the meeting is confirmed),
 * which is marked read on opening; or, for a push message, only the "text" argument.
 */
public class MeetingInfo extends BaseFragment {

	/**
	 * The confirmation state of a meeting message, from its "meetingconfirmed" value ("1" when the
	 * meeting is confirmed).
	 */
	public static class Confirmation {
		private final String value;

		public Confirmation(Context context, String meetingConfirmed) {
			this.value = meetingConfirmed;
		}

		public boolean isConfirmed() {
			return "1".equals(value);
		}

		public String getLabel() {
			return LocalizationUtil.getStringFromDb("inbox_label_confirmed");
		}

		/** The drawable of a confirmed meeting, 0 for other messages. */
		public int getIcon() {
			return isConfirmed() ? R.drawable.icon_meeting_request : 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.track(this, Tracker.screen("65", "detail", getArguments() == null ? null : getArguments().getString("id")));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_meeting_info, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments() == null ? new Bundle() : getArguments();
		String id = args.getString("id");

		if (id == null) {
			show(R.id.description, args.getString("text"));
			return;
		}

		DataRecord message = DatabaseHelper.getFirstRow("messages", "id", id);
		String title = message.getText("title");
		if (StringUtil.isNullOrBlank(title) || title.equals("Push")) {
			title = null;
		}
		show(R.id.title, title);
		show(R.id.sender, message.hasValue("name") ? message.getText("name") : message.getText("senderusername"));
		show(R.id.description, message.getText("description"));

		String time = null;
		try {
			SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
			dbFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			time = TimeFormatter.formatDateTime(getContext(), dbFormat.parse(message.getText("timestampcreated")));
		} catch (Exception e) {
			// A message without a readable time shows none.
		}
		show(R.id.timestamp, time);

		Confirmation confirmation = new Confirmation(getContext(), message.getText("meetingconfirmed"));
		TextView confirmationView = (TextView) view.findViewById(R.id.confirmation);
		show(R.id.confirmation, confirmation.isConfirmed() ? confirmation.getLabel() : null);
		confirmationView.setCompoundDrawablesWithIntrinsicBounds(confirmation.getIcon(), 0, 0, 0);

		if (!"1".equals(message.getText("read"))) {
			ContentValues values = new ContentValues();
			values.put("read", "1");
			DatabaseHelper.updateWhereArgs("messages", values, "id = ?", new String[]{id});

			Bundle extras = new Bundle();
			extras.putString("MODULE_TYPE_ID", "65");
			BroadcastHelper.sendBroadcast(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", extras);
		}
	}

	/**
	 * Shows the text in the view (HTML as plain text), or hides the view when there is none.
	 */
	private void show(int viewId, String text) {
		TextView textView = (TextView) rootView.findViewById(viewId);
		if (StringUtil.isNullOrBlank(text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(Html.fromHtml(text).toString());
			textView.setVisibility(View.VISIBLE);
		}
	}
}
