/*
 * Runs an audio player screen: it lists a playlist in a RecyclerView, starts playback through
 * start intents to a bound AudioService, and keeps the seek bar, time labels, title and
 * shuffle/repeat icons in step with broadcasts from the service. The playlist is built straight
 * from resource arrays, or, when Playlist.isExpandable says so, loaded or expanded by the
 * PlaylistManager service, which hands it back through its static current playlist plus a
 * broadcast. Binding and receiver registration happen in onStart and are undone in onStop.
 * Long-press entries set sounds after a permission chain, share text, drive the audio cache and
 * open track info through progress dialog 3 and info dialog 2.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so list rows call back into onItemClick and onCreateItemContextMenu.
 */
public class Audioplayer_1584818699_9a6d76d3da
	extends
		AndromoActivity
	implements
		View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ItemContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity; the only user is isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Each receiver is non-null exactly while it is registered: onStart registers one only when
     * the field is null, and onStop unregisters it and sets the field back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * -1 until onCreate resolves it through AppNameResolver; it is later passed to
     * AppNameResolver.getAppName to build the fallback share text.
     */
    int themeIndex = -1;

    /**
     * Carry a sound request (1 ringtone, 2 notification sound, 3 alarm) and its track across the
     * permission dialogs and the system settings screen; -1 means nothing is pending. The later
     * callbacks read these fields, not the arguments of the original call.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;
    /**
     * Assigned in onServiceConnected and set to null only in onDestroy; onServiceDisconnected
     * leaves it in place, so most uses check it for null and also check isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors the text last given to setTrackTitle, even when no title view exists. It is saved
     * across recreation and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Non-null only after onCreateOptionsMenu found the refresh item; while it is null,
     * startRefreshAnimation records the request in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Tints for the controls: activeColor for play, pause, prev, next, the title and the time
     * labels, inactiveColor for shuffle and repeat when they are off. Both keep this default until
     * applyThemeColors finds a toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * serviceBound is set by onServiceConnected. serviceBindPending is set whenever bindService is
     * called and cleared only in onStop, so together they keep onStart from binding twice and tell
     * onStop that an unbind is due.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blink runnable applies on its next run; the runnable flips it after each run.
     */
    private boolean timeLabelVisible = false;

    private CacheSyncTask cacheTask;

    /**
     * Created together with the activity, so it posts to the thread that constructed it, normally
     * the main thread; dialog work is posted through it from onPrepareDialog and showTrackInfo.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is reset to -1 by refreshAdapter
     * or onServiceConnected, whichever first has both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the playlist and the service are both available;
     * refreshAdapter and onServiceConnected consume it.
     */
    private boolean autoPlayPending;

    // TrackInfo
    volatile String lastBadHtml;
    /**
     * True while info dialog 2 should show the stored fields; the dialog's OK and cancel handlers
     * clear it, and it is saved so a rebuilt activity keeps it.
     */
    boolean trackInfoShown;
    private View trackInfoView;
    /**
     * Item whose lookup is running or about to start in onPrepareDialog(3). It is saved as a
     * Parcelable, and its presence after recreation makes onCreate load the playlist with a max
     * age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Content of info dialog 2: trackGenre fills the year row, trackComment the shoutcast row and
     * trackLocation the description row. Each is saved under the TrackInfo key that onCreate reads
     * back for it.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackGenre;
    String trackComment;
    String trackLocation;
    /**
     * The running lookup; it is cancelled in onDestroy and when dialog 3 is cancelled, and set
     * back to null once a result is shown or the asset cannot be opened.
     */
    TrackInfoLoader trackInfoTask;
    private CacheSession cacheSession;
    private boolean cacheBound;
    /**
     * Filled by cacheServiceConnection; while it is null, cache actions go to AudioCacheService as
     * start intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * A refresh spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean progressPending;
    /**
     * True when the playlist comes from the PlaylistManager (load or expand) rather than straight
     * from resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Scroll offset of the info dialog: captured in onSaveInstanceState, applied by
     * onPrepareDialog(2), and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * Set to true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean activityRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Yields audio_event: "Audio" lowercased to audio, followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1584818699_9a6d76d3da_activity_title);

        // The stub is replaced by the music_controls layout. NO_ID makes the inflated root keep
        // its own id, and if inflation yields nothing the stub is hidden.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            final View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are kept in fields because updatePlayPauseButtons toggles
        // them on every state change; the other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes never change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info lookup was in flight at save time, that is when
        // trackInfoItem comes back from the bundle.
        boolean triggerLoad = false;

        if (themeIndex == -1) {
            themeIndex = AppNameResolver.getAppNameId(this);
        }

        // Reads the keys onSaveInstanceState wrote; the key strings on both sides must stay
        // identical. A restored statusText is shown right away, so the title survives rotation.
        if (savedInstanceState != null) {
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            triggerLoad = trackInfoItem != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackGenre = savedInstanceState.getString("TrackInfoYear");
            trackComment = savedInstanceState.getString("TrackInfoShoutcast");
            trackLocation = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, the playlist is either requested from it
        // (expandable) or built synchronously from the four resource arrays, and in that case the
        // list is filled at once.
        if (!Audioplayer_1584818699_9a6d76d3da_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1584818699_9a6d76d3da_track_types, R.array.Audioplayer_1584818699_9a6d76d3da_track_files);
            // needsRefresh keeps the refresh action in the menu for manager-backed playlists.
            if (playlistExpandable) {
                needsRefresh = true;
                // A saved playlist up to a day old is reused, unless track info is pending
                startPlaylistLoad(triggerLoad || trackInfoShown ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // The builder's name and id (the class name) are the same values expandPlaylist
                // uses, and shuffle and repeat come from the stored preferences.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1584818699_9a6d76d3da/playlist_13";
                final Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audioplayer_1584818699_9a6d76d3da_track_files,
                        R.array.Audioplayer_1584818699_9a6d76d3da_track_titles,
                        R.array.Audioplayer_1584818699_9a6d76d3da_track_descriptions,
                        R.array.Audioplayer_1584818699_9a6d76d3da_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Attaches the list adapter and, if the service is already bound, performs any
                // pending auto-play.
                refreshAdapter();
            }
        } else {
            // A load or expansion is already running in the manager, and its result arrives
            // through PlaylistManagerReceiver. Only a fresh start recomputes playlistExpandable,
            // since a recreated activity restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1584818699_9a6d76d3da_track_types, R.array.Audioplayer_1584818699_9a6d76d3da_track_files);
                needsRefresh = playlistExpandable;
            }
            // Shows the spinner now or, before the menu exists, marks it as pending.
            if (Audioplayer_1584818699_9a6d76d3da_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current display rotation in lastRotation.
        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * textColor -1 means no colour was supplied: the toolbar theme's primary colour is used if
     * R.attr.toolbar_theme resolves, otherwise activeColor keeps its value. inactiveColor starts
     * equal to activeColor and becomes the theme's secondary colour when a theme exists. SRC_IN
     * paints each icon in the tint while keeping its shape.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeId), activeColor);
        }

        // Views are looked up by id on every call rather than taken from the cached fields, so
        // tinting works even before those fields are filled.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

		super.onDestroy();
	}

    /**
     * The SAVE intent carries only the target file name. The playlist itself is handed over first
     * through the manager's static setCurrentPlaylist, before the service is started.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.action.SAVE", null, this, Audioplayer_1584818699_9a6d76d3da_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", "Audioplayer_1584818699_9a6d76d3da_playlist.json");
        Audioplayer_1584818699_9a6d76d3da_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
	public void onPause() {
		super.onPause();

        saveListState();

        activityRetained = false;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	protected void onRestart() {
        super.onRestart();

		if (playlistExpandable) {
            AdLoader.reload();

            final PlaylistStatus status = Audioplayer_1584818699_9a6d76d3da_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

	@Override
	public void onStart() {
        super.onStart();

        //Reads the PlayerType preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Either flag means bindService was already called since the last onStop.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            final Intent service = new Intent("com.ixlerel.dev5820.app636799.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts arrive through LocalBroadcastManager, so only intents sent within
        // this process reach these receivers.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app636799.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app636799.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar and labels from whatever service state is known now;
        // onServiceConnected runs it again once the service arrives.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // No new save is started while the manager reports one in progress.
        if (playlistExpandable && !Audioplayer_1584818699_9a6d76d3da_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindService was called in either case, so unbindService is needed even if the connection
        // never arrived.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink is stopped here and re-armed in onServiceConnected after the rebind.
        resetBlink();
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        // Clearing these makes the next lookups find the views again. A null trackTitleView also
        // makes updateSeekBar rewrite the title from the service, and a null seekBar ends the
        // progressUpdater chain at its next run.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so no spinner comes back when the menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is non-null only while a lookup is running, so its presence tells onCreate
        // that one was in flight.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShown);
        if (trackInfoShown && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackGenre);
        outState.putString("TrackInfoShoutcast", trackComment);
        outState.putString("TrackInfoDescription", trackLocation);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                final AudioItem item = playlist.getItem(trackIndex);
                // Track info is offered only when the item itself is available; the sound entries
                // are still added, under a generic header.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone is left out on devices without a phone radio, the same test
                // setRingtoneForTrack applies.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
	}

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1584818699_9a6d76d3da");
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1) return super.onContextItemSelected(item);
		final int trackIndex = item.getItemId();
	    switch (item.getGroupId()) {
            // Groups 1 to 3 share one path: without WRITE_SETTINGS access the user is sent to the
            // system settings screen first, otherwise the storage permission is checked next. The
            // group number doubles as the permission request code, which
            // onRequestPermissionsResult maps back to the sound type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) requestRingtonePermission(1, trackIndex);
                    else requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) requestRingtonePermission(2, trackIndex);
                    else requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) requestRingtonePermission(3, trackIndex);
                    else requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;

                    final AudioItem audioItem;

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else if ((audioItem = playlist.getItem(trackIndex)) == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        // The app name stands in when the composed text is empty.
                        String shareText = buildListeningToText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeIndex));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Records the item and shows progress dialog 3; onPrepareDialog(3) starts the actual
            // lookup for trackInfoItem.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Only remote, non-live items qualify. The PLAY PendingIntent is given to the bound
            // cache service directly, or wrapped in a DOWNLOAD start intent with AUTOPLAY true
            // when the cache service is not bound.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Android ignores extras when it matches PendingIntents, so the request
                        // code from IdGenerator.next() is what keeps this PLAY intent apart from
                        // earlier ones with the same action.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = audioItem.title;

                        // Downloads the track and plays it once it is cached
                        final Intent audioIntent = new Intent("com.ixlerel.dev5820.app636799.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            audioIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1584818699_9a6d76d3da_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TITLE", title);
                        }

                        // Lets the service reload the saved playlist
                        final Intent loadIntent = Audioplayer_1584818699_9a6d76d3da_PlaylistManager.buildLoadIntent(this, "Audioplayer_1584818699_9a6d76d3da_playlist.json");
                        // The load intent names the same playlist file that savePlaylist and
                        // startPlaylistLoad use, and gets a request code of its own.
                        audioIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audioplayer_1584818699_9a6d76d3da");
                        }
                    }
                }
                break;
            // Same qualifying test as group 11, but the download starts without autoplay.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        Intent cacheIntent = null;
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                        if (cacheIntent != null) {
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Groups 14 and 15 both play the track exactly like a row tap, including the Play
            // event.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1584818699_9a6d76d3da");
                break;
            case 16:
                // Pauses the track when it is the current one of this playlist
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);

                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stops the track when it is the current one of this playlist
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);

                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the current track of this playlist the player seeks to 0 and the cached position
            // is reset. For any other track only the cached position is reset, and only if the
            // cache service is bound. The list is redrawn only when one of these ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean trackPlaying;
                    if (trackPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                        }
                        trackPlaying = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                        trackPlaying = true;
                    }
                    if (trackPlaying) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy: a direct call when the cache service is bound, otherwise a
            // DELETE start intent.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        Intent cacheIntent = null;
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                        } else audioCacheService.deleteCached(audioItem.uri);
                        if (cacheIntent != null) {
                            startService(cacheIntent);
                        }
                    }
                }
                break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

    /**
     * Builds the track name from the title plus whichever of artist, album and year are non-empty,
     * appends the uri for remote items, and formats it into R.string.listening_to. Example: title
     * Song, artist Ann, no album, year 1999 gives Song (Ann, 1999). Without a title the uri alone
     * is used, and a null item gives an empty track name.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String trackTitle = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with a comma and a space, and the parentheses are added only
                // when at least one part exists, so an empty () never appears.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle +=  ")";
                }
                trackName = trackTitle;
                if (audioItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackName = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, so callers
     * may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, a valid index with an item, not
     * a live stream, and for the ringtone type a phone radio. The first failing check shows its
     * toast and stops. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * type, and its outcome comes back as the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setRingtoneForTrack(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
                AudioItem audioEntry = null;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if ((audioEntry = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null) == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioEntry.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_ITEM", audioEntry);
                    intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or removed media count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Second step of the sound chain, after WRITE_SETTINGS. The request is stored in the pending
     * fields first, because the rationale dialog and onRequestPermissionsResult run later and read
     * those fields. With storage permission already granted it acts at once and clears the pending
     * state; otherwise it either explains and then asks, or asks directly.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale when the user has already refused this permission
            // before without blocking further requests.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //Explains why the permission is needed and offers to ask again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Launches the request for permissions
                                    ActivityCompat.requestPermissions(Audioplayer_1584818699_9a6d76d3da.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                //Asks for permission right away
                //The result of the permission request is handled by a callback, onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification sound and alarm; any other code does
            // nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 (M) there is no runtime check for this setting, so the method reports true.
     */
    private boolean canWriteSettings() {
        final boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * WRITE_SETTINGS cannot be granted through the runtime permission dialog; the user must allow
     * it on the system ACTION_MANAGE_WRITE_SETTINGS screen. The pending fields carry the request
     * across that screen to onActivityResult, which continues with requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        //Shows a dialog telling the user why the permission is needed and asks what to do
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Launches the request for WRITE_SETTINGS permission
                                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly.
                                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app636799"));
                                // 50 is the request code onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * maxAge is in milliseconds: onCreate passes 0 or a day, onRestart a day.
     * PlaylistManagerReceiver handles the outcome and calls expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent loadIntent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.action.LOAD", null, this, Audioplayer_1584818699_9a6d76d3da_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", "Audioplayer_1584818699_9a6d76d3da_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Hands the manager a playlist built without track resources but carrying this screen's name,
     * id and current modes, then asks it to fill that playlist from the four resource arrays and
     * save it to the playlist file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1584818699_9a6d76d3da_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1584818699_9a6d76d3da/playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audioplayer_1584818699_9a6d76d3da_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1584818699_9a6d76d3da_track_files);
        expandIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1584818699_9a6d76d3da_track_titles);
        expandIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1584818699_9a6d76d3da_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1584818699_9a6d76d3da_track_types);
        expandIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.FILENAME", "Audioplayer_1584818699_9a6d76d3da_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Without the menu item yet, progressPending is set so onCreateOptionsMenu starts the spinner
     * later; with it, the item's action view becomes the refresh_progress layout.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, even when the menu item does not exist.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll position. Auto-play happens only with a bound service: a requested track plays
     * if the service is stopped, or paused on another playlist. Example: paused on this same
     * playlist means no auto-play, yet the request is still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1584818699_9a6d76d3da));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListIndex();
        // Without a service the auto-play request stays stored, and onServiceConnected handles it.
        if (playlist != null && audioService != null) {
            boolean startPlaying = false;
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    startPlaying = true;
                }
                if (startPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    startPlaying = true;
                }
                if (startPlaying) {
                    playTrack(0);
                }
            }
            // Reached whenever a request was handled, so autoPlayPending is consumed even when
            // nothing played.
            autoPlayPending = false;
        }
    }

    /**
     * The playlist cursor moves even when nothing can be played yet. Playback needs an adapter row
     * at the index and a service, which then gets this playlist and a PLAY intent for the index.
     * If the service is not bound yet, a bind starts with the same intent and the seek bar refresh
     * is left to onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // A null cached title view forces updateSeekBar to write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. The file is named, so the stored shuffle and repeat modes are shared
     * with any code using the same name, unlike getPreferences in restoreListIndex, which is per
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app636799.AudioActivity", 0);
    }

    /**
     * The stored preference wins. loadRepeatMode supplies OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws for a stored string that is not a RepeatMode name; setRepeatMode stores
     * name(), so the two stay compatible.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        // Same rule for PLAYLIST_MODE, which setShuffleMode writes with name().
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing is
     * stored.
     */
    private void restoreListIndex() {
        final SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * on an empty list, so 0 is stored instead. The player state and current track index are
     * written too, and commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist accepts as this screen's;
     * updates from the service are ignored otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs the cache service to build the path; false without it or for an empty name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track and player state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds an equal playlist only the player state is copied; a
        // service playlist that isSamePlaylist rejects makes the method return without touching
        // the service. Otherwise the service's old index is kept if it still holds the current
        // item, else the item is searched with indexOf, then indexOfUri. Example: old index -1,
        // item found at 2, so the new playlist's cursor becomes 2.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; the new one is then installed
            // unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, with its text replaced on each call; null or empty
     * messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        final Playlist.ShuffleMode shuffleMode;
        final Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Keeps the scroll position, then rebuilds the playlist through the manager.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1584818699_9a6d76d3da");
                break;

            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    final String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    final AudioItem audioEntry = audioService.getCurrentItem();
                    if (audioEntry != null && audioEntry.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioEntry.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningToText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeIndex));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            // Stop goes to the service whatever it is playing, even another playlist.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

	    return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
	    if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int playPosition = 0;
            playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : playPosition));
            playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audioplayer_1584818699_9a6d76d3da");
        } else if (id == R.id.pause) {
            if (audioService == null) return;
            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        } else if (id == R.id.stop) {
            if (audioService == null) return;
            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    /**
     * Applies the mode to the activity's playlist and to the service's. The service's list is
     * shuffled only when equals says it differs from the activity's, so a playlist both sides
     * share, as after onServiceConnected adopts it, is shuffled once; with no activity playlist it
     * is always shuffled. The mode is stored as PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String showMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.equals(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (showMsg != null && showMsg.length() > 0) {
            showToast(showMsg);
        }
    }

    /**
     * Sends the mode to the service and the playlist, redraws the icon and stores it as
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String showMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (showMsg != null && showMsg.length() > 0) {
            showToast(showMsg);
        }
    }

	/**
	 * Used by both binds, the one in onStart and the one in playTrack, and released in onStop.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The seek bar is refreshed first, then the playlists are reconciled, then pending
			// auto-play runs, and the icons are redrawn last from the stored modes.
			final ServiceBinder serviceBinder = (ServiceBinder) service;
            // serviceReference may yield null; later uses check audioService.
            audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

            updateSeekBar();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist. A service already on the same
                // playlist wins instead: its instance replaces the activity's and the adapter's,
                // so both sides then share one object. A different non-empty playlist leaves both
                // untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);

                    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play requests that waited for the service run here, each cleared after one
                // use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

    /**
     * On connect, selectCache runs before this screen's own cache file is passed to
     * mergeCacheFile; on disconnect the bound flag and cacheSession are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.mergeCacheFile("Audioplayer_1584818699_9a6d76d3da_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            cacheSession = null;
        }
    };

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the player. activity must be assigned before execute, since doInBackground reads it
     * without a check. The Boolean result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1584818699_9a6d76d3da activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean cacheInvalidated = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With CachePolicy.isCacheEnabled() false, checkFiles is false and every file test
                // below counts as failed, so downloaded records are unmarked.
                final boolean checkFiles = CachePolicy.isCacheEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                // Retrieves our player state
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, current never matters, because
                    // samePlaylist is false in every later test.
                    final AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uriStr = item.uri;
                        final boolean current = item.isSameTrack(currentTrack);
                        if (activity.audioCacheService.contains(uriStr)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uriStr);
                            // Two mismatches are corrected: a downloaded flag without a file
                            // clears the flag, and a DOWNLOADED state without the flag sets the
                            // flag if the file exists, otherwise resets the state to NONE.
                            if (cacheItem.downloaded) {
                                if (!(checkFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uriStr, false);
                                    cacheInvalidated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uriStr, true);
                                } else {
                                    activity.audioCacheService.setState(uriStr, CacheItem.CacheState.NONE);
                                }
                                cacheInvalidated = true;
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED remote, non-live items start downloading when auto-download
                            // is on; a PLAYING or STREAMING record that is not the current track
                            // of this playlist becomes STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !current)) {
                                activity.audioCacheService.setState(uriStr, CacheItem.CacheState.STOPPED);
                                cacheInvalidated = true;
                            }
                        }

                        // Only the current track of this playlist gets a live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused; a stopped player writes
                        // nothing.
                        if (!samePlaylist || !current) continue;

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setState(uriStr, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setState(uriStr, CacheItem.CacheState.PLAYING);
                            }
                            cacheInvalidated = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setState(uriStr, CacheItem.CacheState.PAUSED);
                            cacheInvalidated = true;
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; continue skips items
                    // that already agree, so they do not mark the result as changed.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uriStr = item.uri;
                        if (activity.audioCacheService.contains(uriStr)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uriStr);
                            if (cacheItem.downloaded) {
                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uriStr, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uriStr, true);
                                } else {
                                    activity.audioCacheService.setState(uriStr, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheInvalidated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return cacheInvalidated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when a record changed and the task was not cancelled.
            final Boolean cacheInvalidated = (Boolean) result;
            if (!isCancelled() && cacheInvalidated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run shows or hides the current-time label and flips timeLabelVisible, so consecutive
     * runs blink it; it does nothing until currentTimeView has been found.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null) return;
            if (timeLabelVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeLabelVisible = !timeLabelVisible;
        }
    });

    /**
     * Handles the service broadcasts registered in onStart, but only while the service plays this
     * screen's playlist, so playback of another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev5820.app636799.broadcast.STATE_CHANGED".equals(action)) {
                final String playerStateStr = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlayerState name.
                final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateStr);
                switch (playerState) {
                    // Preparing shows the pause button and zeroes the progress before any position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped player blanks a real title but leaves the no_track placeholder in
                    // place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar reloads duration and position and posts the one-second
                    // progressUpdater again.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change, so the rows reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app636799.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, that is after onStop until
                // updateSeekBar runs again.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.ixlerel.dev5820.app636799.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.ixlerel.dev5820.app636799.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text is blanked when the player is
                // stopped and a real title is already shown.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                trackName = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackName);
            } else if ("com.ixlerel.dev5820.app636799.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev5820.app636799.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.ERROR_MESSAGE");
                // An error message takes the title's place; a null message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. playing is forced false unless the service is on
     * this playlist, so the play button shows while another playlist plays. Both buttons are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null){
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses the inactive tint; SHUFFLE keeps the current
     * drawable with the active tint. Nothing happens when the button is absent.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) return;

        final int color;
        switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable with the inactive and active tint respectively.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton == null) return;

        final int color;
        switch (mode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //The ringtone was set on the device.
                //Do nothing
            } else if ("com.ixlerel.dev5820.app636799.SetRingtoneService.ERROR".equals(action)) {
                //An error was reported by SetRingtoneService
                //Do nothing
            }
        }
    }

    /**
     * Takes the playlist the manager published through getCurrentPlaylist after a load or
     * expansion, applies the stored modes, reconciles it with the service and redraws the list and
     * icons. A failed load leads to an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is judged against the old playlist, before it is replaced. It is
                // false without a service or when the service holds a different playlist, and true
                // when the service has no playlist; true implies audioService is non-null, so the
                // later setPlaylist call always has a service.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                // Modes are read before the playlist field changes, because their fallbacks
                // consult the current playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audioplayer_1584818699_9a6d76d3da_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back under the same file name.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // On PLAYLIST_NOT_LOADED the list is rebuilt from the resource arrays through
                // expandPlaylist.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that savePlaylist is not called, since
                // expandPlaylist already asked the manager to save after expanding, and the
                // spinner stops even when no playlist came back.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audioplayer_1584818699_9a6d76d3da_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584818699_9a6d76d3da.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent.getStringExtra("com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a STATUS that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Finds the seek bar again on every call, so it works after onStop cleared it. Without a
     * service on this playlist every control returns to the no_track state. Otherwise the bar's
     * range is the track duration, the labels show position and duration (0:00 for -1), and while
     * playing progressUpdater is posted to run after 1000 ms.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten from the service only when the title view is not
                    // cached yet or the text is null or the placeholder, so a real title set
                    // earlier stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTimeStr = "0:00";
                    final int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        currentTimeStr = TimeFormat.format(seekPos);
                        seekBar.setProgress(seekPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeStr);
                    String totalTimeStr = "0:00";
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeStr = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalTimeStr);

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call; only user drags seek, and only while the
                // service plays this playlist, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the bar every 1000 ms by posting itself again while the service is playing; the chain
     * ends when playback stops, the service is gone or onStop cleared seekBar. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                final int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormat.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks the label up once and caches it; text set before the view exists is dropped.
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-time label.
     */
    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved value and the placeholder
     * checks stay current.
     */
    private void setTrackTitle(final String trackName) {
        statusText = trackName;
        if (trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Zeroes the bar and the current-time label, finding the bar again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * The blink is stopped only once the label is known; the label is then forced visible, so it
     * is never left hidden in the middle of a blink.
     */
    private void resetBlink() {
        if (progressBlinker == null) return;
        if (currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int menuId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1584818699_9a6d76d3da_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShown = false;
                            }
                        })
                        .create();
                break;

            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only when trackInfoShown is set; otherwise the views keep their old
                // content.
                if (trackInfoShown) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                            textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

                        final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each row (heading, line and text) is shown only when its value is
                        // non-empty and set to GONE otherwise, so empty fields take no space.
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackGenre != null && trackGenre.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackGenre);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackComment != null && trackComment.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackComment);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackLocation != null && trackLocation.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackLocation);
                                textView.setVisibility(View.VISIBLE);

                                // The offset is applied through post, so it runs after the dialog
                                // is laid out; it is restored only when a description is shown.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // A live stream gets a PlaybackListener with the stream info listener, unless its
                // uri equals lastBadHtml, in which case the dialog opens at once with an empty
                // result. Other items use an AssetInfoTask for assets or a RemoteInfoTask
                // otherwise, both reporting to a TrackTagsCallback. A null item posts the error
                // runnable.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            final PlaybackListener.PlaylistListener streamListener = new Audioplayer_1584818699_9a6d76d3da_StreamInfoListener(this, item);
                            final PlaybackListener task = new PlaybackListener(streamListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        final TrackInfoCallback callback = new Audioplayer_1584818699_9a6d76d3da_TrackTagsCallback(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Asset paths get the playlist folder as a prefix when it is set;
                                // example: folder music and uri a.mp3 open music/a.mp3.
                                String filename = item.uri;
                                final String subfolder = playlist != null ? playlist.folder : null;
                                if (subfolder != null && !"".equals(subfolder)) filename = subfolder + "/" + filename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // The lookup state is cleared before the fallback runnable is
                                // posted, so dialog 3's cancel handler finds no task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Posted so the info dialog shows after this prepare call returns.
                                if (uiHandler != null) {
                                    uiHandler.post(new Audioplayer_1584818699_9a6d76d3da_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            final RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Audioplayer_1584818699_9a6d76d3da_TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * False for null and for the value held in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** For the tag callbacks, as the result method does first: the lookup is over. */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Newly shown track info opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Nothing is left to prepare: onPrepareDialog(2) fills the dialog from the fields. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Clears the lookup state at once and does the dialog work on uiHandler. For a result other
     * than TrackResult.empty() (compared by reference), trackComment lists status, current, peak
     * and maximum listeners and bitrate, one per line, and the title gains the song title after
     * two line separators; example: title A with song Tune gives A, a blank line, then Tune. The
     * uri becomes the description and dialog 2 opens at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastMetadata = "";
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        final String line_sep = System.getProperty("line.separator");
                        final String summary = trackResult.getSongTitle();
                        // An empty song title leaves just the item title.
                        trackTitle = summary.length() > 0 ? item.title + line_sep + line_sep + trackResult.getSongTitle() : item.title;
                        shoutcastMetadata = getString(trackResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_sep +
                            getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + line_sep +
                            getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + line_sep +
                            getString(R.string.metadata_max_listeners, trackResult.maxListeners) + line_sep +
                            getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackComment = shoutcastMetadata;
                    // Artist, album and genre are cleared, so fields from an earlier track stay
                    // hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackGenre = "";
                    trackLocation = item.uri;

                    trackInfoScrollY = 0;
                    trackInfoShown = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }
}
