/*
 * Writes a registered download-cache map to its JSON file on the IntentService worker thread, then
 * reports the outcome by local broadcast. Each start first puts the service in the foreground with
 * a low-importance notification. AudioCacheUpdater uses the same notification() for that. The map
 * must have been registered before the save is asked for, because the service looks it up only by
 * file name and never reads the file itself.
 */
package com.torroren.naraseehagatha;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.registerCache) to that file of the
 * app's files dir; answers SAVED, CANCELLED (no such cache) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The name is the IntentService worker thread's name; intents are handled one at a time, in
     * the order they arrive.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the cache file services, on AudioCacheService's channel. */
    static Notification notification(Service service) {
        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists keeps it, so calling this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The builder's channel id must match the one created above; before Android O it is
        // ignored.
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setShowWhen(false).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_notification, notification(this));
        // After entering the foreground, the superclass queues the intent for onHandleIntent on
        // the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.torroren.naraseehagatha.extra.FILENAME");
        // A null here means no map is registered under that name, and nothing is written.
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String result = "SAVED";
        if (cache == null) result = "CANCELLED";
        else try {
            // write builds the JSON under the map's lock, then writes the file outside it.
            cache.write(this, fileName);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The action is the class's broadcast prefix plus SAVED, CANCELLED or ERROR, so a listener
        // filters on all three with the default category.
        Intent answer = new Intent("com.torroren.naraseehagatha.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.torroren.naraseehagatha.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
