package com.torroren.naraseehagatha;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Works with RecyclerView to modify the column/span count based on the width of the screen's
 * currently-visible width of the RecyclerView and the width of each of its view items.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so a detached RecyclerView can be garbage collected; it is cleared on detach anyway.
     */
    protected WeakReference<RecyclerView> recyclerViewRef=new WeakReference<RecyclerView>(null);
    protected int columnCount;

    public ColumnGridLayoutManager(Context context,int columnCount) {
        super(context, columnCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef=new WeakReference<RecyclerView>(recyclerView);
        // columnCount holds the span count last set; the initial constructor value does not pass
        // through this override.
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef=new WeakReference<RecyclerView>(null);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView=recyclerView;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            RecyclerView recyclerView=this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Each listener removes itself after its first layout pass, so it recomputes the
                // span only once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager=(GridLayoutManager)this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(columnCount));
        }

    }

    protected final int computeSpanCount(int columnCount) {
        int updatedColumnCount=columnCount;
        RecyclerView rv=recyclerViewRef.get();
        if (rv!=null) {
            if (rv.getWidth()==0) {
                // not laid out yet: recompute once the layout pass is done
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(rv));
            } else {
                Context context=rv.getContext();
                if (DisplayUtils.isAdaptiveGrid(context)) {
                    int rvWidth=rv.getWidth();
                    // The target width splits the full screen into columnCount columns. The search
                    // then picks the span whose share of the RecyclerView width is closest to that
                    // target.
                    int desiredColumnWidth=DisplayUtils.getScreenWidth(context)/columnCount;
                    int span=1;
                    int minValue=Integer.MAX_VALUE;
                    int lastMinValue=Integer.MAX_VALUE;
                    // Spans from 1 up to columnCount+8 are tried. The loop stops once the
                    // difference starts growing. Example: screen 1080, columnCount 3 gives a
                    // target of 360. For rvWidth 700, spans 1, 2 and 3 give differences of 340,
                    // 10 and 127, so 2 is kept and the loop breaks at 3.
                    while (span<columnCount+9) {
                        int diff=Math.abs(rvWidth/span-desiredColumnWidth);
                        if (diff<minValue) {
                            minValue=diff;
                            updatedColumnCount=span;
                        } else {
                            if (diff>lastMinValue)
                                break;
                        }
                        lastMinValue=diff;
                        span++;
                    }
                }
            }
        }
        return updatedColumnCount;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps columnCount in step so later recomputations start from the current span.
        this.columnCount=spanCount;
    }

}
