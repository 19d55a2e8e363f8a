package com.ixlerel.dev5820.app636799;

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
 * The activity is also the list adapter's click and context-menu listener, so row taps arrive in
 * onItemClick and row menus are built in onCreateItemContextMenu. The position a row passes in is
 * used as the playlist index throughout.
 */
public class Audioplayer_1584796723_d2451f92b3 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    private static boolean logEnabled = true;
    /**
     * The list on screen. It stays null until a build or load finishes when the list is
     * expandable. It can be swapped for the service's own Playlist object in onServiceConnected,
     * or for the manager's list when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, titleView;

    private AudioService audioService;
    /**
     * Hold a ringtone request while the write-settings screen or the storage permission prompt is
     * open, so the request can be carried out when the result comes back. -1 in either field means
     * nothing is pending, and each result path sets both back to -1.
     */
    private int pendingTrackIndex = -1, pendingRequestCode = -1;
    /**
     * titleVisible holds the visibility the blinker applies on its next tick, and the tick then
     * flips it.
     */
    private boolean showShareAction = true, titleVisible = false;
    /**
     * True from the moment the track-info dialog is shown until it is dismissed. It is saved in
     * the instance state, and when it is set on recreation, onCreate loads the playlist with a
     * zero maximum age.
     */
    boolean showingTrackInfo;
    int accentColor = -1;
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. fillTrackInfo sets them, onPrepareDialog reads them,
     * and they go through the saved instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info lookup is running or about to start. GETTING_TRACK_INFO's
     * onPrepareDialog reads it, and showTrackInfo or a cancel clears it. It is stored as a
     * Parcelable across recreation.
     */
    AudioItem pendingTrack;
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with a live stream's URI by isNewBadHtml. When the two are equal, no lookup task
     * runs and the dialog opens with an empty result. Declared volatile because it is read and
     * written by code on more than one path.
     */
    volatile String lastBadHtml;
    /**
     * The last text given to setTrackTitle. It is kept even while no title view exists, so it can
     * be saved and re-applied in onCreate. Several checks compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set only by onCreateOptionsMenu when the refresh action is kept. While it is null,
     * showRefreshAction can only record the request in progressStartPending.
     */
    private MenuItem refreshMenuItem;
    private boolean canSetRingtone = true, canSetNotificationSound = true, canSetAlarmSound = true, canShare = true;
    /**
     * Both colours are recomputed by applyThemeColors. The shuffle and repeat icons switch between
     * them to show whether a mode is on.
     */
    private int normalIconColor = -536870913, activeIconColor = -536870913;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * retainingInstance is true between onRetainCustomNonConfigurationInstance and the next
     * onPause. progressStartPending records a refresh spinner asked for before the menu existed.
     * needRefreshAction decides whether the refresh menu item is kept at all.
     */
    private boolean retainingInstance, progressStartPending, playlistExpandable, needRefreshAction;
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so every instance of this activity shares one helper for isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * When true, the next point where both a bound service and a playlist are available starts
     * track 0, unless an autoplay index is waiting. It is cleared once it has been used.
     */
    private boolean firstPlayPending;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread.
     * Dialog calls made from lookup callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * serviceBinding is true from bindService until onStop. Testing both flags stops onStart from
     * binding twice, and lets onStop unbind even when the connection has not yet arrived.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, and get() on it may yield null. For
            // that reason every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A service that is already paused on this playlist starts the blinking position
            // display at once, so the paused state shows after a rebind.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            // When the service already holds this same playlist, the activity adopts the service's
            // object, so both sides share one list and the adapter is pointed at it. When the
            // service has no list or an empty one, the activity hands over its own. When the
            // service holds a different non-empty list, neither list changes.
            if (playlist != null && audioService != null) {
                Playlist service = audioService.getPlaylist();
                if (service != null && service.size() != 0) {
                    if (playlist.isSamePlaylist(service)) {
                        playlist = service;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }
                // An index from the launching intent takes priority over firstPlayPending. Both
                // are cleared here so a later rebind does not play the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    firstPlayPending = false;
                } else if (firstPlayPending) {
                    playTrack(0);
                    firstPlayPending = false;
                }
            }
            // Runs whether or not a playlist exists yet, so the shuffle and repeat icons match the
            // stored modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Set only while the cache service is connected. Menu actions fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop, so its background loop stops checking rows once the
     * activity is hidden.
     */
    private Audioplayer_1584796723_d2451f92b3.CacheUpdateTask cacheUpdateTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // selectCache must run before mergeCacheFile so the merge goes into the named cache
            // rather than whatever cache was selected before.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1584796723_d2451f92b3_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropped together with the connection, since it belongs to the session that just
            // ended.
            pendingCacheInfo = null;
        }
    };
    private CacheSession pendingCacheInfo;
    /**
     * Each tick flips the current-time label, not the title, between visible and invisible. The
     * position of a paused track therefore blinks. showTrackTitle stops it and leaves the label
     * visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * The display rotation read in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra. -1 means no autoplay. It
     * is consumed by onServiceConnected or by refreshList, whichever gets a playlist and a service
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs once a second while the service is playing. Each run sets the seek bar and current time
     * from the service's position, and it reposts itself only while isPlaying is true. Pausing or
     * stopping therefore ends the cycle, as does onStop setting seekBar to null. A position of -1
     * shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Lowercases the activity type and appends a suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1584796723_d2451f92b3_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the material style key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate is called first so the content view exists before any findViewById below.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1584796723_d2451f92b3_activity_title);
        // The music_controls id first names a ViewStub. After inflate the stub leaves the
        // hierarchy, so this lookup only finds a stub on the first pass. With NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout instead of taking the
        // stub's id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility on every state change. The other four controls only need a listener.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // No adapter is set here. refreshList creates it once a playlist exists, so code that
        // reads getAdapter must allow for null until then.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks a colour that is not yet resolved. It is resolved once and later passed to
        // AppNameResolver.getAppName when the share text falls back to the app name.
        if (accentColor == -1) {
            accentColor = AppNameResolver.getAppNameId(this);
        }
        boolean fresh = false;
        // fresh is true when the dialog was showing or a lookup was pending before recreation. In
        // that case the playlist load below runs with a zero maximum age instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            fresh = showingTrackInfo || pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title text back so the controls bar does not drop to empty after a
            // rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        firstPlayPending = false;
        // If the manager is not already busy with this list, this decides between an expandable
        // list, which is loaded from the saved JSON with a maximum age of 24 × 60 × 60 × 1000 =
        // 86,400,000 ms, and a fixed list built here from resource arrays. If the manager is busy,
        // the list arrives later through PlaylistManagerReceiver.
        if (!Audioplayer_1584796723_d2451f92b3_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audioplayer_1584796723_d2451f92b3.this,
                    R.array.Audioplayer_1584796723_d2451f92b3_track_types, R.array.Audioplayer_1584796723_d2451f92b3_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long delayMillis = 24 * 60 * 60 * 1000L; // 24 hours
                if (showingTrackInfo || fresh) {
                    delayMillis = 0;
                }
                loadPlaylist(delayMillis);
            } else {
                // Builds the fixed playlist from the four resource arrays. Its name and id match
                // the ones expandPlaylist uses, so a list built either way carries the same
                // identity, and the stored shuffle and repeat modes apply from the start.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1584796723_d2451f92b3/playlist_0";
                builder = builder.withResources(Audioplayer_1584796723_d2451f92b3.this,
                        R.array.Audioplayer_1584796723_d2451f92b3_track_files, R.array.Audioplayer_1584796723_d2451f92b3_track_titles,
                        R.array.Audioplayer_1584796723_d2451f92b3_track_descriptions, R.array.Audioplayer_1584796723_d2451f92b3_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = Audioplayer_1584796723_d2451f92b3.this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a restore these two flags already came back from the bundle. Only a fresh start
            // computes them, and the refresh item is then kept exactly when the list is
            // expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audioplayer_1584796723_d2451f92b3.this,
                        R.array.Audioplayer_1584796723_d2451f92b3_track_types, R.array.Audioplayer_1584796723_d2451f92b3_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A reload that is still running shows the spinner again. If the menu is not built
            // yet, the request is deferred through progressStartPending.
            if (Audioplayer_1584796723_d2451f92b3_PlaylistManager.isExpanding(Audioplayer_1584796723_d2451f92b3.this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the colour from the toolbar theme, because no toolbar
        // swatch has arrived yet.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    /**
     * With -1, the icon colour is the primary colour of the toolbar_theme style. If that attribute
     * does not resolve (id 0), normalIconColor keeps its previous value. The active colour is the
     * theme's secondary colour, with the normal colour passed as its fallback. Shuffle and repeat
     * start with the active tint, and the two update*Icon methods later change it per mode.
     */
    private void applyThemeColors(int headerFgColor) {
        if (headerFgColor == -1) {
            int attrId = ThemeUtils.resolveResourceId(Audioplayer_1584796723_d2451f92b3.this, R.attr.toolbar_theme);
            if (attrId != 0) {
                Context theme = ThemeUtils.getThemeStyle(Audioplayer_1584796723_d2451f92b3.this, attrId);
                headerFgColor = ThemeUtils.getPrimaryColor(theme);
                normalIconColor = headerFgColor;
            }
        } else {
            normalIconColor = headerFgColor;
        }
        activeIconColor = normalIconColor;
        int attrId = ThemeUtils.resolveResourceId(Audioplayer_1584796723_d2451f92b3.this, R.attr.toolbar_theme);
        if (attrId != 0) {
            Context theme = ThemeUtils.getThemeStyle(Audioplayer_1584796723_d2451f92b3.this, attrId);
            activeIconColor = ThemeUtils.getSecondaryColor(theme, normalIconColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the tint colour.
        ImageView startButton = (ImageView) findViewById(R.id.play);
        if (startButton != null) {
            startButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.pause);
        if (stopButton != null) {
            stopButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(normalIconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(normalIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView loop = (ImageView) findViewById(R.id.indicator_repeat);
        if (loop != null) {
            loop.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(normalIconColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument variant, which receives the inflater as well as the
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DialogId.SHOW_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(Audioplayer_1584796723_d2451f92b3.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag on OK and on cancel stops a later recreation
                                // from reopening a dialog the user has closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                .create();
                break;
            case DialogId.GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the running lookup and forgets
                        // the item. removeDialog discards the dialog so the next lookup starts
                        // from a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DialogId.GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DialogId.SHOW_TRACK_INFO:
                // Each section (artist, album, year, stream stats, description) is shown with its
                // heading and divider only when its text is non-empty. Otherwise all three views
                // are set to GONE, so no empty headings remain.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title is replaced by the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // new description text. trackInfoScrollY is 0 for newly fetched
                                // info and the saved offset after a recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
            case DialogId.GETTING_TRACK_INFO:
                // Preparing the progress dialog starts the lookup that belongs to it. A live
                // stream with a URI that is not new gets an empty result without running any task,
                // a live stream with a new URI gets a PlaybackListener, a packaged asset gets an
                // AssetInfoTask, and anything else gets a RemoteInfoTask. Every result path ends
                // in showTrackInfo.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrack = item;
                            // The callback captures the final item rather than pendingTrack, so
                            // the result is tied to the item that was asked for even if the field
                            // changes meanwhile.
                            PlaybackListener task = new PlaybackListener(new PlaybackListener.PlaylistListener() {
                                public final void onResult(TrackResult result) {
                                    showTrackInfo(item, result);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingTrack = item;
                        PlaybackListener.PlaylistListener onResult = new PlaybackListener.PlaylistListener() {
                            public void onResult(TrackResult trackResult) {
                                showTrackInfo(item, trackResult);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(onResult);
                            trackInfoTask = task;
                            try {
                                String trackUri = item.uri;
                                // The asset path is the playlist folder joined to the track URI.
                                // For example folder music and URI a.mp3 give music/a.mp3, while a
                                // null or empty folder leaves just a.mp3.
                                String albumSubDir = playlist != null ? playlist.folder : null;
                                String assetPath = albumSubDir != null && !"".equals(albumSubDir)
                                        ? albumSubDir + "/" + trackUri : trackUri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the dismissal is posted. This lets showDialog finish first, and
                                // the info dialog then opens with no stream data, showing only the
                                // title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(DialogId.GETTING_TRACK_INFO);
                                            showTrackInfo(item, TrackResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(onResult);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item there is nothing to look up, so the progress dialog is removed
                    // on the next turn of the UI thread.
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(DialogId.GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // This action only shows the no_current_track message and moves nothing.
            case R.id.goto_current_track:
                Toast.makeText(Audioplayer_1584796723_d2451f92b3.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding because the new list replaces the
                // adapter's data and restoreListIndex reads that position back.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1584796723_d2451f92b3");
                result = true;
                break;
            case R.id.share:
                // With a loaded track, the text is the service's now-playing text wrapped in
                // listening_to, skipped when it equals no_track, followed by the URI when the item
                // is remote. Without one, the playlist's current item is formatted by
                // getNowPlayingText. An empty result falls back to listening_to with the app name.
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            // Here result stays false, so after the mode changes the item also goes to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist. Without one, the selection is left
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes to the service as a started-service intent using the
                    // service's own action string, not as a direct method call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }

        if (!result) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service gets the playlist before the play intent is sent, so the index
                    // in the intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra(
                            "com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", playlist != null ?
                                    playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1584796723_d2451f92b3");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                // Toggling shuffle passes a message, so unlike the menu path it shows a toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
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
                break;
            default:
                break;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the item id. -1 marks an item that did not come from a row
        // menu, so the superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Storing pendingTrack and then calling showDialog starts the lookup, because
        // onPrepareDialog for the progress dialog reads that field.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem info = playlist.getItem(position);
                if (info != null) {
                    pendingTrack = info;
                    showDialog(DialogId.GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        boolean played = false;
        switch (groupId) {
            // Groups 1–3 first need WRITE_SETTINGS on Android M and later. Without it, the request
            // is parked and the system settings screen is opened, and the storage check follows in
            // onActivityResult.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(PermissionRequestId.SET_AS_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PermissionRequestId.SET_AS_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(PermissionRequestId.SET_AS_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PermissionRequestId.SET_AS_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(PermissionRequestId.SET_AS_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PermissionRequestId.SET_AS_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                // Shares the formatted text of the chosen row. A missing item or playlist gives an
                // error toast and no share intent.
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(position);
                        if (info != null) {
                            String text = getNowPlayingText(info);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(Audioplayer_1584796723_d2451f92b3.this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // PendingIntents that differ only in extras count as the same. A new
                        // IdGenerator value as the request code keeps each one separate, so an
                        // older download's extras are not reused.
                        int id = IdGenerator.next();
                        Playlist plist = playlist;
                        String title = audioItem.title;
                        Intent cacheIntent = new Intent("com.ixlerel.dev5820.app636799.audio.action.PLAY",
                                null, this, AudioService.class);
                        cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", position);
                        cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_ID", plist.id);
                        }
                        cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1584796723_d2451f92b3_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1584796723_d2451f92b3_PlaylistManager.createLoadIntent(
                                this, "Audioplayer_1584796723_d2451f92b3_playlist.json");
                        cacheIntent.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent serviceIntent = PendingIntent.getService(this, id, cacheIntent, 0);
                        if (serviceIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, serviceIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY_INTENT", serviceIntent);
                                startService(downloadIntent);
                            }
                            played = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Queues the file without autoplay. The cache service is started by intent
                        // when no binding is available.
                        if (audioCacheService == null) {
                            Intent queueIntent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("com.ixlerel.dev5820.app636799.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service. Without one this does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the chosen row and count as a play for analytics.
            case 14:
            case 15:
                playTrack(position);
                played = true;
                break;
            case 16:
                // Pause and stop only act when the row is the current track of the playlist the
                // service holds, and they clear the resume position first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track restarts from 0. Any other row only has its saved resume
                    // position reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        // reload list to update item icons
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete cached file
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev5820.app636799.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev5820.app636799.extra.FROM_URI", cacheItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(cacheItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the download-and-play and play groups log an analytics play event.
        if (played) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audioplayer_1584796723_d2451f92b3");
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionRequestId.SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PermissionRequestId.SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PermissionRequestId.SET_AS_ALARM_SOUND:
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
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1584796723_d2451f92b3");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Audioplayer_1584796723_d2451f92b3_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    public void onPause() {
        super.onPause();
        // Stores the top visible row and the playlist state each time the activity leaves the
        // foreground.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding it, so
        // two writes to the same file do not overlap.
        if (playlistExpandable) {
            if (!(Audioplayer_1584796723_d2451f92b3_PlaylistManager.isSavingOrExpanding(this))) {
                savePlaylist();
            }
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding also happens while a bind is still in progress, and both flags are reset so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // All three receivers are dropped so no broadcast reaches this activity while it is
        // stopped. Nulling them lets onStart register new ones.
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
        showTrackTitle();
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // Dropping the cached views makes updatePlayerUi and setTrackTitle look them up again
        // after a restart. It also ends the progressUpdater loop, which needs seekBar.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        handleRingtonePermission(
                                pendingRequestCode,
                                pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info lookup so its callback does not act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type preference into streamType each time the activity starts.
        streamType = PodcastPreferences.getPlayerType(Audioplayer_1584796723_d2451f92b3.this);
        // BIND_AUTO_CREATE creates the service if it is not running. The bind is skipped when one
        // is already active or in progress.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("com.ixlerel.dev5820.app636799.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with LocalBroadcastManager, so they only get broadcasts
        // sent inside this app's process.
        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev5820.app636799.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlerel.dev5820.app636799.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlerel.dev5820.app636799.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlerel.dev5820.app636799.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlerel.dev5820.app636799.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev5820.app636799.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter listFilter = new IntentFilter("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listFilter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listFilter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listFilter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listFilter.addAction("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3.PlaylistManager.broadcast.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, listFilter);
            }
        }
        // Called before the connection has arrived, so with no service yet the controls show the
        // idle state.
        updatePlayerUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup is running, so a restore starts that
        // lookup again.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /** For the tag callbacks, as the result method does first: the lookup is over. */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** Newly shown track info opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Nothing is left to prepare: onPrepareDialog(2) fills the dialog from the fields. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Clears the lookup state at once so a save during the gap does not store a finished lookup.
     * The dialog work is then posted to the UI-thread handler: remove the progress dialog, fill
     * the fields, reset the scroll to the top, mark the dialog as showing and show it.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DialogId.GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * An actual result (not the shared empty instance) adds the stream's song title under the
     * track title, separated by two line breaks, and builds stream stats lines: online or offline,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are always
     * blank, so the dialog hides those sections. The description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackResult result) {
        String shoutcastText;
        if (result != null && result != TrackResult.empty()) {
            String lineEnding = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineEnding + lineEnding + result.getSongTitle() : item.title;
            // Any non-zero online value counts as online.
            boolean isLive = result.online != 0;
            String status = getString(isLive ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText =
                    status
                            + lineEnding
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + lineEnding
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + lineEnding
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + lineEnding
                            + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Formats a title with its details in parentheses. For example, title T with artist R gives T
     * (R), and adding album A gives T (A, R). A remote item gets a space and its URI appended. An
     * item with no title uses its URI alone. The result is always wrapped in the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Registered in onStart for the ringtone service's set and error actions.
            if (!"com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5820.app636799.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Looks the seek bar up again each call, since onStop clears it. When the service is not on
     * this playlist, the controls reset to the idle state. Otherwise the seek range is set to the
     * track duration, the position and times are shown, and the once-a-second updater is posted
     * while playing.
     */
    void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTrackTitle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is cached
                    // yet or the shown text is empty or no_track. This keeps any other text set
                    // earlier, such as an error message, from being overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 is shown as 0:00 rather than formatted.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L); // 1 sec
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service holds this
                        // playlist. Progress set from code does not go back to the service.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Follows the service's actual playing flag, which overrides the buttons set
                // earlier in this method.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch reacts to one manager result. A load or an expand replaces the shown
            // list, a failed load starts an expand, and an expand error removes the spinner.
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old list before it is replaced. It is true when a service
                // exists and either holds no playlist or holds the same playlist as the activity.
                // For example, a service playing another activity's list gives false, so that list
                // is not replaced.
                boolean newListMatchesServiceList = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audioplayer_1584796723_d2451f92b3_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    // The loaded list takes the current shuffle and repeat modes, so the stored
                    // choice wins over whatever was saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Writes the loaded list back through the manager at once. This stores it with
                    // the modes just applied.
                    savePlaylist();
                    if (newListMatchesServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or too-old load falls back to expanding the list from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean newListMatchesServiceList = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audioplayer_1584796723_d2451f92b3_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike the load branch there is no save here, since the expand request
                    // already asked the manager to save after expanding.
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (newListMatchesServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.ixlerel.dev5820.app636799.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status travels as an enum name. A name that matches no constant makes
                    // valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // list's playback does not change these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.ixlerel.dev5820.app636799.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.STATE");
                    intent.getIntExtra("com.ixlerel.dev5820.app636799.extra.PLAYER_TYPE", 0);
                    // The state travels as an enum name. A missing extra makes valueOf throw.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button and the new title at once, with the
                        // position reset to 0:00, before the track actually plays.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            showTrackTitle();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            showTrackTitle();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            break;
                        // Stopped resets the position and blanks the title, unless the title
                        // already reads no_track.
                        case Stopped:
                            resetPosition();
                            updatePlayPauseButtons(false);
                            showTrackTitle();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so the row icons follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixlerel.dev5820.app636799.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.ixlerel.dev5820.app636799.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                } else if ("com.ixlerel.dev5820.app636799.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ixlerel.dev5820.app636799.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A new text that arrives while the service is
                    // stopped and a real title is shown is blanked instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.ixlerel.dev5820.app636799.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.ixlerel.dev5820.app636799.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.ixlerel.dev5820.app636799.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    final class CacheUpdateTask extends AsyncTask {
        Audioplayer_1584796723_d2451f92b3 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean reloadList = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean skipCurrent;
                final boolean keepCached = CachePolicy.isCacheEnabled();
                final boolean downloadPlaylistItems = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    final boolean servicePlaylistMatches = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another list, the current item is the empty item.
                    // Every use of the match result below is also guarded by
                    // servicePlaylistMatches.
                    final AudioItem currentItem = servicePlaylistMatches ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            skipCurrent = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheInfo = owner.audioCacheService.getItem(uri);
                                // A record marked downloaded loses the mark if caching is off or
                                // its file is gone. A record in DOWNLOADED state without the mark
                                // gets the mark when the file is kept and present, and otherwise
                                // goes back to NONE.
                                if (cacheInfo.downloaded) {
                                    if (!(keepCached && owner.isCachedFileAvailable(cacheInfo.fileName))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        reloadList = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.isCachedFileAvailable(cacheInfo.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    reloadList = true;
                                }
                                CacheItem.CacheState state = cacheInfo.state;
                                // Queued rows start downloading when auto-download is on, limited
                                // to remote files that are not live streams. A row still shown as
                                // playing or streaming goes to STOPPED unless it is the service's
                                // current track on this list.
                                if (downloadPlaylistItems && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylistMatches || !skipCurrent)) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    reloadList = true;
                                }
                            }
                            // The service's current track on this list takes its state from the
                            // player: STREAMING or PLAYING while it plays, PAUSED while paused.
                            if (servicePlaylistMatches && skipCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    reloadList = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    reloadList = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service only the file checks run, since there is no current
                    // track to mark.
                    final int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheInfo = owner.audioCacheService.getItem(uri);
                                if (cacheInfo.downloaded) {
                                    if (!(keepCached && owner.isCachedFileAvailable(cacheInfo.fileName))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        reloadList = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.isCachedFileAvailable(cacheInfo.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    reloadList = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return reloadList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean reloadList = (Boolean) result;
            // A cancelled task makes no UI changes, even if it finished its loop.
            if (!isCancelled() && reloadList && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist if it is not older than maxAgeMillis.
        // The outcome is handled by PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1584796723_d2451f92b3_PlaylistManager.class);
        loadIntent.putExtra(
                "com.ixlerel.dev5820.app636799" + ".PlaylistManager.extra.FILENAME",
                "Audioplayer_1584796723_d2451f92b3_playlist.json");
        loadIntent.putExtra(
                "com.ixlerel.dev5820.app636799" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // Gives the manager an empty playlist carrying this list's name, id and current modes,
        // then asks it to fill that list from the four resource arrays and save it to the JSON
        // file. The spinner is shown until an expand or error broadcast hides it.
        Intent expandIntent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1584796723_d2451f92b3_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1584796723_d2451f92b3/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audioplayer_1584796723_d2451f92b3_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "com.ixlerel.dev5820.app636799" + ".PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1584796723_d2451f92b3_track_files);
        expandIntent.putExtra(
                "com.ixlerel.dev5820.app636799" + ".PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1584796723_d2451f92b3_track_titles);
        expandIntent.putExtra(
                "com.ixlerel.dev5820.app636799" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1584796723_d2451f92b3_track_descriptions);
        expandIntent.putExtra(
                "com.ixlerel.dev5820.app636799" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1584796723_d2451f92b3_track_types);
        expandIntent.putExtra(
                "com.ixlerel.dev5820.app636799" + ".PlaylistManager.extra.FILENAME",
                "Audioplayer_1584796723_d2451f92b3_playlist.json");
        expandIntent.putExtra(
                "com.ixlerel.dev5820.app636799" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The list goes to the manager through setCurrentPlaylist before the SAVE intent is sent, and
     * the intent names only the file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1584796723_d2451f92b3_PlaylistManager.class);
        saveIntent.putExtra(
                "com.ixlerel.dev5820.app636799" + ".PlaylistManager.extra.FILENAME",
                "Audioplayer_1584796723_d2451f92b3_playlist.json");
        Audioplayer_1584796723_d2451f92b3_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands this activity's playlist to the audio service, keeping the service's current track selected.
    private void syncPlaylist(Playlist newList) {
        // If the service's list is not equal to this activity's list and is not the same playlist,
        // nothing changes and the service keeps its own list. Otherwise the new list's index is
        // set to the track the service is on. The service's index is used while it still points at
        // the current item, and otherwise the item is found in the new list by equality, then by
        // URI. For example, a track that moved from row 3 to row 5 gives index 5.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that could not be found leaves the new list's own current index
                    // unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copies the player state into the list so saveListIndex stores what the service
                // is doing.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.resumePosition = 0;
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // True only with a bound cache service, a non-empty file name, and a file that exists at
        // the path the service resolves for that name.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isNewBadHtml(String uri) {
        // A null URI counts as not new, and an unchanged lastBadHtml makes the same URI not new
        // either.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void playTrack(int index) {
        // The index is set on the playlist even when nothing plays, so the selection moves anyway.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Plays only when the adapter has an item at that index and a service is present, which
        // rules out indices outside the list.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev5820.app636799.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes the next setTrackTitle look the view up again.
            titleView = null;
            // Without a bound service the play intent is also used to bind. The UI then updates in
            // onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view cannot be found, so it is still saved and
        // restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing a track from this playlist, and play otherwise.
        // Exactly one of the two buttons is visible whenever both exist.
        boolean showPause = playing && isPlayingThisPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void showTrackTitle() {
        // Does nothing until currentTimeView has been looked up once by setCurrentTimeText.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showRefreshAction() {
        // Puts a progress view in place of the refresh icon. Without a menu item the request is
        // kept in progressStartPending, and onCreateOptionsMenu applies it later.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressStartPending = pending;
    }

    private void hideRefreshAction() {
        // Restores the refresh icon and clears any deferred spinner request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    /**
     * Sequential mode gets the active tint and shuffle gets the normal tint, so the colour shows
     * whether shuffle is on. SHUFFLE keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    //noinspection deprecation
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    //noinspection deprecation
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String shuffleMessage) {
        // Shuffling reorders the activity's list. The service's list is shuffled on its own only
        // when it is a different object (by equals), so a shared list is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !(serviceList.equals(playlist)) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        // The enum name is stored under PLAYLIST_MODE. commit writes synchronously, so
        // getShuffleMode sees the new value right away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // Menu changes pass null and stay silent. Button changes pass a message for a toast.
        if (shuffleMessage != null && shuffleMessage.length() > 0) {
            showToast(shuffleMessage);
        }
    }

    /**
     * OFF uses the plain icon with the active tint, ONE_TRACK the single-track icon with the
     * normal tint, and ALL_TRACKS the plain icon, which ends up with the normal tint because the
     * second filter replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView loopView = (ImageView) findViewById(R.id.indicator_repeat);
        if (loopView != null) {
            switch (mode) {
                case OFF:
                    //noinspection deprecation
                    loopView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    //noinspection deprecation
                    loopView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    loopView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    //noinspection deprecation
                    loopView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    loopView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    //noinspection deprecation
                    loopView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String repeatMessage) {
        // The mode goes to the service and to the list separately, since the two may hold
        // different Playlist objects.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (repeatMessage != null && repeatMessage.length() > 0) {
            showToast(repeatMessage);
        }
    }

    private SharedPreferences getPrefs() {
        // One preferences file for the activity, holding the shuffle and repeat modes.
        return getSharedPreferences("com.ixlerel.dev5820.app636799" + ".AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored. Because a default name is given, the
            // result is null only if getPrefs returns null. A stored name with no matching
            // constant makes valueOf throw.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The stored preference comes first. Only without it does the mode come from the playlist,
     * then from the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    private void refreshList() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, so the
        // RecyclerView keeps one adapter. The saved scroll position is restored each time.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, Audioplayer_1584796723_d2451f92b3.this, playlist, R.layout.audio_list_row_audioplayer_1584796723_d2451f92b3));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean newServiceListMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending autoplay starts only if the service is stopped, or paused on a
                // different list. A paused session of this same list is not restarted. The index
                // is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !newServiceListMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay index, track 0 starts only when firstPlayPending is set.
                // Returning early leaves the flag untouched.
                if (!firstPlayPending) {
                    return;
                }
                boolean newServiceListMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !newServiceListMatches)) {
                    playTrack(0);
                }
            }
            firstPlayPending = false;
        }
    }

    private void restoreListIndex() {
        // getPreferences uses a file private to this activity class, separate from getPrefs. The
        // index defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // The first fully visible row is saved. -1, when no row is fully visible, is stored as
            // 0. The player state name and current index are saved alongside it.
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == -1) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick mode changes replace its text rather than queue
            // several messages.
            if (toast == null) {
                toast = Toast.makeText(Audioplayer_1584796723_d2451f92b3.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        // Ringtone files need mounted external storage, so setRingtoneForTrack checks this first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneCapable() {
        // A device with no TelephonyManager counts as phone-capable. Otherwise any phone type
        // except PHONE_TYPE_NONE does.
        boolean result = false;
        TelephonyManager telmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telmgr == null) {
            result = true;
        } else {
            int phoneType = telmgr.getPhoneType();
            result = TelephonyManager.PHONE_TYPE_NONE != phoneType;
        }
        return result;
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from the permission codes 1–3.
     */
    static private final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M, writing system settings needed no runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Used both as runtime permission request codes and as the pendingRequestCode values. They
     * match context-menu groups 1–3.
     */
    private final class PermissionRequestId {
        final static int SET_AS_RINGTONE = 1;
        final static int SET_AS_NOTIFICATION_SOUND = 2;
        final static int SET_AS_ALARM_SOUND = 3;
    }

    /**
     * Parks the request, then asks the user to confirm. OK opens the system screen for this
     * package, and its result comes back to onActivityResult. Cancel, the negative button or
     * dismissal drop the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent changeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                changeIntent.setData(Uri.parse("package:com.ixlerel.dev5820.app636799"));
                                startActivityForResult(changeIntent, WRITE_SETTINGS_REQUEST_CODE);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            } break;
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private final class DialogId {
        /**
         * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
         */
        final static int SHOW_TRACK_INFO = 2, GETTING_TRACK_INFO = 3;
    }

    private void handleRingtonePermission(int requestCode, int trackIndex) {
        // With storage permission already granted, the ringtone action runs at once and the
        // pending pair is cleared. Otherwise the pair stays parked. A rationale dialog comes first
        // when Android recommends one, and the permission result then arrives in
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PermissionRequestId.SET_AS_RINGTONE: setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case PermissionRequestId.SET_AS_NOTIFICATION_SOUND: setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case PermissionRequestId.SET_AS_ALARM_SOUND: setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The parked code is used as the request code, so the result
                                    // handler knows which ringtone type to set.
                                    ActivityCompat.requestPermissions(
                                            Audioplayer_1584796723_d2451f92b3.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
            );
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
        }
    }

    private void setRingtoneForTrack(int selectedIndex, int ringtoneType) {
        // The checks run in order: external storage, playlist, a valid index, a file that is not a
        // live stream, and, for the ringtone type only, a phone-capable device. Each failure shows
        // its own toast. Only a track that passes every check is sent to SetRingtoneService with
        // its item, folder and type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem info = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
                if (info != null) {
                    if (info.type.isLiveStream()) {
                        Toast.makeText(Audioplayer_1584796723_d2451f92b3.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = isPhoneCapable();
                        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audioplayer_1584796723_d2451f92b3.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent ringtoneIntent = new Intent(Audioplayer_1584796723_d2451f92b3.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_ITEM", info);
                            ringtoneIntent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.ixlerel.dev5820.app636799.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audioplayer_1584796723_d2451f92b3.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Audioplayer_1584796723_d2451f92b3.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audioplayer_1584796723_d2451f92b3.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are handled. Any other value throws
        // IllegalArgumentException.
        int messageId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

}
