package com.torroren.naraseehagatha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files dir and registers its map under that name
 * (AudioCacheService.registerCache); answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the
 * MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.torroren.naraseehagatha.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap cache = AudioCacheMap.read(this, fileName);
            // A missing file is told apart from an unreadable one, and nothing is registered for
            // it.
            if (cache == null) result = "FILE_NOT_FOUND";
            else AudioCacheService.registerCache(fileName, cache);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The result is the last part of the action, so a receiver filters on LOADED,
        // FILE_NOT_FOUND or ERROR.
        Intent answer = new Intent("com.torroren.naraseehagatha.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.torroren.naraseehagatha.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is not used here; it is only passed back, false when absent, for the
        // receiver.
        answer.putExtra("com.torroren.naraseehagatha.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.torroren.naraseehagatha.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
