/*
 * Drives AudioService directly: the instance behind its binder plays a three-track list of fake
 * media through Robolectric's MediaPlayer, with durations of 1, 2 and 3 seconds. Every local
 * broadcast it sends is recorded, and sent() turns them into short "ACTION:value" strings, so each
 * test can check the order of state, track, text and error reports. Commands reach the service as
 * intents through onStartCommand, and the main looper is advanced by hand to let playback time
 * pass. The last tests cover end of track under repeat and shuffle, failing sources, and a play
 * request for a list the service does not yet hold.
 */
package com.ixlerel.dev5820.app636799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven as the screens drive it: bound through ServiceBinder, told by intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String X = "com.ixlerel.dev5820.app636799.";
    /**
     * Never fetched: Robolectric's MediaPlayer plays these URIs from the media info registered in
     * setUp.
     */
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";
    private static final String LIVE = "http://127.0.0.1/live";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // The durations make the timing tests simple: one second, two seconds and three seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(3000, 0));

        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(X + "broadcast." + b);
        }
        // Registered with the default category as well as the five actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent bind = new Intent(X + "audio.action.START", null, app, AudioService.class)
                .putExtra(X + "extra.PLAYER_TYPE", 0);
        // The service is used through the reference its binder holds, the same way a bound screen
        // reaches it.
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
        list = playlist("list/1");
        service.setPlaylist(list);
        // Zero resume position and no continued playback keep the starting state the same in every
        // test.
        service.resumePosition = 0;
        service.setContinuePlayback(false);
    }

    private static Playlist playlist(String id) {
        // The third track has an empty title, which makes the now-playing text fall back to its
        // URI.
        Playlist p = new Playlist.PlaylistBuilder(id, "name").addTracks(
                new String[]{ONE, TWO, LIVE},
                new String[]{"One", "Two", ""},
                new String[]{"", "", ""},
                new String[]{"remote", "remote", "stream"}).build();
        return p;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends the action bare, for commands such as pause and stop that name no
        // track.
        if (trackIndex >= 0) {
            intent.putExtra(X + "extra.TRACK_INDEX", trackIndex).putExtra(X + "extra.PLAYER_TYPE", 0);
        }
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs the work the command posted without letting playback time pass.
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> sent() {
        List<String> names = new ArrayList<String>();
        for (Intent b : broadcasts) {
            // The action minus its prefix, plus the first extra found, checked in this order; for
            // example a STATE_CHANGED with state "Playing" becomes "STATE_CHANGED:Playing".
            String name = b.getAction().substring((X + "broadcast.").length());
            if (b.hasExtra(X + "extra.STATE")) {
                name += ":" + b.getStringExtra(X + "extra.STATE");
            } else if (b.hasExtra(X + "extra.NOW_PLAYING_TEXT")) {
                name += ":" + b.getStringExtra(X + "extra.NOW_PLAYING_TEXT");
            } else if (b.hasExtra(X + "extra.SEEK_POSITION")) {
                name += ":" + b.getIntExtra(X + "extra.SEEK_POSITION", -1);
            } else if (b.hasExtra(X + "extra.ERROR_MESSAGE")) {
                name += ":" + b.getStringExtra(X + "extra.ERROR_MESSAGE");
            }
            names.add(name);
        }
        // Cleared so each call returns only what was sent since the one before.
        broadcasts.clear();
        return names;
    }

    @Test
    public void playsATrackOfTheListItHolds() {
        send(service.getPlayAction(), 0);
        // A first play prepares, announces the track and its text, and only then reports Playing.
        assertEquals(List.of("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:One",
                "STATE_CHANGED:Playing"), sent());
        assertSame(list, service.getPlaylist());
        assertSame(list.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertTrue(service.isTrackLoaded());
        // ONE is an http URI, so the service counts it as streaming.
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void pauseThenPlayResumesWhereItStopped() {
        send(service.getPlayAction(), 1);
        // Pausing after 500 ms must hold the position there through the next 800 ms.
        idle(500);
        send(service.getPauseAction(), -1);
        idle(800);
        assertTrue(service.isPaused());
        assertEquals(500, service.getCurrentPosition());
        // Drops the broadcasts so far so the assertion below sees only the resume.
        sent();
        send(service.getPlayAction(), 1);
        // The track stays loaded while paused, so resuming sends no Preparing or track change.
        assertEquals(List.of("STATE_CHANGED:Playing"), sent());
        idle(300);
        // 500 ms from before the pause plus 300 ms since the resume.
        assertEquals(800, service.getCurrentPosition());
    }

    @Test
    public void stopReleasesTheTrack() {
        send(service.getPlayAction(), 1);
        sent();
        send(service.getStopAction(), -1);
        assertEquals(List.of("STATE_CHANGED:Stopped"), sent());
        assertTrue(service.isStopped());
        // -1 is the service's value for both position and duration once no track is loaded.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertEquals("No track", service.getNowPlayingText());
    }

    @Test
    public void nextPlaysTheFollowingTrack() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(2000, service.getDuration());
    }

    @Test
    public void previousPlaysTheTrackBefore() {
        send(service.getPlayAction(), 2);
        send(service.getPreviousAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Track 1 has the title "Two", so the text shows it rather than a URI.
        assertEquals("Two", service.getNowPlayingText());
    }

    @Test
    public void seekMovesInTheTrackAndTellsThePosition() {
        send(service.getPlayAction(), 1);
        sent();
        service.seekTo(1500);
        // The position broadcast is posted, so it is only seen after the looper runs.
        idle(0);
        assertEquals(List.of("POSITION_CHANGED:1500"), sent());
        assertEquals(1500, service.getCurrentPosition());
    }

    @Test
    public void nowPlayingTextIsTheTitleOrElseTheUri() {
        assertEquals("No track", service.getNowPlayingText());
        send(service.getPlayAction(), 2);
        // The empty title of track 2 makes the text its URI.
        assertTrue(sent().contains("NOW_PLAYING_TEXT_CHANGED:" + LIVE));
        assertEquals(LIVE, service.getNowPlayingText());
    }

    /** An asset is played from the list's folder through its AssetFileDescriptor. */
    @Test
    public void playsAnAssetFromTheListsFolder() throws IOException {
        // Maps the asset's descriptor to "asset@<offset>", so the descriptor the service opens
        // matches the 500 ms info registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("playback/silence.wav")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength()), new MediaInfo(500, 0));
        }
        Playlist assets = new Playlist.PlaylistBuilder("assets", "name").addTracks(new String[]{"silence.wav"},
                new String[]{"Silence"}, new String[]{""}, new String[]{"asset"}).build();
        // The service is expected to open "playback/silence.wav" by joining the folder and the
        // track's name.
        assets.folder = "playback";
        service.setPlaylist(assets);
        send(service.getPlayAction(), 0);
        // Reset once playback has started, so the transform does not reach other tests.
        DataSource.reset();
        assertTrue(service.isPlaying());
        // An asset is played from a descriptor, so it does not count as streaming.
        assertFalse(service.isStreaming());
        assertEquals(500, service.getDuration());
        assertEquals("Silence", service.getNowPlayingText());
    }

    /** At the end of a track the service moves on as the list's repeat and shuffle modes say. */
    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        // repeat off: on to the next track, and a stop after the last one
        send(service.getPlayAction(), 0);
        // Track 0 lasts 1000 ms, so after that the service has moved on to track 1.
        idle(1000);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPlayAction(), 2);
        // Track 2 is the last and lasts 3000 ms; with repeat off the service stops and keeps the
        // index at 2.
        idle(3000);
        assertTrue(service.isStopped());
        assertEquals(2, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // After track 1's 2000 ms the same track starts again from 0.
        idle(2000);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS the end of the last track wraps round to track 0.
        idle(3000);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // shuffle: the screen sets the mode and shuffles the list; the service follows its order
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // The service reads the shuffle mode from the list it holds.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Copied so the assertions compare against the order at the start of play.
        int[] order = list.order.clone();
        send(service.getPlayAction(), order[0]);
        // Each wait is the current track's duration, so the service moves along order[0],
        // order[1], order[2], then stops with repeat off.
        idle(service.getDuration());
        assertEquals(order[1], list.getCurrentIndex());
        idle(service.getDuration());
        assertEquals(order[2], list.getCurrentIndex());
        idle(service.getDuration());
        assertTrue(service.isStopped());
    }

    /** A track that cannot be opened or fails while playing stops the player and is reported. */
    @Test
    public void playErrorsAreReported() {
        // Opening TWO now fails as a 404 would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TWO), new IOException("404"));
        send(service.getPlayAction(), 1);
        // The failure comes after the track is announced: Stopped and then an error naming the
        // track.
        assertEquals(List.of("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Two",
                "STATE_CHANGED:Stopped", "ERROR:Unable to play Two"), sent());

        // an asset is looked for under the list's folder
        Playlist assets = new Playlist.PlaylistBuilder("assets", "name").addTracks(new String[]{"silence.wav"},
                new String[]{"Silence"}, new String[]{""}, new String[]{"asset"}).build();
        // No asset folder of that name exists, so opening the asset fails.
        assets.folder = "missing";
        service.setPlaylist(assets);
        send(service.getPlayAction(), 0);
        assertTrue(sent().contains("ERROR:Unable to play Silence"));
        assertTrue(service.isStopped());
        // Restores the three-track list for the next step.
        service.setPlaylist(list);

        MediaInfo failing = new MediaInfo(3000, 0);
        // Schedules a playback error one second into the track.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        // Registered again for LIVE so this play uses the failing info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), failing);
        send(service.getPlayAction(), 2);
        // Drops the start-up broadcasts so only the mid-play failure is checked.
        sent();
        idle(1000);
        // The mid-play error is reported like an open failure, with the track's URI since it has
        // no title.
        assertEquals(List.of("STATE_CHANGED:Stopped", "ERROR:Unable to play " + LIVE), sent());
    }

    /** The cache service's download-then-play intent names the list and track to play. */
    @Test
    public void downloadThenPlayPlaysTheNamedTrack() {
        // The manager's load intent, wrapped below in a PendingIntent that the service may send.
        Intent load = new Intent(X + "Audioplayer_1584797066_0f552ca99c.PlaylistManager.action.LOAD")
                .setClassName(app, X + "Audioplayer_1584797066_0f552ca99c_PlaylistManager");
        // Names the list, the track index, the manager's broadcast prefix and how to load the
        // list.
        Intent autoplay = new Intent(X + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 1)
                .putExtra(X + "extra.PLAYER_TYPE", 0)
                .putExtra(X + "extra.PLAYLIST_ID", "list/2")
                .putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", X + "Audioplayer_1584797066_0f552ca99c.PlaylistManager.")
                .putExtra(X + "extra.TITLE", "Two")
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        // the held list: its track plays at once
        service.onStartCommand(new Intent(autoplay).putExtra(X + "extra.PLAYLIST_ID", "list/1"), 0, 1);
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(1, list.getCurrentIndex());
        send(service.getStopAction(), -1);

        // another list: its manager is asked to load it, and its track plays once it is loaded
        service.onStartCommand(autoplay, 0, 2);
        idle(0);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        Playlist loaded = playlist("list/2");
        // Hands the list over as the manager would; the broadcast below then tells the service it
        // is ready.
        AudioService.onPlaylistLoaded(loaded);
        // Built from the manager prefix given in autoplay, so the service can match it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                X + "Audioplayer_1584797066_0f552ca99c.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle(0);
        assertSame(loaded, service.getPlaylist());
        // Index 1 from autoplay is applied to the loaded list, and that track plays.
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
