/*
 * Runs playlist loading, expansion and saving as queued background work, reports each outcome
 * through local broadcasts, and records a status that other components can read. onHandleIntent
 * dispatches on the intent action and runs one request at a time off the main thread.
 * onStartCommand catches cancel requests on the main thread so it can flag the loader and builder
 * while a job is still running. Every setStatus call writes to shared preferences, so the static
 * is-queries read the last stored status rather than this instance's field. Playlists that load or
 * expand are kept in a static field that the save action reads later.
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

public class Audioplayer_1584818699_9a6d76d3da_PlaylistManager extends IntentService {
	/**
	 * The action and broadcast names all start with the string returned by getActionPrefix; the
	 * extra keys use a different prefix.
	 */
	public static final String ACTION_LOAD = "com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.ERROR";
	private static final String PREFS_NAME = "com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * This is written on the worker thread and read in onDestroy on the main thread, hence
	 * volatile. sendErrorBroadcast and the not-loaded broadcast copy its current name, so it must
	 * be set before they run.
	 */
	private volatile PlaylistStatus status;
	/**
	 * onStartCommand and onDestroy may mark this CANCELLED from the main thread while the worker
	 * thread is using it. Load and save both replace it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * This is static, so it outlives each service instance. Loading and expanding set it, and
	 * saving reads it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This flag is set only by a cancel request and is never cleared, so every later load or
	 * expand handled by the same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1584818699_9a6d76d3da_PlaylistManager() {
		super("Audioplayer_1584818699_9a6d76d3da_PlaylistManager");
		// This value is held only in memory; nothing is written to preferences until the first
		// setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584818699_9a6d76d3da_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, or the playlist is stale, missing or
	 * unreadable. After a cancel the status stays LOADING; a failed open sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before load(), so the time load() takes does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// a non-positive maximum age means the stored playlist never goes stale
				long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;					
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before the loaded broadcast goes
				// out and before currentPlaylist is set in broadcastPlaylistLoadedOrNot.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the status that setStatus stored in preferences and returns UNKNOWN when none has been
	 * stored yet. The stored string always comes from name(), so valueOf gets back the same
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null filename or an empty filename skips the save and goes straight to
	 * ERROR_SAVING. An IOException from save also ends there, because only a successful save
	 * returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// The saved broadcast goes out only after SAVED is stored, so a receiver that
				// calls isSaving already sees the save as finished.
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Keeping the field and the preference in step lets other components query progress
		// through the static methods without binding to the service.
		writeStatus(PREFS_STATUS, status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next step or broadcast runs.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was set last, so callers set the specific error status
        // before calling.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);	
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading, and isSaving counts it as saving too, because an expand may
		// end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish. Only a pending or running load, or a
		// pending or running expansion, is cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the maximum age defaults to 24 hours (24 × 60 × 60000
				// = 86,400,000 ms).
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60000);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAge);
				
				// This check runs after loading so that a cancel that arrived during the load wins
				// over any result. The expander counts too, because a cancelled expansion earlier
				// in this instance also ends the load as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				if (playlist != null) {
					broadcastPlaylistLoadedOrNot(filename, playlist);	
				} else {
					// The status carried here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
					// the loader was cancelled.
					Intent intentNot = new Intent();
			        intentNot.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        intentNot.addCategory(Intent.CATEGORY_DEFAULT);
			        intentNot.putExtra(EXTRA_STATUS, status.name());
			        intentNot.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(intentNot);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// currentPlaylist is copied once so that the whole expansion works on one source,
				// even if another call replaces the static field meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {					
					final String playlistId = sourcePlaylist.id;
					// Each resource ID defaults to 0 when its extra is missing, and the four
					// arrays are passed to addTracks together.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string turns off saving here. A null filename still passes
					// this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes its ID, name, shuffle mode, author, info,
							// description and artwork from the source playlist; only the tracks
							// come from the resources.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							expander.shuffleMode = sourcePlaylist.shuffleMode;

							if (expander != null) {
								String[] items = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = sourcePlaylist.author;
								expander.info = sourcePlaylist.info;
								expander.description = sourcePlaylist.description;
								expander.artwork = sourcePlaylist.artwork;
								expandedPlaylist = expander.addTracks(items, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);						
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intentExpanded = new Intent();
					        intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					        
							// The expanded playlist replaces the current one before the broadcast
							// is sent, so a receiver that calls getCurrentPlaylist gets the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							
					        intentExpanded.putExtra(EXTRA_PLID, expandedPlaylist.id);
					        broadcastManager.sendBroadcast(intentExpanded);
						}
						
						// Saving runs on the same worker thread right after the broadcast, so the
						// status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}						
			} else if (ACTION_SAVE.equals(action)) {				
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The status is already SAVING here, and savePlaylist sets it again when its
				// inputs are valid.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistLoadedOrNot(final String filename,
			final Playlist playlist) {
		if (playlist != null) {
			Intent intentLoaded = new Intent();
	        intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
	        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	        
			currentPlaylist = playlist;
			
	        intentLoaded.putExtra(EXTRA_FILENAME, filename);
	        intentLoaded.putExtra(EXTRA_PLID, playlist.id);
	        broadcastManager.sendBroadcast(intentLoaded);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would only see it
			// after the running job had finished. The intent is still passed to super, which
			// queues it; onHandleIntent then does nothing with it.
			if (ACTION_CANCEL.equals(action)) {				
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf ends the service after the intents already queued have been handled,
				// and that leads to onDestroy, which cancels the loader and builder again if they
				// are still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	
}
