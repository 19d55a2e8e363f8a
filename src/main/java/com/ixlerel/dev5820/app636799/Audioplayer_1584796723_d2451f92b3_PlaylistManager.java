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
 * processes requests for playlist files in background using an IntentService
 *
 */
public class Audioplayer_1584796723_d2451f92b3_PlaylistManager extends IntentService {

    // the prefix for this class's actions, usable by receivers
    private final static String sActionPrefix =
            "com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3" +
                    ".PlaylistManager.";

    // action used for creating requests to load a playlist file
    private final static String sActionLoad =
            sActionPrefix + "action.LOAD";

    private final static String sActionExpand =
    		sActionPrefix + "action.EXPAND";
    
    private final static String sActionSave =
            sActionPrefix + "action.SAVE";
    
    private final static String sActionCancel =
            sActionPrefix + "action.CANCEL";

    /**
     * All broadcast actions below share this prefix, so receivers can match them by prefix.
     */
    public static String getActionPrefix() {
        return sActionPrefix;
    }

    // the prefix for the extras of this class's intents
    private static final String sExtraPrefix =
            "com.ixlerel.dev5820.app636799.PlaylistManager.extra.";

    private static final String sFilenameExtra = sExtraPrefix + "FILENAME";

    private static final String sMaxAgeExtra = sExtraPrefix + "MAX_AGE_MILLISECS";

    private static final String sStatusExtra = sExtraPrefix + "STATUS";

    private static final String sPlaylistIdExtra = sExtraPrefix + "PLAYLIST_ID";

    private static final String sFilesResIdExtra = sExtraPrefix + "FILES_RES_ID";

    private static final String sTitlesResIdExtra = sExtraPrefix + "TITLES_RES_ID";

    private static final String sDescriptionsResIdExtra = sExtraPrefix + "DESCRIPTIONS_RES_ID";

    private static final String sTypesResIdExtra = sExtraPrefix + "TRACK_TYPES_RES_ID";

    private static final String sSaveAfterExpandingExtra = sExtraPrefix + "SAVE_AFTER_EXPANDING";

    // the name of the shared preference used for storing this class's status
    private static final String sPrefsName =
                    "com.ixlerel.dev5820.app636799" +
                    ".Audioplayer_1584796723_d2451f92b3.PlaylistManager";

    // the key of the shared preference containing the Playlist status
    private static final String sStatusKey = "STATUS";

    // broadcast actions
    private static final String sSavedBroadcast = sActionPrefix +
            "broadcast.PLAYLIST_SAVED";

    private static final String sLoadedBroadcast = sActionPrefix +
            "broadcast.PLAYLIST_LOADED";
    
    private static final String sNotLoadedBroadcast = sActionPrefix +
            "broadcast.PLAYLIST_NOT_LOADED";

    private static final String sExpandedBroadcast = sActionPrefix +
            "broadcast.PLAYLIST_EXPANDED";
    
    private static final String sErrorBroadcast = sActionPrefix +
            "broadcast.ERROR";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * This is only ever set to true, so once a cancel arrives it stays set for the life of this
     * service instance.
     */
    private volatile boolean cancelled;

    // performs local broadcasts
    private LocalBroadcastManager broadcastManager;

    // the current status of the playlist processing
    // e.g. loading, saving, expanding, error
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // holds the playlist that was last built or loaded
    private static Playlist currentPlaylist;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1584796723_d2451f92b3_PlaylistManager() {
        super("Audioplayer_1584796723_d2451f92b3_PlaylistManager");
    }
    
