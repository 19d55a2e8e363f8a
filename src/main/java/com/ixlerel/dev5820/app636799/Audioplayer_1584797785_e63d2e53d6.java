/*
 * Shows one audio playlist as a list, with play, pause, previous, next, seek, shuffle and repeat
 * controls. It drives a bound AudioService and updates the screen from that service's local
 * broadcasts. onCreate either builds the playlist from resource arrays or asks the playlist
 * manager service to load or expand it; PlaylistManagerReceiver then installs the result and syncs
 * it into the service. onStart binds the service and registers three receivers, and onStop undoes
 * both, so UI updates only arrive between those two calls. Each row's context menu sets ringtones,
 * shares, or opens a track-info dialog whose background lookup fills fields that onPrepareDialog
 * reads.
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
 * The activity is its own click listener for the control buttons and the adapter's row click and
 * context-menu listener. Row taps and buttons therefore end in playTrackAt, onClick or
 * onContextItemSelected.
 */
public class Audioplayer_1584797785_e63d2e53d6 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the options menu exists. onCreateOptionsMenu
     * checks it and starts the spinner once refreshMenuItem is found. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True for an expandable playlist. When false, onCreateOptionsMenu removes the refresh item
     * altogether.
     */
    private boolean needRefreshAction;
    /**
     * The playlist this screen shows. onServiceConnected may replace it with the service's own
     * queue object, so shuffle and repeat changes made here can then reach the service directly.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    // Result codes used for the request permission result handler.
    private static final int WRITE_SETTINGS_REQUEST_FOR_RINGTONE = 1;
    /**
     * These request codes serve three roles at once: the source passed around the ringtone flow,
     * the runtime-permission request code, and the case labels in onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_FOR_NOTIFICATION = 2;
    private static final int WRITE_SETTINGS_REQUEST_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3 so that
     * onActivityResult can tell that return from a runtime-permission result.
     */
    private static final int WRITE_SETTINGS_MANUAL = 50;
    /**
     * Holds the source (1 to 3) and the row of a ringtone request waiting on a permission step; -1
     * means none is pending. Every end of the flow, granted, denied or cancelled, resets both to
     * -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestPosition = -1;
    /**
     * Whether the track list comes from the playlist manager service (load or expand) instead of
     * being built in place. It decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistIsExpandable;
    /**
     * The last text put in the title view. Other code compares it with the no_track string to tell
     * whether a real title is showing. It is saved across recreation.
     */
    private String statusText;
    private boolean retainingInstance;
    private PlayerType repeatOrShuffleMode = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message replaces the previous one instead of queueing behind it.
     */
    private Toast toast = null;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private static boolean enabledFlag = true;
    /**
     * Starts at -1 and is replaced in onCreate by AppNameResolver.getAppNameId. The share code
     * passes it to AppNameResolver.getAppName.
     */
    int gravityColor = -1;
    private int toolbarColor;
    /**
     * Tints for the control icons and texts. The literal applies only until applyToolbarColors
     * recomputes both values from the toolbar theme or the swatch.
     */
    private int activeTint = 0xdfffffff;
    private int defaultTint = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when the
     * connection arrives. onStart binds only when both are false. onStop unbinds if either is set,
     * so a bind still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both which context-menu entries are added and whether their handlers act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by progressBlinker on each tick, so the current-time view alternates between visible
     * and invisible while paused.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread. Track-info results and fallbacks
     * are posted through it so that dialog work runs there.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * The row to start once both the service and the playlist are ready, taken from the
     * AutoPlayTrack intent extra; -1 means none. Whichever of onServiceConnected or
     * refreshPlaylistView first finds both present plays the row and resets this to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it refreshes the UI and settles which playlist object
     * the screen and the service share.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder carries a reference to the service. Code after this point checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateUiFromService();
            // If this screen's playlist is the one the service is playing and it is paused, the
            // time blink restarts; onStop stopped it.
            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                }

            }
            // Playlists are reconciled here. If the service holds a non-empty queue for the same
            // playlist, the screen adopts the service's object so both share one state. If the
            // service has no queue, it gets this one. A different non-empty queue keeps playing
            // untouched.
            if (playlist != null && audioService != null)
            {
                Playlist queue = audioService.getPlaylist();
                if (queue != null && queue.size() != 0)
                {
                    if (playlist.isSamePlaylist(queue))
                    {
                        playlist = queue;
                        // Every path that hands over or adopts a playlist also zeroes
                        // resumePosition and turns continue-playback off.
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(queue);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }
                // A pending auto-play row takes priority over a pending refresh, which starts at
                // row 0. Both flags are cleared so playback starts only once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                }
                else if (playlistRefreshPending)
                {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }
            // The indicators are drawn from the stored preferences, so they show the saved modes
            // even when the service has no queue.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private CacheSession cacheItemInfo;
    /**
     * On connect it selects the shared cache file and merges this screen's own cache file into it.
     * On disconnect it drops the cache session.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1584797785_e63d2e53d6_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            audioCacheBound = false;
            cacheItemInfo = null;
        }
    };
    /**
     * Asks the next service connection or playlist refresh to start playback at row 0. onCreate
     * sets it false, and it is cleared once used.
     */
    private boolean playlistRefreshPending;

    /**
     * A background pass that reconciles each playlist item's cache record with the files on disk
     * and with what the service is playing. It returns true if any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Object[] arrayOfParams)
        {
            boolean hasChanged = false;
            // Without a playlist or a bound cache service, the pass changes nothing and returns
            // false.
            if (playlist != null && audioCacheService != null)
            {
                // Both policy flags are read once per pass. downloadsAllowed decides whether
                // downloaded records are kept. queueingAllowed decides whether queued items are
                // sent to download.
                boolean downloadsAllowed = CachePolicy.isCacheEnabled();
                boolean queueingAllowed = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    // The service's current item is used only when the service plays this same
                    // playlist. Otherwise nowPlayingItem is AudioItem.empty(), and isCurrent is
                    // acted on only together with playlistIsCurrent below.
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlayingItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // isCancelled is checked on every step, so a cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String itemId = item.uri;
                            boolean isCurrent = item.isSameTrack(nowPlayingItem);
                            if (audioCacheService.contains(itemId))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(itemId);
                                // A record flagged as downloaded is unflagged if downloads are now
                                // disabled, its file name is null or empty, or the file is gone.
                                // For example, with downloads enabled and fileName "a.mp3" whose
                                // path does not exist, setDownloaded(false) runs.
                                if (cacheItem.downloaded)
                                {
                                    boolean needsClear = false;
                                    if (downloadsAllowed)
                                    {
                                        boolean hasFile = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (!hasFile)
                                        {
                                            needsClear = true;
                                        }
                                    }
                                    else
                                    {
                                        needsClear = true;
                                    }
                                    if (needsClear)
                                    {
                                        audioCacheService.setDownloaded(itemId, false);
                                        hasChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cached = false;
                                    if (downloadsAllowed)
                                    {
                                        boolean hasFile = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (hasFile)
                                        {
                                            cached = true;
                                        }
                                    }
                                    if (cached)
                                    {
                                        audioCacheService.setDownloaded(itemId, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(itemId, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued remote item that is not a live stream is sent to
                                // download when auto download is on. A record left in PLAYING or
                                // STREAMING for an item that is not the current one of this
                                // playlist is set to STOPPED.
                                if (queueingAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.download(itemId);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playlistIsCurrent || !isCurrent)
                                    {
                                        audioCacheService.setState(itemId, CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }
                            // The current item's record is then marked STREAMING, PLAYING or
                            // PAUSED from the service's state. This runs whether or not the cache
                            // already contained the item, and a stopped service leaves the record
                            // as it is.
                            if (playlistIsCurrent && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setState(itemId, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(itemId, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setState(itemId, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run; queue and play states are left
                    // alone.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String itemId = item.uri;
                            if (audioCacheService.contains(itemId))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(itemId);
                                if (cacheItem.downloaded)
                                {
                                    boolean needsClear = false;
                                    if (downloadsAllowed)
                                    {
                                        boolean hasFile = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (!hasFile)
                                        {
                                            needsClear = true;
                                        }
                                    }
                                    else
                                    {
                                        needsClear = true;
                                    }
                                    if (needsClear)
                                    {
                                        audioCacheService.setDownloaded(itemId, false);
                                        hasChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cached = false;
                                    if (downloadsAllowed)
                                    {
                                        boolean hasFile = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (hasFile)
                                        {
                                            cached = true;
                                        }
                                    }
                                    if (cached)
                                    {
                                        audioCacheService.setDownloaded(itemId, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(itemId, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                // No cache service is bound; nothing to synchronize.
            }
            return hasChanged;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A cancelled task does not touch the list. The adapter is redrawn only when a record
            // changed.
            if (!isCancelled() && result && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Blinks the current-time view while paused. It is started on Paused and stopped by
     * stopTitleBlink, which also leaves the view visible. It only acts once currentTimeView has
     * been found.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service position and reschedules itself one second later only while the service is
     * playing, so polling ends by itself on pause or stop. A position of -1 shows the text 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int curPos = audioService.getCurrentPosition();
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormat.format(curPos));
                    }
                    else
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Set on connect and cleared in onDestroy. It can be null before the first bind, so every
     * caller checks it.
     */
    private AudioService audioService;

    /**
     * Makes position the playlist's current row, hands the playlist to the service and sends a
     * play intent carrying that index. The item is looked up through the adapter, so nothing plays
     * before the list has an adapter or for a row where the adapter returns no item. If the
     * service is not yet bound, the play intent itself is used to bind; otherwise the UI is
     * refreshed at once.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            // Bind this Activity to the AudioService.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateUiFromService();
            }
        }
    }

    /**
     * Always gives "audio_event". The analytics blocks compute this name and the page title, but
     * logEvent receives fixed strings.
     */
    private static String actionName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * setRingtoneOfType refuses with a toast unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Puts the progress layout into the refresh item. If the menu is not built yet, it only leaves
     * startProgressWhenReady set, and onCreateOptionsMenu starts the spinner later.
     */
    private void updateRefreshMenuAnimation()
    {
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * Removes the spinner and also cancels any start that was deferred until the menu exists.
     */
    private void stopRefreshMenuAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Records the text in statusText even when the view cannot be found, so onSaveInstanceState
     * still saves it. The view is looked up lazily and cached; onStop and playTrackAt clear that
     * cache.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Uses the same lazy lookup and cache as setTrackTitleText, but records nothing.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * The currentTimeView cached here is also the view the blinker toggles and stopTitleBlink
     * restores. The blink therefore depends on this method having run at least once.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies mode to this screen's playlist and to the service's queue, reshuffling each on
     * SHUFFLE. When the queue equals the screen's playlist it is not shuffled a second time. The
     * method then redraws the indicator, stores the mode under PLAYLIST_MODE, and shows message if
     * it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist queue = null;
        if (audioService != null)
        {
            queue = audioService.getPlaylist();
        }
        if (queue != null)
        {
            queue.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean changeOrder = true;
                if (playlist != null)
                {
                    changeOrder = !queue.equals(playlist);
                }
                if (changeOrder)
                {
                    queue.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getStoredShuffleMode sees the new value straight away.
        SharedPreferences sharedPrefs = getPlayerPreferences();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets mode on the service and on the playlist, redraws the indicator and stores it under
     * REPEAT_MODE. A null or empty message shows no toast, which is how the menu path stays
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPrefs = getPlayerPreferences();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The stored preference comes first. The fallbacks to the playlist and the service apply only
     * when getStoredRepeatMode returns null, which happens only without a preferences object; an
     * unset key already gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null)
        {
            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
        }
        return repeatMode;
    }

    /**
     * Follows the same order as getRepeatMode; an unset key gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null)
        {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getStoredRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getPlayerPreferences();
        if (sharedPrefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is dropped while this
     * screen's playlist is not the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.ixlerel.dev5820.app636799.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateStr = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState; a null or unknown string makes valueOf
                // throw.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateStr);
                switch (playerState)
                {
                // Preparing shows the pause button and resets the position to 0:00 before the
                // track has a duration.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // updateUiFromService reloads the duration and restarts the once-a-second poll.
                case Playing:
                    updateUiFromService();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                // Paused swaps the buttons and starts the blink; the position stays as it was.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                    break;
                // The seek bar is looked up again because onStop sets it to null. The title is
                // blanked unless it already shows no_track.
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText("");
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev5820.app636799.broadcast.POSITION_CHANGED".equals(action))
            {
                // The time text changes only together with the bar, so nothing is updated if the
                // bar has not been found.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev5820.app636799.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.ixlerel.dev5820.app636799.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Otherwise, while the service is stopped and the
                // title shows something other than no_track, the title is blanked instead of
                // showing text for a stopped player.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            }
            else if ("com.ixlerel.dev5820.app636799.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlerel.dev5820.app636799.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixlerel.dev5820.app636799.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the screen's
     * one, keeps the current modes, is synced into the service and is shown. A missing saved
     * playlist triggers an expand. An expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True when the service has no queue or already plays the old playlist, meaning
                // the service should move to the new object. It is computed before playlist is
                // replaced because the comparison needs the old one.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap and written onto the loaded playlist, so it
                // follows the current settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1584797785_e63d2e53d6_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load path saves here. The expand path asks the manager to save
                    // through SAVE_AFTER_EXPANDING in startPlaylistExpand.
                    savePlaylist();
                    if (wasPlaying)
                    {
                        // Hands the new object to the service again after syncServicePlaylist.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateUiFromService();
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }

                    }
                }
            }
            else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the playlist is built afresh from the
                // resource arrays.
                startPlaylistExpand();
            }
            else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1584797785_e63d2e53d6_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshMenuAnimation();
            }
            else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshMenuAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            // A service with no queue skips straight to setPlaylist below and simply receives the
            // loaded list.
            Playlist queue = audioService.getPlaylist();
            if (queue != null)
            {
                Playlist.sync();
                // Callers have already set the playlist field to loadedPlaylist, so this compares
                // the queue against the new object. A queue for a different playlist makes the
                // method return without touching the service. A queue for the same playlist has
                // its current track carried over.
                if (!queue.equals(playlist))
                {
                    if (!queue.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    // The queue's own index is kept only if it still points at the service's
                    // current item. Otherwise the item is searched for in the loaded list, first
                    // by indexOf and then by uri. For example, if indexOf gives -1 and the uri
                    // sits at row 4, the index becomes 4.
                    int index = queue.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(queue.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service state is copied so that saveListPosition stores it as playerState.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The check most UI paths use to decide whether the service's state applies to this screen.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE service starts, so the
     * manager writes this object to the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager.action.SAVE", null, this, Audioplayer_1584797785_e63d2e53d6_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", "Audioplayer_1584797785_e63d2e53d6_playlist.json");
        Audioplayer_1584797785_e63d2e53d6_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A fixed preferences name that holds REPEAT_MODE and PLAYLIST_MODE. The list position uses
     * getPreferences instead, which is keyed by the activity class.
     */
    private SharedPreferences getPlayerPreferences()
    {
        String playerPrefName = "com.ixlerel.dev5820.app636799.AudioActivity";
        return getSharedPreferences(playerPrefName, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getStoredShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getPlayerPreferences();
        if (sharedPrefs != null)
        {
            // valueOf throws if the stored text is not a ShuffleMode name.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon with defaultTint. SHUFFLE keeps the current icon and
     * tints it with activeTint. Any other mode falls back to the plain icon with defaultTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color = defaultTint;
            switch (mode)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = defaultTint;
                break;
            case SHUFFLE:
                color = activeTint;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF gives the repeat icon with defaultTint, ONE_TRACK the repeat-one icon with activeTint,
     * and ALL_TRACKS the repeat icon with activeTint. Except in the default case, the last
     * setColorFilter call decides the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color = defaultTint;
            switch (mode)
            {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = defaultTint;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeTint;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(Audioplayer_1584797785_e63d2e53d6.this, R.attr.colorPrimary));
                color = activeTint;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1584797785_e63d2e53d6_activity_title);
    }

    /**
     * Remembers the request, then asks the user. OK opens the system write-settings screen for
     * this package with WRITE_SETTINGS_MANUAL, and onActivityResult resumes the request from
     * there. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int source, int position)
    {
        permissionRequestCode = source;
        permissionRequestPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlerel.dev5820.app636799"));
                            startActivityForResult(intent, WRITE_SETTINGS_MANUAL);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionRequestPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestPosition = -1;
                    }
                });
    }

    /**
     * The second step after write-settings access: it makes sure WRITE_EXTERNAL_STORAGE is
     * granted, then sets the sound. source doubles as the runtime-permission request code, so
     * onRequestPermissionsResult can map the answer back to ringtone, notification or alarm.
     */
    private void requestRingtoneSetting(int source, int position)
    {
        permissionRequestCode = source;
        permissionRequestPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the explanation is shown first; OK then
            // makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audioplayer_1584797785_e63d2e53d6.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionRequestPosition = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                            }
                        });
            }
            else
            {
                // No rationale is needed, so the permission is requested straight away.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, source);
            }
        }
        else
        {
            // Permission already granted.
            switch (source)
            {
            case WRITE_SETTINGS_REQUEST_FOR_RINGTONE:
                setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case WRITE_SETTINGS_REQUEST_FOR_NOTIFICATION:
                setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case WRITE_SETTINGS_REQUEST_FOR_ALARM:
                setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared here because no permission callback will follow on this path.
            permissionRequestCode = -1;
            permissionRequestPosition = -1;
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Without a TelephonyManager a phone is assumed; otherwise any phone type except NONE counts.
     * This gates the ringtone menu entry and setting the ringtone type.
     */
    private boolean hasPhoneService()
    {
        boolean hasService = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null)
        {
            hasService = true;
        }
        else
        {
            hasService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isStarting is true and this
     * playlist is the one the service plays, so while another playlist plays this screen still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean isStarting)
    {
        boolean showPauseButton = false;
        if (isStarting && isPlayingPlaylist())
        {
            showPauseButton = true;
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fully resyncs the control strip. With this playlist playing, it sets the bar range to the
     * duration, shows position and times, restarts polling if playing and installs the seek
     * listener. Otherwise it disables the bar, zeroes the times, shows no_track and redraws the
     * rows. The bar is looked up again because onStop clears it.
     */
    private void updateUiFromService()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                // This holds isTrackLoaded, so a paused but loaded track also gets its duration
                // and position filled in.
                boolean isPlaying = audioService.isTrackLoaded();
                if (isPlaying)
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the view is not cached yet, nothing has
                    // been shown, or no_track is showing, so other text already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int curPos = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    // -1 from the service means no position, so both the bar and the text fall
                    // back to zero.
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        timeString = TimeFormat.format(curPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    timeString = "0:00";
                    if (duration != -1)
                    {
                        timeString = TimeFormat.format(duration);
                    }
                    setTotalTimeText(timeString);
                    // Polling starts only while playing; progressUpdater keeps itself going from
                    // there.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing. The time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The buttons follow isPlaying rather than isTrackLoaded, so a paused track shows
                // play.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the one cached Toast is given the new text and
     * shown again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Needs currentTimeView. If it was never found, the blinker is not stopped here; onStop stops
     * it separately.
     */
    private void stopTitleBlink()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the row is valid and has an
     * item, the item is not a live stream, and a phone is present for TYPE_RINGTONE. Each failure
     * shows its own long toast. On success, SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void setRingtoneOfType(int position, final int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                boolean validIndex = playlist.isValidIndex(position);
                AudioItem item = null;
                if (validIndex)
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types have a name; anything else throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int nameResId;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            nameResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Returns true when the item was handled here and false to pass it to the base class. Repeat
     * items count as handled only when a playlist exists. The two shuffle items set the mode but
     * return false, so the base class sees them too.
     */
    private boolean onOptionItemSelectedDelegate(MenuItem menuItem)
    {
        boolean isProcessed = false;
        switch (menuItem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isProcessed = true;
            break;
        case R.id.refresh:
            // The list position is saved first so the rebuilt list can scroll back to it in
            // refreshPlaylistView.
            saveListPosition();
            startPlaylistExpand();
            {
                String actionName = actionName();
                String pageName = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1584797785_e63d2e53d6");
            }
            isProcessed = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                isProcessed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isProcessed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isProcessed = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            isProcessed = true;
            break;
        case R.id.share:
            {
                // The message is built from the first available source. With a loaded track it is
                // listening_to with the service's title, plus the uri for remote items; otherwise
                // the playlist's current row through buildTrackTitle; otherwise the app name. For
                // example, a remote track titled T at uri U gives the listening_to text for T, a
                // space, then U.
                String messageForAd = "";
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        messageForAd += getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote())
                    {
                        if (messageForAd.length() > 0)
                        {
                            messageForAd += " ";
                        }
                        messageForAd += item.uri;
                    }
                }
                else if (playlist != null)
                {
                    // Without a loaded track, the playlist's current row is used only if it has
                    // one (index not -1).
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        messageForAd = buildTrackTitle(playlist.getCurrentItem());
                    }
                }
                if (messageForAd.length() == 0)
                {
                    messageForAd += getString(R.string.listening_to, AppNameResolver.getAppName(this, gravityColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageForAd);
                startActivity(sendIntent);
                isProcessed = true;
            }
            break;
        }

        return isProcessed;
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        {
            String actionName = actionName();
            String pageName = getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audioplayer_1584797785_e63d2e53d6");
        }
    }

    /**
     * Builds the row menu with the row position as each item id and the action as the group id: 6
     * track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on
     * these groups. Nothing is added without a playlist or for an invalid row, and track info also
     * needs an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only when the menu flag is on and hasPhoneService is true.
                if (ringtoneMenuEnabled && hasPhoneService())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Always hands the screen's playlist to the service and plays its current row, or
                // row 0 without a playlist. Nothing happens before the service has connected.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    {
                        String actionName = actionName();
                        String pageName = getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audioplayer_1584797785_e63d2e53d6");
                    }
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // While this playlist plays, the service moves to the previous track. Otherwise
                // only the screen's current row moves and the list is redrawn; no playback starts.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as prev: the service advances when this playlist plays, otherwise
                // only the screen's current row moves, as a MANUAL advance.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE using the stored mode and confirms with a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode())
                {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean isSet = true;
        // The item id is the row position set in onCreateItemContextMenu. A position of -1 sends the
        // item to super.
        final int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
            // Groups 1 to 3 go straight to the storage-permission step if system settings are
            // already writable; otherwise they ask for write-settings access first. The group's
            // constant travels as the source through the whole permission flow.
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneSetting(WRITE_SETTINGS_REQUEST_FOR_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(WRITE_SETTINGS_REQUEST_FOR_RINGTONE, position);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneSetting(WRITE_SETTINGS_REQUEST_FOR_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(WRITE_SETTINGS_REQUEST_FOR_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneSetting(WRITE_SETTINGS_REQUEST_FOR_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(WRITE_SETTINGS_REQUEST_FOR_ALARM, position);
                    }
                }
                break;
            case 4:
                // Share
                if (shareMenuEnabled)
                {
                    // Shares buildTrackTitle for the row's item; a missing playlist or item shows
                    // an error toast and no share starts.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String messageForAd = buildTrackTitle(audioItem);
                            if (messageForAd.length() == 0)
                            {
                                messageForAd = getString(R.string.listening_to, AppNameResolver.getAppName(this, gravityColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageForAd);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Show track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // The item is stored in pendingTrackInfoItem before showDialog(3), because
                        // onPrepareDialog(3) reads it to start the lookup. It is also saved across
                        // recreation.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play applies only to a remote item that is not a live stream. The
            // cache receives a PendingIntent that plays the row, with index, playlist id, manager
            // prefix, title and a nested PendingIntent that reloads the playlist. Without a bound
            // cache service, the same request goes out as a DOWNLOAD intent.
            case 11:
                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Fresh ids serve as PendingIntent request codes, one for the play intent
                        // and one for the load intent. This keeps each PendingIntent distinct from
                        // earlier ones that differ only in extras.
                        int notificationId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev5820.app636799.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1584797785_e63d2e53d6_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1584797785_e63d2e53d6_PlaylistManager.createLoadIntent(this, "Audioplayer_1584797785_e63d2e53d6_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (pendingPlayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            {
                                String actionName = actionName();
                                String pageName = getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audioplayer_1584797785_e63d2e53d6");
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Background download also applies only to a remote item that is not a live stream.
            // When the cache service is not bound, it is asked through a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                // Download in the background
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Needs a bound cache service; without one, nothing is cancelled.
            case 13:
                // Remove from the download queue
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Both groups start the row as a tap does, and log a Play event.
            case 14:
            case 15:
            {
                // Play
                playTrackAt(position);
                {
                    String actionName = actionName();
                    String pageName = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1584797785_e63d2e53d6");
                }
            }
            break;
            // Pauses only if this playlist is the one the service plays and the row is its current
            // track.
            case 16:
                // Pause
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(position))
                        {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            // Stops under the same conditions as pause, and also zeroes the resume position first.
            case 17:
                // Stop
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(position))
                        {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            // If the row is the current track of this playlist while it plays, the player seeks to
            // 0 and the cached position is zeroed as well. Otherwise only the cache's stored
            // position is zeroed, which needs a bound cache service. The rows are redrawn only
            // when something was reset.
            case 18:
                // Reset the playback position
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19:
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                isSet = false;
            }
        }
        else
        {
            isSet = false;
        }

        // Unknown groups and items with id -1 fall through to the base class.
        if (!isSet)
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Returning from the write-settings screen resumes the stored request if writing is now
     * allowed and a request is pending; otherwise the request is dropped. Every result is also
     * passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
        case WRITE_SETTINGS_MANUAL:
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionRequestPosition != -1)
                {
                    requestRingtoneSetting(permissionRequestCode, permissionRequestPosition);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * requestCode is the source that requestRingtoneSetting stored. A grant sets the sound for the
     * stored row, read before the reset at the end; a denial sets nothing. The pending state is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case WRITE_SETTINGS_REQUEST_FOR_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
        case WRITE_SETTINGS_REQUEST_FOR_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
        case WRITE_SETTINGS_REQUEST_FOR_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        permissionRequestPosition = -1;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to 0 if none was saved.
     */
    private void restoreListPosition()
    {
        int listIndex = 0;
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, writing -1 (none fully visible) as 0. With a playlist,
     * it also stores the playlist's player state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
        {
            listIndex = 0;
        }
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Saves the in-flight track-info item and the dialog fields so that onCreate can rebuild them.
     * The scroll offset is read from the live dialog only while track info is shown; otherwise no
     * TrackInfoScrollY key is written and onCreate reads 0. The TrackInfoYear and
     * TrackInfoShoutcast keys hold infoGenre and infoComment, and onCreate reads them back the
     * same way.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShown);
        if (trackInfoShown && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoGenre);
        savedInstanceState.putString("TrackInfoShoutcast", infoComment);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The gravityColor parameter hides the field of the same name, and the field is left
     * unchanged. A value of -1 keeps the controls' background, but the tints are still reapplied
     * from textColor.
     */
    @Override
    protected void onToolbarSwatchReady(int gravityColor, int textColor)
    {
        if (gravityColor != -1)
        {
            toolbarColor = gravityColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Each time the menu opens, the submenu entries that match the current shuffle and repeat
     * modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int resource = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = submenu.findItem(resource);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resource = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:
                    resource = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resource = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = submenu.findItem(resource);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is either forced into the action bar with its icon or removed. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested earlier starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshMenuAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean result = onOptionItemSelectedDelegate(menuItem);
        if (!result)
        {
            return super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The order of steps matters. The controls are inflated from the stub before any button is
     * looked up, and the RecyclerView is set up before any playlist is shown. Saved state restores
     * the track-info fields first, because a restored lookup changes how the playlist is loaded
     * below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1584797785_e63d2e53d6_activity_title);
        // Set up the media controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (gravityColor == -1)
        {
            gravityColor = AppNameResolver.getAppNameId(this);
        }
        boolean startingTrackInfoTask = false;
        if (savedInstanceState != null)
        {
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog will be recreated and will start the
            // lookup again.
            startingTrackInfoTask = pendingTrackInfoItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack defaults to -1, meaning nothing is played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        playlistRefreshPending = false;
        // If the manager is not already loading or expanding, the source is decided now. An
        // expandable playlist is loaded from its JSON with a one-day max age, or 0 while track
        // info is showing or being fetched. A plain playlist is built at once from the four
        // resource arrays.
        if (!Audioplayer_1584797785_e63d2e53d6_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1584797785_e63d2e53d6_track_types, R.array.Audioplayer_1584797785_e63d2e53d6_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                startPlaylistLoad(!trackInfoShown && !startingTrackInfoTask ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1584797785_e63d2e53d6/playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                        R.array.Audioplayer_1584797785_e63d2e53d6_track_files,
                        R.array.Audioplayer_1584797785_e63d2e53d6_track_titles,
                        R.array.Audioplayer_1584797785_e63d2e53d6_track_descriptions,
                        R.array.Audioplayer_1584797785_e63d2e53d6_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // startPlaylistExpand builds its playlist with the same name, source and id.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load or expand is already running. Only a fresh launch recomputes expandability
            // here, and the spinner is restored if expanding.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1584797785_e63d2e53d6_track_types, R.array.Audioplayer_1584797785_e63d2e53d6_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audioplayer_1584797785_e63d2e53d6_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenuAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes the tints come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an in-flight track-info lookup and forgets its item. The service was already unbound
     * in onStop; here only the reference is dropped.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, then restores
     * the scroll position. With the service connected, it plays a pending auto-play row, or row 0
     * for a pending refresh. Playback starts only if the service is stopped, or paused on another
     * playlist, so a paused track of this playlist is not replaced.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            // The activity serves as context, row click listener and context-menu listener for the
            // adapter.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1584797785_e63d2e53d6));
        }
        else
        {
            adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null)
        {
            return;
        }
        if (audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playlistRefreshPending)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrackAt(0);
                }
            }
            // Cleared only when the service is connected; otherwise onServiceConnected handles the
            // pending refresh.
            playlistRefreshPending = false;
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAge in milliseconds. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager.action.LOAD", null, this, Audioplayer_1584797785_e63d2e53d6_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", "Audioplayer_1584797785_e63d2e53d6_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Puts into the manager's slot a playlist built with only name, source, id and the current
     * modes. It then asks the manager to expand from the four resource arrays and save the result,
     * and shows the spinner. The answer arrives as PLAYLIST_EXPANDED or as ERROR.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1584797785_e63d2e53d6_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1584797785_e63d2e53d6/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audioplayer_1584797785_e63d2e53d6_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1584797785_e63d2e53d6_track_files);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1584797785_e63d2e53d6_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1584797785_e63d2e53d6_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1584797785_e63d2e53d6_track_types);
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", "Audioplayer_1584797785_e63d2e53d6_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuAnimation();
    }

    /**
     * Binds the service unless bound or binding, and registers the three receivers only if not
     * already registered. onStop reverses every step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        repeatOrShuffleMode = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev5820.app636799.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up audio service receiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Set up ringtone receiver.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app636799.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Set up playlist receiver.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584797785_e63d2e53d6.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If no service is set yet, this shows the idle state; onServiceConnected refreshes the UI
        // again after binding.
        updateUiFromService();
    }

    /**
     * For an expandable playlist, the manager's last status decides what happens: EXPANDED
     * re-expands, and SAVED reloads with a one-day max age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdLoader.reload();
            PlaylistStatus playlistStatus = Audioplayer_1584797785_e63d2e53d6_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so refresh and relaunch can scroll back to
        // it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy saving or
     * expanding, cancels the cache pass, unbinds, and unregisters all three receivers. It then
     * stops the blink and drops the cached views, so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistIsExpandable && !Audioplayer_1584797785_e63d2e53d6_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blink is stopped here and re-armed in onServiceConnected after the rebind.
        stopTitleBlink();
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshMenuAnimation();
    }

    /**
     * activeTint comes from tintColor, or from the toolbar theme's primary color when tintColor is
     * -1; if the theme has none, the previous activeTint stays. defaultTint is the theme's
     * secondary color, with activeTint as the fallback. Play, pause, prev, next and the texts use
     * activeTint, and the shuffle and repeat indicators use defaultTint.
     */
    private void applyToolbarColors(int tintColor)
    {
        if (tintColor != -1)
        {
            activeTint = tintColor;
        }
        else
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr
                    .toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils
                        .getThemeStyle(this, toolbarTheme));
            }
        }
        defaultTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr
                .toolbar_theme);
        if (toolbarTheme != 0)
        {
            defaultTint = ThemeUtils.getSecondaryColor(ThemeUtils
                    .getThemeStyle(this, toolbarTheme), activeTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeTint);
        }
    }

    /// Track Info Blocker START
    String infoTitle;
    /**
     * Text for track-info dialog 2, filled by showTrackInfo or the tag callbacks and read by
     * onPrepareDialog(2). All of it is saved and restored across recreation.
     */
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * True from the moment the fields are filled until the dialog is closed or cancelled.
     * onPrepareDialog(2) fills the view only while it is set, and onCreate uses it to choose the
     * playlist max age.
     */
    boolean trackInfoShown;
    /**
     * Vertical scroll of the info dialog. It is saved from the live view and reapplied after
     * layout in onPrepareDialog(2).
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and cleared when a
     * result arrives, a cancel happens, or onDestroy runs.
     */
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
    /**
     * The uri of a stream whose lookup failed. isNewHtml refuses to look that uri up again, and
     * the empty result is shown directly. It is volatile so that a write from another thread is
     * seen here.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoLoader trackInfoTask;

    /** For the tag callbacks, as the result method does first: the lookup is over. */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Newly shown track info opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Nothing is left to prepare: onPrepareDialog(2) fills the dialog from the fields. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Safe to call from any thread: it clears the task at once and posts the dialog work to
     * uiHandler. A non-empty result adds the stream's song title under the item title and builds a
     * status block of online flag, listeners, peak, maximum and bitrate. An empty or null result
     * shows only the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // TrackResult.empty() is compared by identity, so only that exact object
                    // counts as empty.
                    if (result != null && result != TrackResult.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                        {
                            // For example, item "Radio A" with song "Tune" gives "Radio A", two
                            // line separators, then "Tune".
                            infoTitle = item.title + newLine + newLine + result.getSongTitle();
                        }
                        else
                        {
                            infoTitle = item.title;
                        }
                        // Any nonzero online value shows the online status.
                        String shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                        infoComment = shoutcast;
                    }
                    else
                    {
                        infoTitle = item.title;
                        infoComment = "";
                    }
                    // Artist, album and genre are always blank here, so the dialog hides those
                    // sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoGenre = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShown = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 is the track-info view. It is inflated on each creation and kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog
     * whose cancel aborts the lookup. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = builder
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Closing the dialog either way clears trackInfoShown, so saved
                            // state no longer reports it as showing.
                            trackInfoShown = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            trackInfoShown = false;
                        }
                    })
                    .create();
            break;

        case 3:
            dialog = new ProgressDialog(this);
            ProgressDialog progressDialog = (ProgressDialog) dialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Only an in-flight task is cancelled; then its item is forgotten and the
                    // dialog is removed.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * This runs on every showDialog. Dialog 2 is filled from the fields here, and each show of
     * dialog 3 starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        // Each section's heading, divider and text are shown only when their field is non-empty
        // and hidden otherwise. A missing title falls back to track_has_no_title.
        case 2:
            // Update track info display text.
            if (trackInfoShown && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = null;
                    if (infoTitle != null && infoTitle.length() > 0)
                    {
                        title = infoTitle;
                    }
                    if (title == null)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(TextView.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoArtist);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(TextView.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(TextView.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(TextView.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoAlbum);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(TextView.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(TextView.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoGenre != null && infoGenre.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoGenre);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(TextView.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoComment != null && infoComment.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoComment);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(TextView.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoDescription);
                        textView.setVisibility(TextView.VISIBLE);
                        // The saved scroll is applied through post so that it runs after the new
                        // text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(TextView.GONE);
                    }
                }
            }
            break;
        // The lookup depends on the kind of item. Live streams get a stream query unless the uri
        // failed before. Asset items are read from the app's assets, under the playlist folder if
        // there is one. Everything else is fetched by uri. The task is stored in trackInfoTask so
        // the progress dialog's cancel can stop it.
        case 3:
            // Start loading the track info in the background.
            {
                final AudioItem item = pendingTrackInfoItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A uri recorded in lastBadHtml skips the query and shows the empty result
                        // at once.
                        if (isNewHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            PlaybackListener.PlaylistListener callback = new Audioplayer_1584797785_e63d2e53d6_StreamInfoListener(this, item);
                            PlaybackListener shoutcastTask = new PlaybackListener(callback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback callback = new Audioplayer_1584797785_e63d2e53d6_TrackTagsCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            String resId;
                            String folderId = playlist != null ? playlist.folder : null;
                            // For example, folder "tracks" with uri "a.mp3" opens "tracks/a.mp3";
                            // a null or empty folder opens "a.mp3".
                            if (folderId != null && !"".equals(folderId))
                            {
                                resId = folderId + "/" + item.uri;
                            }
                            else
                            {
                                resId = item.uri;
                            }
                            try
                            {
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(resId)});
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Audioplayer_1584797785_e63d2e53d6_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (uiHandler != null)
                {
                    uiHandler.post(new Audioplayer_1584797785_e63d2e53d6_TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * False for null and for the uri recorded in lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }
    /// Track Info Blocker END

    private String buildTrackTitle(AudioItem item)
    {
        // Builds "title (album, artist, year)" with only the parts that are present, adds the uri
        // for remote items, and uses the bare uri when there is no title. The result is wrapped in
        // listening_to. For example, title T, artist A and year Y with no album give "T (A, Y)".
        // With neither title nor uri, listening_to receives an empty string.
        String titleText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                titleText = title;
            }
            else if ((title = item.uri) != null && title.length() > 0)
            {
                titleText = item.uri;
            }
        }
        return getString(R.string.listening_to, titleText);
    }

}
