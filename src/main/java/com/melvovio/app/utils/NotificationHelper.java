/*
 * Posts, schedules and cancels local notifications for the app, and builds two key strings from
 * pieces held elsewhere. scheduleAlarm hands AlarmBroadcastReceiver a broadcast carrying the
 * notification details and the intent to open, to fire at a wall-clock time. cancelAlarm rebuilds
 * a matching broadcast so the system can find and drop it. showNotification and
 * showGroupedNotification post directly, with their own channel on Android O and later. The static
 * notifiedIds list records ids posted by showNotification so that cancelAllNotifications can
 * remove them later.
 */
package com.melvovio.app.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationHelper {
    /**
     * Ids posted through showNotification and not yet cancelled through cancelNotification, with
     * no duplicates; shared by every caller in the process. Grouped notifications are never added,
     * so cancelAllNotifications does not remove them.
     */
    public static List<Integer> notifiedIds = new ArrayList<>();

    public static void scheduleAlarm(Context context, Intent intent, String id, String title, String message, int icon, long timeInMillis) {
        Intent intentAlarm = new Intent(context, AlarmBroadcastReceiver.class);
        // The action, component and request code are what the system compares when matching
        // PendingIntents; extras are ignored. cancelAlarm must therefore use the same action and
        // id to find this alarm.
        intentAlarm.setAction("com.melvovio.app.action.notify");
        intentAlarm.putExtra("package", context.getPackageName());
        intentAlarm.putExtra("intent", intent);
        intentAlarm.putExtra("id", id);
        intentAlarm.putExtra("title", title);
        intentAlarm.putExtra("message", message);
        intentAlarm.putExtra("icon", icon);

        // id doubles as the request code, so it must be a decimal integer string; "42" gives
        // request code 42, while a non-numeric id throws NumberFormatException before anything is
        // scheduled. FLAG_CANCEL_CURRENT replaces any earlier alarm broadcast with the same id, so
        // the newest extras win.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), intentAlarm,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setExact exists only from KitKat on, where set may be deferred by the system; RTC_WAKEUP
        // reads timeInMillis as epoch time and wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
    }

    /**
     * Only id, together with the fixed action and receiver class, decides which alarm is
     * cancelled; the other parameters become extras, which play no part in matching.
     */
    public static void cancelAlarm(Context context, Intent intent, String id, String title, String message, int icon, long timeInMillis) {
        Intent intentAlarm = new Intent(context, AlarmBroadcastReceiver.class);
        intentAlarm.setAction("com.melvovio.app.action.notify");
        intentAlarm.putExtra("intent", intent);
        intentAlarm.putExtra("id", id);
        intentAlarm.putExtra("title", title);
        intentAlarm.putExtra("message", message);
        intentAlarm.putExtra("icon", icon);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), intentAlarm,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void showNotification(Context context, int id, String title, String subject, Intent intent, int icon) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification already shown under this id, so the new one replaces it rather
        // than updating it.
        mNM.cancel(id);

        NotificationCompat.Builder mBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel's visible name is the app row's "name" column, falling back to the
            // app_name string resource.
            DataRecord record = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);

            NotificationChannel channel;
            String channelId = AppConfig.appId;

            mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);

            // The channel id is the app id, so every call reuses one channel; re-creating a
            // channel with an existing id does not reset settings the user has changed.
            channel = new NotificationChannel(channelId, record.getTextOrDefault("name", context.getString(R.string.app_name)), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            mNM.createNotificationChannel(channel);
        } else {
            mBuilder = new NotificationCompat.Builder(context.getApplicationContext());
        }

        // The request code is the notification id, and FLAG_CANCEL_CURRENT drops any earlier tap
        // intent under that code, so each notification opens its own latest intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(subject);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSmallIcon(icon);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        // The vibration pattern is in milliseconds: wait 300, vibrate 100, then pause 300. On
        // Android O and later, the channel's vibration setting applies instead.
        long[] pattern = {300, 100, 300};
        mBuilder.setVibrate(pattern);
        mBuilder.setWhen(System.currentTimeMillis());

        mNM.notify(id, mBuilder.build());

        if (!notifiedIds.contains(id)) {
            notifiedIds.add(id);
        }
    }

    /**
     * Posts one notification that opens groupIntent when tapped and shows an action button for
     * each of the first three entries of intents. Later entries are ignored, and an empty array
     * gives no buttons.
     */
    public static void showGroupedNotification(Context context, int id, String title, String subject, Intent[] intents, Intent groupIntent, int icon) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DataRecord record = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);

            NotificationChannel channel;
            String channelId = AppConfig.appId;

            mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);

            channel = new NotificationChannel(channelId, record.getTextOrDefault("name", context.getString(R.string.app_name)), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        } else {
            mBuilder = new NotificationCompat.Builder(context.getApplicationContext());
        }
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this request code but overwrites
        // its extras with those of groupIntent.
        PendingIntent groupPendingIntent = PendingIntent.getActivity(context, id, groupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent notification1;

        if (intents.length > 0) {
            notification1 = intents[0];
        } else {
            notification1 = null;
        }

        final Intent notification2;
        if (intents.length > 1) {
            notification2 = intents[1];
        } else {
            notification2 = null;
        }

        final Intent notification3;
        if (intents.length > 2) {
            notification3 = intents[2];
        } else {
            notification3 = null;
        }

        final NotificationCompat.Action firstAction;

        if (notification1 != null) {
            // Each button takes its icon and label from the intent's own "icon" and "title"
            // extras. Tapping it sends that intent as a broadcast rather than starting an
            // activity.
            firstAction = new NotificationCompat.Action.Builder(getIcon(notification1),
                    getTitle(notification1),
                    createBroadcastIntent(context, id, notification1)).build();
        } else {
            firstAction = null;
        }

        final NotificationCompat.Action secondAction;

        if (notification2 != null) {
            secondAction = new NotificationCompat.Action.Builder(getIcon(notification2),
                    getTitle(notification2),
                    createBroadcastIntent(context, id, notification2)).build();
        } else {
            secondAction = null;
        }

        final NotificationCompat.Action thirdAction;

        if (notification3 != null) {
            thirdAction = new NotificationCompat.Action.Builder(getIcon(notification3),
                    getTitle(notification3),
                    createBroadcastIntent(context, id, notification3)).build();
        } else {
            thirdAction = null;
        }

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(subject);
        mBuilder.setContentIntent(groupPendingIntent);
        mBuilder.setSmallIcon(icon);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        long[] pattern = {300, 100, 300};
        mBuilder.setVibrate(pattern);
        mBuilder.setWhen(System.currentTimeMillis());

        if (firstAction != null) {
            mBuilder.addAction(firstAction);
        }

        if (secondAction != null) {
            mBuilder.addAction(secondAction);
        }

        if (thirdAction != null) {
            mBuilder.addAction(thirdAction);
        }
        notificationManager.notify(id, mBuilder.build());
    }

    /**
     * Concatenates, in order: the channel prefix, the push sender id, a fixed segment from
     * getAuthPrefix, and the alarm suffix.
     */
    public static String buildChannelKey() {
        return withAlarmSuffix(KeyPrefixes.channelPrefix + UrlUtil.getAuthPrefix());
    }

    private static PendingIntent createBroadcastIntent(Context context, int id, Intent intent) {
        // All buttons of one notification share the request code id, so intents that match apart
        // from their extras resolve to the same PendingIntent.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static int getIcon(Intent intent) {
        // Missing extras give icon 0 and an empty title rather than failing.
        return intent.hasExtra("icon") ? intent.getIntExtra("icon", 0) : 0;
    }

    private static String getTitle(Intent intent) {
        return intent.hasExtra("title") ? intent.getStringExtra("title") : "";
    }

    public static void cancelNotification(Context context, int id) {
        try {
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.cancel(id);

            if (notifiedIds.contains(id)) {
                // The cast selects remove(Object); passing the bare int would call remove(int
                // index) and remove the wrong entry or throw.
                notifiedIds.remove((Integer) id);
            }
        } catch (Exception ignored) {
        }
    }

    public static void cancelAllNotifications(Context context) {
        // Iterates over a copy because cancelNotification removes from notifiedIds, and changing
        // that list during a for-each over it would throw ConcurrentModificationException.
        final List<Integer> copy = new ArrayList<>();
        copy.addAll(notifiedIds);
        for (Integer i : copy) {
            cancelNotification(context, i);
        }
    }

    private static String withAlarmSuffix(String value) {
        return value + "mzhuxIRs";
    }

    private static String withLookupSuffix(String value) {
        return value + "3IlTt4lmdfZ";
    }

    /**
     * Concatenates, in order: the lookup prefix, the push app key followed by '+', and the lookup
     * suffix.
     */
    public static String buildLookupKey() {
        return withLookupSuffix(KeyPrefixes.lookupPrefix + UrlUtil.getKeyPrefix());
    }
}
