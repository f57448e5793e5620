package com.melvovio.app.modules.chat;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.Database2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.Separator;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

/**
 * Settings of one group conversation (the "id" argument): its joined participants, and whether it
 * is muted. A muted conversation still receives and stores its messages, but PubNubCallback shows
 * no notification for them; the setting is kept in the local "conversation" row.
 */
public class ConversationEditFragment extends AbstractListFragment {

	private String conversationId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		conversationId = getArguments() == null ? null : getArguments().getString("id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_conversation_edit, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		DataRecord conversation = DatabaseHelper.getFirstRow("conversation", "id", conversationId);

		CheckBox mute = (CheckBox) view.findViewById(R.id.mute);
		mute.setText(LocalizationUtil.getStringFromDb("inbox_label_mute_conversation"));
		mute.setChecked(conversation.getTextOrDefault("muted", "0").equals("1"));
		mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ContentValues values = new ContentValues();
				values.put("muted", isChecked ? "1" : "0");
				DatabaseHelper.updateWhereArgs("conversation", values, "id = ?", new String[]{conversationId});
			}
		});

		List<DataRecord> participants = Database2.query("SELECT registrant.*,"
				+ " IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS full_name"
				+ " FROM registrant JOIN conversationparticipant ON conversationparticipant.registrantid = registrant.id"
				+ " WHERE conversationparticipant.conversationid = ?"
				+ " AND conversationparticipant.status = 'joined' ORDER BY full_name", new String[]{String.valueOf(conversationId)},
				new Database2.QueryParams("full_name", "company", "imageurl"), true);
		Attendee.AttendeeListAdapter adapter = new Attendee.AttendeeListAdapter(getContext(), participants);
		adapter.setCellLayout(R.layout.cell_tcobject_compact);
		setListAdapter(adapter);

		((Separator) view.findViewById(R.id.participants_separator)).setText(
				LocalizationUtil.getStringFromDb("inbox_label_participants") + " (" + participants.size() + ")");
	}
}
