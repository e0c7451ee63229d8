package com.welrilix.blu_user.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.welrilix.blu_user.service.UtilService;

public class Notification {
    public static void log(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static final int REQUEST_SERVICE = 7867;

    public static final int UTIL_SERVICE_NOTIFICATION = 6882;
    public static final int ON_GOING_NOTIFICATION_ID = 6889;
    public static final int INITIALIZING_ALARM_NOTIFICATION_ID = 9077;

    public static void toast(Context context, String text) {
        try {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {

        }
    }

    /**
     * Display a notification with status
     *
     * @param context
     * @param id
     * @param status  Status of the notification
     * @param intent
     */
    public static void showStatus(Context context, int id, Status status, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(status.getIcon());
        builder.setContentTitle(status.getTitle());
        builder.setContentText(status.getContent());
        builder.setAutoCancel(true);

        builder.setContentIntent(getPendingIntent(context, intent));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    /**
     * Display a notification with a progress bar
     *
     * @param context
     * @param id      ID for notification
     * @param status  Status of the notification
     * @param max     Max progress
     * @param current Current progress
     * @param intent  Intent to launch should the notification be clicked
     */
    public static void showProgress(Context context, int id, Status status, int max, int current, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(status.getIcon());
        builder.setContentTitle(status.getTitle());
        builder.setContentText(status.getContent());
        builder.setAutoCancel(true);

        builder.setProgress(max, current, false);

        builder.setContentIntent(getPendingIntent(context, intent));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    /**
     * Return a PendingIntent for the notification
     *
     * @param context
     * @param intent  Intent to start
     * @return
     */
    private static PendingIntent getPendingIntent(Context context, Intent intent) {
        // The PendingIntent to start the service if the user selects
        // this notification; each UtilService action gets its own, so that
        // one notification's extras don't retarget another's
        PendingIntent contentIntent = PendingIntent.getService(context, intent.getIntExtra(UtilService.UTIL, 0),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return contentIntent;
    }

    /**
     * Cancel a notification with the ID
     *
     * @param context
     * @param id
     */
    public static void cancel(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    /*
     * Returns the status notification
     */
    public static android.app.Notification getStatusNotification(Context context, Status status, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(status.getIcon());
        builder.setContentTitle(status.getTitle());
        builder.setContentText(status.getContent());

        builder.setContentIntent(getPendingIntent(context, intent));

        return builder.build();
    }

    public static android.app.Notification getProgressNotification(Context context, Status status, int maxProgress, int currentProgress, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(status.getIcon());
        builder.setContentTitle(status.getTitle());
        builder.setContentText(status.getContent());

        builder.setProgress(maxProgress, currentProgress, false);

        builder.setContentIntent(getPendingIntent(context, intent));

        return builder.build();
    }
}
