/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a file
 * through a PlaylistFile and checks its age. EXPAND rebuilds the loaded playlist from string-array
 * resources through a PlaylistExpander. SAVE writes the loaded playlist back to a file. The static
 * loadedPlaylist links these steps: LOAD and EXPAND set it, while EXPAND and SAVE read it, so they
 * need an earlier successful LOAD or a call to setLoadedPlaylist. CANCEL acts in onStartCommand on
 * the main thread by flagging the volatile fields that the worker checks between steps.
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
 * Provides the logic for loading a playlist or expanding a playlist into tracks that have file names.
 *
 * <p>An Activity can issue an intent to load, expand, save, or cancel. LocalBroadcasts are sent when the
 * results are available for loading, expanding and saving, and when an error occurs. A static variable is used to
 * return a playlist object. Status is written into the Shared Preferences so that it can be used by an Activity for
 * checking before or after a Configuration Change as to whether the service is still busy.
 */
public class Audioplayer_1608177649_49552a1c72_PlaylistManager extends IntentService
{
    /**
     * Static so that the action constants below can build their values from it during class
     * initialisation; receivers match broadcasts by these full strings.
     */
    public static String getActionPrefix()
    {
        return "com.torroren.naraseehagatha.Audioplayer_1608177649_49552a1c72.PlaylistManager.";
    }

    /**
     * Preferences file holding only the STATUS key; readStatus opens the same file from other
     * components, so the two names must stay identical.
     */
    private static final String PREFS_NAME = "com.torroren.naraseehagatha.Audioplayer_1608177649_49552a1c72.PlaylistManager";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * STATUS is the preferences key, while EXTRA_STATUS is the broadcast extra; both carry a
     * PlaylistStatus enum name.
     */
    public static final String STATUS = "STATUS";
    private static final String EXTRA_PREFIX = "com.torroren.naraseehagatha.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * LOAD uses one day instead.
     */
    public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
     * while onHandleIntent replaces and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after reading and EXPAND
     * checks it before expanding.
     */
    private volatile boolean isCancelled;
    /**
     * Static, so it outlives this service instance and getLoadedPlaylist can return it from any
     * component.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last persisted by setStatus, except for the initial UNKNOWN, which is
     * never written to preferences.
     */
    private volatile PlaylistStatus status;

    public Audioplayer_1608177649_49552a1c72_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1608177649_49552a1c72_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Results are delivered to the app's components through local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while SAVING, so a write in progress is not interrupted, but a
     * running or pending expander is cancelled whatever the status. The loader is cancelled by
     * setting its cancelReason field, whereas the expander has a cancel method.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME);

                // default to one day if unspecified
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null filename produces an error broadcast without a FILENAME extra, because
                // broadcastError skips null, while an empty one is sent as "".
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself to FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                // or leaves it at LOADING when the loader was cancelled.
                Playlist resultantPlaylist = loadPlaylist(filename, maxAge);

                // The expander check also catches a cancelled expander left over from an earlier
                // EXPAND handled by this same instance.
                if (isCancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // Loading was cancelled. Don't proceed
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast as NOT_LOADED rather than as ERROR; the status from loadPlaylist (for
                // example STALE or NOT_FOUND) travels in EXTRA_STATUS so the receiver can tell
                // why.
                if (resultantPlaylist == null)
                {
                    // Send a local broadcast saying the playlist could not be loaded
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra(EXTRA_STATUS, status.name());
                    messageIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(messageIntent);
                    return;
                }

                Intent messageIntent = new Intent();
                messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before AudioService is told and before the broadcast, so a receiver
                // calling getLoadedPlaylist sees this playlist. The status stays at FRESH.
                loadedPlaylist = resultantPlaylist;
                AudioService.onPlaylistLoaded(resultantPlaylist);
                messageIntent.putExtra(FILENAME, filename);
                messageIntent.putExtra(PLAYLIST_ID, resultantPlaylist.id);
                broadcastManager.sendBroadcast(messageIntent);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local so that a setLoadedPlaylist call from another thread cannot
                // swap the playlist partway through expansion.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the cancel and error broadcasts below can name the playlist even when no
                // result was built.
                String playlistID = playlistToExpand.id;

                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                // Without a filename there is nothing to save to.
                boolean saveAfterExpanding = filename != null && !"".equals(filename);
                // For example, filename "a.pls" with SAVE_AFTER_EXPANDING true saves the result,
                // while a null or empty filename disables saving whatever the extra says.
                saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                Playlist resultantPlaylist = null;

                if (isCancelled)
                {
                    // Expanding was cancelled. Don't proceed
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Expand playlist filenames into individual tracks.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.files = playlistToExpand.files;
                        expander.descriptions = playlistToExpand.descriptions;
                        expander.titles = playlistToExpand.titles;
                        expander.trackTypes = playlistToExpand.trackTypes;
                        resultantPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancel from onStartCommand that arrives during expand overrides any result,
                // which is then discarded without being stored.
                if (expander != null && expander.isCancelled())
                {
                    // Expanding was cancelled. Don't proceed
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                else if (resultantPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified and loadedPlaylist replaced before the broadcast
                    // goes out, so receivers see the expanded playlist.
                    AudioService.onPlaylistExpanded(resultantPlaylist);

                    Intent messageIntent = new Intent();
                    messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = resultantPlaylist;
                    messageIntent.putExtra(PLAYLIST_ID, resultantPlaylist.id);
                    broadcastManager.sendBroadcast(messageIntent);

                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
                    // and then either SAVED or ERROR.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(resultantPlaylist, filename);
                    }
                }
                else
                {
                    // Reached when getResources returned null and no expansion ran.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(FILENAME);
                // Uses whatever loadedPlaylist holds at this moment; a null playlist or a missing
                // filename ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier LOAD or EXPAND is still running on the worker thread. The intent is still passed to
     * super and queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                isCancelled = true;

                if (loader != null)
                {
                    loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null for a stale, missing, failed or cancelled file. For example, with expiry
     * 86,400,000 ms (a day) and a file timestamp two days old, duration is 172,800,000, which is
     * greater than expiry, so the status becomes STALE. A timestamp in the future gives a negative
     * duration and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long expiryMilliSecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        try
        {
            // Taken before the read, so time spent reading is not counted towards the file's age.
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            // A loader that was cancelled but did not fail leaves the status at LOADING; the
            // caller's cancellation check then reports it.
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                long duration = now - loader.timestamp;
                if (expiryMilliSecs > 0)
                {
                    if (duration < 0 || duration > expiryMilliSecs)
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            else if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Each path ends with exactly one broadcast: SAVED after a successful write, otherwise ERROR
     * with status ERROR_SAVING. Replacing loader while the status is SAVING keeps onDestroy from
     * cancelling this write.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);

            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Max age 0 disables the staleness check, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Specify the class explicitly for use with an explicit intent
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608177649_49552a1c72_PlaylistManager.class);

        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent messageIntent = new Intent();
        messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Always carries the current status name, so callers must call setStatus first; the filename
     * and playlist ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent messageIntent = new Intent();
        messageIntent.setAction(ACTION_BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            messageIntent.putExtra(FILENAME, filename);
        }
        if (playlistID != null)
        {
            messageIntent.putExtra(PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Updates both the field and preferences; commit writes synchronously on the worker thread, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the preferences file has no STATUS key, for example before any intent
     * has been handled.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
        {
            String status = prefs.getString(STATUS, result.name());
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist newPlaylist)
    {
        loadedPlaylist = newPlaylist;
    }

    /**
     * These helpers read the persisted status instead of the field, so an Activity can check them
     * after a configuration change without holding a reference to the service.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
