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

/**
 * IntentService that handles LOAD, EXPAND and SAVE one intent at a time on its worker thread.
 * CANCEL is acted on in onStartCommand(). Every status change is mirrored into SharedPreferences
 * so other components can read it through the static helpers.
 */
public class Audioplayer_1584801608_680b538868_PlaylistManager extends IntentService {

    /**
     * Return the {@link PlaylistStatus} currently stored in {@link
     * SharedPreferences}.  This function merely gets the
     * {@link PlaylistStatus} from {@link SharedPreferences}; it does <i>not</i>
     * query {@link Playlist.PlaylistLoader#isLoading()} or
     * {@link Playlist.PlaylistBuilder#isRunning()}.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the preferences are unavailable or no status has been written yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_KEY_PLAYLIST_MANAGER,
                        Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            // Only setStatus() writes this key, always as name(). A stored string that matches no
            // constant would make valueOf() throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(
                    prefs.getString(PREF_KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Return {@code true} iff the playlist is being expanded by
     * interrogating the Shared Preference, not actually checking
     * {@link Playlist.PlaylistBuilder#isRunning()}.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return {@code true} iff the playlist is being loaded or expanded
     * by interrogating the Shared Preference, not actually checking
     * {@link Playlist.PlaylistLoader#isLoading()} and
     * {@link Playlist.PlaylistBuilder#isRunning()}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // SAVING is deliberately not counted here.
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Return {@code true} iff the playlist is being saved or expanded
     * by interrogating the Shared Preference, not actually checking
     * {@link Playlist.PlaylistLoader#isSaving()} and
     * {@link Playlist.PlaylistBuilder#isRunning()}.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Return the prefix prepended to the playlist manager's
     * constants:
     * <ul>
     * <li><i>Action Strings</i></li>
     * <li><i>Broadcast Action Strings</i></li>
     * </ul>
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Return the currently loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Set the currently loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The prefix prepended to the action and broadcast constants.
     */
    private static final String PREFIX = "com.ixlerel.dev5820.app636799.Audioplayer_1584801608_680b538868.PlaylistManager.";

