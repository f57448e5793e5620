package com.melvovio.app.modules.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.database.DatabaseHelper;

/**
 * The "send message" action of an attendee (the "attendeeid" argument): opens the one-on-one
 * conversation with the attendee's registrant, or starts it when there is none, as a registrant
 * chosen in the new chat search does. This screen closes when the conversation opens.
 */
public class AttendeeChatFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = new FrameLayout(inflater.getContext());
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState == null) {
			String attendeeId = getArguments() == null ? null : getArguments().getString("attendeeid");
			String registrantId = DatabaseHelper.getFirstRow("attendees", "id", attendeeId).getText("registrantid");
			ChatManager.openDirectChat(getActivity(), registrantId, loadingDialog, this);
		}
	}
}
