/*
 * Keeps an in-memory audio cache map for one current cache file and runs the background services
 * that download audio into it, save it, load it and record downloads in other cache files. Callers
 * either bind or send action intents. Downloads go to FileDownloader, and results come back as
 * local broadcasts to the inner receivers, which update item states in the current map and
 * re-broadcast AudioCache events. A static registry of maps by file name is filled before the
 * saver starts and is read by the loader handlers. A counter of active downloads keeps the service
 * in the foreground, and when the counter returns to zero the service saves pending changes and
 * leaves the foreground.
 */
package com.torroren.naraseehagatha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi getters and setters delegate to currentCache. When it is null, as after
 * onDestroy, they fall back to -1, NONE, "", false or CacheItem.empty(), or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * Static, so the maps outlive any one service instance. It is created as a ConcurrentHashMap on
   * the first registerCache with a non-empty name, and until then findCache treats a null registry
   * as holding no map.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Starts empty until setCurrentFile runs. Download and cancel intents carry it, so the receivers
   * can tell results for the current file from results for other files.
   */
  private String currentFileName = "";

  // Names of the cache files being saved and loaded, and of a file queued for loading.
  private String savingFileName;
  /**
   * Set by loadFile and cleared when the loader answers for this name. While it is set, loadFile
   * ignores another request for the same name.
   */
  private String loadingFileName;
  /**
   * The saver receiver loads this name once a save ends, whatever the outcome, and then clears it.
   * loadFile also clears it when that name is loaded directly, so it is not loaded twice.
   */
  private String queuedFileName = "";

  /**
   * Created once by getNotificationBuilder and reused, so download start and progress updates all
   * change the same notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none of
   * them may run before onCreate.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * onCreate registers each receiver only while its field is null, and onDestroy unregisters it
   * and nulls the field. A repeated onCreate therefore never registers a receiver twice.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Each result path lowers it for a counted download and clamps it at zero. On reaching zero the
   * service saves if anything changed and leaves the foreground. Example: two started downloads
   * give 2; the first DOWNLOADED gives 1 and the notification stays; the second gives 0 and the
   * service stops the foreground.
   */
  private int activeDownloads;

  /**
   * Null-checked before each call, so leaving it unset only skips forwarding.
   */
  private StatusListener externalStatusListener;

  /**
   * Every map that becomes currentCache gets this listener. A deletion a map performs then ends as
   * either a DELETED broadcast or an ERROR broadcast carrying the unable_to_delete_file message.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleted(String fileName, String filePath, boolean success) {
      if (success) broadcastDeleted(fileName, filePath);
      else broadcastError(fileName, getString(R.string.unable_to_delete_file, filePath));
    }
  };
  /**
   * The initializer runs before onCreate. The status listener is not attached here; onCreate
   * attaches it.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
  /**
   * Stamping lastChangeTime on every status change is one of the ways hasPendingChanges becomes
   * true, so state changes are what make later saves happen. The local broadcast is sent before
   * the external listener is told.
   */
  private StatusListener cacheStatusListener = new StatusListener() {
    @Override
    public final void onStatusChanged(String fileName, CacheItem.State state) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(fileName, state);
      if (externalStatusListener != null) externalStatusListener.onStatusChanged(fileName, state);
    }
  };

  /**
   * Holds the URIs this service sent to the downloader or heard DOWNLOADING for. Every result
   * handler sets it back to null once it empties, so each reader null-checks it.
   */
  private Set<String> downloadingUris;
  /**
   * Stays 0 until the first successful save, so any change before that counts as pending.
   */
  private long lastSaveTime;
  /**
   * Stamped by the status listener and by the loader receiver after a merge or load.
   * hasPendingChanges compares it with lastSaveTime.
   */
  private long lastChangeTime;
  // When the running save started: changes after it are not in that save.
  private long saveStartTime;

  /**
   * This is the capacity of every map this service creates.
   */
  static int defaultCapacity() {
    return 1024;
  }

  /**
   * Each call adds one to activeDownloads. The matching decrement happens only in the result
   * receivers, so it is called only for a download that is started and answers with a result.
   */
  private void startForegroundNotification(Notification n) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, n);
  }

  /**
   * With a live service it saves at once. Otherwise it starts the service with SAVE_CACHE,
   * ONLY_IF_CHANGED and no FILENAME, and onStartCommand then falls back to currentFileName. Both
   * paths save only when hasPendingChanges is true.
   */
  static void requestSave(Context context, AudioCacheService service) {
    if (service != null) service.saveIfChanged();
    else {
      Intent intent = new Intent("com.torroren.naraseehagatha.AudioCache.action.SAVE_CACHE", null,
          context.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.torroren.naraseehagatha.extra.ONLY_IF_CHANGED", true);
      context.startService(intent);
    }
  }

  /**
   * An empty or null name is ignored. A null map removes the entry, so the same call both
   * registers and unregisters. put replaces any map already held under the name.
   */
  public static void registerCache(String fileName, AudioCacheMap cache) {
    if (fileName == null || fileName.length() <= 0) return;

    if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

    if (cache != null) cacheMaps.put(fileName, cache);
    else cacheMaps.remove(fileName);
  }

  /**
   * Stores notfound_<name> = true in the AudioCacheService preferences, for example
   * notfound_a.cache for a.cache. mergeAndDelete reads this flag and skips flagged names. apply()
   * writes in the background.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName == null || fileName.length() <= 0) return;
    SharedPreferences preferences =
        context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (preferences == null) return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) return;
    editor.putBoolean("notfound_" + fileName, true);
    editor.apply();
  }

  /**
   * A request for a name that is already being saved is dropped, not queued. The intent carries
   * only the file name, so the map has to be in the static registry before the saver starts.
   */
  private void startSaver(String fileName, AudioCacheMap cache) {
    if (fileName == null || fileName.length() <= 0) return;
    if (cache == null) return;
    if (fileName.equals(savingFileName)) return;

    Intent intent = new Intent(this, AudioCacheSaver.class);
    registerCache(fileName, cache);
    intent.putExtra("com.torroren.naraseehagatha.extra.FILENAME", fileName);

    // The saver receiver acts only on results whose name equals this one. saveStartTime is stamped
    // at the same moment.
    savingFileName = fileName;
    saveStartTime = System.currentTimeMillis();
    // startForegroundService is needed on Android 8.0 and later to start a service from the
    // background. The started service must then call startForeground promptly.
    ContextCompat.startForegroundService(this, intent);
  }

  private void startSave(String fileName) {
    // The map saved is always currentCache, under whatever name is passed. From onStartCommand
    // that name can come from the intent.
    startSaver(fileName, currentCache);
  }

  /**
   * If no map is registered under the name, a fresh empty map is made current, registered and
   * handed to the loader. The LOADED handler later calls this again and picks up whatever map is
   * registered then. If a map is registered, this service's listeners are attached to it and, on
   * request, the previous map is merged into it. currentFileName follows the switch in both cases.
   */
  private void switchCache(String fileName, boolean mergeOldCache) {
    AudioCacheMap newCache = findCache(fileName);
    if (newCache == null) {
      currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
      currentCache.statusListener = cacheStatusListener;
      registerCache(fileName, currentCache);
      loadFile(fileName);
    } else {
      newCache.deleteListener = deleteListener;
      newCache.statusListener = cacheStatusListener;
      // The identity check stops a map from merging into itself. That happens when the map found
      // is the empty one registered while loading.
      if (mergeOldCache && currentCache != null && newCache != currentCache)
        newCache.mergeFrom(currentCache);
      currentCache = newCache;
    }
    currentFileName = fileName;
  }

  /**
   * Returns null for an empty or null name and before any map has been registered.
   */
  public static AudioCacheMap findCache(String fileName) {
    if (fileName != null && fileName.length() > 0 && cacheMaps != null) return cacheMaps.get(
        fileName);
    else return null;
  }

  /**
   * Recreates the set when needed, because the result handlers null it once it empties. Adding a
   * URI that is already there leaves a single entry.
   */
  private void markDownloading(String uri) {
    if (downloadingUris == null) downloadingUris = new ArraySet<>();
    downloadingUris.add(uri);
  }

  /**
   * The status is sent as the enum name string, so receivers match it by name.
   */
  private void broadcastStatusChange(String fileName, CacheItem.State status) {
    Intent intent = new Intent();
    intent.setAction("com.torroren.naraseehagatha.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.torroren.naraseehagatha.extra.STATUS", status.name());
    intent.putExtra("com.torroren.naraseehagatha.extra.FILE", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * key is the source URI and path is the local file. DOWNLOADED, ALREADY_IN_CACHE and DELETED all
   * share this FROM_URI/TO_PATH layout.
   */
  final void broadcastDownloaded(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.torroren.naraseehagatha.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.torroren.naraseehagatha.extra.FROM_URI", key);
    intent.putExtra("com.torroren.naraseehagatha.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.torroren.naraseehagatha.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.torroren.naraseehagatha.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Used for both cancelled saves and cancelled loads; only the file name tells them apart.
   */
  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.torroren.naraseehagatha.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.torroren.naraseehagatha.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.torroren.naraseehagatha.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.torroren.naraseehagatha.extra.FROM_URI", key);
    intent.putExtra("com.torroren.naraseehagatha.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.torroren.naraseehagatha.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.torroren.naraseehagatha.extra.FROM_URI", key);
    intent.putExtra("com.torroren.naraseehagatha.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends ERROR with an empty FILE and no ERROR_MESSAGE. It is used for saver errors, loader
   * errors and download errors that came without a message.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.torroren.naraseehagatha.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.torroren.naraseehagatha.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Used when both the failing file and a readable message are known, as for a failed delete.
   */
  final void broadcastError(String fileName, String message) {
    Intent intent = new Intent();
    intent.setAction("com.torroren.naraseehagatha.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.torroren.naraseehagatha.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.torroren.naraseehagatha.extra.FILE", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  // Returns the progress for a file that's being downloaded, or -1 when there is no cache.
  @Override
  public final int getProgress(String fromUri) {
    if (currentCache != null) return currentCache.getProgress(fromUri);
    else return -1;
  }

  /**
   * This setter and the two below do nothing once onDestroy has nulled currentCache.
   */
  public final void setProgress(String fromUri, int downloadProgress) {
    if (currentCache != null) currentCache.setProgress(fromUri, downloadProgress);
  }

  public final void setProgressWithState(String fromUri, int downloadProgress,
      CacheItem.State state) {
    if (currentCache != null) currentCache.setProgress(fromUri, downloadProgress, state);
  }

  public final void setState(String fromUri, CacheItem.State state) {
    if (currentCache != null) currentCache.setState(fromUri, state);
  }

  /**
   * The result handlers use this to decide whether a result belongs to a download counted in
   * activeDownloads.
   */
  final boolean isDownloading(String fromUri) {
    return downloadingUris != null && fromUri != null && downloadingUris.contains(fromUri);
  }

  // Cancels the download of the given file.
  public final void cancelDownload(String fromUri) {
    // Only QUEUED or DOWNLOADING items are cancelled; any other state is ignored and nothing is
    // broadcast. The item becomes CANCELLED only when the downloader answers with its CANCELLED
    // broadcast.
    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.State state = currentCache.getState(fromUri);
      if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
        Intent intent = new Intent("com.torroren.naraseehagatha.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.torroren.naraseehagatha.extra.FROM_URI", fromUri);
        intent.putExtra("com.torroren.naraseehagatha.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.torroren.naraseehagatha.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
      }
    }
  }

  /**
   * A download that does not overwrite and has no autoplay intent. The autoPlay flag is still
   * passed on.
   */
  public final boolean download(String fromFilePath, boolean autoPlay) {
    return downloadFile(fromFilePath, false, autoPlay, null);
  }

  /**
   * Returns true when the URI is already downloading, when the file is already on disk, or when a
   * new download was started. Returns false when there is no map, the path is empty or there is no
   * connection. The downloading check comes first, so a repeated request never queues a second
   * download or a second foreground count.
   */
  public final boolean downloadFile(String fromFilePath, boolean overwrite, boolean autoPlay,
      PendingIntent autoPlayIntent) {
    if (isDownloading(fromFilePath)) return true;

    if (currentCache == null) return false;
    if (fromFilePath == null || fromFilePath.length() <= 0) return false;

    // isCached alone is not enough: the recorded file must also still exist, or the method goes on
    // to download it again. overwrite skips this whole check.
    if (!overwrite && currentCache.isCached(fromFilePath)) {
      String path = currentCache.getPath(fromFilePath);
      if (new File(path).exists()) {
        currentCache.setState(fromFilePath, CacheItem.State.READY);
        broadcastAlreadyInCache(fromFilePath, path);
        return true;
      }
    }

    // An offline request returns before the item's state changes, because QUEUED is set only after
    // this check.
    if (!ConnectivityUtils.isConnected()) return false;
    currentCache.setState(fromFilePath, CacheItem.State.QUEUED);

    // The result of mkdirs is not checked, because it also returns false when the directory
    // already exists.
    new File(currentCache.getDirectory()).mkdirs();

    // The planned path is stored on the item before the download starts. TO_PATH is then read back
    // from the map, so the intent and the map hold the same path.
    String pendingPath = currentCache.createPath(fromFilePath);
    currentCache.setPath(fromFilePath, pendingPath);

    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.torroren.naraseehagatha.extra.FROM_URI", fromFilePath);
    intent.putExtra("com.torroren.naraseehagatha.extra.TO_PATH", currentCache.getPath(fromFilePath));
    intent.putExtra("com.torroren.naraseehagatha.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.torroren.naraseehagatha.extra.AUTOPLAY", autoPlay);
    intent.putExtra("com.torroren.naraseehagatha.extra.AUDIO_CACHE_FILENAME", currentFileName);
    intent.putExtra("com.torroren.naraseehagatha.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoPlayIntent != null)
      intent.putExtra("com.torroren.naraseehagatha.extra.AUTOPLAY_INTENT", autoPlayIntent);

    // Reject HTML responses.
    intent.putExtra("com.torroren.naraseehagatha.extra.OVERWRITE", overwrite);
    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
    unacceptableMimeTypes.add("text/html");
    intent.putStringArrayListExtra("com.torroren.naraseehagatha.extra.UNACCEPTABLE_MIME_TYPES",
        unacceptableMimeTypes);

    // The service enters the foreground only here, so the early returns above, which no result
    // broadcast follows, never raise activeDownloads.
    Notification n = getNotificationBuilder().setContentText("").build();
    startForegroundNotification(n);
    startService(intent);
    // A DOWNLOADING broadcast for the same URI marks it again, and the set still keeps one entry.
    markDownloading(fromFilePath);
    return true;
  }

  // Deletes the downloaded file of an item and resets the item.
  public final boolean deleteFile(final String fromFilePath) {
    // Returns false only when there is no map, the path is empty or nothing is cached for the
    // path. Otherwise it returns true, even though deletion may still be running or may fail; the
    // result arrives later as DELETED or ERROR.
    if (currentCache == null) return false;
    if (fromFilePath == null || fromFilePath.length() <= 0) return false;
    if (!currentCache.isCached(fromFilePath)) return false;
    final String filePath = currentCache.getPath(fromFilePath);
    // When the recorded path is empty, it returns true and leaves the item unchanged.
    if (filePath == null || filePath.length() <= 0) return true;

    if (new File(filePath).exists()) {
      // The item is reset only when the deleter reports success. On failure the item keeps its
      // downloaded flag and its state.
      new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
        @Override
        public final void onResult(boolean deleted) {
          if (deleted) {
            currentCache.setDownloaded(fromFilePath, false);
            currentCache.setState(fromFilePath, CacheItem.State.READY);
            broadcastDeleted(fromFilePath, filePath);
          } else {
            broadcastError(fromFilePath, getString(R.string.unable_to_delete_file, filePath));
          }
        }
      }).execute(filePath);
    } else {
      // The file is already gone; just reset the item.
      currentCache.setDownloaded(fromFilePath, false);
      currentCache.setState(fromFilePath, CacheItem.State.READY);
    }
    return true;
  }

  /**
   * The pinned flag is stored as the item's downloaded flag, so pinning and unpinning go through
   * setDownloaded.
   */
  public final void setPinned(String fromFilePath, boolean pinned) {
    if (currentCache != null) currentCache.setDownloaded(fromFilePath, pinned);
  }

  // Returns the item for a file.
  public final CacheItem getItem(String fromFilePath) {
    if (currentCache != null) return currentCache.getItem(fromFilePath);
    else return CacheItem.empty();
  }

  // Returns true if the file has an entry in the audio cache.
  public final boolean contains(String fromFilePath) {
    if (currentCache != null) return currentCache.contains(fromFilePath);
    else return false;
  }

  // Returns true if the file is present in the audio cache and is downloaded.
  public final boolean isCached(String fromFilePath) {
    if (currentCache != null) return currentCache.isCached(fromFilePath);
    else return false;
  }

  // Returns the local path of a cached file.
  public final String getFilePath(String fromFilePath) {
    if (currentCache != null) return currentCache.getPath(fromFilePath);
    else return "";
  }

  // Returns the state of the file, or NONE when there is no cache.
  @Override
  public final CacheItem.State getState(String fromFilePath) {
    if (currentCache != null) return currentCache.getState(fromFilePath);
    else return CacheItem.State.NONE;
  }

  public final String getFileName(String key) {
    if (currentCache != null) return currentCache.getFileName(key);
    else return "";
  }

  public final String getCacheDirectory() {
    if (currentCache != null) return currentCache.getDirectory();
    else return "";
  }

  /**
   * Asks the loader for another cache file with MERGE_AND_DELETE; the loader receiver then merges
   * that file into the current map and deletes it. A name flagged by markNotFound is skipped, and
   * so is the current name, so a file is requested only until it has been flagged.
   */
  public final void mergeAndDelete(String fileName) {
    if (fileName.length() <= 0) return;

    boolean archived = false;
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences preferences =
          getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) archived = preferences.getBoolean("notfound_" + fileName, false);
    }
    if (archived) return;

    if (fileName.equals(currentFileName)) return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.torroren.naraseehagatha.extra.FILENAME", fileName);
    intent.putExtra("com.torroren.naraseehagatha.extra.MERGE_AND_DELETE", true);
    startService(intent);
  }

  /**
   * Unlike startSaver, this registers no map. The LOADED handler looks the loaded map up by name
   * when the result arrives.
   */
  final void loadFile(String fileName) {
    if (fileName == null || fileName.length() <= 0) return;
    if (fileName.equals(loadingFileName)) return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.torroren.naraseehagatha.extra.FILENAME", fileName);
    loadingFileName = fileName;
    startService(intent);

    // Clearing the queue here stops the saver receiver from loading the same name a second time.
    if (fileName.equals(queuedFileName)) queuedFileName = "";
  }

  /**
   * Moving from one named file to another first saves the old map, then switches without merging,
   * so the old file's items stay in its own map. The first switch away from the unnamed startup
   * map merges that map in instead, keeping items added before any file was set. With currentCache
   * null, it switches without saving.
   */
  public final void setCurrentFile(String fileName) {
    if (fileName.length() <= 0) return;

    if (currentCache != null) {
      if (fileName.equals(currentFileName)) return;

      if (currentFileName == null || currentFileName.length() <= 0) {
        switchCache(fileName, true);
        return;
      }
      registerCache(currentFileName, currentCache);
      startSave(currentFileName);
    }
    switchCache(fileName, false);
  }

  /**
   * Example: lastSaveTime 1000 and a status change at 1500 give true. A save that started at 1600
   * and succeeded sets lastSaveTime to 1600, so the result is false until the next change.
   */
  private boolean hasPendingChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Called on destroy, from requestSave and whenever active downloads reach zero. startSaver still
   * drops the call if this name is already being saved.
   */
  private void saveIfChanged() {
    if (hasPendingChanges()) {
      startSaver(currentFileName, currentCache);
    }
  }

  /**
   * The action must not be null, because equals is called on it. SAVE_CACHE and LOAD_CACHE fall
   * back to currentFileName when FILENAME is empty. START and SET_ITEM only start the service.
   * START_NOT_STICKY means the system does not recreate a killed service just to deliver a null
   * intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.torroren.naraseehagatha.AudioCache.action.START")) {
    } else if (action.equals("com.torroren.naraseehagatha.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.torroren.naraseehagatha.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0) && (currentFileName != null
          && currentFileName.length() > 0)) fileName = currentFileName;
      boolean onlyIfChanged =
          intent.getBooleanExtra("com.torroren.naraseehagatha.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED, as sent by requestSave, makes the save depend on pending changes. Without
      // it the save starts anyway, subject to startSaver's checks.
      if (!onlyIfChanged || hasPendingChanges()) startSave(fileName);
    } else if (action.equals("com.torroren.naraseehagatha.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.torroren.naraseehagatha.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0) && (currentFileName != null
          && currentFileName.length() > 0)) fileName = currentFileName;
      loadFile(fileName);
    } else if (action.equals("com.torroren.naraseehagatha.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.torroren.naraseehagatha.AudioCache.action.DOWNLOAD")) {
      String fromFilePath = intent.getStringExtra("com.torroren.naraseehagatha.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.torroren.naraseehagatha.extra.OVERWRITE", false);
      boolean autoPlay = intent.getBooleanExtra("com.torroren.naraseehagatha.extra.AUTOPLAY", false);
      downloadFile(fromFilePath, overwrite, autoPlay,
          intent.getParcelableExtra("com.torroren.naraseehagatha.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.torroren.naraseehagatha.AudioCache.action.DELETE")) {
      String fromFilePath = intent.getStringExtra("com.torroren.naraseehagatha.extra.FROM_URI");
      deleteFile(fromFilePath);
    }
    return Service.START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder that wraps this instance.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Allow clients to rebind.
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * It uses the audio_cache channel created in onCreate. Because all callers share and change one
   * builder, text and progress from the last call remain until overwritten; that is why
   * downloadFile sets the text to "" before starting. Alert-once keeps progress updates silent.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(
              getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
              .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }

  // Called when this service is created for the first time.
  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // Notification channels exist only from Android 8.0 on. On older versions the builder ignores
    // the channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      // Low importance, hidden on the lock screen, with no badge, lights or vibration, for a quiet
      // ongoing download notice.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The shared AudioCacheMap.EMPTY is replaced as well as null, because a listener is attached
    // to the map on the next line.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
      currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
    currentCache.statusListener = cacheStatusListener;

    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.torroren.naraseehagatha.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.torroren.naraseehagatha.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.torroren.naraseehagatha.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.torroren.naraseehagatha.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.torroren.naraseehagatha.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.torroren.naraseehagatha.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.torroren.naraseehagatha.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.torroren.naraseehagatha.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, filter);
      // Clearing the saving and loading names here means a result for a save or load started by an
      // earlier instance matches nothing and is ignored.
      savingFileName = "";
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.torroren.naraseehagatha.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.torroren.naraseehagatha.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.torroren.naraseehagatha.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.torroren.naraseehagatha.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFileName = "";
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.torroren.naraseehagatha.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.torroren.naraseehagatha.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.torroren.naraseehagatha.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // savingFileName was cleared above, so a save still running cannot block this one. The saver
    // receiver is already unregistered, so this save's result is never heard and lastSaveTime does
    // not move.
    saveIfChanged();

    // The listeners are detached so that the map, which may stay in the static registry, stops
    // calling into this destroyed service.
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;

    super.onDestroy();
  }

  /**
   * A result is handled when its AUDIO_CACHE_FILENAME equals currentFileName or the current map
   * already has the URI. Other DOWNLOADING, PROGRESS, CANCELLED and ERROR results are dropped. A
   * DOWNLOADED result for another cache file is also passed on to AudioCacheUpdater. Each intent
   * has one action, so at most one block runs.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      final String receivedFileName =
          intent.getStringExtra("com.torroren.naraseehagatha.extra.AUDIO_CACHE_FILENAME");
      final boolean receivedFileMatchesCurrentFile =
          receivedFileName != null && receivedFileName.equals(currentFileName);

      if ("com.torroren.naraseehagatha.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.torroren.naraseehagatha.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (!receivedFileMatchesCurrentFile && !currentCache.contains(fromUri)) return;
          String filePath = intent.getStringExtra("com.torroren.naraseehagatha.extra.TO_PATH");
          currentCache.setState(fromUri, CacheItem.State.DOWNLOADING);
          markDownloading(fromUri);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.torroren.naraseehagatha.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.torroren.naraseehagatha.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("com.torroren.naraseehagatha.extra.TO_PATH", filePath);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }

      if ("com.torroren.naraseehagatha.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.torroren.naraseehagatha.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          boolean forMainPage =
              receivedFileMatchesCurrentFile || currentCache.contains(fromUri);
          if (forMainPage) {
            String path = intent.getStringExtra("com.torroren.naraseehagatha.extra.TO_PATH");

            currentCache.setDownloaded(fromUri, true);
            currentCache.setState(fromUri, CacheItem.State.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.torroren.naraseehagatha.extra.AUTOPLAY", false);
            // Autoplay needs both the AUTOPLAY flag and a PendingIntent. A PendingIntent that has
            // been cancelled is ignored.
            if (autoplay) {
              PendingIntent autoPlayIntent = intent.getParcelableExtra(
                  "com.torroren.naraseehagatha.extra.AUTOPLAY_INTENT");
              if (autoPlayIntent != null) try {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }

            // This is worked out before the URI leaves downloadingUris, because isDownloading
            // would be false afterwards. Example: URI u is in the set and the file name differs;
            // this gives true, and removing u first would leave activeDownloads one too high.
            boolean decrementActiveDownloads =
                receivedFileMatchesCurrentFile || isDownloading(fromUri);
            if (downloadingUris != null) {
              downloadingUris.remove(fromUri);
              if (downloadingUris.isEmpty()) downloadingUris = null;
            }
            broadcastDownloaded(fromUri, path);
            if (decrementActiveDownloads) {
              activeDownloads--;
              // The clamp stops extra results from making the count negative, so the next
              // download's foreground starts again from one.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                // Passing true also removes the download notification.
                stopForeground(true);
              }
            }
          }

          // A download for another cache file is recorded in that file by AudioCacheUpdater, even
          // when the current map knows the URI and was updated above. All of the downloader's
          // extras are copied over, with KEY and PATH added.
          if (!receivedFileMatchesCurrentFile) {
            String path = intent.getStringExtra("com.torroren.naraseehagatha.extra.TO_PATH");
            if (receivedFileName != null && !receivedFileName.isEmpty() && fromUri != null
                && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
              Intent updateIntent =
                  new Intent("com.torroren.naraseehagatha.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                      getApplicationContext(), AudioCacheUpdater.class);
              updateIntent.putExtras(intent.getExtras());
              updateIntent.putExtra("com.torroren.naraseehagatha.extra.AUDIO_CACHE_FILENAME",
                  receivedFileName);
              updateIntent.putExtra("com.torroren.naraseehagatha.extra.KEY", fromUri);
              updateIntent.putExtra("com.torroren.naraseehagatha.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this,
                  updateIntent);
            }
          }
        }
      }

      if ("com.torroren.naraseehagatha.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.torroren.naraseehagatha.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (!receivedFileMatchesCurrentFile && !currentCache.contains(fromUri)) return;

          long progressBytes = intent.getLongExtra("com.torroren.naraseehagatha.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.torroren.naraseehagatha.extra.TOTAL_BYTES", 0);

          String filePath = intent.getStringExtra("com.torroren.naraseehagatha.extra.TO_PATH");

          // Shows the text after the last '/', or after the last '\\' when there is no '/'; a path
          // with neither is shown whole. Example: /data/cache/a.mp3 shows a.mp3. A missing TO_PATH
          // shows "".
          String fileName = "";
          if (filePath != null) {
            fileName = filePath;
            int i = fileName.lastIndexOf('/');
            if (i < 0) i = fileName.lastIndexOf('\\');
            if (i >= 0) fileName = fileName.substring(i + 1);
          }

          // Missing byte-count extras read as 0. notify with the foreground id replaces that
          // notification in place instead of adding a new one.
          Notification n = getNotificationBuilder().setContentText(fileName)
              .setProgress((int) totalBytes, (int) progressBytes, false).build();
          notificationManager.notify(R.id.audio_download_notification, n);
        }
      }

      if ("com.torroren.naraseehagatha.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.torroren.naraseehagatha.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (!receivedFileMatchesCurrentFile && !currentCache.contains(fromUri)) return;

          // Any matched result sets CANCELLED. The set and the counter change only for downloads
          // that count, using the same test as DOWNLOADED.
          currentCache.setState(fromUri, CacheItem.State.CANCELLED);
          boolean decrementActiveDownloads =
              receivedFileMatchesCurrentFile || isDownloading(fromUri);
          if (decrementActiveDownloads) {
            if (downloadingUris != null) {
              downloadingUris.remove(fromUri);
              if (downloadingUris.isEmpty()) downloadingUris = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      if ("com.torroren.naraseehagatha.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.torroren.naraseehagatha.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (!receivedFileMatchesCurrentFile && !currentCache.contains(fromUri)) return;

          // The state becomes ERROR for any matched result. The re-broadcast error has no FILE
          // extra, and when no message came the detail-free broadcastError is sent instead.
          currentCache.setState(fromUri, CacheItem.State.ERROR);
          String message = intent.getStringExtra("com.torroren.naraseehagatha.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.torroren.naraseehagatha.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The message is put under ERROR_MESSAGE, as in broadcastError(String, String).
            errorIntent.putExtra("com.torroren.naraseehagatha.extra.ERROR_MESSAGE", message);
            localBroadcastManager.sendBroadcast(errorIntent);
          } else broadcastError();

          boolean decrementActiveDownloads =
              receivedFileMatchesCurrentFile || isDownloading(fromUri);
          if (decrementActiveDownloads) {
            if (downloadingUris != null) {
              downloadingUris.remove(fromUri);
              if (downloadingUris.isEmpty()) downloadingUris = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Only results whose FILENAME equals savingFileName are handled. Each outcome clears
   * savingFileName so the next save can start, and then loads the queued file if there is one.
   * Only SAVED advances lastSaveTime, so after a cancelled or failed save the changes stay
   * pending.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.torroren.naraseehagatha.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.torroren.naraseehagatha.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          // lastSaveTime is the moment the save started, so a change made while it ran stays
          // pending.
          lastSaveTime = saveStartTime;
          broadcastSaved(fileName);
          savingFileName = "";

          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }

      if ("com.torroren.naraseehagatha.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.torroren.naraseehagatha.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";

          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }

      if ("com.torroren.naraseehagatha.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.torroren.naraseehagatha.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";

          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }

    private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.torroren.naraseehagatha.AudioCache.broadcast.SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.torroren.naraseehagatha.extra.FILENAME", fileName);
      localBroadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * LOADED is handled three ways: as a merge-and-delete result, as a load of the current file, or
   * as a stale load of a file that is no longer current. A failed normal load clears
   * loadingFileName only for the name being loaded; merge-and-delete failures never touch it.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.torroren.naraseehagatha.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.torroren.naraseehagatha.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          boolean mergeAndDelete =
              intent.getBooleanExtra("com.torroren.naraseehagatha.extra.MERGE_AND_DELETE", false);
          // The other file's loaded map absorbs the current map and becomes current, registered
          // under currentFileName. That file's app-private stream file is then deleted, with the
          // result ignored, and the name is flagged for mergeAndDelete and dropped from the
          // registry. Nothing happens unless the loaded map is registered under that name.
          if (mergeAndDelete) {
            boolean destroyed = false;
            if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
              AudioCacheMap newCache = findCache(fileName);
              if (newCache != null) {
                newCache.deleteListener = deleteListener;
                newCache.statusListener = cacheStatusListener;
                if (newCache != currentCache && currentCache != null)
                  newCache.mergeFrom(currentCache);
                currentCache = newCache;
                registerCache(currentFileName, currentCache);

                File file = getFileStreamPath(fileName);
                final String filePath = file.getAbsolutePath();
                if (file.exists()) {
                  new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                    @Override
                    public final void onResult(boolean deleted) {
                    }
                  }).execute(filePath);
                }

                markNotFound(AudioCacheService.this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                  cacheMaps.remove(fileName);
                destroyed = true;
              }
            }
            // Stamping the change time marks the merged map as unsaved, so the next saveIfChanged
            // writes it.
            if (destroyed) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else if (fileName.equals(currentFileName)) {
            // The loaded map is found in the registry, and the map used while loading is merged
            // into it when the two differ. Items added during the load are kept this way.
            switchCache(fileName, true);
            if (fileName.equals(queuedFileName)) queuedFileName = "";

            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFileName = "";
          } else if (fileName.equals(loadingFileName)) {
            // The current file changed while this one loaded; it may be loaded again later.
            loadingFileName = "";
          }
        }
      }

      if ("com.torroren.naraseehagatha.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.torroren.naraseehagatha.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      }

      // For a merge-and-delete request, a missing file is flagged so mergeAndDelete never asks for
      // it again. For a normal load it becomes a detail-free ERROR, and loading may be requested
      // again.
      if ("com.torroren.naraseehagatha.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.torroren.naraseehagatha.extra.FILENAME");
        boolean mergeAndDelete =
            intent.getBooleanExtra("com.torroren.naraseehagatha.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, fileName);
        } else if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }

      if ("com.torroren.naraseehagatha.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.torroren.naraseehagatha.extra.FILENAME");
        boolean mergeAndDelete =
            intent.getBooleanExtra("com.torroren.naraseehagatha.extra.MERGE_AND_DELETE", false);
        if (!mergeAndDelete) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles the results of AudioCacheUpdater for downloads recorded in another cache file. Only
   * keys still in downloadingUris lower activeDownloads, so a key that FileDownloaderReceiver
   * already removed is not counted twice.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.torroren.naraseehagatha.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.torroren.naraseehagatha.extra.KEY");
        if (key == null || key.length() <= 0) return;
        String path = intent.getStringExtra("com.torroren.naraseehagatha.extra.PATH");

        boolean autoplay = intent.getBooleanExtra("com.torroren.naraseehagatha.extra.AUTOPLAY", false);
        if (autoplay) {
          PendingIntent autoPlayIntent =
              intent.getParcelableExtra("com.torroren.naraseehagatha.extra.AUTOPLAY_INTENT");
          if (autoPlayIntent != null) try {
            autoPlayIntent.send();
          } catch (PendingIntent.CanceledException e) {
          }
        }

        // DOWNLOADED is broadcast either way; the branch only decides whether the key releases a
        // counted download.
        if (isDownloading(key)) {
          if (downloadingUris != null) {
            downloadingUris.remove(key);
            if (downloadingUris.isEmpty()) downloadingUris = null;
          }
          broadcastDownloaded(key, path);
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        } else broadcastDownloaded(key, path);
      }

      // A cancelled or failed update sends no broadcast of its own. It only releases the counted
      // download for a key still in downloadingUris.
      if ("com.torroren.naraseehagatha.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.torroren.naraseehagatha.extra.KEY");
        if (key == null || key.length() <= 0) return;

        if (isDownloading(key)) {
          if (downloadingUris != null) {
            downloadingUris.remove(key);
            if (downloadingUris.isEmpty()) downloadingUris = null;
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }

      if ("com.torroren.naraseehagatha.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.torroren.naraseehagatha.extra.KEY");
        if (key == null || key.length() <= 0) return;
        if (isDownloading(key)) {
          if (downloadingUris != null) {
            downloadingUris.remove(key);
            if (downloadingUris.isEmpty()) downloadingUris = null;
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }
}
