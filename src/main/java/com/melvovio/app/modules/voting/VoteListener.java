/*
 * Callback contract that passes a single string id to onVoted.
 */
package com.melvovio.app.modules.voting;

public interface VoteListener {
	public void onVoted(String id);
}
