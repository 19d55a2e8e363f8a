/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. Each step records a PlaylistStatus both in a field and in private shared preferences,
 * and results go out as local broadcasts. A load reads a file through Playlist.PlaylistLoader,
 * checks the saved timestamp against a maximum age and publishes the result as the static current
 * playlist. An expand rebuilds that current playlist with tracks from four string-array resources
 * through Playlist.PlaylistBuilder, and can then save it. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or builder before the intent
 * is queued.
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

public class Audioplayer_1584804410_bcb33fe11d_PlaylistManager extends IntentService
{
	// Actions that accept these intents
	private static final String ACTION_LOAD =
		"com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.action.LOAD";

	/**
	 * Handled only in onHandleIntent; it reads the four resource ID extras plus an optional
	 * filename and save flag.
	 */
	private static final String ACTION_EXPAND =
		"com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE =
		"com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.action.SAVE";

	/**
	 * Acted on in onStartCommand; onHandleIntent receives it afterwards and does nothing with it.
	 */
	private static final String ACTION_CANCEL =
		"com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.action.CANCEL";

	// Extras taken by intents
	private static final String EXTRA_FILENAME =
		"com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME";

	/**
	 * When the extra is absent the load uses one day; createLoadIntent always sets 0, which turns
	 * the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
		"com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		"com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Read only when the filename extra is not the empty string; a missing filename still passes
	 * that test, and savePlaylist then ends in ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extras returned by broadcasts
    private static final String EXTRA_STATUS =
	    "com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID =
	    "com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Carries the filename and the loaded playlist's id.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		"com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries the status loadPlaylist left behind, plus the filename.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
	    "com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries the id of the rebuilt playlist.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		"com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
	    "com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Always carries the status, and adds the filename or playlist id only when they are non-null.
	 */
	public static final String ACTION_BROADCAST_ERROR =
		"com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager.broadcast.ERROR";

	// Name of the shared preferences file that holds the persisted status
	private static final String PREFERENCES_NAME =
		"com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager";

	/**
	 * Static, so it outlives any one service instance; set after a successful load or expand, and
	 * read by the expand action.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it for EXTRA_STATUS, so it must
	 * be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1584804410_bcb33fe11d_PlaylistManager()
	{
		super("Audioplayer_1584804410_bcb33fe11d_PlaylistManager");
	}

	/**
	 * Returns the same text as PREFERENCES_NAME followed by a dot.
	 */
	public static String getKeyPrefix()
	{
		return "com.ixlerel.dev5820.app636799.Audioplayer_1584804410_bcb33fe11d.PlaylistManager" + '.';
	}

	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this, so broadcasts work only after onCreate has run.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is allowed to finish; loading and expanding are cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
		{
			// Only the state field is set, and the loader is expected to notice it.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader check, this cancels the builder whatever the status is.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Creates an intent to load a playlist from a file.
	 * @param context Self explanatory.
	 * @param filename Name of the file containing the playlist info to load.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component means only this service receives the intent; no data URI is set.
		Intent returnValue = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1584804410_bcb33fe11d_PlaylistManager.class);

		returnValue.putExtra(EXTRA_FILENAME, filename);
		returnValue.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return returnValue;
	}

	/**
	 * Reads the persisted status, so any component can query it without the service running;
	 * returns UNKNOWN when there are no preferences or no key.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
				android.content.Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(PREFERENCES_KEY_STATUS))
			{
				// The default is never used because of the contains check; a stored string that is
				// not a constant name makes valueOf throw IllegalArgumentException.
				returnValue = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return returnValue;
	}

	/**
	 * These helpers report the last persisted status, which remains after the service stops.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) ==
			PlaylistStatus
				.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	/**
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread; each load and
	 * each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	/**
	 * Every status change goes through here, so the field and the preferences stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// Set the instance status variable and also persist the status to shared preferences.
		status = newStatus;
		persistStatus(PREFERENCES_KEY_STATUS, newStatus);
	}

	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,
				android.content.Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Loads the playlist from disk.
	 * @param filename Name of the file containing the playlist info to load.
	 * @param maxAgeMillisecs Maximum number of milliseconds the saved playlist can age before it counts
	 *                        as stale. Use 0 or a negative value to never treat it as stale.
	 * @return The loaded playlist, or null if it is stale, missing, cancelled or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist returnValue = null;
		// Assigned to the field before loading so that a cancel arriving meanwhile can reach it.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before the read, so age is measured from when the request began.
				long startTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// If the loader was cancelled, the status is left at LOADING; if it failed, it is
				// ERROR_LOADING. Either way null is returned.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// With a timestamp 1000 ms before the start, age is 1000, well under the
					// one-day limit of 86,400,000, so the playlist is fresh; a timestamp after the
					// start gives a negative age, which counts as stale unless the limit is 0 or
					// less.
					long age = startTimeMillis - loader.timestamp;
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
					{
						returnValue = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends any broadcast.
						AudioService.onPlaylistLoaded(returnValue);
					}
					else
					{
						// Returns null, which the caller turns into PLAYLIST_NOT_LOADED carrying
						// STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnValue;
	}

	/**
	 * Saves the playlist to disk.
	 * @param playlist Playlist to be saved.
	 * @param filename Name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
		// below.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Because the status is already SAVING, onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from falling through to the error path.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its single worker thread, so requests run one after another.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so even a bad request is briefly
				// reported as loading.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of these three signals turns the result into CANCELLED_LOADING, even if
					// a playlist was read; in that case loadPlaylist may already have told
					// AudioService about it.
					if (cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// This action will be broadcast. Add the relevant info.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers that call getCurrentPlaylist
							// see the new playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// This local shadows the static field of the same name.
				Playlist currentPlaylist = Audioplayer_1584804410_bcb33fe11d_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;

					// A missing extra gives 0, which is not a valid resource ID, so getStringArray
					// further down throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = !"".equals(filename);
					if (saveAfterExpanding)
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist playlist = null;

					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder starts from the current playlist's id, name and shuffle
							// mode; the other four fields are assigned from it before tracks are
							// added.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							expander.shuffleMode = currentPlaylist.shuffleMode;
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.metadata = currentPlaylist.metadata;
								expander.userState = currentPlaylist.userState;
								expander.settings = currentPlaylist.settings;
								expander.extras = currentPlaylist.extras;

								// The four arrays are passed in parallel, in files, titles,
								// descriptions, track types order.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Catches a cancel that arrived while the builder was running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							// This action will be broadcast. Add the relevant info.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers that call getCurrentPlaylist
							// see the expanded playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// savePlaylist then moves the status to SAVED or ERROR_SAVING and sends
						// its own broadcast, so EXPANDED is not the final status.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// An expand needs a current playlist, normally from an earlier load.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
					Audioplayer_1584804410_bcb33fe11d_PlaylistManager.getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status comes from the field, so callers call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancel checks.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