    /**
     * creates an intent that can be used to load a playlist without an age limit
     * 
     * @param ctx the context the intent is created for
     * @param filename the file name of the playlist to load
     * @return the created intent
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        
        Intent i = new Intent(sActionLoad, null, ctx,
                Audioplayer_1584796723_d2451f92b3_PlaylistManager.class);
        i.putExtra(sFilenameExtra, filename);
        i.putExtra(sMaxAgeExtra, 0L);
        
        return i;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale or throws. Only a fresh playlist is
     * returned and handed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // get an instance of PlaylistLoader which can do the actual loading
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;

        if (loader != null) {
            try {
                // store the current time for later use (calculating age)
                long start = System.currentTimeMillis();

                // try to load from disk
                loader.load(this, filename);

                // stop if loading was cancelled or failed
                if (loader.isCancelled() || loader.isFailed()) {
                    // A failure sets ERROR_LOADING. A cancel leaves the status for the caller to
                    // set.
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // check whether this playlist is not too old
                long age = start - loader.timestamp;
                // A maxAge of 0 or less accepts any age. A negative age, meaning a timestamp later
                // than start, counts as stale. Example: with maxAge 86,400,000 and age 90,000,000
                // the playlist is STALE.
                if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * retrieves the status stored by this class' methods in a share preference
     *
     * @param ctx the context to read the shared preference with
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(sPrefsName, 0);

        if (prefs != null && prefs.contains(sStatusKey)) {
            // valueOf only accepts enum constant names. Stored values come from status.name() in
            // persistStatus, so they round-trip.
            status = PlaylistStatus.valueOf(prefs.getString(sStatusKey,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Sends ERROR_SAVING for a null playlist or a null or empty filename, and then returns before
     * any file access.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the load loader. onDestroy skips cancelling it while the status is SAVING,
        // so a save is not cut short.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            // The status is persisted before the broadcast, so receivers that query the stored
            // status already see SAVED.
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * checks whether an expanding process is currently in progress
     *
     * @param ctx the context to execute the check with
     * @return isExpanding
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStoredStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * checks whether a loading or an expanding process is currently in progress
     *
     * @param ctx the context to execute the check with
     * @return isLoadingOrExpanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }


    /**
     * checks whether a saving or an expanding process is currently in progress
     *
     * @param ctx the context to execute the check with
     * @return isSavingOrExpanding
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    /**
     * sets the current status and stores it in a shared preference
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field must be set before any sendErrorBroadcast, because that method reads this
        // field for its status extra.
        this.status = status;
        persistStatus(sStatusKey, status);
    }


    /**
     * notifies receivers that a playlist was saved
     */
    private void sendSavedBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction(sSavedBroadcast);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(sFilenameExtra, filename);
        broadcastManager.sendBroadcast(i);
    }


    /**
     * persists the current status to a shared preference
     *
     * @param prefKey the name of the key of the shared preference to update
     * @param status the status to store
     */
    private void persistStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(sPrefsName, 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so the stored status is on disk before the
                // broadcast that follows is sent.
                editor.commit();
            }
        }
    }


    /**
     * notifies Activities and Services of changes in playlist status
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(sErrorBroadcast);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, otherwise the extra carries the previous
        // status.
        i.putExtra(sStatusExtra, status.name());
        if (filename != null) i.putExtra(sFilenameExtra, filename);
        if (playlistId != null) i.putExtra(sPlaylistIdExtra, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast depends on this, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// cancel unfinished loading unless a save is in progress
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning()) ) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    	
        if (expander != null && (expander.isPending() || expander.isRunning()) ) {
        	expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no action to dispatch.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (sActionLoad.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fname = intent.getStringExtra(sFilenameExtra);
            // the Playlist must be younger than the time span given,
            // otherwise it is treated as STALE
            final long maxAge = intent.getLongExtra(sMaxAgeExtra, 1000 * 3600 * 24);

            Intent i;

            if (fname == null || "".equals(fname)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fname, null);
            } else {
                Playlist playlist = loadPlaylist(fname, maxAge);

                // loading was cancelled
                if (cancelled || loader != null && loader.isCancelled()
                		|| expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fname, null);
                }
                else if (playlist != null) {
                	//publish playlist
                    if (playlist != null) {
                    	// notify about successfully loaded playlist
                    	i = new Intent();
                        i.setAction(sLoadedBroadcast);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get this playlist.
                        setCurrentPlaylist(playlist);
                        i.putExtra(sFilenameExtra, fname);
                        i.putExtra(sPlaylistIdExtra, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                // loading failed or resulted in a stale file
                else {
                    // notify about loading failure
                    i = new Intent();
                    i.setAction(sNotLoadedBroadcast);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra(sStatusExtra, status.name());
                    i.putExtra(sFilenameExtra, fname);
                    broadcastManager.sendBroadcast(i);
                }
            }
        } else if (sActionExpand.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist prev = getCurrentPlaylist();
        	String prevId = null, prevFname = null;
   	        
        	int filesResId, titlesResId, descriptionsResId, typesResId;
            
            // Expanding builds on the playlist last loaded or built. With none, it fails straight
            // away.
            if (prev == null) {
            	//nothing to expand on
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            } else {
            	prevId = prev.id;
            	// Callers must supply all four resource ids. The 0 default is not a valid resource
            	// id for getStringArray.
            	filesResId = intent.getIntExtra(
            			sFilesResIdExtra, 0);
            	titlesResId = intent.getIntExtra(
            			sTitlesResIdExtra, 0);
            	descriptionsResId = intent.getIntExtra(
            			sDescriptionsResIdExtra, 0);
            	typesResId = intent.getIntExtra(
            			sTypesResIdExtra, 0);

            	prevFname = intent.getStringExtra(sFilenameExtra);
            	// An empty filename disables saving. A null filename still passes this check and
            	// is then rejected by savePlaylist with ERROR_SAVING.
            	boolean saveAfterExpanding = ! ("".equals(prevFname)) ?
            			intent.getBooleanExtra(sSaveAfterExpandingExtra, false)
            			:false;
            	
            	Playlist newPlaylist = null;

            	// The flag can already be set by a cancel that arrived while this intent was
            	// queued.
            	if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, prev.id);
                } else {
                	//do the expanding
                	if (prev != null) {
                		final Resources res = getResources();
                		if (res != null) {
                			//create a new playlist
                			expander = new Playlist.PlaylistBuilder(
                        			prev.id, prev.name);
                			expander.shuffleMode = prev.shuffleMode;
                			
                			if (expander != null) {
                    			final String[] files = res
                        				.getStringArray(filesResId);
                                final String[] titles = res
                                		.getStringArray(titlesResId);
                                final String[] descriptions = res
                                		.getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                		.getStringArray(typesResId);

                                // The new playlist keeps the previous id and name (passed to the
                                // builder) and copies its descriptive fields.
                                expander.author = prev.author;
                                expander.description = prev.description;
                                expander.category = prev.category;
                                expander.artwork = prev.artwork;

                                newPlaylist = expander
                            			.addTracks(files, titles, descriptions,
                            					trackTypes)
                                        .build();
                			}
                		}
                	}
                }

                // A cancel during addTracks or build wins over a built playlist.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                	// the cancel was already reported above
                } else if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, prevId);
                } else if (newPlaylist != null) {
                	//notify the audio service, publish the new playlist and
                	//save it if requested
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService receives the new playlist. It becomes current just below.
                	AudioService.onPlaylistExpanded(newPlaylist);
                	//publish playlist
                    if (newPlaylist != null) {
                    	// notify about successfully expanded playlist
                    	Intent i = new Intent();
                        i.setAction(sExpandedBroadcast);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers see the
                        // expanded playlist.
                        setCurrentPlaylist(newPlaylist);
                        i.putExtra(sPlaylistIdExtra, newPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    
                    if (saveAfterExpanding) {
                		// Saving moves the status on from EXPANDED to SAVING and then SAVED or
                		// ERROR_SAVING, and sends its own broadcast.
                		savePlaylist(newPlaylist, prevFname);
                	}
                }
                // expanding failed
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, prevId);
                }

            }
        	
        } else if (sActionSave.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	String filename = intent.getStringExtra(sFilenameExtra);

            // This saves whatever playlist is current at the moment this intent is handled.
            savePlaylist(getCurrentPlaylist(), filename);
            
        } else if (sActionCancel.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches work already running instead of waiting behind it.
            if (sActionCancel.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
    	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	} 
            	if (expander != null) {
            		expander.cancel();
            	}
                // stopSelf without a start id stops the service regardless of other pending
                // requests, which leads to onDestroy.
                stopSelf();
            }
        }

        // The super call still queues the intent, including CANCEL, where onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
