package com.ixlerel.dev5820.app636799;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a Playlist through MediaPlayer: a started service that keeps playing after the screen
 * unbinds, and a bound one whose screen hands it the list and reads its state. It reports what
 * it does through LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state; its names go out as the STATE extra and must not change. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev5820.app636799.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // the running service, for the playlist managers' static hooks
    private static AudioService runningService;

    // the list being played
    Playlist playlist;

    /** Where, in ms, the next track started begins; the screens set it to 0 before a request. */
    int resumePosition;

    // a PLAY of the track already playing lets it continue instead of starting it again
    private boolean continuePlayback;

    private MediaPlayer player;
    // the track the player holds, null when stopped
    private AudioItem loadedItem;
    private PlayerState state = PlayerState.Stopped;

    // a download-then-play request waiting for its playlist to be loaded
    private volatile String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver playlistLoadedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        releasePlayer();
        if (playlistLoadedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
        }
        super.onDestroy();
    }

    /** Binding ignores the intent's action: the START and the PLAY intent both bind. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The download-then-play request names a playlist this service does not hold: the playlist
     * manager loads it (onPlaylistLoaded hands it over), then its LOADED broadcast starts the track.
     */
    private void loadAndPlay(String playlistId, int index, String managerPrefix, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(AudioService.this).unregisterReceiver(this);
                playlistLoadedReceiver = null;
                String id = pendingPlaylistId;
                pendingPlaylistId = null;
                if (playlist != null && id.equals(playlist.id)) {
                    play(pendingTrackIndex);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            reportError(e.toString());
        }
    }

    /**
     * Plays the track at the index; an index outside the list plays the first track in play
     * order. The paused track is resumed, and the playing one continues when continuePlayback is
     * set; any other track starts at resumePosition.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (player != null && AudioItem.areSame(item, loadedItem)
                && (state == PlayerState.Paused || state == PlayerState.Playing && continuePlayback)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        loadedItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (loadedItem.isAsset()) {
                String path = TextUtils.isEmpty(playlist.folder) ? loadedItem.uri : playlist.folder + "/" + loadedItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(loadedItem.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** Moves on as the repeat and shuffle modes say, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    // stops, then reports the track that could not be played
    private void fail() {
        String text = getNowPlayingText();
        stop();
        reportError(getString(R.string.unable_to_play, text));
    }

    private void reportError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (state != PlayerState.Stopped) {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        loadedItem = null;
    }

    private void setState(PlayerState newState) {
        state = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Takes the screen's list itself, not a copy, so both share the current index and modes. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** @return the list being played, or null */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** @return the list's current track, or null */
    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    /** @return the loaded track's length in ms, -1 when unknown */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** @return the position in the loaded track in ms, -1 when there is none */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** Moves in the loaded track and tells the screens the new position. */
    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is prepared, playing or paused: its duration and title are known. */
    public boolean isTrackLoaded() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** The loaded track comes from the network rather than an asset or a local file. */
    public boolean isStreaming() {
        return loadedItem != null && loadedItem.isRemote();
    }

    /** @return the loaded track's title (its uri when it has none), or the no-track text */
    public String getNowPlayingText() {
        if (loadedItem == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(loadedItem.title) ? loadedItem.uri : loadedItem.title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * A playlist manager loaded this list from its file. When the service holds the list of the
     * same id, it takes the loaded one, staying on the same track.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = runningService;
        if (service != null && loaded != null && loaded.isSamePlaylist(service.playlist)) {
            int index = loaded.indexOf(service.playlist.getCurrentItem());
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            service.playlist = loaded;
        } else if (service != null && loaded != null && loaded.id != null
                && loaded.id.equals(service.pendingPlaylistId)) {
            // the list a download-then-play request waits for
            service.playlist = loaded;
        }
    }

    /**
     * A playlist manager expanded a list into this one (which reaches the service from the
     * screen). When the service holds the list of the same id, it takes its repeat and shuffle
     * modes.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = runningService;
        if (service != null && expanded != null && expanded.isSamePlaylist(service.playlist)) {
            service.playlist.repeatMode = expanded.repeatMode;
            service.playlist.shuffleMode = expanded.shuffleMode;
        }
    }
}
