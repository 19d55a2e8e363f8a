/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * from a named file, expands the loaded playlist with tracks from string-array resources, and
 * saves a playlist to a file. Each step records a PlaylistStatus with updateStatus, which keeps it
 * in a field and writes its name to shared preferences, so other components can poll it through
 * the static read helpers. Results go out as local broadcasts, and the loaded or expanded playlist
 * is kept in a static field that receivers read with getLoadedPlaylist. A cancel request is
 * handled in onStartCommand on the main thread, so it can stop a job that is running on the worker
 * thread.
 */
package com.ixlerel.dev5820.app636799;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584819101_2f9dc15ee5_PlaylistManager extends IntentService {
    // Actions this IntentService can perform
    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.action.SAVE";

    // Broadcasts sent by this service
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.broadcast.ERROR";

    // Extras received from other components
    public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extras for user feedback
    public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * Puts a max age of 0, so a load started through this intent skips the staleness check and
     * never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584819101_2f9dc15ee5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the common start of every ACTION_ and BROADCAST_ string, ending in a dot. The EXTRA_
     * keys use a different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager.";
    }

    /**
     * Persists the current state of the loading/expansion/saving process. The state can be changed
     * by calls to <code>updateStatus</code> and read by calls to <code>readStatus</code>.
     */

    public static final String PLAYLIST_MANAGER_PREFS = "com.ixlerel.dev5820.app636799.Audioplayer_1584819101_2f9dc15ee5.PlaylistManager";
    public static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

    /**
     * Takes a ContextWrapper, so any Activity or Service can read the status that updateStatus
     * wrote last. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
            String playlistStatusName = prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
        }
        return playlistStatus;
    }

    /**
     * Each of these helpers reads the stored status again on every call, so the answer reflects
     * the latest persistStatus commit.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread;
     * volatile makes the write visible across those threads.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. Broadcasts send its name, so updateStatus must run before
     * the broadcast it describes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save, so a cancel or onDestroy can mark it CANCELLED
     * while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with the components that receive
     * the broadcasts. The loaded and expanded broadcasts set it before sending.
     */
    private static Playlist loadedPlaylist;
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist list) {
        loadedPlaylist = list;
    }

    public Audioplayer_1584819101_2f9dc15ee5_PlaylistManager() {
        super("Audioplayer_1584819101_2f9dc15ee5_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel intent still reaches super.onStartCommand below and is queued, but
            // onHandleIntent does nothing with it. The flags set here are what stop the running
            // job.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a nonzero default applies, so the age check runs.
                // createLoadIntent always supplies 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x05265C00);
                if (filename != null && !"".equals(filename)) {
                    Playlist list = loadPlaylist(filename, maxAge);
                    // A cancel takes precedence over any result, even a loaded list, and is
                    // reported as an error with status CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (list != null) {
                        broadcastPlaylistLoaded(list, filename);
                    } else {
                        // Covers the STALE, NOT_FOUND and ERROR_LOADING outcomes set inside
                        // loadPlaylist. The receiver tells them apart by EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on a playlist that an earlier load or expansion stored in
                // the static field. Without one, the branch below reports ERROR_EXPANDING with
                // neither a filename nor an id.
                final Playlist list = getLoadedPlaylist();
                if (list != null) {
                    final String playlistId = list.id;

                    // Each id defaults to 0, which is not a valid resource, so callers must pass
                    // all four array ids, or getStringArray throws.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. Example: filename null with the flag true
                    // gives true, and savePlaylist then reports ERROR_SAVING after a successful
                    // expansion.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedList = null;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                        return;
                    } else if (list != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Only the id, name, shuffle mode and the metadata copied below carry
                            // over from the loaded list. The loaded list's tracks are not passed
                            // to the builder; the tracks come from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(list.id, list.name);
                            playlistExpander.shuffleMode = list.shuffleMode;
                            if (playlistExpander != null) {
                                String[] originalFiles = res.getStringArray(filesResId);
                                String[] originalTitles = res.getStringArray(titlesResId);
                                String[] originalDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.description = list.description;
                                playlistExpander.artwork = list.artwork;
                                playlistExpander.author = list.author;
                                playlistExpander.info = list.info;
                                expandedList = playlistExpander
                                        .addTracks(originalFiles, originalTitles, originalDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel from onStartCommand can mark the builder while build runs, so the
                    // result is discarded when the builder reports cancelled afterwards.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedList != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded list before the broadcast, and the
                            // broadcast then replaces the static loaded playlist with it.
                            AudioService.onPlaylistExpanded(expandedList);
                            broadcastPlaylistExpanded(expandedList);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedList, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                updateStatus(PlaylistStatus.SAVING);

                final Playlist list = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded, list is null and savePlaylist records ERROR_SAVING.
                savePlaylist(list, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMilliSec) {
        Playlist list = null;

        // Replacing the field points cancel and onDestroy at this new loader.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before opening, so time spent opening does not add to the
                // file's age. Example: max age 60000 and a file changed 90000 ms before now gives
                // age 90000 > 60000, so STALE. A negative age, meaning a change time in the
                // future, is also stale.
                long now = System.currentTimeMillis();
                // load runs on the worker thread, so a cancel can arrive while it is blocked here.
                // It throws FileNotFoundException for a missing file, which is caught below before
                // the broader IOException.
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // A cancel is reported by onHandleIntent. A failure is persisted here.
                    if (!playlistFile.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long changed = playlistFile.timestamp;
                    long age = now - changed;
                    // A maximum age of 0 disables the age check.
                    if (maxAgeMilliSec > 0) {
                        // If the file is older than the maximum age allows or its age is
                        // negative, consider it stale.
                        if (age < 0 || age > maxAgeMilliSec) {
                            updateStatus(PlaylistStatus.STALE);
                            // Returns null with status STALE, and onHandleIntent then sends the
                            // not-loaded broadcast.
                            return list;
                        }
                    }
                    list = playlistFile.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // Only a fresh load reaches AudioService. A stale, missing or failed file
                    // leaves AudioService untouched.
                    AudioService.onPlaylistLoaded(list);
                }
            } catch (FileNotFoundException fnfex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Both a null and an empty filename count as invalid. The error broadcast carries whatever
        // filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and takes the place of any previous load loader,
            // so onDestroy sees this one while status is SAVING and leaves it running.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the field first, because the broadcast methods read the field, then persists the same
     * value for the static readers.
     */
    private void updateStatus(PlaylistStatus stat) {
        status = stat;
        persistStatus(PLAYLIST_MANAGER_PREFS_STATUS, status);
    }

    private void broadcastPlaylistLoaded(@NonNull Playlist list, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stores the list before sending, so a receiver that calls getLoadedPlaylist gets this
        // list.
        setLoadedPlaylist(list);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies clients of the service that the playlist was not loaded without an error having
     * occurred, e.g. because the file was not found or is stale. The current status is sent along.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at send time, set by loadPlaylist just before this call.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(@NonNull Playlist list) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(list);
        intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each caller sets the status before calling, so receivers learn the kind of error from
        // EXTRA_STATUS. The filename and id extras are added only when they are not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // updateStatus returns.
                editor.commit();
            }
        }
    }
}
