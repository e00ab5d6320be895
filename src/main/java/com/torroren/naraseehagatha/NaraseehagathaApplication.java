package com.torroren.naraseehagatha;

import android.app.Application;

/** Hands the application context to the helpers whose static calls take none (ConnectivityUtils, AudioCacheMap). */
public class NaraseehagathaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service is created, so the static
        // helpers have their context first.
        ConnectivityUtils.init(this);
        AudioCacheMap.init(this);
    }
}
