/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading from a file,
 * expanding with tracks from string-array resources, and saving to a file. Each outcome goes out
 * as a local broadcast whose action is ACTION_PREFIX plus a BROADCAST_ name. Every step records a
 * PlaylistStatus in both the volatile field and SharedPreferences, so readStatus and the
 * isLoading, isExpanding and isSaving helpers can query progress from any context. LOAD fills the
 * static currentPlaylist, and EXPAND and SAVE read it, so either needs an earlier successful LOAD
 * or a setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, through
 * the volatile cancelled, loader and expander fields that the worker checks.
 */
package com.ixlerel.dev5820.app636799;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584818379_1e63e615df_PlaylistManager extends IntentService {

    /**
     * Prefixes both the incoming actions and the outgoing broadcast actions, so receivers must
     * match ACTION_PREFIX plus the broadcast name; getActionPrefix exposes it.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df" + ".PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app636799.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Bare suffixes that are only ever sent as ACTION_PREFIX + name, e.g. ACTION_PREFIX +
     * "broadcast.ERROR".
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the SharedPreferences file that holds the single STATUS key, written by
     * putStatusPref and read by readStatus.
     */
    private static final String PREF_PREFIX = "com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread in onHandleIntent and read or changed on the
     * main thread in onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; the LOAD path checks it after loading finishes, the EXPAND path
     * before building.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcaster;

    public Audioplayer_1584818379_1e63e615df_PlaylistManager() {
        super("Audioplayer_1584818379_1e63e615df_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets max age to 0, which makes loadPlaylist skip the age test (maxAgeMillis <= 0), so
     * onHandleIntent's one-day default does not apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Bypass stale checks when loading playlist from specific file
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584818379_1e63e615df_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the read completes uncancelled, unfailed and fresh enough. If the loader
     * fails without an exception, the status is ERROR_LOADING; if it is cancelled, status is left
     * as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so the age is measured from the request time rather than
                // from when reading finished.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()){
                    long duration = now - loader.timestamp;
                    // With the default 86,400,000 ms, a file stamped 25 hours earlier gives a
                    // duration of 90,000,000 and is STALE; a timestamp later than now gives a
                    // negative duration and is also STALE.
                    if (maxAgeMillis <= 0 || duration >= 0 && duration <= maxAgeMillis) {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // Notified before onHandleIntent sets currentPlaylist and sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Kept apart from ERROR_LOADING so receivers of PLAYLIST_NOT_LOADED can tell a
                // missing file from a read error.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it, then sends PLAYLIST_SAVED. A null
     * playlist or a null or empty filename fails at once with ERROR_SAVING, and the status is set
     * before each error broadcast because that broadcast carries the current status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Replacing loader lets a CANCEL intent reach this save too, while onDestroy leaves it
        // alone because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);

                updateStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);

            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * commit() blocks until the preference is written, which is acceptable because every caller
     * runs on the worker thread through onHandleIntent.
     */
    private void updateStatus(PlaylistStatus new_state) {
        status = new_state;
        putStatusPref(PREF_STATUS, status);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlist_id) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it stands when called, so callers must call updateStatus first; e.g.
        // an empty LOAD filename sends ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException for
     * a string that is not a PlaylistStatus name, and putStatusPref only ever stores enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
     * while an expand runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every broadcast path calls sendBroadcast
        // on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader that is still loading or saving
        // is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs queued intents one after
            // another and would reach this only after the running operation ended. Setting the
            // shared flag and states lets the worker's checks see the cancel mid-operation.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The intent is still passed to super below, and onHandleIntent does nothing for
                // CANCEL.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // The default is 1000*60*60*24 = 86,400,000 ms, one day; createLoadIntent overrides it
            // with 0.
            final long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) (1000 * 60 * 60 *24));

            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, max_age_milliseconds);
            // A cancel may arrive while loadPlaylist runs; any of the three cancel signals turns
            // the result into CANCELLED_LOADING, even when a playlist was read.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent bcast = new Intent();

                        bcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(bcast);
                    }
                } else {
                    final Intent bcast = new Intent();

                    bcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    bcast.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(bcast);
                }
            } else {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // Builds on the playlist left by a previous LOAD or setCurrentPlaylist; with none, it
            // fails with ERROR_EXPANDING and no ids in the error broadcast.
            final Playlist base_playlist = currentPlaylist;
            if (base_playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            final String base_playlist_id = base_playlist.id;

            // Each id defaults to 0 when its extra is missing, and 0 is not a valid resource id,
            // so getStringArray below would throw Resources.NotFoundException; callers must set
            // all four.
            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int track_titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int comments_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test because "".equals(null) is false; with the save
            // flag set, savePlaylist then gets null and reports ERROR_SAVING.
            boolean isFilenameNotEmpty = !"".equals(filename);
            final boolean save_playlist_file = isFilenameNotEmpty
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, base_playlist_id);
                return;
            } else if (base_playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder reuses the base playlist's id, name, shuffle mode, description,
                    // author, artwork and category, so the expanded playlist keeps the base
                    // playlist's id.
                    expander = new Playlist.PlaylistBuilder(
                            base_playlist.id, base_playlist.name);
                    expander.shuffleMode = base_playlist.shuffleMode;
                    if (expander != null) {
                        // The four arrays go to addTracks in this order: files, titles, comments,
                        // types.
                        String[] files = resources.getStringArray(files_res_id);
                        String[] titles = resources.getStringArray(track_titles_res_id);
                        String[] comments = resources.getStringArray(comments_res_id);
                        String[] types = resources.getStringArray(track_types_res_id);

                        expander.description = base_playlist.description;
                        expander.author = base_playlist.author;
                        expander.artwork = base_playlist.artwork;
                        expander.category = base_playlist.category;

                        playlist = expander
                                .addTracks(files, titles, comments, types)
                                .build();
                    }
                }
            }

            // isCancelled() is true when a CANCEL or onDestroy cancelled the build; then any built
            // playlist is dropped and the result is CANCELLED_EXPANDING.
            if (expander == null || !expander.isCancelled()) {
                if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist; currentPlaylist is switched to it
                    // afterwards.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent bcast = new Intent();

                        bcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(bcast);
                    }

                    // Saving moves the status from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, so readStatus afterwards reports the save outcome.
                    if (save_playlist_file) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, base_playlist_id);
                }
            } else {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, base_playlist_id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);

            // If no playlist is current, savePlaylist replaces SAVING with ERROR_SAVING and sends
            // an error broadcast.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }
}