    /**
     * Action Strings
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Broadcast Action Strings
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";

    /**
     * Extras.
     */
    public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =  "com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Create and return an {@link Intent} to load the playlist.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // Explicit intent, so only this service receives it.
        Intent intent = new Intent(
                Audioplayer_1584801608_680b538868_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audioplayer_1584801608_680b538868_PlaylistManager.class);
        intent.putExtra(Audioplayer_1584801608_680b538868_PlaylistManager.EXTRA_FILENAME,
                playlistFileName);
        // A max age of 0 disables the staleness check in loadPlaylist(), so a saved playlist of
        // any age is accepted. Without this extra, onHandleIntent() falls back to one day.
        intent.putExtra(Audioplayer_1584801608_680b538868_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // ----------------------------------------------------------------------

    /**
     * Class Fields
     */

    /**
     * The name of the {@link SharedPreferences} used in this class.
     */
    private static final String PREF_KEY_PLAYLIST_MANAGER =
            "com.ixlerel.dev5820.app636799.Audioplayer_1584801608_680b538868.PlaylistManager";

    /**
     * The key used to access the status in {@link
     * SharedPreferences}.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * The default age of an acceptable {@link Playlist} in seconds.
     */
    private static final int ACCEPTABLE_PLAYLIST_AGE_SECONDS
            = 60 * 60 * 24;

    /**
     * The {@link Playlist} held by the playlist manager.  It is
     * stored here so it is accessible to all components.
     */
    private static Playlist loadedPlaylist;

    // ----------------------------------------------------------------------

    /**
     * Instance Fields
     */

    /**
     * Holds the cancelled state.
     */
    private volatile boolean cancelled;

    /**
     * Used to load and save the {@link Playlist}.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Used to expand the {@link Playlist}.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The manager for broadcasting intents.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Load the {@link Playlist} from the specified {@code file}.  A
     * positive {@code maxAgeMilliseconds} rejects a playlist that is
     * older than that as stale.
     */
    private Playlist loadPlaylist(String file, long maxAgeMilliseconds) {

        // Null is returned for stale, missing, failed or cancelled loads. The status set here
        // tells the caller which one happened.
        Playlist playlist = null;
        try {
            this.loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The age is measured from the moment of the request, before the file is read.
                long start = System.currentTimeMillis();
                loader.load(this, file);
                // A cancelled load sets no status here; the caller reports it. A failure reported
                // by isFailed() instead of an exception sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age of the saved playlist. A timestamp 1,000 ms before start gives dt =
                    // 1000.
                    long dt = (start - loader.timestamp);
                    // Example: with the default 86,400,000 ms, a playlist saved 25 hours earlier
                    // has dt = 90,000,000 and is stale. A negative dt (timestamp in the future) is
                    // also treated as stale.
                    if ((maxAgeMilliseconds > 0L)
                            && ((dt < 0L) || (dt > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before broadcastPlaylistLoaded() sets loadedPlaylist, so
                        // getLoadedPlaylist() still returns the previous playlist at this point.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // This must stay ahead of the IOException handler because FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Save the specified {@code playlist} to the specified
     * {@code file}.
     */

    private void savePlaylist(Playlist playlist, String file) {
        // A null playlist or a null or empty file name is rejected. The error broadcast then
        // carries the file name only if it is non-null.
        if ((playlist == null)
                || (file == null)
                || file.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        } else {
            // SAVING is set before the serializer exists. onDestroy() does not cancel the loader
            // while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so that a later CANCEL or onDestroy() targets this serializer.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (loader == null)
                    return;
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(file);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(file, null);
            }
        }
    }

    // ----------------------------------------------------------------------

    /**
     * Default constructor invoked by {@link
     * Context#startService(android.content.Intent)}.
     */
    public Audioplayer_1584801608_680b538868_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audioplayer_1584801608_680b538868_PlaylistManager");
    }

    /*
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here and not in the constructor, because the service context is only usable
        // from onCreate() on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is validated, so readers see the request
                // at once.
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 60 * 60 * 24 * 1000 = 86,400,000 ms (one day). Pass 0 to accept
                // any age.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        ACCEPTABLE_PLAYLIST_AGE_SECONDS * 1000L);
                if ((file == null) || file.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                } else {
                    Playlist playlist =
                            loadPlaylist(file, maxAgeMilliseconds);
                    // Cancellation wins over a successful load. cancelled is never cleared in this
                    // class. An expander left cancelled by an earlier EXPAND on this instance also
                    // counts.
                    if (cancelled
                            ||
                            ((loader != null) && loader.isCancelled())
                            ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else if (null == playlist) {
                        // The broadcast status is STALE, NOT_FOUND or ERROR_LOADING. An
                        // IOException therefore lands here, not in broadcastError().
                        broadcastPlaylistNotLoaded(file);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, file);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static loaded playlist, so a LOAD must have succeeded
                // earlier in this process.
                final Playlist playlist = getLoadedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured here so that the error broadcasts below still carry it when
                // expansion yields null.
                final String playlistId = playlist.id;

                // A missing extra gives 0, which is never a valid resource id. getStringArray()
                // then throws Resources.NotFoundException, and nothing here catches it.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                final String file = intent.getStringExtra(EXTRA_FILENAME);

                // With a null file and the flag set, save is true, and savePlaylist() then reports
                // ERROR_SAVING.
                final boolean save =
                        (!"".equals(file)
                                &&
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false));

                Playlist expandedPlaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res == null) {
                        expandedPlaylist = null;
                    } else {
                        // Stored in the field so that onStartCommand() can cancel it while
                        // addTracks() runs.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        expander.shuffleMode = playlist.shuffleMode;
                        if (expander == null) {
                            expandedPlaylist = null;
                        } else {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                            expander.folder = playlist.folder;
                            expander.defaultTitle = playlist.defaultTitle;
                            expander.defaultDescription = playlist.defaultDescription;
                            expander.defaultTrackType = playlist.defaultTrackType;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled run reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Runs before broadcastPlaylistExpanded() replaces loadedPlaylist with the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        // The save happens after the EXPANDED broadcast, so the status then moves
                        // on to SAVING and SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, file);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This saves the loaded playlist, not anything named in the intent. savePlaylist()
                // sets SAVING again.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, file);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /*
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand() runs on the main thread before the intent is queued, so the cancel
        // reaches a job already running on the worker. Going through onHandleIntent() would make
        // it wait behind that job.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start id ends the service even if other intents are still queued.
            this.stopSelf();
        }
        // The CANCEL intent is still queued and reaches onHandleIntent(), where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress while the status is SAVING is left to finish. Any other load or save
        // is cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isLoading()
                || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is either pending or running is cancelled.
        if ((expander != null)
                && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Set the current {@link #status} and save it in the
     * {@link SharedPreferences}.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because the broadcast methods read status from it.
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Put the specified key-value pair into the {@link SharedPreferences}.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PREF_KEY_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key,
                        value.name());
                // commit() writes synchronously on the calling thread. Its boolean result is
                // ignored.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that the specified {@code playlist} was not loaded.
     */
    private void broadcastPlaylistNotLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why the load produced no playlist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(Audioplayer_1584801608_680b538868_PlaylistManager.EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the specified {@code playlist} was loaded.
     */
    private void broadcastPlaylistLoaded(Playlist playlist,
                                         String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // loadedPlaylist is set here, so it is in place for anything that reads
        // getLoadedPlaylist() after this call.
        loadedPlaylist = playlist;
        intent.putExtra(Audioplayer_1584801608_680b538868_PlaylistManager.EXTRA_FILENAME, file);
        intent.putExtra(Audioplayer_1584801608_680b538868_PlaylistManager.EXTRA_PLAYLIST_ID,
                playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the specified {@code playlist} was saved.
     */
    private void broadcastPlaylistSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the specified {@code playlist} was expanded.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // From this point the expanded playlist replaces the one that was loaded.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that an error occurred.
     */
    private void broadcastError(String file, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Receivers must expect either extra to be absent when its value is null.
        if (file != null) {
            intent.putExtra(Audioplayer_1584801608_680b538868_PlaylistManager.EXTRA_FILENAME, file);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
