/*
 * Single enum instance that builds and posts the app's one ongoing notification on the default
 * channel. Callers build a notification with getNotification, then post it with notify. Because
 * notify and cancel share one fixed id, a new post replaces the previous one and cancel removes
 * it.
 */
package com.hzy.platinum.media.instance;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.blankj.utilcode.util.Utils;

/**
 * Helper class to handle the notification service.
 */
public enum NotificationHelper {
    INSTANCE;

    /**
     * Name of the primary notification channel.
     */
    public static final String PRIMARY_CHANNEL = "default";

    private static final int DEFAULT_NOTIFICATION_ID = 10001;

    private NotificationManager mManager;

    public Notification getNotification(Intent intent, String title, String description) {
        // Request code 0 with no flags means a matching existing pending intent is reused, keeping
        // its original extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(Utils.getApp(), 0, intent, 0);
        Notification notification = new NotificationCompat.Builder(Utils.getApp(), PRIMARY_CHANNEL)
                .setContentTitle(title)
                .setContentText(description)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .build();
        return notification;
    }

    public void notify(Notification notification) {
        getManager().notify(DEFAULT_NOTIFICATION_ID, notification);
    }

    public void cancel() {
        getManager().cancel(DEFAULT_NOTIFICATION_ID);
    }

    public NotificationManager getManager() {
        // Fetched from the application context on first use and reused afterwards.
        if (mManager == null) {
            mManager = (NotificationManager) Utils.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }
}
