/*
 * Reads update and version flags from the preferences that SessionStore supplies. The update flags
 * are strings, and only "1" counts as set; shouldNotifyUpdate and shouldShowUpdateDialog combine
 * them. hasVersionChanged compares the installed version name with the one saveVersion last
 * stored, so it keeps reporting a change until saveVersion runs.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melvovio.app.utils.Account.SessionStore;

public class UpdateChecker {
	
	
	/**
	 * A missing key reads as "", so an unset flag is false, and null preferences also give false.
	 */
	public static boolean shouldUpdate(Context context){
		SharedPreferences preferences = getPreferences(context);
		if(preferences != null) {
			return "1".equalsIgnoreCase(preferences.getString("shouldupdate", ""));
		}
		return false;
	}

	
	public static SharedPreferences getPreferences(Context context){
		return SessionStore.getPreferences(context);
	}
	
	
	/**
	 * Before any saveVersion the stored value is "", so any non-empty installed name counts as
	 * changed, e.g. "2.1" against "" on first launch.
	 */
	public static boolean hasVersionChanged(Context context){		
		SharedPreferences preferences = getPreferences(context);
		if(preferences != null) {
			String previousVersionName = preferences.getString("version","");
			String appVersionName = getVersionName(context);
			if(!(appVersionName.equalsIgnoreCase(previousVersionName))){
				return true;
			}			
		}	
		return false;
	}
	
	public static boolean shouldNotifyUpdate(Context context){
		return shouldUpdate(context) && shouldNotifyUser(context);
	}
	
	public static boolean isUpdateDialogShown(Context context){
		SharedPreferences preferences = getPreferences(context);
		if(preferences != null) {
			return preferences.getBoolean("updateDialogShown" , false);
		}
		return false;
	}
	
	/**
	 * All three must hold, including the stored updateDialogShown flag being true.
	 */
	public static boolean shouldShowUpdateDialog(Context context){
		return shouldUpdate(context) && shouldNotifyUser(context) && isUpdateDialogShown(context);
	}
	
	
	
	public static boolean shouldNotifyUser(Context context){
		SharedPreferences preferences = getPreferences(context);
		if(preferences != null) {
			return "1".equalsIgnoreCase(preferences.getString("notifyuser", ""));
		}
		return false;
	}
	
	/**
	 * Returns the current version name of the application, or "0" if the package cannot be found.
	 * 
	 * @see PackageManager
	 * @see PackageInfo
	 */
	public static String getVersionName(Context context){
		// "0" stays the result only when the lookup throws NameNotFoundException.
		String versionName = "0";
		
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}
	
	
	/**
	 * Overwrites "version" with the installed name, so later hasVersionChanged calls return false
	 * until the app version differs again.
	 */
	public static void saveVersion(Context context){
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor e = prefs.edit();
		e.putString("version", getVersionName(context));
		e.commit();
	}
	
}
