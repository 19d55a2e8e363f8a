/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: LOAD reads a file through Playlist.PlaylistLoader, EXPAND appends tracks from
 * string-array resources to the current playlist through Playlist.PlaylistBuilder, and SAVE writes
 * the current playlist to a file. The latest loaded or expanded playlist sits in a static field
 * that other classes reach through getCurrentPlaylist and setCurrentPlaylist. Every status change
 * is also written to SharedPreferences, so readStatus and the isLoading-style helpers can query it
 * from any context. CANCEL is intercepted in onStartCommand, which flags the active loader or
 * builder before the queue reaches that intent.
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

public class Audioplayer_1584797066_0f552ca99c_PlaylistManager extends IntentService
{
    /**
     * Applies only when a LOAD intent has no max-age extra at all; 1000 * 60 * 60 * 24 =
     * 86,400,000 ms, which fits in an int before widening to long. Intents from createLoadIntent
     * always carry 0, so they never use this default.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;  // 24 hours
    
    /**
     * Preferences file holding the single "STATUS" key that saveStatus writes and readStatus
     * reads.
     */
    private static final String PREFERENCES_NAME = "com.ixlerel.dev5820.app636799.Audioplayer_1584797066_0f552ca99c.PlaylistManager";
    
    /**
     * The broadcast prefix is built on this one, so every action and broadcast this service uses
     * starts with the string that getActionPrefix returns.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.ixlerel.dev5820.app636799.Audioplayer_1584797066_0f552ca99c.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
    /**
     * Only these three broadcasts are public; receivers outside the class cannot name the EXPANDED
     * and SAVED actions through these constants.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";    
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";    
    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.";
    
    // Extras used for LOAD and SAVE.
    static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    /**
     * Read as a long; zero or a negative value skips the age check in loadPlaylist.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    // Used for EXPAND.
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Each of these four ids defaults to 0 when absent; the EXPAND path passes every one of them
     * to getStringArray, so every one must name a string-array resource.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    // Extras used for broadcasting status messages.
    static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name(), so receivers can rebuild the enum with valueOf.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    
    /**
     * In-memory copy of the status, used for broadcasts and by onDestroy. It is volatile because
     * the worker thread writes it while the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by onStartCommand and never cleared. After it is set, each later LOAD
     * or EXPAND handled by this instance reports cancellation; SAVE does not check it.
     */
    private volatile boolean cancelled;
    /**
     * Shared by load and save: both replace it, so a cancel always targets whichever operation ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent, so every
     * broadcast can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared process-wide.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1584797066_0f552ca99c_PlaylistManager()
    {
        // Set IntentService's name.
        super("Audioplayer_1584797066_0f552ca99c_PlaylistManager");
    }
    
    // Creates an intent that loads the playlist stored in the given file, without an age limit.
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // The explicit component routes the intent to this service no matter which other
        // components handle the action string.
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audioplayer_1584797066_0f552ca99c_PlaylistManager.class);
        
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        
        // Max age of cached playlist; zero disables the age check.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the loader is
     * stopped or finished. A failed load sets ERROR_LOADING; a stopped one leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        // Stays null on every path except the one that reaches getPlaylist.
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load starts, so the age is measured from the request and not from
                // the end of reading.
                final long t = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                // A cancelled loader matches neither branch, so the method returns null without a
                // status change and onHandleIntent then reports the cancellation.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    if (maxAgeMillis > 0)    // Check age only if a positive maximum is given.
                    {
                        // For example, with t = 10,000, timestamp = 9,000 and a maximum of 500,
                        // the age is 1,000, which exceeds 500, so the playlist is STALE. A
                        // negative age (a timestamp later than t) is treated as stale too.
                        long age = t - loader.timestamp;
                        if ((age < 0) || (age > maxAgeMillis))
                        {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    
                    // AudioService is notified here, before onHandleIntent updates currentPlaylist
                    // or sends the LOADED broadcast.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e)           { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing the loader field makes a CANCEL during the save act on the save's loader.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The early return on success means the ERROR_SAVING tail runs only for invalid
                // input or an IOException.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status)
    {
        // The field and the stored preference are updated together, so in-process broadcasts and
        // readStatus from other components agree.
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(final String key, final PlaylistStatus status)
    {
        SharedPreferences appPrefs = getSharedPreferences(PREFERENCES_NAME, 0);
        if (appPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the new status is
                // readable as soon as setStatus returns.
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has ever been stored. valueOf would throw on a string that is
     * not a constant name; saveStatus stores only name() values.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences appPrefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
        
        if (appPrefs != null)
        {
            if (appPrefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    public static String getActionPrefix()
    {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        // Reads the persisted status, so it works from any ContextWrapper without a reference to
        // the service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus s = readStatus(context);
        // EXPANDING counts as loading, and also as saving in isSaving, so during an expansion both
        // helpers return true. SAVING alone does not count as loading.
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override 
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Each branch first persists its in-progress status, then ends by broadcasting a
            // result or an error.
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action))
            {
                // Persisted before the filename is checked, so observers briefly see LOADING even
                // for an invalid request.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // The 24-hour default is used only when the intent lacks the extra.
                final long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
                // Checked after the load returns, so a CANCEL that arrives mid-load turns even a
                // successful read into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent result = new Intent();
                        result.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        result.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        result.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                }
                else
                {
                    Intent result = new Intent();
                    result.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure, typically STALE, NOT_FOUND or ERROR_LOADING
                    // as set by loadPlaylist.
                    result.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                    result.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the base
                // playlist during the build.
                final Playlist previousPlaylist = currentPlaylist;
                if (previousPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                final String playlistId = previousPlaylist.id;
                
                final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // A null filename passes the empty-string test: with the flag true,
                // saveAfterExpanding is true and savePlaylist then ends in ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                
                final Playlist result;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylist.id);
                    return;
                }
                else if (previousPlaylist != null)
                {
                    final Resources resources = getResources();

                    if (resources == null)
                    {
                        result = null;
                    }
                    else
                    {
                        // The builder reuses the previous id and name, so the expanded playlist
                        // keeps the same id that broadcasts and AudioService see.
                        expander = new Playlist.PlaylistBuilder(previousPlaylist.id, previousPlaylist.name);
                        expander.shuffleMode = previousPlaylist.shuffleMode;
                        if (expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            
                            // The existing tracks are assigned before addTracks, so the resource
                            // tracks come after them in the result.
                            expander.fileNames = previousPlaylist.fileNames;
                            expander.titles = previousPlaylist.titles;
                            expander.descriptions = previousPlaylist.descriptions;
                            expander.trackTypes = previousPlaylist.trackTypes;

                            result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            result = null;
                        }
                    }
                }
                else
                {
                    result = null;
                }

                // Abort if the expansion was cancelled.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (result != null)
                {
                    // The order is: persist EXPANDED, notify AudioService, replace
                    // currentPlaylist, broadcast, then optionally save.
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is told about the expanded result.
                    AudioService.onPlaylistExpanded(result);
                    
                    if (result != null)
                    {
                        Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        expandedBroadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(expandedBroadcast);
                    }
                    
                    if (saveAfterExpanding)
                    {
                        // Moves the status on to SAVING and then to SAVED or ERROR_SAVING after
                        // the EXPANDED broadcast has gone out.
                        savePlaylist(result, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action))
            {
                // Always saves the static current playlist; when none exists, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(Audioplayer_1584797066_0f552ca99c_PlaylistManager.currentPlaylist, filename);
            }
            else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action))
            {
                // onStartCommand() handles this.
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Don't cancel if we're still SAVING.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            // Only a running or pending loader is marked, so a finished or failed loader keeps its
            // state.
            if (loader.isRunning() || loader.isPending())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // The builder is cancelled regardless of status, unlike the loader.
        if (expander != null)
        {
            // Cancel any pending build.
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        
        // Called last, so the cancellation flags are set before IntentService shuts down its
        // worker.
        super.onDestroy();
    }
    
    // Handles CANCEL right away, before the queued intents are processed.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
        // reach the operation the worker is running now.
        if (intent != null)
        {
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction()))
            {
                // The flag covers work that has not yet created a loader or builder; the two calls
                // below cover work already in progress.
                cancelled = true;
                
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;   // Cancel any pending load.
                }
                
                if (expander != null)
                {
                    expander.cancel();  // Cancel any pending expand.
                }
                
                // stopSelf leads to onDestroy, which repeats the cancellation for anything still
                // running.
                stopSelf();
            }
        }
        
        // super still queues the CANCEL intent, which reaches the empty CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    // Broadcasts the current status as an error, with the filename and the playlist id if given.
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field at send time, so every caller sets the failure status before calling
        // this method.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
