/*
 * Updates a saved audio cache map on a worker thread, one queued request at a time. On Android O
 * and later, onStartCommand runs on the main thread, counts each request and puts the service in
 * the foreground with a low-importance notification. A CANCEL action stops the running load or
 * save through the shared task flag. onHandleIntent loads the map, marks one key as downloaded at
 * a path, saves it and sends SAVED, CANCELLED or ERROR as a local broadcast. The pending count,
 * guarded by this, decides when the notification goes away.
 */
package com.ixlerel.dev5820.app636799;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

	/**
	 * Cancel handle of the load or save now running on the worker thread; onStartCommand and
	 * onDestroy call cancel on it from the main thread.
	 */
	private Cancelable task;
	
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private boolean foreground;
	/**
	 * Requests counted by onStartCommand on Android O and later that onHandleIntent has not yet
	 * finished; on older versions it stays zero.
	 */
	private int pending;

    public AudioCacheUpdater() 
	{
        super("AudioCacheUpdater");
    }

	private LocalBroadcastManager broadcaster;
	
	private void sendCancelledBroadcast(Intent intent) 
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlerel.dev5820.app636799.AudioCacheUpdater.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) 
		{
			// Copies the request's extras, such as the key and path, so the broadcast names the
			// same request.
			localIntent.putExtras(intent.getExtras());
		}
		broadcaster.sendBroadcast(localIntent);
	}
	
	private void sendErrorBroadcast(Intent intent) 
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlerel.dev5820.app636799.AudioCacheUpdater.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) 
		{
			localIntent.putExtras(intent.getExtras());
		}
		broadcaster.sendBroadcast(localIntent);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel(
				channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			// Keeps the save notification quiet: hidden on the lock screen, with no badge, lights
			// or vibration.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy() 
	{
		// Cancels any load or save still in progress so the worker can stop early, then leaves the
		// foreground if still in it.
		if (task != null)
		{
			task.cancel();
			task = null;
		}
		synchronized (this)
		{
			if (foreground)
			{
				stopForeground(true);
				foreground = false;
			}
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) 
	{
		// Each break of this label skips the remaining steps and goes to the pending bookkeeping
		// below, so every outcome still releases the notification.
		handle:
		if (intent != null) 
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app636799.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) 
			{
				String cacheFileName = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.AUDIO_CACHE_FILENAME");
				// Each of the three extras must be non-null and non-empty; the first one missing
				// sends ERROR.
				if (cacheFileName != null && cacheFileName.length() > 0) 
				{
					String fileKey = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.KEY");
					if (fileKey != null && fileKey.length() > 0) 
					{
						String fileName = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.PATH");
						if (fileName != null && fileName.length() > 0) 
						{
							AudioCacheMap cacheMap = new AudioCacheMap();
							boolean error = true;
							boolean cancelled = false;
							task = new CancelFlag();
							try 
							{
								// If the load is cancelled, the result is CANCELLED rather than
								// ERROR, and nothing is saved.
								cacheMap.load(AudioCacheUpdater.this, cacheFileName, task);
								if (task != null && task.isCancelled())
								{
									cancelled = true;
								}
								task = null;
								error = false;
							} 
							catch (FileNotFoundException e) 
							{
								// a missing cache file is not an error
								error = false;
							} 
							catch (IOException e) 
							{
								e.printStackTrace();
								task = null;
							}
							if (cancelled == true)
							{
								sendCancelledBroadcast(intent);
								break handle;
							}
							if (error == true) 
							{
								sendErrorBroadcast(intent);
								break handle;
							}
							// These edits stay in memory until the save below writes the map back
							// to the same file.
							cacheMap.setPath(fileKey, fileName);
							cacheMap.setDownloaded(fileKey, true);
							cacheMap.setState(fileKey, CacheItem.CacheState.DOWNLOADED);
							if (cacheFileName != null && cacheFileName.length() > 0) 
							{
								// A fresh flag, also stored in task, lets a CANCEL that arrives
								// during the save reach it; task stays set if the save is
								// cancelled.
								CancelFlag saveTask = new CancelFlag();
								task = saveTask;
								try 
								{
									cacheMap.save(AudioCacheUpdater.this, cacheFileName, saveTask);
									if (saveTask.isCancelled())
									{
										cancelled = true;
									}
									else
									{
										task = null;
									}
								} 
								catch (IOException e) 
								{
									e.printStackTrace();
									error = true;
								}
								if (cancelled == true)
								{
									sendCancelledBroadcast(intent);
									break handle;
								}
								else if (error == true)
								{
									sendErrorBroadcast(intent);
									break handle;
								}
							} 
						} 
						else 
						{
							sendErrorBroadcast(intent);
							break handle;
						}
					} 
					else 
					{
						sendErrorBroadcast(intent);
						break handle;
					}
				} 
				else 
				{
					sendErrorBroadcast(intent);
					break handle;
				}
				// Reached only when the save succeeded, after a successful load or a missing cache
				// file.
				Intent localIntent = new Intent();
				localIntent.setAction("com.ixlerel.dev5820.app636799.AudioCacheUpdater.broadcast.SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) 
				{
					localIntent.putExtras(intent.getExtras());
				}
				broadcaster.sendBroadcast(localIntent);
			} 
			else if ("com.ixlerel.dev5820.app636799.AudioCacheUpdater.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
		// Drops the foreground notification once no request is left, whatever the outcome.
		synchronized (this)
		{
			// Example on Android O: two requests raise pending to 2; the first finishes, leaving
			// 1, and the notification stays; the second leaves 0 and removes it.
			if (intent != null && pending > 0)
			{
				pending--;
			}
			if (foreground && pending == 0)
			{
				stopForeground(true);
				foreground = false;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setContentText("")
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();
				synchronized (this)
				{
					pending++;
					foreground = true;
					startForeground(notificationId, notification);
				}
			}
			String action = intent.getAction();
			// CANCEL is handled here on the main thread, since onHandleIntent would see it only
			// after the running request finishes.
			if (action != null && action.equals("com.ixlerel.dev5820.app636799.AudioCacheUpdater.action.CANCEL"))
			{
				if (task != null)
				{
					task.cancel();
				}
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}
		// IntentService queues the intent for onHandleIntent on its worker thread and returns its
		// restart mode.
		return super.onStartCommand(intent, flags, startId);
	}

}
