package com.torroren.naraseehagatha;

import android.content.Context;
import android.content.Intent;

/** Starts an activity when run, so a screen can be opened later, e.g. once an interstitial ad has closed. */
public class IntentLauncher implements Runnable {

    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Uses the context given at construction. A context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK on the intent.
        context.startActivity(intent);
    }
}
