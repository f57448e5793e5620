/*
 * Applies the outcome of a follow request: only a Boolean true result changes anything. It toggles
 * the record's "Following" value, then has the fragment restyle the follow view through the
 * runnable's click listener.
 */
package com.melvovio.app.modules.speakerdetail;

import com.melvovio.app.modules.activityFeed1.ActivityFeedManager;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;

class FollowCallback implements ActivityFeedManager.ActivityFeedCallback {
	final FollowRunnable runnable;

	FollowCallback(FollowRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onResult(Object argument, Object result) {
		if (argument == null || result == null) {
			return;
		}
		DataRecord dr = argument instanceof DataRecord ? (DataRecord) argument : null;
		boolean isSuccess = false;
		if (result instanceof Boolean) {
			isSuccess = (boolean) result;
		}
		if (isSuccess) {
			String s = dr.values.get("Following");
			// A blank value or anything other than "1" means not followed, so success stores "1";
			// "1" becomes "0".
			boolean isSet = StringUtil.isNullOrBlank(s) || !"1".equals(s);
			if (isSet) {
				dr.values.put("Following", "1");
			} else {
				dr.values.put("Following", "0");
			}
			this.runnable.clickListener.fragment.applyFollowState(this.runnable.clickListener.followView, dr);
		}
	}
}
