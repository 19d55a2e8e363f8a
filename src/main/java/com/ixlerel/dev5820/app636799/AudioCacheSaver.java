package com.ixlerel.dev5820.app636799;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Worker that saves the map registered with AudioCacheService.putCache under FILENAME to the
 * private file of that name. It then sends a SAVED, CANCELLED or ERROR local broadcast with
 * FILENAME. It is started as a foreground service, so it goes foreground for each request.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Cancel flag of the save now running; stopping the service cancels it.
     */
    private volatile Cancelable task;

    private boolean foreground;

    private int pending;

    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        // The same low-importance channel as AudioCacheUpdater's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        Cancelable running = task;
        if (running != null) {
            running.cancel();
        }
        synchronized (this) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, so the service is foreground before the
        // request is queued, as startForegroundService requires.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            synchronized (this) {
                pending++;
                foreground = true;
                startForeground(R.id.audio_cache_save_notification, notification);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FILENAME");
            AudioCacheMap map = AudioCacheService.getCache(filename);
            String result = "ERROR";
            if (map != null) {
                Cancelable running = new CancelFlag();
                task = running;
                try {
                    map.save(this, filename, running);
                    result = running.isCancelled() ? "CANCELLED" : "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
                task = null;
            }

            Intent localIntent = new Intent();
            localIntent.setAction("com.ixlerel.dev5820.app636799.AudioCacheSaver.broadcast." + result);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FILENAME", filename);
            broadcaster.sendBroadcast(localIntent);
        }
        // Leaves the foreground once no request is left, whatever the outcome.
        synchronized (this) {
            if (intent != null && pending > 0) {
                pending--;
            }
            if (foreground && pending == 0) {
                stopForeground(true);
                foreground = false;
            }
        }
    }
}
