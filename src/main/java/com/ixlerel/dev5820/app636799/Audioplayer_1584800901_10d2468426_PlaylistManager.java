/*
 * Runs playlist work on an IntentService worker thread, one queued request at a time. A load
 * request reads a file into a Playlist, an expand request builds the full track list from four
 * string-array resources, and a save request writes a playlist back to a file. The static
 * loadedPlaylist carries the result from a load to a later expand, and from an expand to a save,
 * so those requests must arrive in that order. Every step records a PlaylistStatus both in memory
 * and in shared preferences, where readStatus lets other components poll it. Outcomes are
 * announced through local broadcasts, while cancel requests are acted on in onStartCommand on the
 * main thread.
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

// This class handles asynchronously loading, expanding and saving Playlists.
public class Audioplayer_1584800901_10d2468426_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, and every broadcast is sent through it, so nothing may broadcast before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel them. The loader field serves both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * In-memory copy of the last status passed to updateStatus; broadcastError and onDestroy read
     * this field rather than the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL request, and nothing in this class clears it, so every later load or
     * expand in the same service instance takes its cancelled branch.
     */
    private volatile boolean cancelled = false;

    // The most recently loaded or expanded playlist
    private static Playlist loadedPlaylist = null;

    /**
     * Prefix for the actions this service accepts (action.LOAD, action.EXPAND, action.SAVE,
     * action.CANCEL) and for the broadcast actions it sends.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev5820.app636799.Audioplayer_1584800901_10d2468426.PlaylistManager.";
    }

    // Creates an intent requesting that a playlist be loaded from the given file (must be expanded separately)
    static Intent createLoadIntent(Context context, String filename) {
        // Targets this class explicitly. A max age of 0 switches off the staleness check in
        // loadPlaylist, whereas a load intent without that extra would get the 24 hour default.
        Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audioplayer_1584800901_10d2468426_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * These checks read the stored status rather than the volatile field, so they work from any
     * component with a Context, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus s = readStatus(wrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus s = readStatus(wrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The playlist lives in a static field so it survives between requests and service instances;
     * setLoadedPlaylist lets callers supply the playlist that an EXPAND or SAVE will use.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE, and putStatus uses the same file name; both names must stay
        // identical for readers to see the writer's status.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.ixlerel.dev5820.app636799.Audioplayer_1584800901_10d2468426"+".PlaylistManager", 0);
        // With no status written yet, UNKNOWN is returned; a stored value must be an exact
        // PlaylistStatus name, or valueOf throws.
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5820.app636799.Audioplayer_1584800901_10d2468426"+".PlaylistManager", 0);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the status is stored before updateStatus returns
                // and before any broadcast that follows it, and a receiver calling readStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    public Audioplayer_1584800901_10d2468426_PlaylistManager() {
        super("Audioplayer_1584800901_10d2468426_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: status goes to LOADING first, then to the outcome set by loadPlaylist, or to
            // an error or cancelled status.
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME");  // may be null
                final long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);  // 24 hours default
                // A null or empty filename skips loading and reports ERROR_LOADING through
                // broadcastError.
                if( filename != null && !"".equals(filename) ) {
                    final Playlist p = loadPlaylist(filename, maxAgeMillis);

                    // The load counts as cancelled if a CANCEL request arrived, if the loader was
                    // cancelled, or if a builder still held from an earlier expand was cancelled.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
                        if(p != null) {
                            if(p != null) {
                                // If all goes well, send off local broadcast signifying that loaded playlist can now be expanded.
                                Intent expIntent = new Intent();
                                expIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                                expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = p;  // Save this globally so that it can be expanded
                                expIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", filename);
                                expIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                broadcastManager.sendBroadcast(expIntent);
                            }
                        }
                        else {
                            // Broadcast failure as local broadcast signifying that no playlist loaded.
                            Intent expIntent = new Intent();
                            // A null playlist here means loadPlaylist set STALE, NOT_FOUND or
                            // ERROR_LOADING, and that status travels in the STATUS extra.
                            expIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                            expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS", status.name());
                            expIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(expIntent);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else {
                // EXPAND works on whatever the static loadedPlaylist holds, so a LOAD or
                // setLoadedPlaylist must come first; with nothing loaded, it reports
                // ERROR_EXPANDING with neither a filename nor an id.
                if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                    Playlist sourcePlaylist = null;
                    Playlist expandedPlaylist = null;
                    updateStatus(PlaylistStatus.EXPANDING);
                    sourcePlaylist = loadedPlaylist;  // Load the global playlist to be expanded
                    if (sourcePlaylist != null) {
                        final String playlistId = sourcePlaylist.id;
                        // Each resource id defaults to 0, which names no resource, so
                        // getStringArray below throws unless the caller passes all four ids.
                        final int filesArrayResId = intent.getIntExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID", 0);
                        final int titlesArrayResId = intent.getIntExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int descAarrayResId = intent.getIntExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int typesArrayResId = intent.getIntExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME");
                        // Only an empty filename turns saving off here; a null filename with the
                        // flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        if (cancelled) {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, sourcePlaylist.id);
                            return;
                        } else {
                            if (sourcePlaylist != null) {
                                Resources res = getResources();
                                if (res != null) {
                                    expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                                    expander.shuffleMode = sourcePlaylist.shuffleMode;
                                    if (expander != null) {
                                        String filesArray[] = res.getStringArray(filesArrayResId);
                                        String titlesArray[] = res.getStringArray(titlesArrayResId);
                                        String descArray[] = res.getStringArray(descAarrayResId);
                                        String typesArray[] = res.getStringArray(typesArrayResId);
                                        expander.description = sourcePlaylist.description;
                                        expander.artwork = sourcePlaylist.artwork;
                                        expander.author = sourcePlaylist.author;
                                        expander.category = sourcePlaylist.category;
                                        expandedPlaylist = expander.addTracks(filesArray, titlesArray, descArray, typesArray).build();
                                    }
                                }
                            } else {
                                // The global "loaded playlist" object wasn't loaded yet.
                                expandedPlaylist = null;
                            }
                        }
                        // A CANCEL arriving while addTracks runs cancels this builder; any
                        // playlist it built is then dropped, and CANCELLED_EXPANDING is reported
                        // instead.
                        if (expander != null && expander.isCancelled()) {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            if (expandedPlaylist != null) {
                                updateStatus(PlaylistStatus.EXPANDED);
                                // AudioService is told before the broadcast goes out.
                                // loadedPlaylist is replaced below so that a later SAVE writes the
                                // expanded playlist rather than the merely loaded one.
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                if (expandedPlaylist != null) {
                                    // We broadcast an update with the newly-expanded playlist object
                                    Intent expIntent = new Intent();
                                    expIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                    expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    loadedPlaylist = expandedPlaylist;  // Save this globally so that it can be saved
                                    expIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                    broadcastManager.sendBroadcast(expIntent);
                                }
                                // Saving runs on this same worker thread after the EXPANDED
                                // broadcast, so receivers see EXPANDED before SAVED or an
                                // ERROR_SAVING.
                                if (saveAfterExpanding) {
                                    savePlaylist(expandedPlaylist, filename);
                                }
                            } else {
                                // Reached, for example, when getResources returned null and no
                                // builder ran.
                                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else {
                    if ((getActionPrefix() + "action.SAVE").equals(action)) {
                        // SAVE writes the current static loadedPlaylist; a null playlist or a null
                        // or empty filename ends in ERROR_SAVING.
                        updateStatus(PlaylistStatus.SAVING);
                        final String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME");  // may be null
                        final Playlist p = loadedPlaylist;
                        savePlaylist(p, filename);
                    }
                    else {
                        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                            // Cancellation is handled in onStartCommand
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each request arrives, before the request is
        // queued for onHandleIntent, so a CANCEL takes effect while an earlier load or expand is
        // still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state, which loadPlaylist checks with
                    // isCancelled after load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the save loader, so it is not cancelled while status is
        // SAVING.
        if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the file loads without being cancelled or failing and is
     * fresh enough; otherwise it returns null, having set STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
        Playlist p = null;
        PlaylistStatus failureStatus = null;
        loader = new Playlist.PlaylistLoader();
        if( loader != null ) {
            try {
                // The time is taken before loading, so the playlist's age is measured from the
                // start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        long playlistAge = now - loader.timestamp;
                        // A max age of 0 or less skips the check, and a timestamp in the future
                        // also counts as stale. Example: with the 24 hour default of 86,400,000 ms
                        // and a playlist saved 25 hours ago, the age is 90,000,000 ms, so STALE is
                        // set and null is returned.
                        if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                            p = null;
                            updateStatus(PlaylistStatus.STALE);
                        } else {
                            p = loader.getPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(p);
                        }
                    } else {
                        failureStatus = PlaylistStatus.ERROR_LOADING;
                    }
                }
            }
            catch( FileNotFoundException fnfex ) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch( IOException ioex ) {
                failureStatus = PlaylistStatus.ERROR_LOADING;
                ioex.printStackTrace();
            }
            // A cancelled load that threw nothing leaves the status unchanged and returns null.
            if( failureStatus != null ) {
                updateStatus(failureStatus);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist p, String filename) {

        // Failures are reported here with the filename, which may be null, and with no playlist
        // id.
        if( p == null || filename == null || "".equals(filename) ) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // Replacing the loader field exposes this save loader to onDestroy, and the SAVING status
        // set above keeps onDestroy from cancelling it.
        loader = new Playlist.PlaylistLoader(p);
        if( loader == null ) {
            return;
        }
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch( IOException ioex ) {
            ioex.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Called only after save returned without an IOException, with the status already set to
     * SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Local broadcast signifying that the playlist was saved.
        Intent expIntent = new Intent();
        expIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
        expIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(expIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Local broadcast of a failure, carrying the current status.
        Intent expIntent = new Intent();
        expIntent.setAction(getActionPrefix()+"broadcast.ERROR");
        expIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the in-memory field, so callers set it with updateStatus first;
        // filename and id are added as extras only when non-null.
        expIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            expIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            expIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(expIntent);
    }

}
