/*
 * Starts the process-wide renderer in ServerInstance with the ServerParams from the start intent,
 * then posts a notification titled with the app name and showing the params' friendly name.
 * Tapping the notification opens the app's launch activity. On Android O and later, onCreate makes
 * the notification channel before any onStartCommand posts to it. onDestroy stops the renderer and
 * cancels the notification.
 */
package com.hzy.platinum.media.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.cyrivia.castplus.R;
import com.hzy.platinum.media.instance.NotificationHelper;
import com.hzy.platinum.media.instance.ServerInstance;
import com.plutinosoft.platinum.ServerParams;

/**
 * Runs the DLNA renderer with the ServerParams of EXTRA_SERVER_PARAMS under an ongoing
 * notification; destroying the service stops both.
 */
public class DLNAService extends Service {

    public static final String EXTRA_SERVER_PARAMS = "EXTRA_SERVER_PARAMS";

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26. IMPORTANCE_LOW keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.INSTANCE.getManager().createNotificationChannel(new NotificationChannel(
                    NotificationHelper.PRIMARY_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The params must be present, because getFriendlyName below dereferences them.
        ServerParams params = (ServerParams) intent.getSerializableExtra(EXTRA_SERVER_PARAMS);
        ServerInstance.INSTANCE.start(this, params);
        NotificationHelper.INSTANCE.notify(NotificationHelper.INSTANCE.getNotification(
                getPackageManager().getLaunchIntentForPackage(getPackageName()), getString(R.string.app_name),
                params.getFriendlyName()));
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // the renderer stays down until the service is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop sets the state back to IDLE even when start had failed and no renderer exists.
        ServerInstance.INSTANCE.stop();
        NotificationHelper.INSTANCE.cancel();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
