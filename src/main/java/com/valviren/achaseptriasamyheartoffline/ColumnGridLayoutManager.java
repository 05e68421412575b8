package com.valviren.achaseptriasamyheartoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * The main functionality of this class is to calculate the span-count based on the
 * width of the RecyclerView it gets laid out in.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context  Current context, will be used to access resources.
     * @param spanCount The approximate number of columns.
     */
    public ColumnGridLayoutManager(final Context context,
                                   final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates the closest approximation of the optimal spanCount.
     *
     */
    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // Width is 0 before the first layout pass. The count is recomputed once layout is done,
        // and the given count is used until then.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.useAdaptiveColumns(context)) {
                int widthOfRecycler = recyclerView.getWidth();

                // Example: screen 1080 and spanCount 3 give an ideal width of 360. With a recycler
                // width of 1500, 3 columns give diff 140, 4 give 15 and 5 give 60. Because 60 is
                // worse than 15, it returns 4.
                int idealColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;

                int minDiff = Integer.MAX_VALUE;
                int lastDiff = minDiff;
                int optimalSpanCount = spanCount;

                // Look at a wider range of possible span counts.
                for (int testSpanCount = spanCount; testSpanCount < (spanCount + 9); testSpanCount++) {
                    int newColumnWidth = widthOfRecycler / testSpanCount;
                    int diff = Math.abs(newColumnWidth - idealColumnWidth);

                    // If we have found a better option, remember it.
                    if (diff < minDiff) {
                        optimalSpanCount = testSpanCount;
                        minDiff = diff;
                        // If the result got worse than the last try,
                        // exit as early as possible.
                    } else if (diff > lastDiff) {
                        return optimalSpanCount;
                    }
                    lastDiff = diff;
                }
                return optimalSpanCount;
            } else {
                return spanCount;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<>(view);
        // The base is the count last given to setSpanCount, by the constructor or a caller. The
        // fitted count bypasses the override, so it does not become the next base.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view,
                                     final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // With no view, computeSpanCount returns its input unchanged.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Allows to recalculate the span-count after the width of the given
         * RecyclerView has been changed.
         * @param recyclerView the RecyclerView to observe
         */
        public SpanUpdateListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // This listener should only triggered once.
            // Immediately stop further events.
            // removeGlobalOnLayoutListener is the only name before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // If the width is still 0 here, computeSpanCount registers a fresh listener.
            enableColumnLayout(computeSpanCount(spanCount));
        }

        private void enableColumnLayout(final int spanCount) {
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }
}
