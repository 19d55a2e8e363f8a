/*
 * Keeps a process-wide static map of AudioCacheMap objects keyed by cache file name, and treats
 * one of them as the current cache through which item queries, state changes and downloads pass.
 * Downloading, loading, saving and updating a non-current file are handed to separate services by
 * intent. Their results come back as local broadcasts, caught by four inner receivers that
 * onCreate registers and onDestroy unregisters. The receivers update item states, the
 * pending-download set and the activeDownloads counter, then re-broadcast the outcome under
 * AudioCache actions for clients. Two timestamps decide whether the current cache is dirty, and it
 * is saved when the last tracked download ends. savingFileName and loadingFileName stop a second
 * save or load of the same name from starting while one is running.
 */
package com.ixlerel.dev5820.app636799;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSession {
    /**
     * Capacity given to every AudioCacheMap this service creates, both the unnamed working map in
     * onCreate and the placeholder switchCache makes when no map is stored under a name.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Background tasks with broadcast receivers.
     */

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver field is null until onCreate registers a fresh instance with the local
     * broadcast manager, and null again after onDestroy unregisters it, so the null checks in
     * those two methods keep each receiver registered at most once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Status listening.
     */

    private StatusListener statusListener;

    /**
     * Foreground notification service.
     */

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Used only to post progress updates under the same id that showNotification passed to
     * startForeground, so each update replaces the foreground notification rather than adding
     * another.
     */
    private NotificationManager notificationManager;

    /**
     * A map of all cache maps.
     */

    private static Map<String, AudioCacheMap> caches;

    /**
     * The current cache being used.
     */

    private AudioCacheMap cache;

    /**
     * The current cache file name.
     */

    private String currentFileName = "";

    /**
     * The currently processed and any pending cache file names.
     */

    private String pendingFileName = "";

    /**
     * Name handed to the running saver, or empty when none runs; startSaver will not start a
     * second save for this same name, and the saver receiver ignores results carrying any other
     * name.
     */
    private String savingFileName;
    /**
     * Name handed to the running loader, or empty; loadFile skips a request for this same name,
     * and the loader receiver clears it on a plain LOADED for the current name and on CANCELLED,
     * FILE_NOT_FOUND or ERROR for this name.
     */
    private String loadingFileName;

    /**
     * URIs with a download under way. Created lazily by addPending and set back to null by the
     * receivers once the last entry is removed, so every reader has to allow null.
     */
    private Set<String> pendingDownloads;
    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration goes through
     * it, so none of them can run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Raised once per showNotification call and lowered once per tracked download that finishes,
     * is cancelled or fails; when it reaches zero or below it is clamped to zero, the current
     * cache is saved if dirty and foreground is left.
     */
    private int activeDownloads;
    /**
     * Both hold System.currentTimeMillis values and start at zero, so a fresh service is not dirty
     * until the first status change; isDirty holds only while changedAt is strictly later, for
     * example changedAt 5000 against savedAt 4000.
     */
    private long savedAt; // when was the last successful save
    private long changedAt; // when was there a cache status change

    /**
     * Attached to every map this service makes current; it turns the map's delete reports into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path that could not be
     * removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorFor(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Attached to every map made current. Each item status change stamps changedAt, which is what
     * makes the cache dirty and due for saving, then sends STATUS_CHANGE with the state's enum
     * name and the URI, and finally forwards to the optional statusListener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState newStatus) {
            AudioCacheService.this.changedAt = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev5820.app636799.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.ixlerel.dev5820.app636799.extra.STATUS", newStatus.name());
            intent.putExtra("com.ixlerel.dev5820.app636799.extra.FILE", fromUri);

            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, newStatus);
            }
        }
    };

    /**
     * A convenience to show download service notifications.
     * Increments the activeDownloads counter.
     *
     * @param notification the notification to show
     */

    private void showNotification(Notification notification) {
        // Counted before startForeground so that every started download adds exactly one slot for
        // the receivers to release; repeated calls reuse the same notification id and so replace
        // the notification already shown.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores a map under a non-empty name in the static map shared by all service instances, or
     * removes the entry when the map is null; null or empty names are ignored. The shared map is
     * created lazily as a ConcurrentHashMap on first use.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null)  {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache has created the shared map, or
     * when nothing is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            result = caches.get(filename);
        }
        return result;
    }

    /**
     * Records in the AudioCacheService preferences, under notfound_ followed by the name, that a
     * cache file was merged away or could not be found; mergeCacheFile reads the same key and
     * skips such files. apply writes the change asynchronously.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences cacheService = ctx.getSharedPreferences("AudioCacheService", 0);
            if (cacheService != null) {
                SharedPreferences.Editor editor = cacheService.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * putCache runs before the saver starts because the intent carries only the file name, not the
     * map. A request for the name already being saved is dropped; a request for a different name
     * replaces savingFileName, so the saver receiver then matches only the newest save's result.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            saverIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FILENAME", filename);

            savingFileName = filename;

            // Started as a foreground service, so on Android O and later the saver service has to
            // call startForeground itself shortly after it starts.
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Switch cache map according to filename.
     *
     * @param toFileName New filename to load (if not in cache)
     * @param stream Whether to merge the current cache into the found one
     */

    private void switchCache(String toFileName, boolean stream) {
        // With no map stored under the name, an empty placeholder is made current at once and the
        // file is loaded in the background; its contents arrive later through the loader receiver,
        // which calls switchCache again with stream true. Otherwise the stored map gets this
        // service's listeners and, when streaming, takes in the items of the map being left.
        AudioCacheMap found = getCache(toFileName);

        if (found == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            AudioCacheService.putCache(toFileName, cache);
            loadFile(toFileName);
        } else {
            found.deleteListener = deleteListener;
            found.statusListener = cacheStatusListener;

            // The identity check stops a map from merging into itself when the map stored under
            // the name is already the current one.
            if (stream && cache != null && found != cache) {
                found.mergeFrom(cache);
            }

            cache = found;
        }

        // Set after both branches, so currentFileName names the map now held in cache.
        currentFileName = toFileName;
    }

    /**
     * Saves only when dirty. Only the saver receiver's SAVED branch advances savedAt, so starting
     * a save does not clear the dirty state, and a cancelled or failed save leaves it dirty for
     * the next call.
     */
    private void saveCurrent() {
        if (isDirty()) {
            long now = System.currentTimeMillis();

            startSaver(currentFileName, cache);
        }
    }

    /**
     * Sent by startDownload instead of downloading when the item is marked downloaded and its file
     * still exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app636799.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app636799.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Dirty means a status change is newer than the last save confirmed by the saver; both sides
     * are wall-clock times.
     */
    private boolean isDirty() {
        return changedAt > savedAt;
    }

    /**
     * Built once and reused, so progress updates only change the content text and progress on the
     * same builder; the channel id is the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Unlike saveCurrent it does not check isDirty, and it pairs the given name with the current
     * map, which startSaver then also stores under that name in the static map.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Add uri to pending downloads.
     */

    private void addPending(String uri) {
        // Lazy creation mirrors the receivers setting the set back to null when it empties; a URI
        // already present is not added twice.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * Starts loading a cache file from disk.
     */

    final void loadFile(String filename) {
        // Ignores null or empty names and the name already being loaded. Otherwise records the
        // name in loadingFileName and starts the loader, whose plain LOADED result is applied only
        // if the name is still currentFileName when it arrives.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FILENAME", filename);

                loadingFileName  = filename;

                startService(loaderIntent);

                // A pending name that is now loading no longer needs the saver receiver to start
                // it after the next save.
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * These setters forward to the current map and do nothing when no map is current, as after
     * onDestroy.
     */
    public final void setSize(String uri, int byteSize) {
        if (cache != null) {
            cache.setSize(uri, byteSize);
        }
    }

    public final void setPosition(String uri, int position, CacheItem.CacheState withStatus) {
        if (cache != null) {
            cache.setPosition(uri, position, withStatus);
        }
    }

    /**
     * Sets the resume position of uri and keeps its state.
     */
    public final void setPosition(String uri, int position) {
        // Reading the state first and passing it back keeps the three-argument setPosition from
        // changing the item's status.
        if (cache != null) {
            cache.setPosition(uri, position, cache.getState(uri));
        }
    }

    public final void setState(String uri, CacheItem.CacheState withStatus) {
        if (cache != null) {
            cache.setState(uri, withStatus);
        }
    }

    /**
     * Report a successfully downloaded file.
     *
     * Convenience for broadcast.
     */

    @SuppressWarnings("unused")
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Sent both for downloads into the current cache and, through the updater receiver, for
        // downloads recorded into another cache file.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app636799.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app636799.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    public final void setDownloaded(String key, boolean exists) {
        if (cache != null) {
            cache.setDownloaded(key, exists);
        }
    }

    /**
     * Download a file to cache.
     *
     * @param fromUri
     * @param overwrite Download again even if the file is already cached
     */

    public final boolean startDownload(String fromUri,
                           boolean overwrite,
                           boolean autoplay,
                           PendingIntent autoplayIntent) {
        // A URI already pending returns true without starting a second download or raising the
        // counter again, so repeated requests do not stack notifications.
        if (isPending(fromUri)) return true;

        // With no current map there is nowhere to record the path or state, so the request fails.
        if (cache == null) return false;

        if (fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an item marked downloaded whose file still exists is only set
            // READY and announced as already cached; if its file has gone, the code falls through
            // and downloads it again.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String path = cache.getPath(fromUri);
                File f = new File(path);
                if (f.exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);

                    return true;
                }
            }

            // When storage is unavailable nothing is queued and false is returned; a null or empty
            // URI also returns false.
            if (CachePolicy.isStorageAvailable()) {
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory and any missing parents before the downloader writes
                // into it; an existing directory is left as it is.
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();

                // The path is stored in the item first and then read back for the intent, so the
                // downloader writes to the path the map records.
                String toPath = cache.buildPath(fromUri);
                cache.setPath(fromUri, toPath);

                final Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev5820.app636799.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.ixlerel.dev5820.app636799.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", autoplay);
                // The cache name at request time travels with the download; FileDownloaderReceiver
                // compares it with currentFileName on arrival to tell whether the user has
                // switched caches meanwhile.
                intent.putExtra("com.ixlerel.dev5820.app636799.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ixlerel.dev5820.app636799.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is told not to overwrite whatever the argument says; the
                // overwrite argument only decides whether the already-cached shortcut above is
                // taken.
                intent.putExtra("com.ixlerel.dev5820.app636799.extra.OVERWRITE", false);
                // text/html is listed as an unacceptable response type for the downloader,
                // alongside the audio accept header.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev5820.app636799.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Content text is reset to empty because the builder is shared and may still carry
                // the previous download's file name.
                Notification n = getNotificationBuilder().setContentText("").build();
                showNotification(n);

                startService(intent);

                // Marked pending last; a DOWNLOADING broadcast also calls addPending for the same
                // URI, which leaves the set unchanged.
                addPending(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Empty when no map is current.
     */
    public final String getDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * Report a successfully deleted file.
     *
     * Convenience for broadcast.
     */

    @SuppressWarnings("unused")
    final void broadcastDeleted(String fromUri, String toPath) {
        // Used both by the map's delete listener and by the callback in deleteCached.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app636799.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app636799.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Report an error.
     *
     * Convenience for broadcast.
     */

    @SuppressWarnings("unused")
    final void broadcastError() {
        // Sends ERROR with an empty FILE extra and no message, for failures not tied to a single
        // item, such as a cache file that could not be loaded or saved.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app636799.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5820.app636799.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; on LOADED the loader
     * receiver merges the current items into that map, makes it current under the current name,
     * deletes the file and marks it not found. Names marked not found and the current name are
     * skipped. The name must not be null.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename.length() > 0) {
                SharedPreferences cacheService = getSharedPreferences("AudioCacheService", 0);
                if (cacheService != null) {
                    notFound = cacheService.getBoolean("notfound_" + filename, false);
                }
            }

            // The current file is not merged into itself.
            if (!notFound && !filename.equals(currentFileName)) {
                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FILENAME", filename);
                loaderIntent.putExtra("com.ixlerel.dev5820.app636799.extra.MERGE_AND_DELETE", true);

                startService(loaderIntent);
            }
        }
    }

    /**
     * Report a download errors.
     *
     * Convenience for broadcast.
     *
     * @param fromUri The uri of the file that has encountered an error
     *
     * @param errorMessage The error message
     */
    @SuppressWarnings("unused")
    final void broadcastErrorFor(String fromUri, String errorMessage) {
        // Same ERROR action as broadcastError, but with the item's URI and a message.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app636799.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5820.app636799.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev5820.app636799.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Load a cache map for a filename and switch to it.
     *
     * @param filename The file name. If the name differs from the current, triggers the cache switch loading.
     */

    public final void selectCache(String filename) {
        // A null name throws here; an empty name is ignored.
        if (filename.length() > 0) {
            if (cache != null) {
                // Reselecting the current name does nothing, so no save or reload happens.
                if (filename.equals(currentFileName)) {
                    return;
                }

                // With no current name the working map holds items that belong to no file;
                // switching with stream true merges them into the map found under the new name
                // rather than saving them anywhere.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                } else {
                    // Otherwise the outgoing map is stored under its name, so getCache can find it
                    // again, and saved without a dirty check before the switch.
                    putCache(currentFileName, cache);
                    saveCache(currentFileName);
                }
            }

            // Also reached when no map is current; stream false takes the found map as it is,
            // without merging.
            switchCache(filename, false);
        }
    }

    /**
     * Is uri being currently processed?
     */

    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Download a file to cache.
     *
     * @param fromUri
     */

    public final boolean download(final String fromUri) {
        // Plain download: no overwrite, no autoplay and no autoplay intent.
        return startDownload(fromUri, false, false, null);

    }

    /**
     * Only items in QUEUED or DOWNLOADING get a cancel request; the downloader's CANCELLED
     * broadcast, not this method, changes the state and releases the pending entry and counter
     * slot.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getState(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent(
                        "com.ixlerel.dev5820.app636799.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev5820.app636799.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev5820.app636799.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Delete a cached playable by its uri.
     */

    public final boolean deleteCached(final String uri) {
        // Returns true whenever the current map marks the item downloaded, even if its path is
        // empty or the delete later fails, because the delete runs asynchronously and reports
        // through broadcasts. Returns false with no current map, an empty URI, no storage, or an
        // item not marked downloaded.
        if (cache != null && uri != null && uri.length() > 0 && CachePolicy.isStorageAvailable()) {
            if (cache.isDownloaded(uri)) {
                final String path = cache.getPath(uri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // On success the item is cleared to not downloaded and READY, then DELETED
                        // is broadcast; on failure only ERROR is sent and the item keeps its
                        // downloaded mark.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                                if (deleted) {
                                    cache.setDownloaded(uri, false);
                                    cache.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A file already gone needs no delete task; the item is reset directly and
                        // no broadcast is sent.
                        cache.setDownloaded(uri, false);
                        cache.setState(uri, CacheItem.CacheState.READY);
                    }
                }
                return true; // the item was in the cache
            }
        }

        return false;
    }

    /**
     * With no current map an empty item is returned in place of the map's result.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String uri) {
        return (cache != null) && cache.contains(uri);
    }

    public final boolean isDownloaded(String uri) {
        return (cache != null) && cache.isDownloaded(uri);
    }

    public final String getPath(String uri) {
        return (cache != null) ? cache.getPath(uri) : "";
    }

    public final String getFileName(String uri) {
        return (cache != null) ? cache.getFileName(uri) : "";
    }

    /**
     * Full path of a cache item's file name (CacheItem.fileName) in the cache directory.
     */
    public final String getFilePath(String fileName) {
        // Joins the current cache directory, as returned by getDirectory, with the given item file
        // name.
        return new File(getDirectory(), fileName).getPath();
    }

    @SuppressWarnings("unused")
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app636799.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5820.app636799.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a cancellation.
     *
     * @param filename The file that was cancelled.
     */

    @SuppressWarnings("unused")
    final void broadcastCancelled(String filename) {
        // Used for both a cancelled load and a cancelled save; the two are told apart only by the
        // file name carried.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app636799.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5820.app636799.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind and given this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Order matters: the broadcast manager is set before any receiver is registered with it,
        // and the channel is created before any notification is built.
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O; the id matches the builder's, and low importance
        // with no lights, vibration, badge or lock-screen content keeps the download notification
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // On a new instance cache is still null, so this creates an unnamed working map;
        // currentFileName stays empty until selectCache, whose first call merges this map's items
        // into the named map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Listens for the downloader's five result actions; the default category matches the one
        // every broadcast in this service adds.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIf = new IntentFilter("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.DOWNLOADED");
            downloaderIf.addAction("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.DOWNLOADING");
            downloaderIf.addAction("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.PROGRESS");
            downloaderIf.addAction("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.CANCELLED");
            downloaderIf.addAction("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.ERROR");
            downloaderIf.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIf);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIf = new IntentFilter("com.ixlerel.dev5820.app636799.AudioCacheSaver.broadcast.SAVED");
            saverIf.addAction("com.ixlerel.dev5820.app636799.AudioCacheSaver.broadcast.CANCELLED");
            saverIf.addAction("com.ixlerel.dev5820.app636799.AudioCacheSaver.broadcast.ERROR");
            saverIf.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIf);
                // Starts as empty rather than null so that the name comparisons in startSaver and
                // the saver receiver begin from a cleared state.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIf = new IntentFilter("com.ixlerel.dev5820.app636799.AudioCacheLoader.broadcast.LOADED");
            loaderIf.addAction("com.ixlerel.dev5820.app636799.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIf.addAction("com.ixlerel.dev5820.app636799.AudioCacheLoader.broadcast.CANCELLED");
            loaderIf.addAction("com.ixlerel.dev5820.app636799.AudioCacheLoader.broadcast.ERROR");
            loaderIf.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIf);
                // Cleared for the same reason before the first loadFile call.
                loadingFileName = "";
            }
        }

        // The updater reports results for downloads written into a cache file that is not current.
        if (updaterReceiver == null) {
            IntentFilter updaterIf = new IntentFilter("com.ixlerel.dev5820.app636799.AudioCacheUpdater.broadcast.SAVED");
            updaterIf.addAction("com.ixlerel.dev5820.app636799.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIf.addAction("com.ixlerel.dev5820.app636799.AudioCacheUpdater.broadcast.ERROR");
            updaterIf.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIf);
            }
        }
    }

    /**
     * Handles the updater's reports on downloads recorded into a non-current file. SAVED fires the
     * autoplay intent if asked and broadcasts DOWNLOADED; when the key is still pending it also
     * releases the pending entry and counter slot. CANCELLED and ERROR release a pending key the
     * same way, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev5820.app636799.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.PATH");

                    if (intent.getBooleanExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", false)) {
                        // A cancelled PendingIntent is ignored so the rest of the handling still
                        // runs.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // no worries
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Each finished tracked download releases one slot; at zero the counter is
                        // clamped so it cannot go negative, the current cache is saved if dirty
                        // and the notification is removed.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixlerel.dev5820.app636799.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev5820.app636799.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. LOADED either finishes a merge from mergeCacheFile or, for a plain
     * load, switches to the loaded map if its name is still current. CANCELLED, FILE_NOT_FOUND and
     * ERROR for the name being loaded clear loadingFileName and notify clients; for merge requests
     * a missing file is marked not found and errors are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app636799.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5820.app636799.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;

                        // Example: current name a, mergeCacheFile(b), and the loader has stored
                        // b's map; here b's map takes in the current items, becomes current and is
                        // stored under a, file b is deleted and marked not found, and b's entry
                        // leaves the static map.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap found = AudioCacheService.getCache(filename);
                            if (found != null) {
                                if (found != null) {
                                    found.deleteListener = deleteListener;
                                    found.statusListener = cacheStatusListener;

                                    if (found != cache && cache != null) {
                                        found.mergeFrom(cache);
                                    }

                                    cache = found;

                                    AudioCacheService.putCache(currentFileName, cache);
                                }

                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the delete result is not used, and the name is marked
                                // not found next in any case.
                                final File f = getFileStreamPath(filename);
                                final String absPath = f.getAbsolutePath();

                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                            // the result is ignored
                                        }
                                    }).execute(absPath);
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    if (AudioCacheService.caches != null) {
                                        AudioCacheService.caches.remove(filename);
                                    }
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // A merge changes the current map's contents, so it is stamped as a
                            // change and counts as dirty for the next save.
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if the name is still current when the
                        // result arrives.
                        if (filename.equals(currentFileName)) {
                            // stream true merges whatever was recorded in the placeholder map
                            // since the switch into the loaded map, so items touched during the
                            // load are kept.
                            switchCache(filename, true);

                            // Since we are directly switching the cache to the newly loaded file,
                            // clear it from pendingFileName
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Stamped as changed so the merged map counts as dirty and is written
                            // by the next save.
                            changedAt = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app636799.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FILENAME");
                // Results for a name other than the one being loaded are ignored, so a stale
                // loader cannot clear a newer load's marker.
                if (filename != null) {
                    if (filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app636799.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5820.app636799.extra.MERGE_AND_DELETE", false);

                // A merge source that does not exist is marked so mergeCacheFile skips it from
                // then on.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }

            } else if ("com.ixlerel.dev5820.app636799.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5820.app636799.extra.MERGE_AND_DELETE", false);

                // Errors during a merge are dropped; the file is not marked, so a later
                // mergeCacheFile call may try it again.
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the name in savingFileName only. Each outcome clears
     * savingFileName so the next save may start, and starts the load held in pendingFileName if
     * any; only SAVED advances savedAt, so a cancelled or failed save leaves the cache dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app636799.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The cache has been successfully saved
                    savedAt = System.currentTimeMillis();
                    broadcastSaved(filename);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app636799.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Saving the cache has been cancelled
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app636799.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Saving the cache failed
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. Results for the current cache file are applied, and results
     * for other files are still applied when the current map already knows the URI. DOWNLOADED for
     * a non-current file is also handed to the updater service so it is recorded in the file the
     * download was started for.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("all")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Set by startDownload and cancelDownload from currentFileName at request time.
            final String audioCacheFilename = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.AUDIO_CACHE_FILENAME");

            // Compared on arrival, so a cache switch between request and result makes this false.
            // Example: started under a, switched to b, DOWNLOADED arrives with a, so only the
            // contains check and the updater path apply.
            final boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

            if ("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items of the current cache or known to the loaded one
                    if (isCurrent || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Ensure this is tracked as a pending download
                        addPending(fromUri);

                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items of the current cache or known to the loaded one
                    if (isCurrent || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.TO_PATH");

                        // Flag and state are set on whichever map is current, which for a
                        // non-current result is the current map that happens to know the URI.
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (android.app.PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // Taken before the pending entry is removed, so a tracked download still
                        // releases its slot below; a current-file result counts even when it was
                        // never marked pending.
                        final boolean pending = isCurrent || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above already updated the current map; the updater
                    // then records the same download in the file named by the request.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.TO_PATH");

                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()
                        ) {
                            final Intent updaterIntent = new Intent(
                                "com.ixlerel.dev5820.app636799.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class
                            );

                            // All downloader extras are copied first, then the cache name, KEY and
                            // PATH that the updater receiver reads back are set explicitly.
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.ixlerel.dev5820.app636799.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.ixlerel.dev5820.app636799.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PATH", toPath);
                            // Started as a foreground service, so on Android O and later the
                            // updater has to call startForeground itself soon after starting.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items of the current cache or known to the loaded one
                    if (isCurrent || cache.contains(fromUri)) {
                        // Missing extras read as zero; both values are narrowed to int for
                        // setProgress.
                        final long progressBytes = intent.getLongExtra("com.ixlerel.dev5820.app636799.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.ixlerel.dev5820.app636799.extra.TOTAL_BYTES", 0L);
                        final String toPath = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.TO_PATH");

                        String contentText = "";
                        if (toPath != null) {
                            contentText = toPath;
                            // Example: /data/cache/song.mp3 gives song.mp3; a backslash is tried
                            // only when there is no slash, and a path with neither is shown whole.
                            int i = toPath.lastIndexOf('/');
                            if (i < 0) {
                                i = toPath.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                contentText = toPath.substring(i + 1); // extract only the file name
                            }
                        }

                        final Notification n = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();

                        // Posted under the foreground notification's id, so it updates that
                        // notification in place; the counter is not touched.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items of the current cache or known to the loaded one
                    if (isCurrent || cache.contains(fromUri)) {
                        // Like DOWNLOADED, the state is set first, then the pending entry and
                        // counter slot are released only for tracked downloads.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app636799.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items of the current cache or known to the loaded one
                    if (isCurrent || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);

                        final String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded with the URI; without one the
                        // generic ERROR with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlerel.dev5820.app636799.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FILE", fromUri);
                            errorIntent.putExtra("com.ixlerel.dev5820.app636799.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result arrives during teardown, then the cache is
        // saved if dirty; startSaver drops that save when no name is current.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        // Detaching the listeners stops the map, which may stay reachable through the static map,
        // from calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the intent action; START and SET_ITEM do nothing beyond starting the
        // service. The intent and its action must not be null, and START_NOT_STICKY means the
        // system does not recreate the service after killing it.
        final String action = intent.getAction();

        if (action.equals("com.ixlerel.dev5820.app636799.AudioCache.action.START")) {

        } else if (action.equals("com.ixlerel.dev5820.app636799.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FILENAME");

            // An empty or missing FILENAME falls back to the current name; with neither available,
            // startSaver rejects the null or empty name and nothing is saved.
            if (filename == null || filename.length() == 0) {
                // current file
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            if (filename != null) {
                // ONLY_IF_CHANGED limits the save to a dirty cache; without it the save is
                // unconditional.
                if (intent.getBooleanExtra("com.ixlerel.dev5820.app636799.extra.ONLY_IF_CHANGED", false)) {
                    if (isDirty()) {
                        saveCache(filename);
                    }
                } else {
                    saveCache(filename);
                }
            }
        } else if (action.equals("com.ixlerel.dev5820.app636799.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                // current file
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // loadFile ignores a null or empty name, so a request with no name and no current file
            // does nothing.
            loadFile(filename);
        } else if (action.equals("com.ixlerel.dev5820.app636799.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI");

            final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app636799.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped; outcomes reach clients through broadcasts.
            startDownload(
                fromUri,
                overwrite,
                autoplay,
                autoplayIntent
            );
        } else if (action.equals("com.ixlerel.dev5820.app636799.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI");

            deleteCached(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Sent by the saver receiver right after savedAt is advanced.
     */
    @SuppressWarnings("unused")
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app636799.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5820.app636799.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that transfer has begun for an item the service handles.
     */
    @SuppressWarnings("unused")
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app636799.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app636799.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }
}
