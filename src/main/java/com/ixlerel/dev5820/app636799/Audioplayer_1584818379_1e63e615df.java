/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService by sending it start intents. When
 * Playlist.isExpandable reports that the resource tracks need expanding, the playlist comes from a
 * PlaylistManager service: the activity asks it to load, expand or save, and takes the results
 * from local broadcasts in PlaylistManagerReceiver. Otherwise the playlist is built directly from
 * resource arrays. onStart binds the service and registers the receivers, and onStop undoes both
 * and drops the cached view references, so the controls are looked up again on the next start. A
 * long press on a track opens a context menu for track info, setting a ringtone, notification or
 * alarm sound after permission checks, sharing, and cache actions through AudioCacheService.
 * Shuffle and repeat modes are stored in shared preferences, and the stored values take precedence
 * over the ones held by the playlist or the service.
 */
package com.ixlerel.dev5820.app636799;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the control buttons in onCreate, and as the item
 * click and context-menu listener of the AudioListAdapter that refreshList creates, so taps, long
 * presses and button presses all arrive in this class.
 */
public class Audioplayer_1584818379_1e63e615df extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared helper that isParentReachable queries with this activity and the "material" key to
	 * decide whether upward navigation has a parent to reach.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Main colour from the toolbar swatch, stored only when onToolbarSwatchReady receives a value
     * other than -1, and used as the background of the music control strip.
     */
    private int toolbarColor;
    
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. updateControls
     * and the receivers compare it with the no_track string to decide whether the shown title may
     * be replaced. It is also saved and restored across recreation.
     */
    private String statusText;
    
	/**
	 * Set when the binder connects and cleared in onDestroy. Nearly every method checks it for
	 * null before use, because clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Cancelled and cleared in onStop. Its onPostExecute checks isCancelled, so a run cut short
	 * does not refresh the list after the activity has stopped.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is captured on save, reapplied when the
	 * dialog is prepared, and set back to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	
	/**
	 * The title and the fields below it hold what the info dialog shows. An empty or null field
	 * hides that row's heading, divider and text, and all of them go into the saved instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info is being looked up while progress dialog 3 is open. It is stored as a
	 * Parcelable on save, and a restored non-null value makes onCreate load the playlist with a
	 * max age of 0.
	 */
	AudioItem pendingItem;

	/**
	 * Task of the running info lookup. Cancelling the progress dialog or onDestroy calls
	 * cancel(true) on it, and every completion path sets it back to null.
	 */
	TrackInfoLoader trackInfoLoader;
	
	/**
	 * Uri that isNewHtml compares a live stream's uri against. It is volatile because it is read
	 * while results come back from lookup tasks, and it is saved and restored with the instance
	 * state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource tracks need the PlaylistManager to expand them. It decides whether
	 * onCreate loads from file, whether onStop saves the playlist, and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the service and the playlist are ready (see
	 * onServiceConnected and refreshList). It is cleared after use and at every onCreate.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh action item, present only while the options menu exists and keeps that item.
	 * startRefreshAnimation falls back to startProgressWhenReady when it is null.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
	 * start the spinner once the menu is built. It is saved in the instance state.
	 */
	private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists
     * and is saved in the instance state.
     */
    private boolean needRefreshAction;
	
	/**
	 * True while the info dialog is open. The dialog's OK button and cancel listener both clear
	 * it, and onSaveInstanceState reads it to decide whether to record the scroll offset.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The activity's own playlist, which can be a separate object from the service's.
	 * isSamePlaylist, not identity, decides whether this list is the one playing.
	 */
	private Playlist playlist;
	
	private CacheSession cacheSession;
	
	private SeekBar seekBar;
	
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 means the resource id of the app name has not been resolved yet. onCreate resolves it
	 * once, and the share paths use it for the fallback text.
	 */
	int appNameResId = -1;
	
	/**
	 * pendingType and pendingIndex hold a sound request while permission dialogs are open. Type 1
	 * is ringtone, 2 notification and 3 alarm, the same numbers as the context menu groups. -1 in
	 * both means no request is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * A single Toast created lazily by showToast and then reused with new text, so mode-change
	 * messages share one toast object.
	 */
	private Toast toast = null;
	
	/**
	 * Default ARGB colours, used until applyColors replaces them from the toolbar theme or from
	 * the swatch. textColor tints the main controls and tintColor the shuffle and repeat
	 * indicators.
	 */
	private int textColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	
	/**
	 * serviceConnected and bindPending together keep onStart from binding twice. onStop clears
	 * both whenever a bind was made, connected or still pending.
	 */
	private boolean serviceConnected = false;
	private boolean bindPending = false;
	/**
	 * ringtoneEnabled and the next three flags gate both the context menu entries and their
	 * handlers. shareInMenu chooses between pinning the share action in the toolbar and removing
	 * it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Flipped on every blink tick; the tick shows the time when it is true and hides it when it is
	 * false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread. Lookup callbacks use it to open
	 * and close dialogs from whichever thread they finish on.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" start extra, or -1 for none. onServiceConnected or
	 * refreshList plays it, and it is then reset to -1 so a reconnect does not start it again.
	 */
	private int autoPlayTrack = -1;
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
	        // Later steps still null-check audioService rather than relying on the cast.
	        audioService = (AudioService) binder.serviceReference.get();
	        serviceConnected = true;
	        
	    	// updateControls runs before any playlist hand-over, so the seek bar, times and
	    	// buttons reflect the service as it is at connect time.
	    	updateControls();
        	    	
        	if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
        		startBlink();
        	}
        	
			// If the service already holds a non-empty list that is the same playlist, the
			// activity adopts the service's instance so indices and state agree. If the service's
			// list is empty, the activity's list is handed to it. A different non-empty service
			// list is left alone. In both hand-over cases the resume position is zeroed and
			// continue-playback is turned off.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {					
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setContinuePlayback(false);
				}
				
				// An explicit autoPlayTrack wins over autoPlayPending. Both are reset after use so
				// a later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
        	}
			
			// Run last because getShuffleMode and getRepeatMode can fall back to the playlist that
			// was just swapped above.
			updateIndicators();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	        // Only the connected flag is cleared here; the next onStart binds again when neither
	        // flag is set.
	        serviceConnected = false;
	    }
	};
    
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
	        // The shared cache is selected first, and the activity's own cache file is then merged
	        // into it.
	        audioCacheService = (AudioCacheService) binder.serviceReference.get();
	        cacheBound = true;
	        audioCacheService.selectCache("audio_cache.dat");
	        audioCacheService.mergeCacheFile("Audioplayer_1584818379_1e63e615df_cache.dat");
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	    	cacheBound = false;
	    	// The session belongs to the connection, so it is dropped together with it.
	    	cacheSession = null;
	    }
	};
	
	// Toggles the current time text on each tick so it blinks while paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// The view is looked up lazily by setTimeCurrent, so a tick before that does nothing.
			if (timeCurrentView == null) {
				return;
			}
			
			int visibility;
			// Example: with blinkVisible false the tick hides the text and sets the flag to true,
			// the next tick shows it again, and so the text alternates.
			if (blinkVisible) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.INVISIBLE;
			}
			
			timeCurrentView.setVisibility(visibility);
			blinkVisible = !blinkVisible;
		}
	});
	
	/**
	 * Polls the service once a second while it is playing and reschedules itself only while
	 * isPlaying() is true, so a pause ends the loop. onStop nulls seekBar, which also ends the
	 * loop at its next tick.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			
			int currentPosition = audioService.getCurrentPosition();
			// -1 means the position is unknown. The bar then receives -1, which ProgressBar clamps
			// to its minimum, and the time reads 0:00.
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setTimeCurrent(TimeFormat.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setTimeCurrent("0:00");
			}
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the service's
	 * playback state, off the main thread. doInBackground returns whether any record changed, and
	 * onPostExecute redraws the list only in that case. The activity field must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1584818379_1e63e615df activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changes = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both policies are read once per run, so every item in one pass sees the same
				// settings.
				final boolean preserveCache = CachePolicy.isCacheEnabled();
				final boolean autoDownloadCache = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When this playlist is not the one playing, the current item becomes
					// AudioItem.empty(), a placeholder that the items are compared against, and no
					// item gets a playing mark.
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playlistActive) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int j = 0; j < count; j++) {
						// Checked per item, so onStop's cancel(true) ends a long pass early.
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							String uri = item.uri;
							boolean currentItemIsBeingPlayed = item.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record flagged as downloaded keeps the flag only if caching is
								// enabled and its file still exists. Example: caching on but file
								// deleted, so isCachedFileAvailable is false and the flag is
								// cleared.
								if (cacheItem.downloaded) {
									boolean preserveThisItem = preserveCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!preserveThisItem) {
										activity.audioCacheService.setDownloaded(uri, false);
										changes = true;
									}
								} else {
									// A record not flagged as downloaded but in state DOWNLOADED
									// is repaired: the flag is restored when the file is usable,
									// otherwise the state drops to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean preserveThisItem = preserveCache && activity.isCachedFileAvailable(cacheItem.fileName);
										if (preserveThisItem) {
											activity.audioCacheService.setDownloaded(uri, true);
										} else {
											activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										changes = true;
									}
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, queued items start downloading, but only
								// remote items that are not live streams, since a live stream has
								// no end to store.
								if (autoDownloadCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()) {
										boolean cacheThisItem = !item.type.isLiveStream();
										if (cacheThisItem) {
											activity.audioCacheService.download(item.uri);
										}
									}
								} else {
									// A PLAYING or STREAMING mark left on any item other than the
									// track the service is playing for this playlist becomes
									// STOPPED.
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !currentItemIsBeingPlayed)) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changes = true;
									}
								}
							}
							
							// The playing item's state is set from the service whether or not the
							// cache already knows its uri: STREAMING or PLAYING while playing,
							// PAUSED while paused, and unchanged otherwise.
							if (playlistActive && currentItemIsBeingPlayed) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changes = true;
								} else {
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
										changes = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the downloaded flag and the DOWNLOADED
					// state are reconciled; playback marks are left untouched.
					int count = activity.playlist.size();
					for (int j = 0; j < count; j++) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean preserveThisItem = preserveCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (preserveThisItem) {
										continue;
									}
									
									activity.audioCacheService.setDownloaded(uri, false);
									changes = true;
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									
									boolean preserveThisItem = preserveCache && activity.isCachedFileAvailable(cacheItem.fileName);
									if (preserveThisItem) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changes = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changes;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changes = (Boolean) result;
			// The result is a Boolean boxed by doInBackground; a pass that ended early through
			// cancellation does not redraw.
			if (!isCancelled() && changes) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}	

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no UI update here.
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView's -1 for no position are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		String event = Audioplayer_1584818379_1e63e615df.getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audioplayer_1584818379_1e63e615df");
	}

	/**
	 * Each entry's group id encodes the action and its item id encodes the row position, which
	 * onContextItemSelected decodes. Group 6 is info, 1 ringtone (only on devices with telephony),
	 * 2 notification, 3 alarm and 4 share. Nothing is added for an invalid position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				int cmInfoGroupId = 6;
				menu.add(cmInfoGroupId, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony()) {
				int cmSetRingtoneGroupId = 1;
				menu.add(cmSetRingtoneGroupId, position, 0, R.string.audio_context_menu_ringtone);
			}
		
			if (notificationEnabled) {
				int cmNotificationSoundGroupId = 2;
				menu.add(cmNotificationSoundGroupId, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				int cmAlarmSoundGroupId = 3;
				menu.add(cmAlarmSoundGroupId, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				int cmShareGroupId = 4;
				menu.add(cmShareGroupId, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1584818379_1e63e615df_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource, not from code.
		int parentsResId = R.array.activity_000_classes;
		String[] classNames = getResources().getStringArray(parentsResId);
		return classNames;
	}
	
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
	/**
	 * Request code 50 comes from requestWriteSettings. The permission is checked again rather than
	 * read from resultCode. When granted, the stored request moves on to the storage permission
	 * step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			boolean result = canWriteSettings();
			if (result) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestSoundWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Play hands the activity's playlist to the service and starts its play action at the current
	 * index, or 0 without a playlist. Prev and next go through the service only when this playlist
	 * is the one playing. Otherwise they just move the local current index and redraw the list,
	 * without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
	        int viewRes = view.getId();
			if (viewRes == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        intent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", trackIndex);
			        intent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
			        startService(intent);
					String event = Audioplayer_1584818379_1e63e615df.getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audioplayer_1584818379_1e63e615df");
				}
			} else {
				if (viewRes == R.id.pause) {
					if (audioService != null) {
				        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				        startService(intent);
					}
				} else {
					if (viewRes == R.id.stop) {
						if (audioService != null) {
					        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					        startService(intent);
						}
					} else {
						if (viewRes == R.id.prev) {
							if (isPlaylistActive()) {
						        // isPlaylistActive is true only with a non-null audioService, so
						        // the service calls here cannot see null.
						        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						        startService(intent);
							} else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									int messageResId = R.string.error_no_playlist;
									Toast errorToast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
									errorToast.show();
								}
							}
						} else {
							if (viewRes == R.id.next) {
								if (isPlaylistActive()) {
							        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
							        startService(intent);
								} else {
									if (playlist != null) {
										playlist.next(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										int messageResId = R.string.error_no_playlist;
										Toast errorToast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
										errorToast.show();
									}
								}
							} else {
								if (viewRes == R.id.indicator_shuffle) {
									Playlist.ShuffleMode mode = getShuffleMode();
									// The shuffle indicator toggles between the two modes and
									// shows a toast naming the new state.
									if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								} else {
									if (viewRes == R.id.indicator_repeat) {
										Playlist.RepeatMode mode = getRepeatMode();
										// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
										// and back to OFF, with a toast for each step.
										switch (mode) {
										case OFF:
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
											break;
										case ONE_TRACK:
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											break;
										case ALL_TRACKS:
											setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
											break;
										default:
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the list position. -1 marks an item this activity did not add, so it
		// goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupItemId = item.getGroupId();
		switch (groupItemId) {
		case 1:
			// Sound entries first need permission to write system settings: with it, the request
			// goes to the storage permission step; without it, the settings screen is opened first
			// and onActivityResult resumes the request.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSoundWithPermission(1, position);
				} else {
					requestWriteSettings(1, position);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSoundWithPermission(2, position);
				} else {
					requestWriteSettings(2, position);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSoundWithPermission(3, position);
				} else {
					requestWriteSettings(3, position);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				// The intent stays null when no item or playlist is available, so only the error
				// toast appears and no chooser opens.
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String shareText = getListeningText(audioItem);
						if (shareText.length() == 0) {
							String title = AppNameResolver.getAppName(this, appNameResId);
							shareText = getString(R.string.listening_to, title);
						}
						
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						int messageResId = R.string.error_could_not_get_selected_item;
						Toast toast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					int messageResId = R.string.error_no_playlist;
					Toast toast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
					toast.show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// pendingItem must be set before showDialog(3), because onPrepareDialog reads
					// it to choose and start the lookup.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote()) {
					boolean canWriteFile = !audioItem.type.isLiveStream();
					if (canWriteFile) {
						// PendingIntents that differ only in extras match each other, and with
						// flags 0 an existing match comes back carrying its old extras. Separate
						// request codes from IdGenerator.next() keep the play and load intents
						// apart.
						int requestId = IdGenerator.next();
						// The play intent carries the track position, player type 0, the playlist
						// id when one exists, the manager's action prefix and a non-empty title.
						// It also carries a PendingIntent that loads the saved playlist file, so
						// the service can rebuild the list before playing.
						Playlist currentList = playlist;
						String title = audioItem.title;
				        Intent playIntent = new Intent("com.ixlerel.dev5820.app636799.audio.action.PLAY", null, this, AudioService.class);
				        playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", position);
				        playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
				        if (currentList != null) {
					        playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_ID", currentList.id);
				        }
				        playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1584818379_1e63e615df_PlaylistManager.getActionPrefix());
				        if (title != null && !title.isEmpty()) {
					        playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TITLE", title);
				        }
						Intent loadIntent = Audioplayer_1584818379_1e63e615df_PlaylistManager.createLoadIntent(this, "Audioplayer_1584818379_1e63e615df_playlist.json");
						playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
				        PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);
				        if (pendingPlay != null) {
				        	// play asks the cache to start the pending play intent once the
				        	// download is ready; isActive is passed as false.
				        	boolean play = true;
				        	boolean isActive = false;
							// A bound cache service is called directly. Otherwise the same request
							// goes out as a DOWNLOAD intent with the uri, the autoplay flag and
							// the play intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, isActive, play, pendingPlay);
							} else {
								Intent cacheIntent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						        cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
						        cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", play);
						        cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY_INTENT", pendingPlay);
						        startService(cacheIntent);
							}
							String event = Audioplayer_1584818379_1e63e615df.getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audioplayer_1584818379_1e63e615df");
				        } else {
				        	int messageResId = R.string.error_unable_to_start_audio_service;
				        	Toast toast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
				        	toast.show();
				        }
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote()) {
					boolean canWriteFile = !audioItem.type.isLiveStream();
					if (canWriteFile) {
						// Downloads without autoplay: by intent when the cache service is not
						// bound, or by a direct call when it is.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
					        cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", false);
					        startService(cacheIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
			}
			break;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			String event = Audioplayer_1584818379_1e63e615df.getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audioplayer_1584818379_1e63e615df");
			break;
		case 16:
			if (audioService != null && playlist != null) {
				// Pause and stop apply only when the position is the service's current track on
				// this same playlist; any other row is ignored.
				boolean canPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (canPause) {
			        audioService.resumePosition = 0;
			        audioService.setContinuePlayback(false);
			        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			        startService(intent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (canStop) {
			        audioService.resumePosition = 0;
			        audioService.setContinuePlayback(false);
			        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(intent);
				}
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean canCancel = false;
				// For the playing track, the service seeks to 0 and the cached position is reset
				// as well. For any other row, only the stored cache position is reset, which needs
				// the cache service. The list redraws only when something was reset.
				boolean canClearCache = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (canClearCache) {
		    		audioService.resumePosition = 0;
			        audioService.setContinuePlayback(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(position), 0);
					}					
					canCancel = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(position), 0);
						canCancel = true;
					}
				}
				
				if (canCancel) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Deletion goes by intent when the cache service is not bound, or by a direct
					// call when it is.
					if (audioCacheService == null) {
						Intent cacheIntent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				        cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
				        startService(cacheIntent);
					} else {
						audioCacheService.deleteCached(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		// Every handled group reports true, even when its guards left nothing to do.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls are inflated and wired first, then the list, then saved
		// state and the start intent, and only then is the playlist built or loaded, because
		// refreshList needs the RecyclerView.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audioplayer_1584818379_1e63e615df_activity_title);
		
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 (View.NO_ID) leaves the inflated root with the id from its own layout.
			musicControlsStub.setInflatedId(-1);
			View musicControlsLayout = musicControlsStub.inflate();
			if (musicControlsLayout == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1) {
			appNameResId = AppNameResolver.getAppNameId(this);
		}
		
		boolean expandPlaylist = false;
		// Saved state restores the dialog and menu fields. A pending info lookup or an open info
		// dialog makes the playlist load below use a max age of 0 instead of one day.
		if (savedInstanceState != null) {
			expandPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = expandPlaylist;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				expandPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);            
        	startIntent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// When the manager is not already loading, an expandable playlist is loaded from its file
		// and arrives later by broadcast. A fixed playlist is built from the resource arrays and
		// shown at once. When a load is already running, only the refresh state and the spinner
		// are set up.
		if (!Audioplayer_1584818379_1e63e615df_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1584818379_1e63e615df_track_types, R.array.Audioplayer_1584818379_1e63e615df_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				// While the info dialog was open or loading, a max age of 0 is passed. Otherwise
				// it is 24 hours.
				if (showingTrackInfo || expandPlaylist) {
					maxAgeMillis = 0L;
				} else {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audioplayer_1584818379_1e63e615df/playlist_12";
				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audioplayer_1584818379_1e63e615df_track_files, R.array.Audioplayer_1584818379_1e63e615df_track_titles, R.array.Audioplayer_1584818379_1e63e615df_track_descriptions, 
						R.array.Audioplayer_1584818379_1e63e615df_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				// expandPlaylist gives the same name, source and id, so playlists built either way
				// carry one identity.
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1584818379_1e63e615df_track_types, R.array.Audioplayer_1584818379_1e63e615df_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			boolean isExpanding = Audioplayer_1584818379_1e63e615df_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				startRefreshAnimation();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout); 
		AdLoader.loadContentAd(this, contentAdLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
			lastRotation = display.getRotation();
	    }
	    
	    // -1 asks applyColors to take colours from the toolbar theme until the swatch supplies a
	    // title colour.
	    applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog can fill it.
		// Both OK and cancel clear showingTrackInfo.
		case 2:
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;					
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and discards the managed
			// dialog. When no lookup is running, nothing changes.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoLoader != null) {					
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    // With shareInMenu, the share item is pinned to the toolbar with its share icon; otherwise
	    // it is removed from the menu.
	    if (shareInMenu) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		
	    		if (shareItem != null) {
	    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			int shareResId = R.drawable.ic_share_black_24dp;
	    			shareItem.setIcon(shareResId);
		    	}				    			
	    	}
	    } else {
		    int shareMenuItemId = R.id.share;
		    menu.removeItem(shareMenuItemId);
	    }
	    
	    // The refresh item is kept only when a refresh can happen. A spinner requested earlier is
	    // started now that the item exists.
	    if (needRefreshAction) {
			int menuItemId = R.id.refresh;
			refreshItem = menu.findItem(menuItemId);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}  
	    } else {
	    	refreshItem = null;
		    int refreshMenuItemId = R.id.refresh;
		    menu.removeItem(refreshMenuItemId);
	    }
		
		boolean rval = super.onCreateOptionsMenu(inflater, menu, true);
		return rval;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout); 
		AdLoader.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
	    // Stops a lookup whose result would otherwise reach a destroyed activity.
	    if (trackInfoLoader != null) {	    
	    	trackInfoLoader.cancel(true);
	    	trackInfoLoader = null;
	    }
	    
	    pendingItem = null;
	    audioService = null;
	
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rval = false;
		int itemId = item.getItemId();		
		switch (itemId) {
		// The scroll position is saved before a re-expansion, so refreshList can return to it when
		// the new list arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			String event = Audioplayer_1584818379_1e63e615df.getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audioplayer_1584818379_1e63e615df");
			rval = true;
			break;
		case R.id.goto_current_track:
            int messageResId = R.string.no_current_track;
            Toast toast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
            toast.show();
            rval = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				rval = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				rval = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				rval = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
		        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(intent);
			}
			rval = true;
			break;
		// The share text prefers the service's now-playing text (skipped when it equals the
		// no_track string), followed by the uri for remote items. Without a loaded track it uses
		// the playlist's current item, and as a last resort the app name. Example: title "Song" on
		// remote uri "u" gives the listening_to text for "Song", then " u".
		case R.id.share:
        	String listeningText = "";
        	boolean audioServiceActive = false;
			
        	if (audioService != null) {
				if (audioService.isTrackLoaded()) {
	        		audioServiceActive = true;
	        		
	    	    	String title = audioService.getNowPlayingText();
	    	    	if (title != null && title.length() > 0) {
	    	    		if (!title.equals(getString(R.string.no_track))) {
	    		    	listeningText = getString(R.string.listening_to, title);
	    	    		}
	    	    	}
					
	    	    	AudioItem audioItem = audioService.getCurrentItem();
	    	    	if (audioItem != null && audioItem.isRemote()) {
	    	    		if (listeningText.length() > 0) {
	    	    			listeningText += " ";
	    	    		}
	    	    		listeningText += audioItem.uri;
	    	    	}
				}
        	}
	    	
	    	if (!audioServiceActive) {
	    		if (playlist != null && playlist.getCurrentIndex() != -1) {
	    			AudioItem audioItem = playlist.getCurrentItem();
	    			listeningText = getListeningText(audioItem);
	    		}
	    	}
	    	
	    	if (listeningText.length() == 0) {
	    		String title = AppNameResolver.getAppName(this, appNameResId);
	    		listeningText = getString(R.string.listening_to, title);
	    	}
	    	
	    	Intent intent = new Intent(Intent.ACTION_SEND);
	    	intent.setType("text/plain");
	    	intent.putExtra(Intent.EXTRA_TEXT, listeningText);
	    	startActivity(intent);
			rval = true;			
			break;
		default:
			break;
		}
		
		// Items that did not set rval, such as the shuffle choices, are also passed to the
		// superclass.
		if (!rval) {
			rval = super.onOptionsItemSelected(item);
		}
		
		return rval;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause, so the list scroll and current track survive however the activity
		// later goes away.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    switch (id) {
	    case 2:			
	        // Each optional field shows or hides its heading, divider and text as one group. The
	        // title always shows, with a placeholder when it is empty.
	        if (showingTrackInfo && trackInfoView != null) {
	            int titleId = R.id.title_text;
		        TextView text = (TextView) trackInfoView.findViewById(titleId);
		        if (text != null) {
		        	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
			        	text.setText(trackInfoTitle);
		        	} else {
		        		text.setText(getString(R.string.track_has_no_title));		        		
		        	}
		        }
		        int artistHeadingResId = R.id.artist_heading;
		        View artistHeading = trackInfoView.findViewById(artistHeadingResId);
		        int artistLineResId = R.id.artist_line;
		        View artistLine = trackInfoView.findViewById(artistLineResId);
		        int artistTextResId = R.id.artist_text;
		        TextView artistText = (TextView) trackInfoView.findViewById(artistTextResId);	     
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (artistHeading != null) {		        		
			        	artistHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (artistLine != null) {
			        	artistLine.setVisibility(View.VISIBLE);
		        	}
		        	if (artistText != null) {
		        		artistText.setText(trackInfoArtist);
		        		artistText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (artistHeading != null) {		        		
		        		artistHeading.setVisibility(View.GONE);
		        	}
		        	if (artistLine != null) {
			        	artistLine.setVisibility(View.GONE);
		        	}
		        	if (artistText != null) {
			        	artistText.setVisibility(View.GONE);
		        	}
		        }
		        int albumHeadingResId = R.id.album_heading;
		        View albumHeading = trackInfoView.findViewById(albumHeadingResId);
		        int albumLineResId = R.id.album_line;
		        View albumLine = trackInfoView.findViewById(albumLineResId);
		        int albumTextResId = R.id.album_text;
		        TextView albumText = (TextView) trackInfoView.findViewById(albumTextResId);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (albumHeading != null) {		        		
		        		albumHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (albumLine != null) {
			        	albumLine.setVisibility(View.VISIBLE);
		        	}
		        	if (albumText != null) {
		        		albumText.setText(trackInfoAlbum);
			        	albumText.setVisibility(View.VISIBLE);
		        	}		        	
		        } else {
		        	if (albumHeading != null) {		        		
		        		albumHeading.setVisibility(View.GONE);
		        	}
		        	if (albumLine != null) {
			        	albumLine.setVisibility(View.GONE);
		        	}
		        	if (albumText != null) {
			        	albumText.setVisibility(View.GONE);
		        	}
		        }
		        int yearHeadingResId = R.id.year_heading;
		        View yearHeading = trackInfoView.findViewById(yearHeadingResId);
		        int yearLineResId = R.id.year_line;
		        View yearLine = trackInfoView.findViewById(yearLineResId);
		        int yearTextResId = R.id.year_text;
		        TextView yearText = (TextView) trackInfoView.findViewById(yearTextResId);
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (yearHeading != null) {		        		
		        		yearHeading.setVisibility(View.VISIBLE);
		        	}		        	
		        	if (yearLine != null) {
			        	yearLine.setVisibility(View.VISIBLE);
		        	}		        	
		        	if (yearText != null) {
			        	yearText.setText(trackInfoYear);
			        	yearText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (yearHeading != null) {		        		
		        		yearHeading.setVisibility(View.GONE);
		        	}
		        	if (yearLine != null) {
			        	yearLine.setVisibility(View.GONE);
		        	}
		        	if (yearText != null) {
			        	yearText.setVisibility(View.GONE);
		        	}
		        }
		        int shoutcastHeadingResId = R.id.shoutcast_heading;
		        View shoutcastHeading = trackInfoView.findViewById(shoutcastHeadingResId);
		        int shoutcastLineResId = R.id.shoutcast_line;
		        View shoutcastLine = trackInfoView.findViewById(shoutcastLineResId);
		        int shoutcastTextResId = R.id.shoutcast_text;
		        TextView shoutcastText = (TextView) trackInfoView.findViewById(shoutcastTextResId);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (shoutcastHeading != null) {		        		
		        		shoutcastHeading.setVisibility(View.VISIBLE);
		        	}		        	
		        	if (shoutcastLine != null) {
		        		shoutcastLine.setVisibility(View.VISIBLE);
		        	}		        	
		        	if (shoutcastText != null) {
			        	shoutcastText.setText(trackInfoShoutcast);
			        	shoutcastText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (shoutcastHeading != null) {		        		
		        		shoutcastHeading.setVisibility(View.GONE);
		        	}		        	
		        	if (shoutcastLine != null) {
			        	shoutcastLine.setVisibility(View.GONE);
		        	}		        	
		        	if (shoutcastText != null) {
			        	shoutcastText.setVisibility(View.GONE);
		        	}
		        }
		        int descriptionHeadingResId = R.id.description_heading;
		        View descriptionHeading = trackInfoView.findViewById(descriptionHeadingResId);
		        int descriptionLineResId = R.id.description_line;
		        View descriptionLine = trackInfoView.findViewById(descriptionLineResId);
		        int descriptionTextResId = R.id.description_text;
		        TextView descriptionText = (TextView) trackInfoView.findViewById(descriptionTextResId);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (descriptionHeading != null) {		        		
		        		descriptionHeading.setVisibility(View.VISIBLE);
		        	}		        	
		        	if (descriptionLine != null) {
		        		descriptionLine.setVisibility(View.VISIBLE);
		        	}		        	
		        	if (descriptionText != null) {
			        	descriptionText.setText(trackInfoDescription);
			        	descriptionText.setVisibility(View.VISIBLE);
		        		
		        		int scrollViewId = R.id.scrollview;
		        		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(scrollViewId);
		        		if (scrollView != null) {
		        			// Posted so the scroll runs after the dialog has laid out its content.
		        			scrollView.post(new Runnable() {
		        				@Override
		        				public void run() {
		        					scrollView.scrollTo(0, trackInfoScrollY);
		        				}
		        			});
		        		}
		        	}
		        } else {
		        	if (descriptionHeading != null) {		        		
		        		descriptionHeading.setVisibility(View.GONE);
		        	}		        	
		        	if (descriptionLine != null) {
		        		descriptionLine.setVisibility(View.GONE);
		        	}		        	
		        	if (descriptionText != null) {
			        	descriptionText.setVisibility(View.GONE);
		        	}
		        }
	        }
	        break;
	    case 3:
	    	// A final copy is used because the callbacks run later, after pendingItem may have
	    	// been cleared or replaced.
	    	final AudioItem localPending = pendingItem;
	    	if (localPending != null) {
	            // Live streams are queried through PlaybackListener, and the result goes to
	            // showTrackInfo. Other tracks read their tags: from an asset file descriptor when
	            // the item is an asset, otherwise from the remote uri.
	            boolean isLive = localPending.type.isLiveStream();
	            if (isLive) {
					// A live uri equal to lastBadHtml is shown with an empty result instead of being
					// queried again.
					boolean newHtml = isNewHtml(localPending.uri);
					if (newHtml) {
				        pendingItem = localPending;
						PlaybackListener.PlaylistListener listener = new PlaybackListener.PlaylistListener() {
							@Override
							public void onResult(TrackResult result) {
								showTrackInfo(localPending, result);
							}
						};
						PlaybackListener shoutcastTask = new PlaybackListener(listener);
						trackInfoLoader = shoutcastTask;
						String[] params = {localPending.uri};
						shoutcastTask.execute(params);
					} else {
						showTrackInfo(localPending, TrackResult.empty());	            	
					}
	            } else {
	            	pendingItem = localPending;
	            	TrackInfoLoader.AssetLoadListener loadListener = new TrackInfoLoader.AssetLoadListener() {
	            		@Override
	            		public void onLoaded(final String title, final String artist, final String album, final String year) {
	            			// The loader callback may not be on the main thread, so the dialog
	            			// work is posted through the handler.
	            			trackInfoLoader = null;
	            			pendingItem = null;
	            			if (handler != null) {
	            				handler.post(new Runnable() {
	            					@Override
	            					public void run() {
	            						removeDialog(3);
	            						// setTrackInfo fills the defaults from the item and clears
	            						// artist, album and year. The loaded tags then replace
	            						// them, and the title only when it is non-empty.
	            						setTrackInfo(localPending, null);
	            						if (title != null && title.length() > 0) {
	            							trackInfoTitle = title;
	            						}
	            						trackInfoArtist = artist;
	            						trackInfoAlbum = album;
	            						trackInfoYear = year;
	            						trackInfoScrollY = 0;
	            						showingTrackInfo = true;
	            						showDialog(2);
	            					}
	            				});
	            			}
	            		}
	            	};
	                if (localPending.isAsset()) {
	                	AssetInfoTask assetTask = new AssetInfoTask(loadListener);
	                	trackInfoLoader = assetTask;
	                    try {
	                        String filename = localPending.uri;
	                        String assetFolder = playlist != null ? playlist.folder : null;
	                        // An asset path gets the playlist folder as prefix. Example: folder
	                        // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
	                        // leaves the uri as it is.
	                        if (assetFolder != null && !"".equals(assetFolder)) {
	                            filename = assetFolder + "/" + filename;
	                        }
	                        AssetFileDescriptor pfd = getAssets().openFd(filename);
	                        
	                        // Start the query
	                        assetTask.execute(new AssetFileDescriptor[] {pfd});
	                    } catch (IOException e) {
	                    	e.printStackTrace();
	    					trackInfoLoader = null;
	    					pendingItem = null;
	    					if (handler != null) {
	    						handler.post(new Runnable() {
	    							@Override
	    							public void run() {
	    								removeDialog(3);
	    								setTrackInfo(localPending, null);
	    								trackInfoScrollY = 0;
	    								showingTrackInfo = true;
	    								showDialog(2);
	    							}
	    						});
	    					}
	                    }
	                } else {
	                	RemoteInfoTask remoteTask = new RemoteInfoTask(loadListener);
	                	trackInfoLoader = remoteTask;
	    				
	    				String[] params = {localPending.uri};
	    		        
	    		        // Start the query
	    		        remoteTask.execute(params);
	                }
	            }
	    	} else {
	    		if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
	    		}
	    	}
	    	break;
	    default:
	    	break;
	    }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entry that matches the effective shuffle mode and the effective repeat
		// mode, each resolved through preferences first.
		int shuffleModeResId = R.id.shuffle_mode;
		MenuItem shuffleItem = menu.findItem(shuffleModeResId);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int ruleResId = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					ruleResId = R.id.shuffle_mode_off;
				}
				MenuItem rule = shuffleMenu.findItem(ruleResId);
				if (rule != null) {
					rule.setChecked(true);
				}
			}
		}
		
		int repeatModeResId = R.id.repeat_mode;
		MenuItem repeatItem = menu.findItem(repeatModeResId);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int ruleResId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					ruleResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					ruleResId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem rule = repeatMenu.findItem(ruleResId);
				if (rule != null) {
					rule.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types used when requesting the permission. A grant
		// applies the sound to pendingIndex, and the pending request is cleared whatever the
		// outcome.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingType = -1;
		pendingIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to an expandable playlist: status EXPANDED re-runs the expansion, SAVED
		// reloads the file with a one-day max age, and any other status changes nothing.
		if (playlistExpandable) {
			AdLoader.reload();
			PlaylistStatus status = Audioplayer_1584818379_1e63e615df_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
				
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		state.putString("LastBad7Html", lastBadHtml);
		
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog is open; otherwise the field
		// keeps its last value but is not written.
		if (showingTrackInfo && trackInfoView != null) {
			int scrollViewId = R.id.scrollview;
			View content = trackInfoView.findViewById(scrollViewId);
			if (content != null) {
				trackInfoScrollY = content.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags are checked so that a bind still in progress is not repeated.
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceConnected && !bindPending) {
			bindPending = true;
	        Intent intent = new Intent("com.ixlerel.dev5820.app636799.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and
		// clears the field, so there is exactly one registration per start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app636799.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app636799.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app636799.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app636799.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev5820.app636799.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {			
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is written on every stop unless the manager is already saving.
		if (playlistExpandable && !Audioplayer_1584818379_1e63e615df_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {			
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The unbind covers binds still pending too, which is why both flags are cleared together.
		if (serviceConnected || bindPending) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The blink is stopped here and re-armed in onServiceConnected after the rebind.
		stopBlink();
		if (blinker != null) {
			blinker.stop();
		}
		// The title view and seek bar are dropped so the next start looks them up again; clearing
		// seekBar also ends the progress polling.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int mainColor, int titleColor) {
		// -1 means the swatch has no main colour, so only the title colour is applied.
		if (mainColor != -1) {
			toolbarColor = mainColor;
		    LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
		    if (musicControlLayout != null) {
		    	musicControlLayout.setBackgroundColor(toolbarColor);
		    }
		}
		applyColors(titleColor);
	}
	
    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, then appends " uri" for
	 * remote items. Without a title it uses the uri, or "" when the uri is empty too. The result
	 * is always formatted into listening_to. Example: title "T", no artist, album "B", year "Y"
	 * gives "T (B, Y)".
	 */
	private String getListeningText(AudioItem audioItem) {
		String listeningTo = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				
				boolean artistSet = artist != null && artist.length() > 0;
				boolean albumSet = album != null && album.length() > 0;
				boolean yearSet = year != null && year.length() > 0;
				
				if (artistSet || albumSet || yearSet) {
					title += " (";
					if (artistSet) {
						title += artist;
						if (albumSet) {
							title += ", " + album;
						}
						if (yearSet) {
							title += ", " + year;
						}
					} else {
						if (albumSet) {
							title += album;
							if (yearSet) {
								title += ", " + year;
							}
						} else {
							if (yearSet) {
								title += year;
							}
						}
					}
					title += ")";
				}
				
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}				
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					title = audioItem.uri;
				} else {
					title = "";
				}
			}
			listeningTo = title;
		}
		
		String listeningText = getString(R.string.listening_to, listeningTo);
		return listeningText;
	}
	
	private static String getEventName() {
		// "Audio_event" lowercased gives "audio_event".
		String event = "Audio" + "_event";
		event = event.toLowerCase();
		return event;
	}
	
	/**
	 * Stores the request, then asks for storage write permission when it is missing, after a
	 * rationale dialog if the system wants one. The sound type is used as the request code so
	 * onRequestPermissionsResult can map it back. With the permission already granted, the sound
	 * is set at once and the request cleared.
	 */
	private void requestSoundWithPermission(int type, int queueIndex) {
		pendingType = type;
		pendingIndex = queueIndex;
		
		boolean needsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
		if (needsPermission) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        // Show an explanation to the user *asynchronously* -- don't block
		        // this thread waiting for the user's response! After the user
		        // sees the explanation, try again to request the permission.

		    	String message = getString(R.string.file_save_permission_request);
		    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			switch (which) {
		    			case DialogInterface.BUTTON_POSITIVE:
		    				// The type is read from the field at click time; the dialog's other
		    				// outcomes clear the request.
		    				ActivityCompat.requestPermissions(Audioplayer_1584818379_1e63e615df.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audioplayer_1584818379_1e63e615df.this.pendingType);
		    				break;
		    			case DialogInterface.BUTTON_NEGATIVE:
		    				pendingType = -1;
		    				pendingIndex = -1;
		    				break;
		    			default:
		    				pendingType = -1;
		    				pendingIndex = -1;
		    				break;
		    			}
		    		}
		    	};
		        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		    		@Override
		            public void onCancel(DialogInterface d) {
		                pendingType = -1;
		                pendingIndex = -1;
		            }
		        };
		        showPermissionDialog(message, listener, cancelListener);
		    } else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		    }
		} else {
		    switch (type) {
		    case 1:
		    	setSound(queueIndex, RingtoneManager.TYPE_RINGTONE);
		    	break;
		    case 2:
		    	setSound(queueIndex, RingtoneManager.TYPE_NOTIFICATION);
		    	break;
		    case 3:
		    	setSound(queueIndex, RingtoneManager.TYPE_ALARM);
		    	break;
		    default:
		    	break;
		    }
			
			pendingType = -1;
			pendingIndex = -1;
		}		
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
        String name;
	    switch (type) {
	    case RingtoneManager.TYPE_RINGTONE:
	    	name = getString(R.string.ringtone);
	    	break;
	    case RingtoneManager.TYPE_NOTIFICATION:
	    	name = getString(R.string.notification_sound);
	    	break;
	    case RingtoneManager.TYPE_ALARM:
	    	name = getString(R.string.alarm_sound);
	    	break;
	    default:
	    	throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	    }
	    
	    return name;
	}

	/**
	 * The max age travels with the intent. Results come back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcasts, the latter leading to an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager.action.LOAD", null, this, Audioplayer_1584818379_1e63e615df_PlaylistManager.class);
		String filename = "Audioplayer_1584818379_1e63e615df_playlist.json";        
		intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}
	
	private boolean isNewHtml(String html) {
		// A null uri counts as not new, so the caller shows an empty result instead of querying.
		if (html != null) {
			boolean isNew = !html.equals(lastBadHtml);
			return isNew;
		}
		
    	return false;
    }

	private boolean isCachedFileAvailable(String fileName) {
		// Needs the bound cache service to resolve the path; without it, or with a null or empty
		// name, the file counts as missing.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 there is no runtime grant for system settings, so writing is assumed to be
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager is taken as telephony present; only PHONE_TYPE_NONE counts as no
        // phone.
        boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }
	
	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		return mounted;
	}

    /**
     * Stores the request and, when the user confirms, opens the system page that grants this
     * package write access to settings. Request code 50 brings the user back to onActivityResult.
     */
    private void requestWriteSettings(int sound, int queueIndex) {
		pendingType = sound;
		pendingIndex = queueIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app636799"));
			        int writeRequestCode = 50;
					startActivityForResult(intent, writeRequestCode);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingType = -1;
					pendingIndex = -1;
					break;
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
    		@Override
            public void onCancel(DialogInterface d) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
	}

    private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Reads the index written by saveListPosition, with 0 when none was saved.
			int index = preferences.getInt("listIndex", 0);			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}	
		}
	}

    /**
     * -1 takes the text colour from the toolbar theme's primary colour; any other value is used as
     * given. tintColor is then derived from the theme's secondary colour, with textColor as
     * fallback, and tints only the shuffle and repeat indicators.
     */
    private void applyColors(int titleColor) {
		if (titleColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);				
			if (themeId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
			}
		} else {
			textColor = titleColor;
		}
		tintColor = textColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeId), textColor);
		}		
		
	    ImageView drawableButton;
	    
		drawableButton = (ImageView) findViewById(R.id.play);
	    if (drawableButton != null) {
	    	drawableButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }
	    
		drawableButton = (ImageView) findViewById(R.id.pause);
	    if (drawableButton != null) {
	    	drawableButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    TextView textView = (TextView) findViewById(R.id.track_title);
	    if (textView != null) {
	    	textView.setTextColor(textColor);
	    }
	    
	    textView = (TextView) findViewById(R.id.time_current);
	    if (textView != null) {
	    	textView.setTextColor(textColor);
	    }
	    
		drawableButton = (ImageView) findViewById(R.id.prev);
	    if (drawableButton != null) {
	    	drawableButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }
	    
		drawableButton = (ImageView) findViewById(R.id.next);
	    if (drawableButton != null) {
	    	drawableButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }
	    
		drawableButton = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (drawableButton != null) {
	    	drawableButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    }
	    
		drawableButton = (ImageView) findViewById(R.id.indicator_repeat);
	    if (drawableButton != null) {
	    	drawableButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    textView = (TextView) findViewById(R.id.time_total);
	    if (textView != null) {
	    	textView.setTextColor(textColor);
	    }
	}

	private void savePlaylistToFile() {
	    Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager.action.SAVE", null, this, Audioplayer_1584818379_1e63e615df_PlaylistManager.class);
		String filename = "Audioplayer_1584818379_1e63e615df_playlist.json";        
	    intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", filename);
	    // The playlist is handed to the manager through its static setter before the service
	    // starts, so the save finds it waiting.
	    Audioplayer_1584818379_1e63e615df_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
	}

	private void saveListPosition() {
		int index = 0;
		if (layoutManager != null) {
			// -1 means no row is completely visible, which is saved as 0.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					
					if (playlist != null) {
						// The player state and current index are stored next to the scroll index,
						// in the same commit.
						AudioService.PlayerState state = playlist.playerState; 
						editor.putString("playerState", state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it under
	 * "REPEAT_MODE", which getRepeatMode reads first. Menu callers pass a null message, so no
	 * toast appears for them.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String repeatModeString = mode.name();
				editor.putString("REPEAT_MODE", repeatModeString);
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setSound(int queueIndex, int type) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and telephony for ringtones. Each failure shows its own toast and stops. Only
		// then is SetRingtoneService started with the item, folder and type.
		if (isExternalStorageMounted()) {		
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(queueIndex)) {
					audioItem = playlist.getItem(queueIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeName = getTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
			    		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			    		toast.show();
						return;
					}
										
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {						
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
			    		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			    		toast.show();
						return;
					}
		        	
		            Intent setRtIntent = new Intent(this, SetRingtoneService.class);
		            setRtIntent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_ITEM", audioItem);
		            setRtIntent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		            setRtIntent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_TYPE", type);
		            startService(setRtIntent);
				} else {
		    		int messageResId = R.string.error_could_not_get_selected_item;
		    		Toast toast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
		    		toast.show();
				}
			} else {
	    		int messageResId = R.string.error_no_playlist;
	    		Toast toast = Toast.makeText(this, messageResId, Toast.LENGTH_LONG);
	    		toast.show();
			}
		} else {
			String typeName = getTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
    		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    		toast.show();
		}
	}
	
	/**
	 * The local playlist reshuffles when shuffle turns on. The service's playlist reshuffles only
	 * when it is a different object by equals, so one shared list is not shuffled twice. The mode
	 * is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean same = playlist != null ? servicePlaylist.equals(playlist) : false;
				if (!same) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String shuffleModeString = mode.name();
				editor.putString("PLAYLIST_MODE", shuffleModeString);
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    	new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
	        .create()
			.show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {			
			// Created once with empty text; later calls only replace the text and show it again.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** For the tag callbacks, as showTrackInfo does first: the lookup is over. */
	void stopTrackInfoLookup() {
		trackInfoLoader = null;
		pendingItem = null;
	}

	/** Newly shown track info opens scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Nothing is left to prepare: onPrepareDialog(2) fills the dialog from the fields. */
	void prepareTrackInfoDialog() {
	}

	void showTrackInfo(final AudioItem item, final TrackResult result) {
		// Cleared at once so the activity counts the lookup as over; the dialog swap itself is
		// posted because lookup results may arrive off the main thread.
		trackInfoLoader = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackResult result) {
		String shoutcastInfo;
		// The empty result is compared by identity. Example: item title "Radio" with song "Tune"
		// gives "Radio", two line separators, then "Tune". The shoutcast block lists status,
		// current and unique listeners, peak, maximum and bitrate, one line each.
		if (result != null && result != TrackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Tags are cleared here; callers that read tags set them after this call.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist updatedPlaylist) {
		if (audioService != null && updatedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service's list is the activity's own playlist, no index matching is
				// needed. A service list that is not the same playlist is left alone and nothing
				// is handed over.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(updatedPlaylist)) {
						return;
					}
					int servicePosition = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item actually
					// playing. Otherwise that item is searched in the new list by item, then by
					// uri. Example: service index 3 but playing item found at 5 in the new list
					// gives index 5; not found gives -1, and the index stays unchanged.
					if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							servicePosition = updatedPlaylist.indexOf(serviceItem);
							if (servicePosition == -1) {
								servicePosition = updatedPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							servicePosition = -1;
						}
					}
					if (updatedPlaylist.isValidIndex(servicePosition)) {
						updatedPlaylist.setCurrentIndex(servicePosition);
					}
				}
				// The new list takes the service's player state before it replaces the service's
				// list.
				updatedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(updatedPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private boolean isPlaylistActive() {
		// "Active" means the service holds the same playlist as this activity, whether or not it
		// is playing.
		boolean isActive = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isActive;
	}

	private void startRefreshAnimation() {
		boolean needsProgress;
		// Without the menu item, the request is stored, and onCreateOptionsMenu starts the spinner
		// when the item appears.
		if (refreshItem != null) {			
        	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	        needsProgress = false;
		} else {
			needsProgress = true;
		}
		startProgressWhenReady = needsProgress;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		
		startProgressWhenReady = false;
	}

	private void updateControls() {
		int seekBarId = R.id.seekbar;
		// Looked up on every call because onStop nulls it.
		seekBar = (SeekBar) findViewById(seekBarId);
		if (seekBar != null) {
			// With this playlist active, the bar is enabled and sized to the duration, the title
			// is written when none is shown yet, and positions of -1 read 0:00. Polling starts
			// while the service plays. Otherwise every control is reset, blinking stops and the
			// list redraws.
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The title is replaced only when the view has not been looked up yet, or the
					// stored text is null or the no_track placeholder, so an error message or
					// other text stays visible.
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int seekPosition = audioService.getCurrentPosition();
					String timeCurrent;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeCurrent = TimeFormat.format(seekPosition); 
					} else {
						seekBar.setProgress(0);
						timeCurrent = "0:00";
					}
					setTimeCurrent(timeCurrent);
					
					int seekDuration = audioService.getDuration();
					String timeTotal;
					if (seekDuration != -1) {
						timeTotal = TimeFormat.format(seekDuration); 
					} else {
						timeTotal = "0:00";
					}
					setTimeTotal(timeTotal);
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek. The time label follows the drag even when this
						// playlist is not the one playing.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								
								setTimeCurrent(TimeFormat.format(progress));
							}
						}
					}
	
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {						
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {						
					}
				});
				
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));				
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause only while playing this playlist, play
		// otherwise.
		boolean showPause = playing && isPlaylistActive();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {				
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorResId;
			// OFF and the default use the repeat icon with tintColor, ONE_TRACK the repeat-one
			// icon with textColor. For ALL_TRACKS the SRC_IN textColor filter is the one that
			// stays, because each setColorFilter call replaces the previous one.
			switch (mode) {
			case OFF:
				colorResId = R.drawable.ic_repeat_black_24dp;
				imageView.setImageDrawable(getResources().getDrawable(colorResId));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				colorResId = R.drawable.ic_repeat_one_black_24dp;
				imageView.setImageDrawable(getResources().getDrawable(colorResId));
				imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				colorResId = R.drawable.ic_repeat_black_24dp;
				imageView.setImageDrawable(getResources().getDrawable(colorResId));
				int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				imageView.setColorFilter(primaryColor);
				imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				colorResId = R.drawable.ic_repeat_black_24dp;
				imageView.setImageDrawable(getResources().getDrawable(colorResId));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int colorResId;
			switch (mode) {
			case SEQUENTIAL:
				colorResId = R.drawable.ic_shuffle_black_24dp;
				imageButton.setImageDrawable(getResources().getDrawable(colorResId));
				imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// Shuffle on keeps whatever drawable is showing and changes only its tint to
				// textColor.
				imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				colorResId = R.drawable.ic_shuffle_black_24dp;
				imageButton.setImageDrawable(getResources().getDrawable(colorResId));
				imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void setTimeCurrent(String timeCurrent) {
		// Cached after the first lookup; stopBlink and the blink ticks rely on this field being
		// set.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeCurrent);
		}
	}
	
	private void setTimeTotal(String timeTotal) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeTotal);
		}
	}
	
	private void setTrackTitle(String title) {
		// The text is recorded before the view check, so statusText stays accurate even while the
		// view is missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}		
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlink() {
		if (blinker != null) {
			// Only acts once the time view is known, and makes it visible again so a stop never
			// leaves it hidden.
			if (timeCurrentView != null) {
				blinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Sets the local index, then fetches the row item from the adapter; without an adapter, item
	 * or bound service nothing is sent. The title view is dropped so the next updateControls
	 * rewrites the title. When the service is not connected, the same play intent is also used to
	 * bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setContinuePlayback(false);
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", index);
	        startService(intent);
			trackTitleView = null;
        	if (!serviceConnected) {
        		bindPending = true;
            	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        	} else {
		    	updateControls();
        	}
		}
	}

    private Playlist.RepeatMode getRepeatMode() {
    	// The preference read returns OFF whenever nothing is stored, so the playlist and service
    	// fallbacks apply only when getPrefs returns null.
    	Playlist.RepeatMode mode = getSavedRepeatMode();
    	if (mode == null) {
	    	if (playlist != null) {
	    		mode = playlist.repeatMode;
	    	} else if (audioService != null) {
	    		mode = audioService.getRepeatMode();
	    	} else {
	    		mode = Playlist.RepeatMode.OFF;
	    	}
    	}
    	return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
    	// As with repeat, a missing preference reads as SEQUENTIAL, so the fallbacks are reached
    	// only when there are no preferences.
    	Playlist.ShuffleMode mode = getSavedShuffleMode();
    	if (mode == null) {
	    	if (playlist != null) {
	    		mode = playlist.shuffleMode;
	    	} else if (audioService != null) {
	    		mode = audioService.getShuffleMode();
	    	} else {
	    		mode = Playlist.ShuffleMode.SEQUENTIAL;
	    	}
    	}
    	return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5820.app636799.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return mode;
	}

	/**
	 * Gives the manager an empty playlist skeleton carrying the current modes and id, plus the
	 * resource array ids to expand and the file to save to afterwards. The result arrives as
	 * PLAYLIST_EXPANDED, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		String pendingAction = "com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager.action.EXPAND";
	    Intent intent = new Intent(pendingAction, null, getApplicationContext(), Audioplayer_1584818379_1e63e615df_PlaylistManager.class);
	    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);		
		builder.name = "Audioplayer_1584818379_1e63e615df/playlist_12";		
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist soonPlaylist = builder.build();
		Audioplayer_1584818379_1e63e615df_PlaylistManager.setCurrentPlaylist(soonPlaylist);
		
		int filesResId = R.array.Audioplayer_1584818379_1e63e615df_track_files;
		int titlesResId = R.array.Audioplayer_1584818379_1e63e615df_track_titles;
		int descriptionsResId = R.array.Audioplayer_1584818379_1e63e615df_track_descriptions;
		int trackTypesResId = R.array.Audioplayer_1584818379_1e63e615df_track_types;
	    intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID", filesResId);
	    intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
	    intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
	    intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", "Audioplayer_1584818379_1e63e615df_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);
		startRefreshAnimation();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		// The adapter is created once and later only receives the new playlist, which keeps the
		// row layout and listeners in place.
		if (recyclerView.getAdapter() == null) {
			int layoutResId = R.layout.audio_list_row_audioplayer_1584818379_1e63e615df;
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, layoutResId));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
					// && binds tighter than ||, so playback starts when the service is stopped, or
					// paused on a different playlist. Example: paused on this same list plays
					// nothing; stopped plays in every case.
					if (audioService.isStopped() || audioService.isPaused() && !same) {
						playTrack(autoPlayTrack);
					}
					// The requested track is consumed even when it was not played.
					autoPlayTrack = -1;
				} else {
					if (autoPlayPending) {
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || audioService.isPaused() && !same) {
							playTrack(0);
						}
					} else {
						return;
					}
				}
				
				autoPlayPending = false;
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is ignored unless the service is playing from this activity's
			// playlist.
			boolean isActive = isPlaylistActive();
			if (!isActive) {
				return;
			}
			
			if ("com.ixlerel.dev5820.app636799.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.STATE");
				int typeId = intent.getIntExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				
				switch (state) {
				// Preparing shows the new title with the pause button and resets the time. Stopped
				// clears the progress and blanks the title unless it is the placeholder. Playing
				// refreshes every control. Paused shows play and starts blinking. Every state
				// change redraws the list.
				case Preparing:
					if (audioService != null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;
				case Stopped:					
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev5820.app636799.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlerel.dev5820.app636799.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.format(position));
				}
			} else if ("com.ixlerel.dev5820.app636799.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. With a stopped service, any other
				// title is blanked rather than replaced.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlayerState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixlerel.dev5820.app636799.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev5820.app636799.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.ERROR_MESSAGE");
				// A non-null error message takes the place of the track title.
				if (errorMessage != null) {					
					setTrackTitle(errorMessage);
				}
			}
		}
 
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev5820.app636799.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean serviceContainsPlaylist = true;
				// && binds tighter than ||: no service gives false, a service without a playlist
				// gives true, and a service holding a different playlist gives false.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceContainsPlaylist = false;
				}
				
				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				Playlist.ShuffleMode localShuffleMode = getShuffleMode();
				
				// The manager's list replaces the activity's, but keeps the modes that were
				// effective before the swap. It is then synced with the service, shown, saved to
				// file, and the controls and blink are refreshed.
				Playlist updatedPlaylist = Audioplayer_1584818379_1e63e615df_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					
					// keep the current shuffle and repeat modes
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					
					syncServicePlaylist(playlist);
					refreshList();
					
					updateIndicators();
					savePlaylistToFile();
					if (serviceContainsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateControls();
					
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {					
						startBlink();
					}
				}
			} else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the resource tracks.
				expandPlaylist();
			} else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceContainsPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceContainsPlaylist = false;
				}
				
				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				Playlist.ShuffleMode localShuffleMode = getShuffleMode();
				
				// Handled like a load, but without saving, since the expand request already asks
				// the manager to save. The spinner stops even when no playlist came back.
				Playlist updatedPlaylist = Audioplayer_1584818379_1e63e615df_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					
					// keep the current shuffle and repeat modes
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (serviceContainsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {				
			} else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584818379_1e63e615df.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING has a handler, which stops the spinner; every other
					// status is ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
