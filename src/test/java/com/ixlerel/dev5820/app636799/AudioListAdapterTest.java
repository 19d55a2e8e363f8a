/*
 * Tests two pieces of the audio screens under Robolectric: the track list adapter and the blinking
 * controller. The first test uses a bare activity that logs row taps and long presses into the
 * shared calls list. It then checks the rows' text, the highlighted current row and the order of
 * those callbacks. The second test counts the blinker's ticks on the main looper as it is started
 * and stopped, including a stop made from inside a tick.
 */
package com.ixlerel.dev5820.app636799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    /**
     * Static so the nested activity, which Robolectric builds through its class, can reach it;
     * each test that reads it clears it first.
     */
    static final List<String> calls = new ArrayList<String>();

    /**
     * Stands in for a real audio screen: it serves as both row listeners and records each callback
     * as "click N" or "menu N".
     */
    public static class Screen extends Activity implements AudioListAdapter.ItemClickListener,
            AudioListAdapter.ItemContextMenuListener {
        @Override
        public void onItemClick(int position) {
            calls.add("click " + position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            calls.add("menu " + position);
            // Uses the row's position as the item id, so a chosen menu item would tell which row
            // it came from.
            menu.add(1, position, 0, "Set as ringtone");
        }
    }

    /** A screen's list: rows from its row layout, taps and long presses reported by position. */
    @Test
    public void rowsShowTheTracksAndReportTapsAndLongPresses() {
        // The list is static and survives between tests, so stale entries would break the final
        // assertEquals.
        calls.clear();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Playlist list = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{"a.mp3", "b.mp3"},
                new String[]{"A", "B"}, new String[]{"first", "second"}, new String[]{"asset", "asset"}).build();
        // Index 1 makes "B" the current track, which the adapter is expected to show as the
        // activated row.
        list.setCurrentIndex(1);
        RecyclerView recycler = new RecyclerView(screen);
        recycler.setLayoutManager(new LinearLayoutManager(screen));
        // The screen fills the three leading places, and android.R.layout.simple_list_item_2 is
        // the row layout whose text1 and text2 views are read below.
        recycler.setAdapter(new AudioListAdapter(screen, screen, screen, null, android.R.layout.simple_list_item_2));
        screen.setContentView(recycler);
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        // Before any playlist is set there is nothing to return, so getItem gives null rather than
        // throwing.
        assertNull(adapter.getItem(0));

        adapter.setPlaylist(list);
        // Lets the RecyclerView run its layout pass, which it posts to the main looper; without it
        // the child count would still be 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, recycler.getChildCount());
        View second = recycler.getChildAt(1);
        assertEquals("B", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("second", ((TextView) second.findViewById(android.R.id.text2)).getText().toString());
        assertTrue(second.isActivated());
        assertFalse(recycler.getChildAt(0).isActivated());
        assertEquals("b.mp3", adapter.getItem(1).uri);
        // One past the last index also gives null instead of throwing.
        assertNull(adapter.getItem(2));

        second.performClick();
        recycler.getChildAt(0).performLongClick();
        // The tap on row 1 is reported before the long press on row 0, matching the order they
        // were performed.
        assertEquals(List.of("click 1", "menu 0"), calls);
    }

    /**
     * The paused title blinks: one tick each half second, however often start is called, until
     * stopped, also from its own tick.
     */
    @Test
    public void blinkTicksUntilStopped() {
        // One-element arrays let the anonymous Runnable change the count and reach its own
        // controller, which only exist once it is built.
        final int[] ticks = {0};
        final BlinkController[] blinker = new BlinkController[1];
        blinker[0] = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // the third tick stops its own controller
                if (++ticks[0] == 3) {
                    blinker[0].stop();
                }
            }
        });
        blinker[0].start();
        // A second start while already running must not add a second tick chain, or the count
        // below would be 4 instead of 2.
        blinker[0].start();
        // One second at one tick per half second gives 2 ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
        blinker[0].stop();
        // After stop no tick is due, so another second leaves the count at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
        blinker[0].start();
        // Restarted, the first half second brings tick 3, which stops the controller itself, so
        // the second half second adds nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks[0]);
        // A stop from inside a tick still allows a later start: half a second brings tick 4.
        blinker[0].start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(4, ticks[0]);
    }
}
