package com.melvovio.app.modules.meetings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.messages.MessageListFragment;
import com.melvovio.app.modules.messages.MessageSync;
import com.melvovio.mkusapp300000470.R;

/**
 * The messages module (launcher type 65): the user's messages, newest first, shown by
 * messages.MessageListFragment, after a sync (MessageSync) that runs each time the screen opens.
 */
public class MessageSyncViewFragment extends BaseFragment {

	/** The user's messages of this event or of no event; bound to user id, event id and app id. */
	private static final String QUERY = "SELECT * FROM messages WHERE IFNULL(deleted, '0') = '0' AND userid = ?"
			+ " AND (eventid = ? OR IFNULL(eventid, '') = '') AND (appid = ? OR IFNULL(appid, '') = '')"
			+ " ORDER BY timestampcreated DESC, id + 0 DESC";

	private MessageListFragment listFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_message_sync_view, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listFragment = MessageListFragment.newInstance(QUERY);
		getChildFragmentManager().beginTransaction().replace(R.id.messages_container, listFragment).commit();

		final FragmentActivity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				MessageSync.startSync(activity);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (listFragment != null && listFragment.isAdded()) {
							listFragment.loadMessages();
						}
					}
				});
			}
		}).start();
	}
}
