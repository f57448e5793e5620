/*
 * Reports success, optionally with a message, plus a closing finish signal.
 */
package com.melvovio.app.callback;

public interface CompletionCallback {
	void onSuccess();
	void onSuccessWithMessage(String message);
	void onFinish();
}
