/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports outcomes through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in SharedPreferences, so the static readStatus, isLoading, isExpanding and
 * isSaving helpers can check progress from other components. The playlist being worked on sits in
 * a static field: LOAD fills it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND
 * and SAVE depend on an earlier LOAD or setLoadedPlaylist. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through volatile fields.
 */
package com.torroren.naraseehagatha;

import static com.torroren.naraseehagatha.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1608177904_3ea82c9cc5_PlaylistManager extends IntentService {
    /**
     * Used both as the SharedPreferences file name and as the base of every action and broadcast
     * name; readStatus and saveStatus must open the same file to see each other's values.
     */
    private static final String FULL_CLASS_NAME =
        "com.torroren.naraseehagatha.Audioplayer_1608177904_3ea82c9cc5.PlaylistManager";
    private static final String prefix = FULL_CLASS_NAME + ".";

    /**
     * Extras use a shorter prefix than actions and broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.torroren.naraseehagatha.PlaylistManager.extra.";

    /**
     * 1000*60*60*24 = 86,400,000 ms, which fits in an int before widening to long; this is the age
     * limit when a LOAD intent has no max-age extra.
     */
    private static final long ONE_DAY_MILLISECONDS = 1000*60*60*24;

    private static final String ACTION_PREFIX = "action.";

    public static final String ACTION_LOAD = prefix + ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = prefix + ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = prefix + ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = prefix + ACTION_PREFIX + "CANCEL";

    public static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String BROADCAST_PREFIX = prefix + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Last status set by this instance. broadcastError and the NOT_LOADED broadcast read it, so
     * the specific status must be set before they are sent. It is volatile because onDestroy reads
     * it on the main thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Current read or write task, replaced on each load and save; onStartCommand and onDestroy
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent on the main thread; the worker checks it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist; EXPAND and SAVE act on whatever it holds.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1608177904_3ea82c9cc5_PlaylistManager() {
        super("Audioplayer_1608177904_3ea82c9cc5_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist asynchronously.
     *
     * @return An Intent to start this IntentService with to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audioplayer_1608177904_3ea82c9cc5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables age-check:
        intent.putExtra(Audioplayer_1608177904_3ea82c9cc5_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Loads a playlist file; used by {@link #onHandleIntent(Intent)}.
     *
     * @param maxAgeMilliseconds Age limit for accepting saved playlist file.
     * @return A newly-created playlist, or null if it could not be loaded or created.
     */
    private Playlist loadPlaylist(final String filename,
        long maxAgeMilliseconds) {

        // Kept in the field rather than a local, so a CANCEL handled on the main thread can reach
        // the running read.
        fileTask = new Playlist.PlaylistFile();
        try {
            // Taken before reading, so time spent reading does not count toward the file's age.
            long now = System.currentTimeMillis();
            fileTask.read(this, filename);
            // Failure and cancellation both return null, but only failure sets ERROR_LOADING; a
            // cancelled read leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
            if (fileTask.hasFailed()) {
                setStatus(ERROR_LOADING);
            }
            if (fileTask.isCancelled() || fileTask.hasFailed()) {
                return null;
            }

            Playlist result;
            long fileAge = now - fileTask.timestamp;
            // A limit of zero or less skips the check. Example: with a one-day limit and a file
            // stamped 25 hours ago, fileAge is 90,000,000 ms, above 86,400,000, so the status
            // becomes STALE and null is returned.
            if (maxAgeMilliseconds > 0
                && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                /*
                 * Negative only if the system clock is set to a time
                 * earlier than the file's timestamp.
                 */
                setStatus(STALE);
                result = null;
            } else {
                result = fileTask.toPlaylist(this);
                setStatus(FRESH);
            }
            return result;
        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
            return null;
        }
    }

    /**
     * Read the current status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet. valueOf throws
        // IllegalArgumentException if the stored name matches no PlaylistStatus constant.
        PlaylistStatus result = UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(FULL_CLASS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS", UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * @return Prefix of this service's action and broadcast names.
     */
    public static String getPrefix() {
        return prefix;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Sets the playlist that later EXPAND and SAVE intents will work on, without a LOAD.
        Audioplayer_1608177904_3ea82c9cc5_PlaylistManager.loadedPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist,
        final String filename) {

        // A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
        // broadcast, and no file is written.
        if ((playlist == null)
            || (filename == null || "".equals(filename))) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);

        // Kept in the field so onDestroy can see it; while status is SAVING, onDestroy leaves the
        // write running.
        fileTask = new Playlist.PlaylistFile(playlist);
        try {
            fileTask.write(this, filename);
            // Only success returns early. An IOException falls through to the same ERROR_SAVING
            // path as bad input.
            setStatus(SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

     private void setStatus(PlaylistStatus status) {
         // The field and the stored value are updated together, so the in-process status and what
         // readStatus returns elsewhere stay in step.
         this.status = status;
         saveStatus("STATUS", status);
     }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(FULL_CLASS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the value is written. Its callers all run on the worker
                // thread, not the main thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The reason for the error is the status field, so callers set the specific error status
        // first. The filename and id extras are added only when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A pending or running read is marked cancelled, but a write in progress is not
        // interrupted while status is SAVING.
        if (status != SAVING
            && fileTask != null
            && (fileTask.isPending() || fileTask.isRunning())) {

            fileTask.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        if (expander != null
            && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            /*
             * Load a file as a new playlist.
             */
            setStatus(LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // puts 0, which disables the age check.
            final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECONDS, ONE_DAY_MILLISECONDS);

            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist newPlaylist = loadPlaylist(filename, maxAge);
            // Checked after loading, so a CANCEL that arrived during the read takes precedence
            // over any result. expander may still be set from an earlier EXPAND handled by this
            // instance.
            if (cancelled
                || (fileTask != null  && fileTask.isCancelled())
                || (expander != null && expander.isCancelled())) {

                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (newPlaylist == null) {

                /*
                 * Precondition: the preferences are up-to-date already:
                 */
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Here the status is NOT_FOUND, STALE or ERROR_LOADING, whichever loadPlaylist
                // set, and it tells receivers why nothing was loaded.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before AudioService and receivers are notified, so a receiver can already
                // fetch it with getLoadedPlaylist.
                loadedPlaylist = newPlaylist;
                // Only an accepted result that was not cancelled reaches AudioService.
                AudioService.onPlaylistLoaded(newPlaylist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);

            // Read once into a local, so a concurrent setLoadedPlaylist cannot swap the playlist
            // during expansion.
            Playlist currentPlaylist = loadedPlaylist;

            Playlist expandedList = null;
            if (currentPlaylist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId  = currentPlaylist.id;
            // Each resource id defaults to 0 when its extra is missing.
            final int fileListId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
            final int titleListId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
            final int descrListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
            final int typesListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            boolean saveAfterExpanding = false;
            // Without a filename there is nothing to save to.
            if (filename != null && !"".equals(filename)) {

                // The save flag is only read when a usable filename is present, so this path never
                // calls savePlaylist with a null or empty filename.
                saveAfterExpanding = intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // A CANCEL received before expansion starts ends here and reports the current
            // playlist's id.
            if (cancelled) {
                expandedList = null;
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {

                Resources resources = getResources();
                expandedList = null;
                if (resources != null) {

                    // Assigned to the field before expanding, so onStartCommand and onDestroy can
                    // cancel it; the metadata below is copied from the current playlist.
                    expander = new Playlist.PlaylistExpander(
                        currentPlaylist.id,
                        currentPlaylist.title);

                    String[] files = resources.getStringArray(fileListId);
                    String[] titles = resources.getStringArray(titleListId);
                    String[] descriptions = resources.getStringArray(descrListId);
                    String[] tracktypes = resources.getStringArray(typesListId);

                    expander.description = currentPlaylist.description;
                    expander.imageUrl = currentPlaylist.imageUrl;
                    expander.author = currentPlaylist.author;
                    expander.genre = currentPlaylist.genre;

                    expandedList = expander
                        .expand(files, titles, descriptions, tracktypes)
                        .build();
                }
            }

            // Cancellation is checked before the null result, so a cancelled expansion reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedList == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                // The order is: status EXPANDED, AudioService notified, loadedPlaylist replaced,
                // broadcast sent, then the optional save, which moves the status on to SAVING and
                // then SAVED or ERROR_SAVING.
                setStatus(EXPANDED);

                AudioService.onPlaylistExpanded(expandedList);

                /*
                 * Publish the expanded playlist and notify listeners.
                 */
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                loadedPlaylist = expandedList;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                broadcastManager.sendBroadcast(broadcast);
                if (saveAfterExpanding) {
                    savePlaylist(expandedList, filename);
                }
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // savePlaylist then sets SAVING again, or ERROR_SAVING when no playlist is loaded or
            // the filename is missing.
            setStatus(SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(loadedPlaylist, filename);
            return;
        }
        if (ACTION_CANCEL.equals(action)) {
            // Nothing to do - see onStartCommand.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String action = intent.getAction();

        // onStartCommand runs on the main thread when the intent arrives, so CANCEL takes effect
        // while onHandleIntent is still busy with an earlier intent. The intent is still passed to
        // super, and onHandleIntent later ignores it.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
