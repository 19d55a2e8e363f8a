package com.ixlerel.dev5820.app636799;

import android.os.Environment;

/**
 * When the audio cache may be used.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /**
     * The cache directory lies on the external storage, so it needs that storage mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether downloaded tracks stay marked as cached while their files exist. When false, every
     * cache check of a screen clears the downloaded marks.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Whether a cache check of a screen restarts the downloads still QUEUED, such as those
     * cut off when the app was stopped.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
