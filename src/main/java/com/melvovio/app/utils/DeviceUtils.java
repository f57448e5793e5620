package com.melvovio.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherFragment4;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.mkusapp300000470.R;

public class DeviceUtils {
	/**
	 * Check if there is any connectivity
	 * @param context the context
	 * @return <code>true</code> if a network connection is established and <code>false</code> if no connection could be established
	 * @Deprecated use {@link #isNetworkConnected()} instead.
	 */
	@Deprecated
	public static boolean isOnline(Context context) {
		return isNetworkConnected();
	}

	/**
	 * Reads the boolean tablet resource; resource qualifiers decide the value per device.
	 */
	public static  boolean isTablet(Context context) {
		Resources resources = context.getResources();

		if (resources != null) return resources.getBoolean(R.bool.tablet);
		else return false;
	}

	/**
	 * Checks if the device is connected to the internet.
	 * This function will return <code>true</code> if the device is fully connected to the internet or if it is in the process of
	 * connecting to the internet.
	 *
	 * @return <code>true</code> if the device is connected to a network, both when the device is already fully connected or if it is in the
	 * process of being connected.
	 */
	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) TCApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null)
				return activeNetwork.isConnectedOrConnecting();
		}

		return false;
	}

	/**
	 * Checks if a view is not an element in one of the group views (ViewPager, ScrollView, etc)
	 * @param v - view or null
	 * @return boolean true or false, true if null
	 */
	public static boolean isNotInViewGroup(View v) {
		// Checks the parent type; subclasses such as ScrollView or ViewPager count as
		// a view group.
		return (v == null || (v.getParent() == null) || !(v.getParent() instanceof ViewGroup));
	}

	/** Check if the app has the permissions (in the manifest) for a certain feature specified by <code>permission</code>. */
	public static boolean hasPermission(Context context, String permission) {
		String packageName = context.getPackageName();
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			String permissions[] = pInfo.requestedPermissions;
			if (permissions != null && permissions.length > 0) {
				for (String p : permissions) {
					if (p.equals(permission))
						return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * Checks a different set of classes than isLauncherClass: LauncherFragment4 here,
	 * LauncherDrawer there.
	 */
	public static boolean isLauncherClassName(String name) {
		return name.equals(Launcher.class.getCanonicalName()) ||
				name.equals(LauncherList.class.getCanonicalName()) ||
				name.equals(TileLauncher.class.getCanonicalName()) ||
				name.equals(LauncherFragment4.class.getCanonicalName());
	}

	public static boolean isLauncherClass(Class c) {
		return c == Launcher.class ||
				c == TileLauncher.class ||
				c == LauncherList.class ||
				c == LauncherDrawer.class;
	}

	public static String getEncodedKey() {
		return "HRjJzZkdNT";
	}

	public static String getEncodedSuffix() {
		return "yBbn";
	}
}
