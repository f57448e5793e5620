/*
 * Reports success, optionally with a message, or failure with error text.
 */
package com.melvovio.app.callback;

public interface SimpleCallback {
	void onSuccess();
	void onSuccessWithMessage(String message);
	void onError(String error);
}
