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

/**
 * IntentService that loads, expands and saves playlists.
 */
public class Audioplayer_1584804080_0fb1abcb96_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix hands it to
     * other components. Extras use a different prefix, so the two must not be mixed.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app636799.Audioplayer_1584804080_0fb1abcb96.PlaylistManager.";
    /**
     * Action to load a playlist. You must provide a value for
     * {@link #EXTRA_PLAYLIST_FILENAME}; {@link #EXTRA_PLAYLIST_MAX_AGE} is optional.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    /**
     * Action to save a playlist. You must provide a value for
     * {@link #EXTRA_PLAYLIST_FILENAME} extra in the Intent.
     */
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Action to expand the current playlist with the string arrays whose
     * resource ids are passed in the Intent.
     */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    /**
     * Action to cancel all currently running load and/or expand tasks.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    /**
     * Event broadcast if the playlist was successfully loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Event broadcast if no playlist could be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Event broadcast if the playlist was successfully expanded. The playlist is kept
     * in the static field {@link #currentPlaylist} and can be queried by the BroadcastReceiver.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Event broadcast if an error occured. Receivers can query
     * {@link #EXTRA_PLAYLIST_STATUS} to get more information from the service.
     */
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Event broadcast if the playlist was successfully saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys must match exactly between sender and service. Senders should build intents with
     * these constants or createLoadIntent, not with literal strings.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.";
    /**
     * The filename extra of an Intent.
     */
    private static final String EXTRA_PLAYLIST_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /**
     * The maximum age an offline version of the playlist is allowed to be before it is considered
     * stale.
     */
    private static final String EXTRA_PLAYLIST_MAX_AGE =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Flag whether to save the expanded playlist to {@link #EXTRA_PLAYLIST_FILENAME}
     * or not.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_FILES_RES_ID = 
    		EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String PREFERENCES_NAME =
            "com.ixlerel.dev5820.app636799.Audioplayer_1584804080_0fb1abcb96.PlaylistManager";
    /**
     * Key of the last status in shared preferences {@link #PREFERENCES_NAME}.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * The last loaded or expanded playlist. Clients get it from this static field
     * after receiving a BROADCAST_PLAYLIST_LOADED or a BROADCAST_PLAYLIST_EXPANDED event.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by ACTION_CANCEL on the main thread. Nothing here resets it, so once set, every later
     * LOAD or EXPAND handled by this instance reports cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last setStatus value. Error and not-loaded broadcasts send its name,
     * so call setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1584804080_0fb1abcb96_PlaylistManager() {
        super(Audioplayer_1584804080_0fb1abcb96_PlaylistManager.class.getSimpleName());
    }

    /**
     * Convenience method that can be used by senders.
     * <p/>
     * Builds and returns Intent with action {@link #ACTION_LOAD}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1584804080_0fb1abcb96_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file loaded this way is
        // never STALE. Without this extra, onHandleIntent falls back to one day.
        long maxAge = 0;
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, maxAge);
        return intent;
    }

    /**
     * Also true while EXPANDING. Reads the persisted status, so it shows the last written state
     * even when no service instance is running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean isLoading = status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
        return isLoading;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean isExpanding = status == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    /**
     * Also true while EXPANDING, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean isSaving = status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
        return isSaving;
    }

    /**
     * Returns the last status that was written to shared preferences by
     * {@link #saveStatus(String, PlaylistStatus)}, or UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
        // constant. Renaming a constant therefore breaks values already stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. A cancel leaves the status at LOADING for the caller; a failure sets
     * ERROR_LOADING. Only a fresh playlist is passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so read time does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {

                    /**
                     * The age of the file is checked only if playlistMaxAge > 0.
                     */
                    long age = now - loader.timestamp;
                    // Example: max age 86400000 (one day) and a file modified 25 hours ago gives
                    // age 90000000, so STALE. A modification time in the future gives a negative
                    // age and is also STALE.
                    if (playlistMaxAge > 0 && (age < 0 || age > playlistMaxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename writes nothing. It ends with ERROR_SAVING and an
     * error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from a load. onDestroy skips cancelling while the status is SAVING,
        // so this write is not cancelled there.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A static shared by all components. It is replaced just before the loaded and expanded
     * broadcasts go out.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this instance, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a loader or expander that is still at work.
     */
    @Override
    public void onDestroy() {
        /**
         * Cancel the loader only if it is not saving.
         */
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread when the intent arrives, while onHandleIntent takes intents one at a
     * time. Handling CANCEL here lets it stop a running load or expand instead of waiting behind
     * it. The CANCEL intent is still queued, which is why onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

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
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // The one-day default applies only when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancelled load is reported even if a playlist was read. In that case
                // loadPlaylist has already given it to AudioService.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }

            /* Parameters to expand and then to save the playlist. */
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the static current playlist, so a load, an earlier expand or
                // setCurrentPlaylist must come first.
                Playlist playlistToBeExpanded = currentPlaylist;
                String playlistToBeExpandedId = null;
                if (playlistToBeExpanded != null) {
                    playlistToBeExpandedId = playlistToBeExpanded.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four resource ids are required. Id 0 is not a valid resource, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeExpanded.id);
                    return;

                } else if (playlistToBeExpanded != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(
                                playlistToBeExpanded.id,
                                playlistToBeExpanded.name);
                        expander.shuffleMode = playlistToBeExpanded.shuffleMode;
                        if (expander != null) {
                            String[] filesRes = res.getStringArray(filesResId);
                            String[] titlesRes = res.getStringArray(titlesResId);
                            String[] descriptionsRes = res.getStringArray(descriptionsResId);
                            String[] trackTypesRes = res.getStringArray(trackTypesResId);

                            // The expander constructor takes only the id and name, so the
                            // remaining metadata is copied here.
                            expander.type = playlistToBeExpanded.type;
                            expander.source = playlistToBeExpanded.source;
                            expander.description = playlistToBeExpanded.description;
                            expander.artwork = playlistToBeExpanded.artwork;
                            playlist = expander.addTracks(
                                    filesRes, titlesRes,
                                    descriptionsRes, trackTypesRes).build();
                        }
                    }
                }

                /**
                 * Report a cancelled expander.
                 */
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeExpandedId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                    // Saving happens after the expanded broadcast, so the status goes from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToBeExpandedId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after its own checks. Invalid input still ends
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before broadcasting, so receivers calling getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before broadcasting so receivers see the expanded playlist. The playlist must not be
        // null.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
}
