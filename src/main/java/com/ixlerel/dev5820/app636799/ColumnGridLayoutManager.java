package com.ixlerel.dev5820.app636799;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * The <code>ColumnGridLayoutManager</code> is a <code>GridLayoutManager</code> that
 * alters the number of columns depending on the width of RecyclerView. The number of columns is set
 * so that the column width comes as close as possible to an ideal size.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The last span count passed to setSpanCount. It is the starting column count when the
     * computation is repeated after layout.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor. It is the starting column count when attached.
     */
    private final int initialSpanCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive. It holds null while
     * detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.initialSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view){
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Remembers the span count so that it can be recomputed when the view is attached or laid out.
     */
    @Override
    public void setSpanCount(int spanCount){
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Computes the number of columns depending on the current width of the RecyclerView. If the
     * view has not been laid out yet, the computation is repeated once the layout is done.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView view = recyclerViewRef.get();
        if (view == null) {
            return spanCount;
        }
        // A width of 0 means the view has not been laid out yet. The listener recomputes once
        // after layout and then removes itself.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(view));
            return spanCount;
        }
        Context context = view.getContext();
        // If an ideal size is available, the column count whose column width comes closest to it
        // is chosen, trying up to nine additional columns.
        if (ThemeUtils.hasIdealSize(context)) {
            int width = view.getWidth();
            int idealSize = ThemeUtils.getIdealSize(context);
            // spanCount must be at least 1, or both this division and the first loop step divide
            // by zero. Example: width 1080, ideal size 600, spanCount 2: idealColumnWidth 300. Two
            // columns of 540 differ by 240, three of 360 by 60, four of 270 by 30, and five of 216
            // by 84. 84 exceeds the previous 30, so the loop stops and 4 columns are used.
            int idealColumnWidth = idealSize / spanCount;
            int minDiff = Integer.MAX_VALUE, bestSpanCount = spanCount;
            int previousDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                int columnCount = spanCount + i;
                int columnWidth = width / columnCount;
                int diff = Math.abs(columnWidth - idealColumnWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    bestSpanCount = columnCount;
                } else if (diff > previousDiff) {
                    // The difference is growing again, so abort
                    break;
                }
                previousDiff = diff;
            }
            spanCount = bestSpanCount;
        } else {
            view.getWidth();
        }
        return spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView view) {
            this.recyclerView = view;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = recyclerView;
            // Before Jelly Bean only the older removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The manager is read from the view, not taken from the enclosing instance, and must
            // be a GridLayoutManager.
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanCount(computeSpanCount(spanCount));
        }

    }

}
