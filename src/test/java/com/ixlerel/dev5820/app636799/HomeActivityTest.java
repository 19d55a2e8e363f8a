/*
 * Launches HomeActivity through a full lifecycle and checks its list of sixteen entries: fifteen
 * screens, then a store link at index 15. Tapping a screen entry must start the matching activity,
 * and tapping the store link must start a view intent.
 */
package com.ixlerel.dev5820.app636799;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * setup() drives the activity to resumed, so the list and its adapter exist before the tests
     * look them up.
     */
    private HomeActivity launch() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void tap(ListView list, int position) {
        // The row view comes from the adapter so performItemClick gets a real view; the position
        // doubles as the row id passed to the listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void homeListsTheFifteenScreensAndTheStoreLink() {
        ListView list = (ListView) launch().findViewById(R.id.list);
        assertEquals(16, list.getAdapter().getCount());
        assertEquals("Audio Player 1", list.getAdapter().getItem(0));
        assertEquals("More Apps", list.getAdapter().getItem(15));
    }

    @Test
    public void choosingAScreenStartsIt() {
        HomeActivity home = launch();
        tap((ListView) home.findViewById(R.id.list), 0);
        // Robolectric records started intents instead of launching them, so the next one is the
        // intent produced by the click.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.ixlerel.dev5820.app636799.Audioplayer_1584796723_d2451f92b3", started.getComponent().getClassName());
    }

    @Test
    public void choosingTheStoreLinkOpensTheMarket() {
        HomeActivity home = launch();
        tap((ListView) home.findViewById(R.id.list), 15);
        Intent started = shadowOf(home).getNextStartedActivity();
        // Index 15 yields an ACTION_VIEW with a market URI naming this package, not an explicit
        // component.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.ixlerel.dev5820.app636799", started.getDataString());
    }
}
