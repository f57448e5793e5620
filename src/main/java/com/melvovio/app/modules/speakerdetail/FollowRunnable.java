/*
 * Sends the follow request for the listener's speaker on the worker thread. It passes a
 * FollowCallback that reaches the view back through this runnable.
 */
package com.melvovio.app.modules.speakerdetail;

import com.melvovio.app.modules.activityFeed1.ActivityFeedManager;

class FollowRunnable implements Runnable {
	final FollowClickListener clickListener;

	FollowRunnable(FollowClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void run() {
		new ActivityFeedManager().setSpeakerFollow(clickListener.fragment.getContext(),
				this.clickListener.speaker, new FollowCallback(this));
	}
}
