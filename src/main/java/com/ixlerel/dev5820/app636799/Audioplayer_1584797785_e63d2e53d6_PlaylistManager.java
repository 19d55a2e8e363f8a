/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each status change goes through setStatus, which
 * writes both a volatile field and a private preferences entry, so other components can poll
 * progress through readStatus and the is… helpers even after this instance has stopped. The last
 * loaded or expanded playlist is kept in a static field that outlives service instances: expand
 * reads it as its source, a plain save writes it, and the loaded and expanded broadcasts replace
 * it. Cancel requests are handled in onStartCommand on the main thread, which flags the current
 * loader or builder; the worker only checks those flags after the load or build call returns.
 * AudioService is told directly when a fresh playlist is loaded or an expanded one is built.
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

public class Audioplayer_1584797785_e63d2e53d6_PlaylistManager extends IntentService {

    // Base name for actions, broadcasts and preferences
    private static final String PACKAGE =
            "com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager";

    /**
     * The returned name ends with a dot, so it is not the same preferences file that readStatus
     * and saveStatus open under PACKAGE.
     */
    public static String getPrefsName() {
        return PACKAGE + ".";
    }

    /**
     * IntentService needs a no-argument constructor; the simple class name passed up labels its
     * worker thread.
     */
    public Audioplayer_1584797785_e63d2e53d6_PlaylistManager() {
        super(Audioplayer_1584797785_e63d2e53d6_PlaylistManager.class.getSimpleName());
    }

    // Intent Extras
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.";
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when FILENAME is not empty; see the worked case in the expand branch.
     */
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name on the not-loaded and error broadcasts so receivers can tell
     * which failure occurred.
     */
    private static final String STATUS = EXTRA_PREFIX + "STATUS";

    // Intent Actions
    private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

    // Broadcast Actions and Filters
    private static final String BROADCAST = PACKAGE + ".broadcast.";
    /**
     * The loaded broadcast carries FILENAME and PLAYLIST_ID, expanded carries PLAYLIST_ID,
     * not-loaded carries STATUS and FILENAME, saved carries FILENAME, and error carries STATUS
     * plus whichever of FILENAME and PLAYLIST_ID are non-null.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    // Mutable internal state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader for the current load or save and is replaced on each one; volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set only by a cancel intent and not cleared anywhere in this class, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist survives between service instances; the getter and setter below read
     * and write it without synchronization.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PACKAGE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                resultStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return resultStatus;
    }

    /**
     * Reads the persisted status, not this instance's field, so the answer can be left over from
     * an earlier run of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1584797785_e63d2e53d6_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Intent createLoadIntent(final Context context, final String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584797785_e63d2e53d6_PlaylistManager.class);
        intent.putExtra(FILENAME, file);
        // A max age of 0 disables the staleness check
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                if (fileTask.isPending() || fileTask.isRunning()) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time in arrival
     * order, so load, expand and save never overlap inside one instance.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra(FILENAME);
                // The default applies only when the extra is absent: 24*60*60*1000 = 86,400,000
                // ms, which fits in an int before being widened to long.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (file != null && !"".equals(file)) {
                    Playlist playlist = loadPlaylist(file, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns and wins over a result,
                    // so a playlist read just before a cancel is dropped here even though
                    // loadPlaylist has already passed it to AudioService.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else if (playlist != null) {
                        // Besides broadcasting, this call makes the playlist the static current
                        // one.
                        broadcastPlaylistLoaded(playlist, file);
                    } else {
                        // The broadcast carries whatever status loadPlaylist left: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(file);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Copies the static field into a local so a concurrent setCurrentPlaylist cannot
                // swap the source while it is being expanded.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    // Missing id extras default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that names no resource.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String file = intent.getStringExtra(FILENAME);
                    // Worked case: FILENAME absent gives null, and !"".equals(null) is true, so
                    // with the flag set saveAfterExpanding is true; savePlaylist then rejects the
                    // null name and ends in ERROR_SAVING. An empty name instead turns saving off
                    // here.
                    boolean saveAfterExpanding = !"".equals(file) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the source's id, name, shuffle mode, description,
                            // artwork, author and language; the tracks come only from the four
                            // resource arrays.
                            expandTask = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            expandTask.shuffleMode = sourcePlaylist.shuffleMode;
                            if (expandTask != null) {
                                String[] filesArr = resources.getStringArray(filesResId);
                                String[] titlesArr = resources.getStringArray(titlesResId);
                                String[] descriptionsArr = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArr = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expandTask;
                                builder.description = sourcePlaylist.description;
                                builder.artwork = sourcePlaylist.artwork;
                                builder.author = sourcePlaylist.author;
                                builder.language = sourcePlaylist.language;
                                expandedPlaylist =
                                        builder
                                                .addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr)
                                                .build();
                            }
                        }
                    }

                    // A cancel sent through onStartCommand or onDestroy during the build is seen
                    // only here, after build has returned.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order: status EXPANDED, AudioService notified, broadcast sent (which
                        // also replaces the current playlist), then the optional save, so
                        // listeners hear of the expansion before any save status.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify AudioService.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, overwriting EXPANDED.
                            savePlaylist(expandedPlaylist, file);
                        }
                    } else {
                        // Reached when getResources returned null, leaving expandedPlaylist unset.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a current playlist, set by an earlier load, expand or
                    // setCurrentPlaylist call.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; if there is no current playlist or no
                // file name it ends in ERROR_SAVING instead.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * running load or build at once instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // The stop request leads to onDestroy, which cancels the builder again and the
                // loader unless a save is in progress.
                stopSelf();
            }
        }

        // The superclass queues every intent, including cancels, for onHandleIntent, which ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when it is fresh; otherwise returns null with the status left at
     * STALE, NOT_FOUND or ERROR_LOADING, or still at LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(final String file, final long maxAgeMillis) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // The time is taken before loading, so the time the load takes does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                fileTask.load(this, file);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    long fileAgeMillis = now - fileTask.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now the age exceeds the limit and the status becomes STALE; a timestamp in
                    // the future gives a negative age, also STALE, unless maxAgeMillis is 0 or
                    // less.
                    if (maxAgeMillis <= 0L ||
                            (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileTask.isFailed()) {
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
     * Any path that does not reach a successful save, whether a null playlist, a null or empty
     * name or an IOException, ends in ERROR_SAVING with an error broadcast naming the file.
     */
    private void savePlaylist(Playlist playlist, final String file) {
        boolean saved = false;

        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a fresh loader replaces fileTask, so a cancel sent during
            // the save marks this loader.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, file);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(file);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    /**
     * Stores the playlist as the static current one before sending, so a later expand or save uses
     * it; a null playlist sends nothing and leaves the current one alone.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist,
                                                 final String file) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(FILENAME, file);
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The STATUS extra is whatever status loadPlaylist last set, read at the moment of sending.
     */
    private void broadcastPlaylistNotLoaded(final String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String file, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (file != null) {
            intent.putExtra(FILENAME, file);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writing the preferences as well as the field is what lets readStatus see the status from
     * outside this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * commit writes synchronously on the calling thread, which is the worker thread for calls from
     * onHandleIntent; the key matches the one readStatus looks up.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }
}
