/*
 * Checks two RecyclerView behaviours on the audio_main layout inside a plain AppCompatActivity. A
 * ColumnGridLayoutManager keeps the span count it was given until layout runs, then switches to a
 * count derived from the view's width. The list drops its adapter and child views once it is
 * detached from the window.
 */
package com.ixlerel.dev5820.app636799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListHelpersTest {

    /**
     * JUnit makes a new test instance per test, so each test starts with a fresh activity and
     * content view.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void gridTakesTheColumnsItsWidthAllowsAfterLayout() {
        activity.setContentView(R.layout.audio_main);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // 640 px against the ideal size 300dp (mdpi: 300 px) over 2 columns: 4 columns of 160 px
        // come closest to 150 px.
        recycler.getLayoutParams().width = 640;
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        GridLayoutManager manager = (GridLayoutManager) recycler.getLayoutManager();
        assertEquals(2, manager.getSpanCount());
        // Idling the main looper performs the layout pass; only then is the 640 px width measured
        // and the span count recomputed from 2 to 4.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(640, recycler.getWidth());
        assertEquals(4, manager.getSpanCount());
        // attached again at the same width, it takes the same columns
        ViewGroup parent = (ViewGroup) recycler.getParent();
        // Removing and re-adding the view detaches and reattaches it, forcing a new layout at the
        // same 640 px width.
        parent.removeView(recycler);
        parent.addView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void listDropsItsAdapterWhenItLeavesTheWindow() {
        activity.setContentView(R.layout.audio_main);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A plain one-column grid manager, so this test covers only the detach behaviour.
        recycler.setLayoutManager(new GridLayoutManager(activity, 1));
        // A minimal adapter of 3 empty LinearLayout rows; binding does nothing because only the
        // number of laid-out children is checked.
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new LinearLayout(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        recycler.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(adapter, recycler.getAdapter());
        assertEquals(3, recycler.getChildCount());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        // The checks run right after removeView with no looper idle, so the adapter and child
        // views are dropped during the detach itself.
        assertNull(recycler.getAdapter());
        assertEquals(0, recycler.getChildCount());
    }
}
