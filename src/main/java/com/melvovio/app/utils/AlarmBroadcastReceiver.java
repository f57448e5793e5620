/*
 * Shows a notification when a broadcast names this app's own package in its "package" extra,
 * taking the title, message, icon, id and tap intent from the other extras; any exception along
 * the way is swallowed.
 */
package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			String packageName = "";
			if(intent.hasExtra("package"))
			{
				try
				{
					packageName = intent.getStringExtra("package");
				}
				catch (Exception ex)
				{

				}
				if(packageName.equals(context.getPackageName()))
				{
					Intent notificationIntent = intent.getParcelableExtra("intent");

					String title = intent.getStringExtra("title");
					String message = intent.getStringExtra("message");
					int iconId = intent.getIntExtra("icon", 0);
					String id = intent.getStringExtra("id");
					// The id travels as a string and must parse as an int, e.g. "7" becomes
					// notification id 7; a missing or non-numeric id throws and no notification is
					// shown.
					NotificationHelper.showNotification(context.getApplicationContext(), Integer.parseInt(id), title, message, notificationIntent, iconId);
				}
			}
		}
		catch (Exception e)
		{

		}
	}
}
