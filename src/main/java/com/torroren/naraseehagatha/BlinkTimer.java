package com.torroren.naraseehagatha;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step every half second on the main thread, from the first run on. */
public class BlinkTimer implements Runnable {

    private static final long INTERVAL_MS = 500;

    private final Runnable step;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BlinkTimer(Runnable step) {
        this.step = step;
    }

    @Override
    public void run() {
        step.run();
        // Each run schedules the next, so one call repeats the step every 500 ms.
        handler.postDelayed(this, INTERVAL_MS);
    }
}
