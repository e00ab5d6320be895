/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in shared preferences, so the static is… helpers can answer status queries without a service
 * instance. The playlist that was last loaded or expanded is kept in a static field. ACTION_EXPAND
 * and ACTION_SAVE both work on that playlist. A cancel request takes effect in onStartCommand, on
 * the main thread, while an earlier request may still be running on the worker thread.
 */
package com.torroren.naraseehagatha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1608134409_4c2f1e7f4a_PlaylistManager extends IntentService {

    /**
     * Prefix for every ACTION_ and BROADCAST_ string, and also the shared-preferences file name;
     * the EXTRA_ keys use their own fixed prefix instead.
     */
    public static final String PACKAGE_NAME =
            "com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager";
    public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    public static final String BROADCAST_ERROR =
            PACKAGE_NAME + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME =
            "com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.torroren.naraseehagatha.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.torroren.naraseehagatha.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.torroren.naraseehagatha.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.torroren.naraseehagatha.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.torroren.naraseehagatha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.torroren.naraseehagatha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.torroren.naraseehagatha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.torroren.naraseehagatha.PlaylistManager.extra.STATUS";

    /**
     * Status is persisted here so that other components can read it through readStatus.
     */
    private static final String SP_FILE =
            PACKAGE_NAME;
    private static final String SP_KEY_STATUS = "STATUS";
    /**
     * The current playlist, kept in a static field.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The reader or writer for the current load or save, replaced on each one; volatile so that
     * cancels from the main thread reach the instance the worker is using.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by onStartCommand on ACTION_CANCEL and checked by onHandleIntent before loading results
     * are used and before expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService.
     */
    public Podcast_1608134409_4c2f1e7f4a_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast_1608134409_4c2f1e7f4a_PlaylistManager");
    }

    /**
     * Every ACTION_ and BROADCAST_ constant begins with this string.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    /**
     * Creates an intent that makes this service load the given file, with
     * no maximum age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1608134409_4c2f1e7f4a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 makes loadPlaylist skip the age check, because that check runs only for
        // positive limits.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the given file, unless the load is cancelled, or the file is older
     * than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Returns null unless the read succeeds and passes the age check; each outcome except a
        // cancelled read also sets the status.
        Playlist playlist = null;
        // A new loader is created for each call, so cancel requests reach the read that is in
        // progress.
        loader = new Playlist.PlaylistFile();
        PlaylistStatus nextStatus;
        try {
            // The time is taken before the read, so the age is measured from the moment the
            // request started.
            long currentTimeMillis = System.currentTimeMillis();
            loader.read(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: with a one-day limit (86,400,000 ms) and a file stamped 90,000,000 ms
                // ago, the age is more than the limit, so the result is STALE and null.
                long age = currentTimeMillis - loader.timestamp;
                if (maxAgeMilliseconds > 0) {
                    // A negative age, meaning a timestamp in the future, also counts as stale.
                    if (age < 0 || age > maxAgeMilliseconds) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // If the read was cancelled, null is returned and the status is left unchanged,
            // normally LOADING.
            return playlist;
        } catch (FileNotFoundException e) {
            // This catch comes before IOException because FileNotFoundException is a subclass of
            // it; Java rejects the reverse order.
            nextStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            nextStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(nextStatus);
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when nothing is stored; saveStatus stores
     * enum names, which valueOf maps back to the constants.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SP_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Shared static state; the loaded and expanded broadcasts also assign it, and ACTION_EXPAND
     * and ACTION_SAVE read it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING stops onDestroy from cancelling the loader while the write is running.
        setStatus(PlaylistStatus.SAVING);
        // The loader is replaced by a writer that wraps the playlist, so ACTION_CANCEL reaches the
        // write.
        loader = new Playlist.PlaylistFile(playlist);
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            // Returning here skips the error path below; a failed write falls through to it.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Always updates the field and the stored value together, so that in-process readers and
     * readStatus agree.
     */
    private void setStatus(PlaylistStatus nextStatus) {
        status = nextStatus;
        saveStatus(SP_KEY_STATUS, nextStatus);
    }

    private void saveStatus(String key, PlaylistStatus nextStatus) {
        SharedPreferences sp =
                getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, nextStatus.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current field, so callers set the failure status first; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This check and the two below use the persisted status, not the field, so they work from any
     * context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so that the write can finish; an expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                /* Cancel the loading, except if we are saving.
                 * The loader may still be null, e.g. when the service is
                 * cancelled before it has started.
                 */
                loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // There is nothing to do without an intent.
        if (intent == null) {
            return;
        }
        Playlist nextPlaylist;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the request is validated, so status queries report
            // loading from the start of the request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent.
            // createLoadIntent always passes 0.
            long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            nextPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);
            // Any cancellation, by flag, by loader or by expander, throws away even a playlist
            // that loaded successfully.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (nextPlaylist != null) {
                // AudioService is notified first; broadcastPlaylistLoaded then makes this the
                // current playlist.
                AudioService.onPlaylistLoaded(nextPlaylist);
                broadcastPlaylistLoaded(filename, nextPlaylist);
            } else {
                // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by EXTRA_STATUS.
                broadcastPlaylistNotLoaded(filename);
            }
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            Resources resources = null;
            // Expansion starts from the static current playlist; its id, title, description,
            // image, author and language are copied into the expander.
            nextPlaylist = getCurrentPlaylist();
            if (nextPlaylist != null) {
                playlistId = nextPlaylist.id;
                // Callers must supply all four array ids; a missing extra defaults to 0, which is
                // not a valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Without a filename there is nothing to save to.
                final boolean saveAfterExpanding =
                        filename != null && !("".equals(filename))
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrives before expansion starts ends the request without reading
                // resources.
                if (cancelled) {
                    nextPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    resources = getResources();
                    if (resources != null) {
                        // The expander is assigned before the arrays are read, so a cancel from
                        // onStartCommand or onDestroy can reach it during expand.
                        expander = new Playlist.PlaylistExpander(nextPlaylist.id, nextPlaylist.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = nextPlaylist.description;
                        expander.imageUrl = nextPlaylist.imageUrl;
                        expander.author = nextPlaylist.author;
                        expander.language = nextPlaylist.language;
                        nextPlaylist =
                                expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        nextPlaylist = null;
                    }
                }
                // A cancel during expansion throws away the built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (nextPlaylist != null) {
                    // The expanded broadcast goes out, and sets the current playlist, before any
                    // save; savePlaylist then moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(nextPlaylist);
                    broadcastPlaylistExpanded(nextPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(nextPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries a null id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static current playlist; savePlaylist sets SAVING again and does the
            // validation itself.
            savePlaylist(getCurrentPlaylist(), filename);
            return;
        }
        // The cancel itself is handled in onStartCommand; this queued copy has nothing left to do.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Besides broadcasting, this makes the loaded playlist the current one.
     */
    private void broadcastPlaylistLoaded(String filename,
                                         Playlist nextPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = nextPlaylist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can affect a request that
     * is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even if other starts are still
                // queued.
                stopSelf();
            }
        }
        // Every intent is still passed on for queueing, including ACTION_CANCEL, which
        // onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Null is ignored; otherwise the playlist becomes the current one before the broadcast.
     */
    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
