package com.torroren.naraseehagatha;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of one cache file: a CacheItem per key (the remote uri), at most capacity of
 * them; past it the oldest entry is dropped and its file deleted (told to the delete listener).
 * Every change of an item's state (and of its downloaded mark) is told to the status listener.
 * Saved as JSON in the app's files dir by AudioCacheSaver / AudioCacheUpdater, read by AudioCacheLoader.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fileName, String filePath, boolean success);
    }

    /**
     * Capacity 0 means any entry put into EMPTY is dropped again at once by removeEldestEntry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where downloads go: "audio_cache" in the app's files dir, set by the application. */
    private static String directory = "";

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    private final int capacity;
    /**
     * Insertion order, so the eldest entry is the key first put in. Reading a key or putting it
     * again does not move it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put. With capacity 3, putting a 4th key drops the first one and
            // starts deleting its file.
            if (size() <= capacity) return false;
            // The entry leaves the map at once, while its file is deleted later, off the main
            // thread.
            deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Must run before getDirectory or createPath is used for a download.
     */
    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getPath();
    }

    private void deleteFile(final String key, final String path) {
        // A missing path or an already missing file means no deletion and no listener call.
        if (path == null || !new File(path).exists()) return;
        // The listener is read now, so a later change of deleteListener does not receive this
        // result.
        final DeleteListener listener = deleteListener;
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
            @Override
            public void onResult(boolean deleted) {
                if (listener != null) listener.onDeleted(key, path, deleted);
            }
        }).execute(path);
    }

    /**
     * Any setter on an unknown key creates its entry, which may push out the eldest one.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called from the synchronized setters, so the status listener runs while this map's lock is
     * held.
     */
    private void changed(String key, CacheItem.State state) {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() rather than null.
        return item != null ? item : CacheItem.empty();
    }

    /** True when the key has an entry whose file has been downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An empty string, never null, when no path is known.
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public String getDirectory() {
        return directory;
    }

    /** The name a key is stored under: its hash (keys differ, names may not) and its last path segment. */
    public String getFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) name = "";
        // Characters other than letters, digits, dot, underscore and hyphen become underscores.
        // For example, a last segment "my song!.mp3" is stored as the hex hash followed by
        // "_my_song_.mp3". A negative hash gives eight hex digits, never a minus sign, and a key
        // with no path gives the hash and a trailing underscore.
        return Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public String createPath(String key) {
        return new File(getDirectory(), getFileName(key)).getPath();
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Progress and state change under one lock, so no reader sees the new progress with the old
     * state.
     */
    public synchronized void setProgress(String key, int progress, CacheItem.State state) {
        obtain(key).progress = progress;
        setState(key, state);
    }

    /**
     * NONE for an unknown key. Getters never create entries.
     */
    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    public synchronized void setState(String key, CacheItem.State state) {
        CacheItem item = obtain(key);
        // Setting the same state again tells the listener nothing.
        if (item.state == state) return;
        item.state = state;
        changed(key, state);
    }

    /** AudioCacheService.setPinned comes here too: a downloaded file is a pinned (kept) one. */
    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item.downloaded == downloaded) return;
        item.downloaded = downloaded;
        // Here pinned always follows downloaded, and read() restores both the same way.
        item.pinned = downloaded;
        // The state itself is unchanged, but the listener is still told, so the downloaded mark
        // can be redrawn.
        changed(key, item.state);
    }

    /** Copies the other map's entries into this one; the other's win. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Holds both locks, this map's first, so neither map changes during the copy.
        synchronized (other) {
            // The CacheItem objects are shared, not copied. Putting past capacity drops this map's
            // eldest entries, and the other map's listeners are not taken over.
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                items.put(entry.getKey(), entry.getValue());
        }
    }

    /** Reads a cache file of the app's files dir, or gives null when there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        // A missing file gives null, which callers handle apart from a read error.
        if (!file.exists()) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // write() stores UTF-8, so the file is decoded the same way.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // A map that was read has no listeners until the caller sets them.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // write() leaves out a null path, because JSONObject.put drops null values, so an
            // absent path reads back as null.
            item.path = entry.optString("path", null);
            // A missing state fails the whole read with JSONException.
            item.state = CacheItem.State.valueOf(entry.getString("state"));
            item.progress = entry.optInt("progress");
            item.downloaded = item.pinned = entry.optBoolean("downloaded");
            // Entries go straight into the map, so no status listener is told. Past capacity,
            // earlier entries are pushed out and their files deleted.
            cache.items.put(key, item);
        }
        return cache;
    }

    void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The lock is held only while copying into JSON; the file is written after it is released.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("path", item.path).put("state", item.state.name())
                        .put("progress", item.progress).put("downloaded", item.downloaded));
            }
        }
        // MODE_PRIVATE replaces the whole file rather than appending to it.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
