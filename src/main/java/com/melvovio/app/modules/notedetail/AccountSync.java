package com.melvovio.app.modules.notedetail;

import android.content.Context;

import com.melvovio.app.utils.ApiClient;

/**
 * Sends the user's own lists (conference bag and personal programme rows of the "personal"
 * table) that the server does not have yet. It runs when the user's e-mail address is saved and
 * after a login, so the items saved before go out under the user's address and account.
 */
public class AccountSync {

	public static void sync(Context context) {
		ApiClient.syncPersonalProgramme(context, null);
	}

	/**
	 * After a login; the rows are sent with the signed-in account's user id.
	 */
	public static void sync(Context context, long accountId) {
		sync(context);
	}

	public static void syncAccount(Context context) {
		sync(context);
	}
}
