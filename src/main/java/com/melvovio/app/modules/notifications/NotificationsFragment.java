package com.melvovio.app.modules.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.chat.ChatManager;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

/**
 * The notification centre: two tabs, the event's notifications and its inbox messages, each a
 * MessageListFragment over the messages PubNub delivers on the event's conversation. The
 * conversations and their history are fetched again on every resume (ChatManager.loadChannels);
 * a new message reloads the tab it belongs to. Opened from a message that is no notification, it
 * starts on the inbox tab.
 */
public class NotificationsFragment extends BaseFragment implements View.OnClickListener {

	private MessageListFragment notifications;
	private MessageListFragment messages;

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifications.handleNotificationIntent(intent);
			messages.handleNotificationIntent(intent);
		}
	};

	private BroadcastReceiver channelsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reload(notifications);
			reload(messages);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		notifications = createList(false);
		messages = createList(true);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.notifications_container, notifications)
				.replace(R.id.messages_container, messages)
				.commitNow();

		TextView notificationsTab = (TextView) view.findViewById(R.id.tab_notifications);
		notificationsTab.setText(LocalizationUtil.getStringFromDb("notifications_title_notifications"));
		notificationsTab.setOnClickListener(this);
		TextView messagesTab = (TextView) view.findViewById(R.id.tab_messages);
		messagesTab.setText(LocalizationUtil.getStringFromDb("notifications_title_inbox"));
		messagesTab.setOnClickListener(this);

		Bundle args = getArguments();
		boolean inbox = args != null && args.getBoolean("fromNotification", false) && !args.getBoolean("isNotification", true);
		selectTab(inbox);
	}

	private static MessageListFragment createList(boolean eventInbox) {
		MessageListFragment list = new MessageListFragment();
		Bundle args = new Bundle();
		args.putBoolean("iseventinbox", eventInbox);
		list.setArguments(args);
		return list;
	}

	/**
	 * Shows one tab. Its list is reloaded, except on the first showing, which its own view creation
	 * has just loaded.
	 */
	private void selectTab(boolean inbox) {
		rootView.findViewById(R.id.notifications_container).setVisibility(inbox ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.messages_container).setVisibility(inbox ? View.VISIBLE : View.GONE);
		notifications.setMenuVisibility(!inbox);
		messages.setMenuVisibility(inbox);

		int navbarColor = LocalizationUtil.getEventInt("navbarColor");
		int navigationColor = LocalizationUtil.getEventInt("navigationColor");
		TextView notificationsTab = (TextView) rootView.findViewById(R.id.tab_notifications);
		TextView messagesTab = (TextView) rootView.findViewById(R.id.tab_messages);
		notificationsTab.setBackgroundColor(inbox ? Color.TRANSPARENT : navbarColor);
		notificationsTab.setTextColor(inbox ? navbarColor : navigationColor);
		messagesTab.setBackgroundColor(inbox ? navbarColor : Color.TRANSPARENT);
		messagesTab.setTextColor(inbox ? navigationColor : navbarColor);

		(inbox ? messages : notifications).refresh();
	}

	private static void reload(MessageListFragment list) {
		list.skipNextReload();
		list.refresh();
	}

	@Override
	public void onClick(View v) {
		selectTab(v.getId() == R.id.tab_messages);
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getContext();
		ChatManager.registerReceiver(context, "TC.PUBNUB.message_received", messageReceiver);
		ChatManager.registerReceiver(context, "TC.PUBNUB.loading_channels_completed", channelsReceiver);
		ChatManager.loadChannels(context);
	}

	@Override
	public void onPause() {
		super.onPause();
		BroadcastHelper.unregisterReceiver(getContext(), messageReceiver);
		BroadcastHelper.unregisterReceiver(getContext(), channelsReceiver);
	}
}
