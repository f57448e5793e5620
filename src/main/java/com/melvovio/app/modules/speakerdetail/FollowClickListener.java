/*
 * On each tap, runs the follow request for the held speaker record on a new thread. It keeps the
 * fragment and follow view so the callback can restyle them.
 */
package com.melvovio.app.modules.speakerdetail;

import android.view.View;
import android.widget.TextView;

import com.melvovio.app.utils.DataRecord;

class FollowClickListener implements View.OnClickListener {
	final SpeakerDetailFragment fragment;
	final DataRecord speaker;
	final TextView followView;

	FollowClickListener(SpeakerDetailFragment fragment, DataRecord speaker, TextView tvFollow) {
		this.fragment = fragment;
		this.speaker = speaker;
		this.followView = tvFollow;
	}

	@Override
	public void onClick(View v) {
		new Thread(new FollowRunnable(this)).start();
	}
}
