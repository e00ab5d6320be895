package com.torroren.naraseehagatha;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is ever shown, the ad slot stays
 * hidden, and an interstitial's follow-up runs at once.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Shows no ad: the screen's ad slot is hidden. */
    public static void loadInto(Activity activity, LinearLayout adLayout) {
        // A screen may have no ad slot; then there is nothing to hide.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh. */
    public static void refresh() {
    }

    /** No interstitial: the launcher runs at once. */
    public static void showInterstitial(Activity activity, IntentLauncher launcher) {
        // The launcher runs on the caller's thread, before this method returns.
        launcher.run();
    }
}
