/*
 * Same outcome shape: success, success with message, or error text.
 */
package com.melvovio.app.callback;

public interface StatusCallback {
	void onSuccess();
	void onSuccessWithMessage(String message);
	void onError(String error);
}
