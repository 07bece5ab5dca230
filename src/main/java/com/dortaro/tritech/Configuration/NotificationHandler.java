/*
 * Posts system notifications for incoming messages and plays notification sounds. showNotification
 * creates the channel on API 26 and up and wraps the caller's intent in a PendingIntent. It posts
 * under a fixed id, so a new notification replaces the one already shown. clearNotifications
 * cancels every notification of the app. isAppIsInBackground scans the running processes so
 * callers can tell whether the app is visible. The static helpers get their context from
 * AppHandler.getInstance, so they need the application to have been created.
 */
package com.dortaro.tritech.Configuration;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dortaro.tritech.Handlers.AppHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Shows the system notifications for pushed messages, clears them, and plays the message sounds.
 */
public class NotificationHandler {

    /**
     * Used both when the channel is created and when notifications are built; on API 26 and up the
     * two must match or the notification has no valid channel.
     */
    private static final String CHANNEL_ID = "messages";
    private final Context context;

    public NotificationHandler(Context context) {
        this.context = context;
    }

    /**
     * Shows a notification that opens the given intent when tapped; its time is the message's
     * creation time.
     */
    public void showNotification(String title, String message, String timeStamp, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means intents that differ only in their extras
        // share one PendingIntent, and each call replaces those extras. An older notification
        // tapped later then opens with the newest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long when = System.currentTimeMillis();
        try {
            // Parsed in the device's default time zone; text that does not match the pattern lands
            // in the catch, and the current time set above is kept.
            when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStamp).getTime();
        } catch (ParseException e) {
            // not a server timestamp: the notification shows the time it arrived
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(when)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        manager.notify(0, builder.build());
    }

    public static void clearNotifications() {
        NotificationManager manager = (NotificationManager) AppHandler.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * True when none of this app's processes is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list skips the loop, so the method reports the app as in the background.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // A process counts only when it has foreground importance and lists this app's
                // package; anything else, including an empty list, leaves the result true.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public static void playMessageSound() {
        play(RingtoneManager.TYPE_NOTIFICATION);
    }

    public static void playGroupSound() {
        play(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Both public sound methods come here with the default notification sound; a null ringtone,
     * when none can be resolved, is skipped without playing anything.
     */
    private static void play(int type) {
        Ringtone ringtone = RingtoneManager.getRingtone(AppHandler.getInstance(), RingtoneManager.getDefaultUri(type));
        if (ringtone != null) {
            ringtone.play();
        }
    }
}
