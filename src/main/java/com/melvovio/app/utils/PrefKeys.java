/*
 * Holds four public static string values, each a lowercase form of its field name.
 */
package com.melvovio.app.utils;

public class PrefKeys {
	public static String stayLoggedIn = "stayloggedin";
	public static String userRegistrantId = "userregistrantid";
	public static String externalUserId = "externaluserid";
	public static String permissions = "permissions";
}
