package com.melvovio.app.modules.chat;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.pubnub.views.ChatMessageView;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

/**
 * One conversation: its messages from the local "conversationmessage" table, oldest first, and a
 * field to send a new one over PubNub (ChatManager). A sent message shows once PubNub hands it back
 * to the app's subscription, which stores it and announces it with the "TC.PUBNUB.message_received"
 * broadcast; the list reloads on that broadcast. The conversation id comes in the "id" argument.
 */
public class ChatFragment extends BaseFragment {

	private static final int EDIT_CONVERSATION = 1;
	private static final int SHARE_CONTACT = 2;

	private String conversationId;
	private ListView listView;
	private EditText messageInput;

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadMessages();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		conversationId = getArguments() == null ? null : getArguments().getString("id");
		Tracker.trackScreen(this, Tracker.createEvent("70", "detail", conversationId));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_chat, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		messageInput = (EditText) rootView.findViewById(R.id.message_input);
		messageInput.setHint(LocalizationUtil.getStringFromDb("inbox_placeholder_message"));

		TextView send = (TextView) rootView.findViewById(R.id.send);
		send.setText(LocalizationUtil.getStringFromDb("inbox_action_send"));
		send.setTextColor(LocalizationUtil.getEventInt("navbarColor"));
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		return rootView;
	}

	/**
	 * Sends the typed text; blank text is not sent. The field is cleared at once, the message itself
	 * shows when PubNub delivers it.
	 */
	private void sendMessage() {
		String text = messageInput.getText().toString().trim();
		if (text.isEmpty() || conversationId == null || !(getActivity() instanceof TCActivity)) {
			return;
		}
		ChatManager.sendMessage((TCActivity) getActivity(), conversationId, text);
		messageInput.setText("");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Messages of the open conversation are stored as read, and PubNubCallback shows no
		// notification for them.
		ChatManager.currentConversationId = conversationId;
		ChatManager.registerReceiver(getContext(), "TC.PUBNUB.message_received", messageReceiver);
		// The channel may not be subscribed yet, e.g. when the app opens straight on an existing
		// conversation; sent messages show only once the subscription hands them back.
		ChatManager.subscribeToChannel(getContext(), DatabaseHelper.getFirstRow("conversation", "id", conversationId).getText("pubnubchannelid"));
		markRead();
		loadMessages();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (conversationId != null && conversationId.equals(ChatManager.currentConversationId)) {
			ChatManager.currentConversationId = null;
		}
		BroadcastHelper.unregisterReceiver(getContext(), messageReceiver);
	}

	/**
	 * Marks the conversation's messages read and updates its unread count and the launcher badge.
	 */
	private void markRead() {
		Context context = getContext();
		if (context == null || conversationId == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("read", "1");
		DatabaseHelper.updateWhereArgs("conversationmessage", values, "conversationid = ? AND read = '0'", new String[]{conversationId});
		ChatManager.updateLastMessage(context, conversationId);

		Bundle data = new Bundle();
		data.putString("MODULE_TYPE_ID", "101");
		BroadcastHelper.sendBroadcast(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER", data);
	}

	private void loadMessages() {
		if (getActivity() == null || listView == null || conversationId == null) {
			return;
		}
		List<DataRecord> messages = DatabaseHelper.rawQueryRows("SELECT conversationmessage.*,"
				+ " IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS sendername"
				+ " FROM conversationmessage LEFT JOIN registrant ON registrant.id = conversationmessage.senderid"
				+ " WHERE conversationmessage.conversationid = ? AND conversationmessage.isdeleted = '0'"
				+ " ORDER BY conversationmessage.timestamp + 0", new String[]{conversationId});
		listView.setAdapter(new MessageAdapter(messages));
		listView.setSelection(messages.size() - 1);
	}

	/**
	 * The messages as ChatMessageView cells: the user's own at the end in the event's navigation
	 * colours, the others at the start with their sender's name in group conversations. A message
	 * with a payload shows the item it shares.
	 */
	private class MessageAdapter extends ArrayAdapter<DataRecord> {
		private final String userId = SessionStore.getAccount(getActivity()).getText("id");
		private final boolean group = !DatabaseHelper.getFirstRow("conversation", "id", conversationId).hasValue("one_on_one_registrant_id");

		MessageAdapter(List<DataRecord> messages) {
			super(getActivity(), 0, messages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatMessageView view = (ChatMessageView) (convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.cell_chat_message, parent, false));
			DataRecord message = getItem(position);
			boolean mine = message.getTextOrDefault("senderid", "").equals(userId);

			view.setGravity(mine ? Gravity.END : Gravity.START);
			view.findViewById(R.id.bubble).setBackgroundColor(mine ? LocalizationUtil.getEventInt("navbarColor") : Color.rgb(236, 238, 241));
			int textColor = mine ? LocalizationUtil.getEventInt("navigationColor") : Color.rgb(51, 51, 51);
			((TextView) view.findViewById(R.id.text)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.timestamp)).setTextColor(textColor);

			String sender = message.hasValue("name") ? message.getText("name") : message.getTextOrDefault("sendername", "").trim();
			view.findViewById(R.id.sender).setVisibility(!mine && group && !StringUtil.isNullOrBlank(sender) ? View.VISIBLE : View.GONE);
			view.setSender(sender);

			view.findViewById(R.id.text_bold).setVisibility(View.GONE);
			view.findViewById(R.id.icon).setVisibility(View.GONE);
			view.findViewById(R.id.initial).setVisibility(View.GONE);
			view.findViewById(R.id.icon_forward).setVisibility(View.GONE);
			view.setOnClickListener(null);
			if (message.hasValue("messagepayload")) {
				view.findViewById(R.id.icon).setVisibility(View.VISIBLE);
				view.bindMessage(getActivity(), message.getText("messagebody"), message.getText("messagepayload"), mine);
			} else {
				view.setText(message.getText("messagebody"));
				view.findViewById(R.id.image).setVisibility(View.VISIBLE);
				view.loadImage(message.getText("imageurl"), mine);
			}
			view.setTime(message.getText("timestamp"));
			return view;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(Menu.NONE, SHARE_CONTACT, Menu.NONE, LocalizationUtil.getStringFromDb("inbox_action_share_contact"));
		// Only named (group) conversations have settings to show.
		if (DatabaseHelper.getFirstRow("conversation", "id", conversationId).hasValue("name")) {
			menu.add(Menu.NONE, EDIT_CONVERSATION, Menu.NONE, LocalizationUtil.getStringFromDb("inbox_action_edit"));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		if (item.getItemId() == EDIT_CONVERSATION) {
			intent.putExtra("id", conversationId);
			Navigator.openActivity(getActivity(), intent, Navigator.conversationEditClassName, getActivity().getTitle().toString());
			return true;
		}
		if (item.getItemId() == SHARE_CONTACT) {
			intent.putExtra("conversationid", conversationId);
			Navigator.openActivity(getActivity(), intent, Navigator.contactPickerClassName, LocalizationUtil.getStringFromDb("inbox_action_share_contact"));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
