/*
 * Tests the Playlist model directly, without a manager service. It covers building tracks from one
 * screen's resource arrays, the JSON round trip through PlaylistLoader, stopping a cancelled
 * loader or builder, and moving the current index under each repeat and shuffle mode. It also
 * checks handing a freshly loaded list to AudioService and parcelling an AudioItem. Builders use
 * id "owner" and name "key", so round-trip checks compare known values.
 */
package com.ixlerel.dev5820.app636799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules the playlist managers' jobs rest on: building, files, cancelling, track order. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Only this screen's resource arrays are used; every builder here reads them through array().
     */
    private static final String SCREEN = "Audioplayer_1584796723_d2451f92b3";

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist.PlaylistBuilder screenBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "owner";
        builder.name = "key";
        return builder.withResources(context, array("files"), array("titles"), array("descriptions"),
                array("types"));
    }

    private int array(String kind) {
        // getIdentifier returns 0 when no array has this name.
        return context.getResources().getIdentifier(SCREEN + "_track_" + kind, "array",
                context.getPackageName());
    }

    @Test
    public void builderMakesTracksOfEachTypeFromResourceArrays() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // The one file in the Music folder becomes the fourth track, titled "song" from its name
        // without the extension.
        new File(music, "song.mp3").createNewFile();

        assertTrue(Playlist.isExpandable(context, array("types"), array("files")));
        Playlist p = screenBuilder().build();

        assertEquals(4, p.size());
        assertTrue(p.getItem(0).isAsset());
        assertEquals("tone.wav", p.getUri(0));
        assertTrue(p.getItem(1).isRemote());
        assertFalse(p.getItem(1).type.isLiveStream());
        assertTrue(p.getItem(2).type.isLiveStream());
        assertEquals("song", p.getItem(3).title);
        assertEquals("Tracks in the Music folder", p.getItem(3).description);
        assertFalse(p.getItem(3).isAsset() || p.getItem(3).isRemote());
        // A new list has no current track: the index is -1 and the current item is null until next
        // or setCurrentIndex sets one.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
    }

    @Test
    public void loaderWritesAndReadsBackJson() throws Exception {
        Playlist.PlaylistBuilder builder = screenBuilder();
        builder.author = "Band";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.build();
        // The year is set on the built item rather than on the builder, so the round trip also
        // covers per-item fields.
        saved.getItem(0).year = "1999";
        // The list is shuffled before saving and must still equal its reloaded copy.
        saved.shuffle();
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        // The loader exposes the time the file was written as timestamp, so it cannot be earlier
        // than before.
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.getPlaylist(context);
        assertEquals(saved, loaded);
        assertEquals("key", loaded.name);
        assertEquals("Band", loaded.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("1999", loaded.getItem(0).year);
        assertEquals(saved.getItem(2).type, loaded.getItem(2).type);

        // a file that holds no playlist fails the loader without an exception
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(context, "bad.json");
        assertTrue(bad.isFailed());
    }

    @Test
    public void cancelledLoaderAndBuilderStop() throws Exception {
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(screenBuilder().build());
        // The state is forced to CANCELLED before save, so no file may be created and isCancelled
        // must report true.
        saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        saver.save(context, "cancelled.json");
        assertFalse(context.getFileStreamPath("cancelled.json").exists());
        assertTrue(saver.isCancelled());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "key");
        builder.cancel();
        // After cancel, build returns null even with a track added.
        assertNull(builder.addTracks(new String[]{"a"}, new String[]{"A"}, new String[]{""},
                new String[]{"asset"}).build());
        assertTrue(builder.isCancelled());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = new Playlist.PlaylistBuilder("owner", "key").addTracks(
                new String[]{"a", "b", "c", "d"}, new String[]{"A", "B", "C", "D"},
                new String[]{"", "", "", ""}, new String[]{"asset", "asset", "asset", "asset"}).build();

        // From index -1, a manual next moves to 0; previous at 0 stays at 0 yet still returns
        // true.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(3);
        // With repeat off, a completed last track does not advance: next returns false and the
        // index stays 3.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all wraps around: next goes 3 -> 0, and previous goes from 0 back to 3.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(3, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat one keeps index 3 when a track completes, but a manual next from 1 still moves on
        // to 2.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, p.getCurrentIndex());
        p.setCurrentIndex(1);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        // shuffled, the current track comes first and every track is played once
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        p.shuffle();
        List<Integer> played = new ArrayList<Integer>();
        played.add(p.getCurrentIndex());
        // The loop ends once next returns false, after each of the four tracks has been current
        // exactly once.
        while (p.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(1, (int) played.get(0));
        assertEquals(4, new HashSet<Integer>(played).size());
        assertEquals(4, played.size());
        p.previous();
        // In shuffle mode, previous steps back along the shuffled order, from the last played
        // entry to played.get(2).
        assertEquals(played.get(2), (Integer) p.getCurrentIndex());
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(1);
        // Back in SEQUENTIAL mode, plain index order returns: 1 -> 2.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void freshLoadReplacesTheServicesListOfTheSameId() throws Exception {
        Playlist playing = screenBuilder().build();
        playing.setCurrentIndex(2);
        new Playlist.PlaylistLoader(playing).save(context, "list.json");
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        // The running service is given, by hand, the list being played at index 2.
        service.get().playlist = playing;

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist loaded = loader.getPlaylist(context);
        // The static onPlaylistLoaded gets a list with the same id. Afterwards the running service
        // must hold that new object at index 2.
        AudioService.onPlaylistLoaded(loaded);

        assertSame(loaded, service.get().playlist);
        assertEquals(2, loaded.getCurrentIndex());
        service.destroy();
    }

    @Test
    public void itemSurvivesParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/s", "S", "live", AudioItem.Type.LIVE_STREAM);
        item.artist = "Band";
        Parcel parcel = Parcel.obtain();
        // writeParcelable stores the class name with the item, so after rewinding with
        // setDataPosition(0), readParcelable recreates it using the given class loader.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameTrack(item));
        assertEquals("Band", copy.artist);
        // An empty item is not the same track as a real one.
        assertFalse(AudioItem.areSame(AudioItem.empty(), item));
    }
}
