/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread. onHandleIntent
 * dispatches on the LOAD, EXPAND, SAVE and CANCEL actions: loading and saving go through a
 * Playlist.PlaylistLoader, and expansion goes through a Playlist.PlaylistBuilder fed from
 * string-array resources. Each outcome goes out as a local broadcast. Every step records a
 * PlaylistStatus in SharedPreferences, which other components read through getStatus and the
 * is-helpers. The loaded or expanded playlist lives in a static field. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag the volatile loader and builder while a
 * request is still running.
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

public class Audioplayer_1584798369_fdf72e570a_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a service instance. It is set after a fresh load, after expansion or
	 * by setPlaylist, and it is the input that EXPAND and SAVE read.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrored to preferences by setStatus; its name travels in the error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Written on the main thread by a CANCEL start command and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the running load or save, kept so onStartCommand and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile com.ixlerel.dev5820.app636799.Playlist.PlaylistLoader loader;
	/**
	 * Builder of the running expansion, kept for the same cross-thread cancel.
	 */
	private volatile com.ixlerel.dev5820.app636799.Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1584798369_fdf72e570a_PlaylistManager()
	{
		super("Audioplayer_1584798369_fdf72e570a_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD request aimed at this service.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager.action.LOAD", null, context, Audioplayer_1584798369_fdf72e570a_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", filename);
		// Zero overrides the one-day default read in onHandleIntent, so loadPlaylist accepts a
		// stored playlist of any age.
		intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on every path except a fresh load. A failed load sets ERROR_LOADING; when the
	 * loader ends cancelled, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new com.ixlerel.dev5820.app636799.Playlist.PlaylistLoader();
		if (loader != null) {
			try
			{
				// Taken before load runs, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
					// age exceeds maxAge and the result is STALE. A timestamp after now gives a
					// negative age, which is stale unless maxAge is non-positive.
					long age = now - loader.timestamp;
					// a non-positive maximum age accepts any stored playlist
					if (maxAge <= 0L || age >= 0L && age <= maxAge)
					{
						com.ixlerel.dev5820.app636799.Playlist.PlaylistLoader currentLoader = loader;
						playlist = currentLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores and broadcasts the
						// playlist.
						AudioService.onPlaylistLoaded(playlist);
					} else
					{
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException notFound)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, not the instance field, so callers without a service instance
	 * see the last value that setStatus committed. A missing key yields UNKNOWN; a stored string
	 * that is not a constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager", 0);
		PlaylistStatus status;
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
		} else
		{
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * Keeps the field and the preference in step; every status change in this class goes through
	 * here.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name lets receivers tell which failure happened; filename and id are
	 * attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean flag;
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			flag = true;
		} else
		{
			flag = false;
		}
		return flag;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean flag;
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			flag = true;
		} else
		{
			flag = false;
		}
		return flag;
	}

	public static String getActionPrefix()
	{
		return "com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager.";
	}

	/**
	 * Broadcasts depend on this manager, so every send needs onCreate to have run first.
	 */
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = com.ixlerel.dev5820.app636799.Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager.action.LOAD".equals(action))
			{
				// Recorded before the filename is checked, so isLoadingOrExpanding is true from
				// this point.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME");
				String maxAgeKey = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS";
				// defaults to one day
				long maxAge = intent.getLongExtra(maxAgeKey, 0x5265c00L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The result is discarded if a CANCEL arrived, the loader was cancelled, or
					// the builder left by an earlier EXPAND is cancelled. CANCELLED_LOADING then
					// replaces whatever status loadPlaylist set.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled()))
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						} else
						{
							// The status extra tells receivers why nothing loaded, for example
							// STALE or NOT_FOUND.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory("android.intent.category.DEFAULT");
							notLoadedIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else
				{
					// Reached for a null or empty filename, before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPAND needs a current playlist; without one it ends below with ERROR_EXPANDING
				// and no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if (current != null)
				{
					String playlistId = current.id;
					String filesKey = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID";
					int filesResId = intent.getIntExtra(filesKey, 0);
					String titlesKey = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID";
					int titlesResId = intent.getIntExtra(titlesKey, 0);
					String descriptionsKey = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
					int descriptionsResId = intent.getIntExtra(descriptionsKey, 0);
					String trackTypesKey = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID";
					int trackTypesResId = intent.getIntExtra(trackTypesKey, 0);
					String filename = intent.getStringExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME");
					boolean emptyFilename = "".equals(filename);
					boolean saveAfterExpanding;
					// Saving afterwards needs the extra and a non-empty filename. A missing
					// filename still passes here, and savePlaylist then reports ERROR_SAVING.
					if (!emptyFilename && intent.getBooleanExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					{
						saveAfterExpanding = true;
					} else
					{
						saveAfterExpanding = false;
					}
					Playlist expanded;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null)
					{
						Resources resources = getResources();
						Playlist built;
						if (resources != null)
						{
							String id = current.id;
							String name = current.name;
							// Copies id, name, shuffle mode and the metadata from the current
							// playlist, then appends tracks from four parallel string arrays. It
							// is stored in the field before addTracks and build, so a CANCEL can
							// reach it meanwhile.
							Playlist.PlaylistBuilder newBuilder = new Playlist.PlaylistBuilder(id, name);
							newBuilder.shuffleMode = current.shuffleMode;
							builder = newBuilder;
							if (builder != null)
							{
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder activeBuilder = builder;
								activeBuilder.description = current.description;
								activeBuilder.category = current.category;
								activeBuilder.author = current.author;
								activeBuilder.artwork = current.artwork;
								Playlist.PlaylistBuilder filledBuilder = activeBuilder.addTracks(files, titles, descriptions, trackTypes);
								built = filledBuilder.build();
							} else
							{
								built = null;
							}
						} else
						{
							built = null;
						}
						expanded = built;
					} else
					{
						expanded = null;
					}
					// A builder cancelled during the build yields CANCELLED_EXPANDING even when
					// build returned a playlist.
					if (builder == null || !builder.isCancelled())
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null)
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = expanded;
								expandedIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding)
							{
								// Saves the expanded playlist that was just stored.
								savePlaylist(expanded, filename);
								return;
							}
							return;
						}
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever the static playlist currently holds; a null playlist or filename
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filenameKey = "com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME";
				String filename = intent.getStringExtra(filenameKey);
				savePlaylist(playlist, filename);
			} else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
				return;
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the running request. The intent is still queued, and onHandleIntent
	 * ignores it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.ixlerel.dev5820.app636799.Audioplayer_1584798369_fdf72e570a.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = com.ixlerel.dev5820.app636799.Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null)
			{
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Called by SAVE and after EXPAND, so it sets SAVING itself. The new loader replaces the
     * field, which makes onDestroy and CANCEL target this save. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED; an IOException sets ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new com.ixlerel.dev5820.app636799.Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }
}
