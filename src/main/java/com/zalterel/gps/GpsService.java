/*
 * Keeps an ongoing notification in the foreground while GpsTool's location updates run, as a
 * started service that cannot be bound. Each start intent carries title, msg and id extras. Every
 * start rebuilds the notification from them and posts it again under one fixed id.
 */
package com.zalterel.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps location running in the background. GpsTool starts it with cmd 0
 * and updates it with cmd 1; both carry title, msg and id (the small icon's drawable id), and both
 * come through startForegroundService, so each one calls startForeground with the same
 * notification id, which also replaces the text shown.
 */
public class GpsService extends Service {
    static final String CHANNEL_ID = "gps_service";
    /**
     * Kept apart from 9988772, the id GpsTool.showNotification falls back to, so a plain
     * notification never replaces this one.
     */
    static final int NOTIFICATION_ID = 9988771;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "location", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // The cmd extra is not read here, so start (0) and update (1) build the same notification
        // from the intent's text.
        builder.setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("msg"))
                .setSmallIcon(intent.getIntExtra("id", 0))
                .setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.build());
        // Not restarted by the system without an intent, since every start needs its text.
        return START_NOT_STICKY;
    }
}
