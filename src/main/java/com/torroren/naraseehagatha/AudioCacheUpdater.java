package com.torroren.naraseehagatha;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered
 * map if there is one, else the file itself) and writes the file; answers SAVED or ERROR with KEY
 * and PATH, echoing AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.torroren.naraseehagatha.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            // Without a registered map the file is read, and without a file a new map is begun.
            // The mark is written in every case except an IO or JSON error.
            if (cache == null) cache = AudioCacheMap.read(this, fileName);
            if (cache == null) cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            // The path is set first, then the downloaded mark and the state. Each setter creates
            // the entry when the key is new.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.State.DOWNLOADED);
            // The whole map is written, whether it is registered or not.
            cache.write(this, fileName);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.torroren.naraseehagatha.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA + "KEY", key);
        answer.putExtra(EXTRA + "PATH", path);
        // AUTOPLAY and its intent are not used here; they are only passed back to the receiver.
        answer.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        // Left out when not given, so the receiver's getParcelableExtra gives null.
        if (autoPlayIntent != null) answer.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
