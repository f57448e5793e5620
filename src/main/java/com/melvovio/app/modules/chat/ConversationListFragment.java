package com.melvovio.app.modules.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat module (launcher type 70): the user's conversations of the current event from the local
 * "conversation" table, the latest message first, each with its last message and unread count. The
 * conversations and their history are fetched again on every resume (ChatManager.loadChannels);
 * the list reloads when that finishes and when a message arrives. A tap opens the conversation,
 * the menu starts a new chat. Opened from a chat notification, the "conversationId" argument opens
 * that conversation at once.
 */
public class ConversationListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final int NEW_CHAT = 1;

	private ListView listView;

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadConversations();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Tracker.trackScreen(this, Tracker.createEvent("70", "list", null));

		String conversationId = getArguments() == null ? null : getArguments().getString("conversationId");
		if (savedInstanceState == null && !StringUtil.isNullOrBlank(conversationId)) {
			openConversation(DatabaseHelper.getFirstRow("conversation", "id", conversationId));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.listview, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getContext();
		ChatManager.registerReceiver(context, "TC.PUBNUB.loading_channels_completed", refreshReceiver);
		ChatManager.registerReceiver(context, "TC.PUBNUB.message_received", refreshReceiver);
		loadConversations();
		ChatManager.loadChannels(context);
	}

	@Override
	public void onPause() {
		super.onPause();
		BroadcastHelper.unregisterReceiver(getContext(), refreshReceiver);
	}

	/**
	 * The event's conversations less session chats and the event-wide notification conversation
	 * (the inbox shows that one).
	 */
	private void loadConversations() {
		if (getActivity() == null || listView == null) {
			return;
		}
		String eventId = EventManager.getInstance().getEventId();
		String inboxId = DatabaseHelper.getFirstRow("messagingsettings", "eventid", eventId).getTextOrDefault("conversationid", "");
		List<DataRecord> conversations = DatabaseHelper.rawQueryRows("SELECT * FROM conversation WHERE eventid = ? AND id != ?"
				+ " AND IFNULL(is_session_conversation, '0') != '1' AND IFNULL(deleted, '0') != '1'"
				+ " ORDER BY lastmessagedate + 0 DESC", new String[]{eventId, inboxId});

		List<Attendee> items = new ArrayList<>();
		for (DataRecord conversation : conversations) {
			String lastMessage = conversation.getTextOrDefault("lastmessage", "");
			if (conversation.hasValue("lastmessageauthor") && conversation.hasValue("name")) {
				lastMessage = conversation.getText("lastmessageauthor") + ": " + lastMessage;
			}
			String unread = conversation.getTextOrDefault("unreadcount", "0");
			String time = "";
			if (conversation.hasValue("lastmessagedate")) {
				try {
					time = TimeFormatter.formatTimeAgo((long) (Double.parseDouble(conversation.getText("lastmessagedate")) * 1000));
				} catch (NumberFormatException e) {
					// A date that is not a number shows no time.
				}
			}
			items.add(new Attendee(conversation.getText("id"), StringUtil.getRegistrantName(conversation).trim(), lastMessage,
					"0".equals(unread) ? null : unread, time, null));
		}
		listView.setAdapter(new Attendee.AttendeeListAdapter(getActivity(), items));

		rootView.findViewById(R.id.emptycontainer).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) rootView.findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("inbox_label_no_conversations"));
	}

	private void openConversation(DataRecord conversation) {
		if (!conversation.hasValue("id")) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("id", conversation.getText("id"));
		Navigator.openActivity(getActivity(), intent, Navigator.conversationClassName, StringUtil.getRegistrantName(conversation));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof Attendee) {
			openConversation(DatabaseHelper.getFirstRow("conversation", "id", ((Attendee) item).getId()));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem newChat = menu.add(Menu.NONE, NEW_CHAT, Menu.NONE, LocalizationUtil.getStringFromDb("inbox_title_new_chat"));
		newChat.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == NEW_CHAT) {
			Navigator.openActivity(getActivity(), new Intent(), Navigator.newChatClassName, LocalizationUtil.getStringFromDb("inbox_title_new_chat"));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
