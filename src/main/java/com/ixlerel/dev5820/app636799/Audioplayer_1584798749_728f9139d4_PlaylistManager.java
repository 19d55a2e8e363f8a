/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording a status both in a volatile field and
 * in private SharedPreferences. Load reads a file through Playlist.PlaylistLoader and rejects it
 * when too old. Expand rebuilds the current playlist with tracks taken from four string-array
 * resources through Playlist.PlaylistBuilder, and save writes a playlist back to a file. The
 * static currentPlaylist carries the result of a load or expand into later expand and save
 * requests and out to other components. Cancel is caught in onStartCommand on the main thread, so
 * it can reach work already running on the worker thread.
 */
package com.ixlerel.dev5820.app636799;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584798749_728f9139d4_PlaylistManager extends IntentService {
    /**
     * Action strings pick the branch in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.ixlerel.dev5820.app636799.Audioplayer_1584798749_728f9139d4.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixlerel.dev5820.app636799.Audioplayer_1584798749_728f9139d4.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ixlerel.dev5820.app636799.Audioplayer_1584798749_728f9139d4.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ixlerel.dev5820.app636799.Audioplayer_1584798749_728f9139d4.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Result broadcasts go out through LocalBroadcastManager, so only receivers in this app's
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app636799.Audioplayer_1584798749_728f9139d4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app636799.Audioplayer_1584798749_728f9139d4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app636799.Audioplayer_1584798749_728f9139d4.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app636799.Audioplayer_1584798749_728f9139d4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app636799.Audioplayer_1584798749_728f9139d4.PlaylistManager.broadcast.ERROR";
    /**
     * Preference file and key where setStatus persists the status as an enum name, so readStatus
     * can report it without a service instance.
     */
    public static final String PREFS_NAME = "com.ixlerel.dev5820.app636799.Audioplayer_1584798749_728f9139d4.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    /**
     * Shared by all requests: load and expand replace it on success, expand and save read it, and
     * other classes reach it through the static getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by ACTION_CANCEL and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so onStartCommand and onDestroy can cancel running work; savePlaylist also
     * stores its loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Its name is the EXTRA_STATUS value sent with error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra falls back to one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584798749_728f9139d4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; stored values are enum names written by
     * storeStatus, which valueOf turns back into constants.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Common prefix of every ACTION_ and BROADCAST_ string and of PREFS_NAME; the EXTRA_ keys use
     * a shorter prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev5820.app636799.Audioplayer_1584798749_728f9139d4.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1584798749_728f9139d4_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audioplayer_1584798749_728f9139d4_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audioplayer_1584798749_728f9139d4_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while saving because the loader field then holds the saving loader, and marking
        // it cancelled would interrupt the write.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while a load or expand is still
        // running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent still goes to super and is queued, but onHandleIntent matches
                // no branch for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty filename is reported as ERROR_LOADING with no filename extra, since
                // broadcastError drops nulls.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // if the task has been cancelled while loading
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentPlaylistLoaded);
                    }
                } else {
                    // send broadcast that a playlist was not able to be loaded
                    Intent intentPlaylistNotLoaded = new Intent();
                    intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason set by loadPlaylist, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist does not
                // change what this request expands.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                Playlist result = null;
                // Callers must pass all four array ids, because each one is read with
                // getStringArray below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A save is only requested for a non-empty filename; a null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder copies id, name, shuffle mode, max age, creation time and
                        // remote id, so the expanded playlist keeps the identity of the one it
                        // extends.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        expander.shuffleMode = playlist.shuffleMode;
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.maxAgeMilliseconds = playlist.maxAgeMilliseconds;
                            expander.playlistCreated = playlist.playlistCreated;
                            expander.name = playlist.name;
                            expander.playlistRemoteId = playlist.playlistRemoteId;
                            result = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // if the task has been cancelled while doing stuff
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Order on success: persist EXPANDED, notify AudioService, replace currentPlaylist
                // and broadcast, then save if requested.
                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent intentPlaylistExpanded = new Intent();
                        intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(intentPlaylistExpanded);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if it is
                // null.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns null on every path except success, setting a status first; cancellation alone leaves
     * LOADING for the caller's check to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Local value used only by the exception handlers; it hides the field of the same
            // name.
            PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
            try {
                // Taken before load, so the age is measured against the moment loading began.
                final long timeNow = System.currentTimeMillis();
                loader.load(Audioplayer_1584798749_728f9139d4_PlaylistManager.this, filename);
                // if the task has been cancelled while doing stuff
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example: timeNow 100,000,000 and timestamp 20,000,000 give age 80,000,000, under
                // the one-day 86,400,000, so the file is fresh; a timestamp in the future gives a
                // negative age and counts as stale.
                final long age = timeNow - loader.timestamp;
                if (maxAge > 0 && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                // AudioService is told about the playlist before the caller broadcasts
                // PLAYLIST_LOADED.
                result = loader.getPlaylist(Audioplayer_1584798749_728f9139d4_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (final FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Failures here broadcast with no playlist id, only the filename when present.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new loader wrapping the playlist replaces the field, which is why onDestroy leaves the
        // loader alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(Audioplayer_1584798749_728f9139d4_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sent only after save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intentPlaylistLoaded = new Intent();
        intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_SAVED);
        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intentPlaylistLoaded);
    }

    /**
     * Callers set the status before broadcasting, since the broadcasts read the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    /**
     * Null filename or playlist id simply leaves that extra out, so receivers must check for it.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component with a Context and reflect the last status stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
