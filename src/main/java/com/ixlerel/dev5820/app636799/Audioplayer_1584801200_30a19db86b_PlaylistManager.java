/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect at once on the main thread. Every step records a
 * PlaylistStatus in a field and mirrors it to shared preferences, so other components can query it
 * through the static readers without binding to the service. Load and expand replace the static
 * current playlist and notify AudioService; save writes whatever playlist is current. Results
 * reach callers as local broadcasts that carry the filename, playlist id or status extras.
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

public class Audioplayer_1584801200_30a19db86b_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * setStatus keeps the preference copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance and is shared with callers through the
	 * accessors; ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These three are set by onStartCommand on the main thread while onHandleIntent may be
	 * running, so they must be volatile for the worker to see a cancel.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;

	private static final String PREFIX = "com.ixlerel.dev5820.app636799.Audioplayer_1584801200_30a19db86b.PlaylistManager.";
	private static final String LAST_STATUS = "STATUS";

	private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use a different namespace from PREFIX, and receivers must use these exact
	 * strings.
	 */
	private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_RES_ID_FILES = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_RES_ID_TITLES = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_RES_ID_DESCRIPTIONS = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_RES_ID_TRACK_TYPES = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_LOAD_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.ixlerel.dev5820.app636799.Audioplayer_1584801200_30a19db86b.PlaylistManager", 0);
		if (settings != null && settings.contains(LAST_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading too, so callers treat expansion as an ongoing load.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent that lacks this
	 * extra gets one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String location) {
		return new Intent(ACTION_LOAD, null, context, Audioplayer_1584801200_30a19db86b_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, location).putExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 0L);
	}

	public Audioplayer_1584801200_30a19db86b_PlaylistManager() {
		super(Audioplayer_1584801200_30a19db86b_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * IntentService queues intents, so a cancel reaching onHandleIntent would only run after the
	 * current job; handling it here sets the flags while that job is still running. The intent is
	 * still passed to super and queued, where its branch does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so an interrupted write does not occur; a running
		// or pending builder is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final int defaultFilesResId = 0;
		final int defaultTitlesResId = 0;
		final int defaultDescriptionsResId = 0;
		final int defaultTrackTypesResId = 0;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String location = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra a loaded playlist older than one day counts as stale.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty location fails at once; broadcastError adds the empty string but
				// drops null.
				if (location == null || "".equals(location)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(location, null);
					return;
				}
				Playlist playlist = loadPlaylist(location, maxAgeMilliSecs);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back. Here && binds tighter than ||.
				if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(location, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, location);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Carries whatever status loadPlaylist left, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, location);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist != null) {
					final String originalID = expandingPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_RES_ID_FILES, defaultFilesResId);
					final int titlesResId = intent.getIntExtra(EXTRA_RES_ID_TITLES, defaultTitlesResId);
					final int descsResId = intent.getIntExtra(EXTRA_RES_ID_DESCRIPTIONS, defaultDescriptionsResId);
					final int tracktypesResId = intent.getIntExtra(EXTRA_RES_ID_TRACK_TYPES, defaultTrackTypesResId);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist tempPlaylist = null;
					// A cancel that arrives before the builder exists ends the job here, with the
					// id of the unexpanded playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					} else {
						if (expandingPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								// The new builder keeps the current playlist's id, name, shuffle
								// mode and metadata. Its tracks come from four parallel
								// string-array resources whose ids the intent supplies.
								builder = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.name);
								builder.shuffleMode = expandingPlaylist.shuffleMode;
								if (builder != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] desctiptions = res.getStringArray(descsResId);
									final String[] tracktypes = res.getStringArray(tracktypesResId);
									builder.author = expandingPlaylist.author;
									builder.info = expandingPlaylist.info;
									builder.description = expandingPlaylist.description;
									builder.artwork = expandingPlaylist.artwork;
									tempPlaylist = builder
											.addTracks(files, titles, desctiptions, tracktypes).build();
								}
							}
						}
					}

					// The builder is stored in a field so a cancel can reach it mid-build, and its
					// cancel flag takes precedence over any playlist it returned.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalID);
					} else if (tempPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist;
						// currentPlaylist is replaced only afterwards.
						AudioService.onPlaylistExpanded(tempPlaylist);

						expandingPlaylist = tempPlaylist;
						if (expandingPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the static playlist is replaced before receivers
							// hear of it.
							currentPlaylist = expandingPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after
						// expand-and-save the stored status is the save's result, not EXPANDED.
						if (saveAfterExpanding) {
							// save the file right away
							savePlaylist(expandingPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this job is dequeued, which may be null
				// and then ends in ERROR_SAVING.
				final Playlist saveplaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(saveplaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only for a fresh, uncancelled, successful load, and notifies
	 * AudioService in that case; on every other path it returns null after setting the matching
	 * status. The new loader goes in the field so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
		Playlist tempPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The start time is taken before loading, and age is start minus the stored
				// timestamp. With a one-day limit of 86,400,000 ms and a timestamp 172,800,000 ms
				// earlier, the age exceeds the limit, so the load is STALE. A negative age, from a
				// timestamp later than start, is stale too.
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					final long age = start - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return tempPlaylist;
					}

					tempPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(tempPlaylist);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// This catch must come before IOException because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return tempPlaylist;
	}

	/**
	 * Rejects a null playlist and a null or empty filename. Otherwise it wraps the playlist in a
	 * new loader held in the field; with status SAVING, onDestroy leaves that loader running.
	 */
	private void savePlaylist(final Playlist saveplaylist, final String filename) {
		if (saveplaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(saveplaylist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra is always present; the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(final String filename, final String originalID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (originalID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, originalID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every status change goes through here so the field and the preference copy read by
	 * readStatus never disagree.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(LAST_STATUS, status);
	}

	/**
	 * Uses the same preferences file name as readStatus, so both names must change together.
	 * commit writes synchronously on the calling thread.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(
				"com.ixlerel.dev5820.app636799.Audioplayer_1584801200_30a19db86b.PlaylistManager", 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
