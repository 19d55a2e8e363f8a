/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, with
 * onHandleIntent dispatching each intent by its action to loadPlaylist, the
 * Playlist.PlaylistBuilder expansion, or savePlaylist. Each stage goes through setStatus, which
 * writes the status name to SharedPreferences so that the static readStatus helpers can report
 * progress without a service instance. Results go out as local broadcasts through the
 * LocalBroadcastManager created in onCreate. The static currentPlaylist is set by a load or by
 * setCurrentPlaylist, and later expand or save intents read it. Cancel intents are handled in
 * onStartCommand, which flags the running loader or builder.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1584802028_959a1375ca_PlaylistManager extends IntentService
{

	/**
	 * Null until onCreate runs; every broadcast method dereferences it.
	 */
	private LocalBroadcastManager broadcaster;

	// these members can be accessed from the current worker thread as well as from the main thread when onDestroy()
	// needs to close the Playlist.PlaylistLoader and Playlist.PlaylistBuilder instances
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Builder for the current expand; onStartCommand and onDestroy call cancel on it while it
	 * exists.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	
	// the current playlist after loading or expanding
	private static Playlist currentPlaylist;

	/**
	 * Set only when a CANCEL intent arrives and never cleared, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Base of every action and broadcast name; other components can get it through
	 * getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Keys for the extras that onHandleIntent reads and that the outgoing broadcasts carry.
	 */
	private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast actions are built as ACTION_PREFIX plus "broadcast." plus a name, for example
	 * "...PlaylistManager.broadcast.PLAYLIST_LOADED".
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * An error broadcast always carries EXTRA_STATUS, and that status shows which stage failed.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// the current stage in the lifecycle of the playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1584802028_959a1375ca_PlaylistManager()
	{
		// The name passed here names the IntentService worker thread.
		super("Audioplayer_1584802028_959a1375ca_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent addressed to this service.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584802028_959a1375ca_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so any file that reads without
		// error is accepted as FRESH. It also replaces the one-day default that onHandleIntent
		// uses when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; every other outcome returns
	 * null. A cancelled load returns without changing the status; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Stored in the field so that onStartCommand or onDestroy can cancel it while load is
		// still running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before the read, so the time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load leaves the status at LOADING; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
					return null;
				
				// With maxAge 86,400,000 (one day) and a timestamp two hours old, age is 7,200,000
				// and the playlist is FRESH. A timestamp later than now gives a negative age,
				// which counts as STALE unless maxAge <= 0.
				long age = (now - playlistLoader.timestamp);
				if (maxAge <= 0 || (age >= 0 && age <= maxAge))
				{
					Playlist playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores currentPlaylist and sends
					// the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}

				// A stale playlist returns null, so the caller sends PLAYLIST_NOT_LOADED with
				// status STALE.
				setStatus(PlaylistStatus.STALE);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}
	
	
	/**
	 * Reads the same preferences file and "STATUS" key that persistStatus writes. It returns
	 * UNKNOWN when the key is absent.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		// read the status field from the saved preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// PlaylistStatus.valueOf throws IllegalArgumentException if the stored name
				// matches no constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Allows to set the current {@link Playlist}.
	 * @param playlist		the playlist to reference as the current one
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// The field is static and shared across service instances in the process; the next expand
		// or save intent works on this value.
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException each lead to ERROR_SAVING and
	 * an error broadcast. Only a completed save sets SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			if (filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				// The saving loader goes into playlistLoader, and onDestroy does not cancel it
				// while the status is SAVING.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null)
					return;

				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Reached when the inputs are invalid or the save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Both the field and the stored copy are updated, and commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The preferences file name must match the one readStatus uses, or the static query helpers
	 * would read nothing.
	 */
	private void persistStatus(String argKey, PlaylistStatus argStatus)
	{
		SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev5820.app636799.Audioplayer_1584802028_959a1375ca.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(argKey, argStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status is read from the field when the broadcast is sent, so callers call setStatus
	 * first, and every call in this class does. Filename and playlist id are included only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These three checks read the stored status, so they return the last stage written even when
	 * the service is not running.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be done before onHandleIntent runs, because every result path broadcasts.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone so the write can finish. In all other cases a
		// pending or running loader is marked CANCELLED, and a pending or running builder is
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86,400,000 ms) applies only when the intent has no max-age
				// extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation wins over the result, so a playlist that finished loading is still
				// reported as CANCELLED_LOADING if a cancel arrived first.
				if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				// if playList == null then PLAYLIST_NOT_LOADED will be broadcasted
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// memorize the fresh playlist
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// The status extra gives the reason, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion needs a currentPlaylist from an earlier load or setCurrentPlaylist;
				// without one the ERROR_EXPANDING path after this block runs.
				setStatus(PlaylistStatus.EXPANDING);
				
				// refresh the playList reference
				playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// A resource id that is absent from the intent is read as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder keeps the playlist's id, name, shuffle mode, author,
							// artwork, description and category. It takes its tracks from the four
							// string-array resources.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							playlistExpander.shuffleMode = playlist.shuffleMode;
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descrResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;

								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during the build discards the result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// memorize the fresh playlist
						currentPlaylist = expandedPlaylist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}

					// The save runs after the expanded broadcast and sends its own SAVED or error
					// broadcast.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}

				// Reached only when there was no currentPlaylist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING for invalid
				// input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can interrupt a load or
	 * expand that is running instead of waiting behind it. The CANCEL intent is still queued
	 * afterwards, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				// stopSelf leads to onDestroy, which checks the loader and builder again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
