/*
 * Runs playlist loading, expansion and saving as a queued background service. Callers start it
 * with load, expand or save intents, onHandleIntent handles them one at a time on a worker thread,
 * and results go out as local broadcasts carrying the filename, playlist id or status name. A
 * cancel intent is caught in onStartCommand on the main thread, so it can flag and stop the
 * running loader or builder mid-task. The current playlist lives in a static field: a successful
 * load or expand replaces it, and expand and save read it, so a load must have succeeded before
 * expand or save has anything to work on. Every status change is also written to private
 * preferences, letting the static helpers report the state from any context.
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

public class Audioplayer_1584797399_f5239dc7f2_PlaylistManager extends IntentService {
	// actions
	private static final String ACTION_LOAD = "com.ixlerel.dev5820.app636799.Audioplayer_1584797399_f5239dc7f2.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app636799.Audioplayer_1584797399_f5239dc7f2.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlerel.dev5820.app636799.Audioplayer_1584797399_f5239dc7f2.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app636799.Audioplayer_1584797399_f5239dc7f2.PlaylistManager.action.CANCEL";
	
	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app636799.Audioplayer_1584797399_f5239dc7f2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app636799.Audioplayer_1584797399_f5239dc7f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app636799.Audioplayer_1584797399_f5239dc7f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app636799.Audioplayer_1584797399_f5239dc7f2.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app636799.Audioplayer_1584797399_f5239dc7f2.PlaylistManager.broadcast.ERROR";
	
	// extras
	private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS";
	
	// expansion extras
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy and onStartCommand
	 * on the main thread; broadcastError copies its name into the error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced for each task: by loadPlaylist for a load, by savePlaylist for a save, and by the
	 * expand branch for the builder. Cancellation only reaches whichever instance is stored at
	 * that moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Never reset once set, so after a cancel every later intent handled by this instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so other components can read the playlist through getPlaylist() without binding to
	 * the service; it stays null until a load or expand succeeds.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	public Audioplayer_1584797399_f5239dc7f2_PlaylistManager() {
		super("Audioplayer_1584797399_f5239dc7f2_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Needed before any intent is handled, since every result is reported through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a running save is not interrupted
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isLoading() || loader.isSaving()) {
				// The loader is stopped by setting its state field directly; load and
				// isCancelled() then see CANCELLED.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Cancel must be handled here because onHandleIntent only runs after the current task
			// finishes, which would be too late to interrupt it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and it reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			} else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename is reported as ERROR_LOADING without touching
				// storage.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				// Returns null on cancel, failure, staleness or missing file, and status already
				// tells which one.
				Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked after the load because the loader may return normally
				// after being flagged. The expander from an earlier expand in this instance also
				// counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}

				if (pl != null) {
					sendPlaylistLoadedIntent(filename, pl);
				} else {
					// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion always starts from the playlist a load put in the static field;
				// without one it fails at once.
				final Playlist basicPl = currentPlaylist;
				if (basicPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				String basicPlId = basicPl.id;
				
				Playlist pl = null;
				
				// All four resource ids must be supplied; the default 0 names no resource, so
				// getStringArray would throw for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still sets this true, since !"".equals(null) holds; savePlaylist
				// then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (!cancelled) {
					if (basicPl != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the id, name and shuffle mode of the basic
							// playlist, so receivers of the expanded broadcast see the same id.
							expander = new Playlist.PlaylistBuilder(basicPl.id, basicPl.name);
							expander.shuffleMode = basicPl.shuffleMode;
							if (expander != null) {
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;
								
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								
								expander.name = basicPl.name;
								expander.author = basicPl.author;
								expander.description = basicPl.description;
								expander.album = basicPl.album;
								
								// The four arrays are passed together as parallel lists of track
								// data.
								pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basicPl.id);
					
					return;
				}
				
				// This is the path a cancel from onStartCommand takes while addTracks or build is
				// running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basicPlId);
					
					return;
				}
				
				if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is told before the broadcast, and the save runs after it,
					// so listeners learn of the expansion before the file is written.
					AudioService.onPlaylistExpanded(pl);
					sendPlaylistExpandedIntent(pl);
					
					if (saveAfterExpanding) {
						savePlaylist(pl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basicPlId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		// Stored in the field before load() so that a cancel arriving on the main thread can reach
		// it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the age counts from when loading began.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled load leaves status at LOADING, and onHandleIntent then records
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return pl;
				}
				
				// a playlist older than maxAgeMillisecs (or dated in the future) is stale
				long ageMillisecs = start - loader.timestamp;

				// For example, with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
				// before start, the playlist is STALE, null is returned, and a not-loaded
				// broadcast carries STALE.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return pl;
				}
				
				pl = loader.getPlaylist(this);
				
				// FRESH is set only after a successful read. An IOException from getPlaylist()
				// leaves ERROR_LOADING instead.
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(pl);
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file is
				// reported as NOT_FOUND rather than as an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the loader field, so onDestroy sees this save loader; it leaves the
			// loader alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void sendPlaylistLoadedIntent(String filename, Playlist pl) {
		if (pl != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending so that a receiver calling getPlaylist() gets the new playlist.
			setCurrentPlaylist(pl);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendPlaylistExpandedIntent(Playlist pl) {
		if (pl != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// An expanded playlist replaces the basic one for every later save or expand.
			setCurrentPlaylist(pl);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastError(String filename, String extraPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is read from the field, so setStatus must run before this call to report the
		// right cause.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (extraPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, extraPlaylistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field serves this instance, while the preference copy serves the static readers.
		saveStatusPref("STATUS", status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5820.app636799.Audioplayer_1584797399_f5239dc7f2.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, so isSaving and isLoading are both true during
		// expansion.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev5820.app636799.Audioplayer_1584797399_f5239dc7f2.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String val = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(val);
			}
		}
		
		return status;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584797399_f5239dc7f2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check, so a playlist of any age loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Matches the start of the action and broadcast strings, so receivers can build filters from
	 * it.
	 */
	public static String getPrefix() {
		return "com.ixlerel.dev5820.app636799.Audioplayer_1584797399_f5239dc7f2.PlaylistManager.";
	}
	
	/**
	 * Called from the worker thread after a load or expand; the field is not volatile.
	 */
	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}
}
