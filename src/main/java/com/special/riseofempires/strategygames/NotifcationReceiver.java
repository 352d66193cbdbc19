package com.special.riseofempires.strategygames;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

/**
 * Handles alarms scheduled by NotificationPushManager.registeNotify. It shows a notification only
 * when the app is not in the foreground and notifications are enabled.
 */
public class NotifcationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // While the app is on top, the alarm is dropped and no notification is shown.
        if (isTopActivity(context)) {
            Log.d("isTopActivity", "open:------------------------------------------------------------------------------- ");
            return;
        }
        try {
            if (isNotificationEnabled(context)) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String CHANNEL_ID = context.getResources().getString(R.string.default_notification_channel_id);
                // Creates the channel on Android O and later before posting to it, using the same
                // channel ID that NotificationPushManager.start registers.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "默认通知", NotificationManager.IMPORTANCE_HIGH);
                    manager.createNotificationChannel(channel);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The extras come from registeNotify. If the bundle is absent, the call below
                // throws, and the catch block logs it.
                Bundle bundle = intent.getExtras();
                String info = bundle.getString("info");//获取Extras中IntentKey对应的value
                int id = bundle.getInt("id", 0);

                // The alarm id is used as the request code, so each id gets its own PendingIntent
                // that reopens UnityPlayerNativeActivity.
                PendingIntent pi  = PendingIntent.getActivity(context, id, new Intent(context, UnityPlayerNativeActivity.class), 0);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
                builder.setSmallIcon(R.drawable.app_icon)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setContentText(info)
                        .setContentIntent(pi)
                        .setAutoCancel(true);
                // The notification id is always 18, so a newer alarm replaces the notification
                // already shown instead of adding another.
                manager.notify(18, builder.build());
                Log.d("NotifcationReceiver", "onReceive:" + "ID is  " + id + " content is " + info);
            }else{
                Log.d("NotifcationReceiver", "notficationIsNotOpen:------------------------------------------------------------------------------- ");
            }
        } catch (Exception e) {
            Log.d("NotifcationReceiver ", "onReceive error  " + e.getMessage());
        }
    }

    /**
     * Returns true only when the topmost running task belongs to this package and this process is
     * in the foreground. An empty task list makes get(0) throw, which ends in false.
     */
    protected static boolean isTopActivity(Context context) {
        // 判断app是否在前台
        try {
            String packageName = context.getPackageName();
            // Get the Activity Manager
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Get a list of running tasks, we are only interested in the last one,
            // the top most so we give a 1 as parameter so we only get the topmost.
            List<ActivityManager.RunningTaskInfo> task = manager.getRunningTasks(1);
            boolean isTopActivity = task.size() > 0;
            // Get the info we need for comparison.
            ComponentName componentInfo = task.get(0).topActivity;
            // Since Android 5 the list holds only this app's own tasks, even in the background,
            // so the process's importance tells whether the app is in front.
            ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(processInfo);
            isTopActivity &= processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            // Check if it matches our package name
            if (packageName.equals(componentInfo.getPackageName()) & isTopActivity) return true;
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * If the check throws, this returns true so the notification is still attempted.
     */
    protected static boolean isNotificationEnabled(Context context) {
        try {
            // From the NotificationManagerCompat class we can call areNotificationsEnabled which will do all the work for us.
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Exception e) {
        }
        return true;
    }
}
