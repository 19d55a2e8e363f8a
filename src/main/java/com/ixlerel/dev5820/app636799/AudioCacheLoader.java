package com.ixlerel.dev5820.app636799;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Worker that loads the cache file FILENAME from the app's private files into a new map and
 * registers it with AudioCacheService.putCache. It then sends a LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR local broadcast with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Cancel flag of the load now running; stopping the service cancels it.
     */
    private volatile Cancelable task;

    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Cancelable running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            Cancelable running = new CancelFlag();
            task = running;
            try {
                map.load(this, filename, running);
                if (running.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    // Registered before the broadcast: the receiver takes the map from the shared
                    // caches by its name.
                    AudioCacheService.putCache(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            task = null;
        }

        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev5820.app636799.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FILENAME", filename);
        localIntent.putExtra("com.ixlerel.dev5820.app636799.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixlerel.dev5820.app636799.extra.MERGE_AND_DELETE", false));
        broadcaster.sendBroadcast(localIntent);
    }
}
