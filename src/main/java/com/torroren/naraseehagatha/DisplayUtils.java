package com.torroren.naraseehagatha;

import android.content.Context;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Whether grids pick their column count from the RecyclerView's width (R.bool.adaptive_grid). */
    public static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    public static int getScreenWidth(Context context) {
        // In physical pixels, not dp. Divide by displayMetrics.density for dp.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
