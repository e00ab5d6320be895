/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can query
 * progress through the static readStatus helpers without binding to the service. Loading reads a
 * Playlist.PlaylistFile and drops it as stale when too old, while expanding builds a new playlist
 * from four string-array resources and may save it afterwards. A loaded or expanded playlist goes
 * to AudioService and into a static field that SAVE later writes out, and cancel intents are acted
 * on in onStartCommand, ahead of the queue.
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
 * Because onHandleIntent handles one intent at a time, load, expand and save never overlap, so the
 * status and playlistFile fields always describe the single job in progress.
 */
public class Audioplayer_1608178112_0e26f9b2f9_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX="com.torroren.naraseehagatha.Audioplayer_1608178112_0e26f9b2f9.PlaylistManager.";
    private static final String ACTION_LOAD=ACTION_PREFIX.concat("action.LOAD");
    private static final String ACTION_EXPAND=ACTION_PREFIX.concat("action.EXPAND");
    private static final String ACTION_SAVE=ACTION_PREFIX.concat("action.SAVE");
    private static final String ACTION_CANCEL=ACTION_PREFIX.concat("action.CANCEL");
    private static final String BROADCAST_ERROR=ACTION_PREFIX.concat("broadcast.ERROR");
    private static final String BROADCAST_PLAYLIST_LOADED=ACTION_PREFIX.concat("broadcast.PLAYLIST_LOADED");
    private static final String BROADCAST_PLAYLIST_NOT_LOADED=ACTION_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
    private static final String BROADCAST_PLAYLIST_EXPANDED=ACTION_PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
    private static final String BROADCAST_PLAYLIST_SAVED=ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED");
    /**
     * The prefix without its trailing dot, used as the preference file name.
     */
    private static final String SHARED_PREFERENCE_NAME=ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);
    private static final String SHARED_PREFERENCE_KEY_STATUS="STATUS";
    /**
     * Static so it outlives a service instance: set by broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist, and read by EXPAND as the source and by SAVE as what gets written.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and they must see the job's current file and expander.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences; error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

    public Audioplayer_1608178112_0e26f9b2f9_PlaylistManager() {
        super("Audioplayer_1608178112_0e26f9b2f9_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service that the caller passes to startService.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent=new Intent(ACTION_LOAD,null,context,Audioplayer_1608178112_0e26f9b2f9_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // loaded. An intent without this extra gets one day.
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws if the stored text is not a constant
     * name, but setStatus only writes names.
     */
    static PlaylistStatus readStatus(ContextWrapper ctw) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs=ctw.getSharedPreferences(SHARED_PREFERENCE_NAME,Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains(SHARED_PREFERENCE_KEY_STATUS))
            status=PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCE_KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctw) {
        PlaylistStatus status=readStatus(ctw);
        return(status==PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, so the answer holds until the next setStatus call,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status=readStatus(ctw);
        return(status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status=readStatus(ctw);
        return(status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast method relies on it.
        this.broadcaster=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but a save is not marked, so a write in
        // progress is left to finish.
        if (status!=PlaylistStatus.SAVING && playlistFile!=null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.cancelReason=Playlist.PlaylistFile.CancelReason.CANCELLED;
        }
        if (expander!=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            String action=intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename=intent.getStringExtra(Extra.FILENAME);
                // The default is one day; loadIntent always sets 0 explicitly.
                long maxAgeMillis=intent.getLongExtra(Extra.MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips the read and ends as ERROR_LOADING.
                if (filename!=null && !"".equals(filename)) {
                    Playlist playlist=loadPlaylist(filename,maxAgeMillis);
                    // A cancel may arrive while loadPlaylist runs; any of the three signals turns
                    // the result into CANCELLED_LOADING with an error broadcast, even if a
                    // playlist was read.
                    if (!cancelled && (playlistFile==null || !playlistFile.isCancelled()) && (expander==null || !expander.isCancelled())) {
                        if (playlist!=null) {
                            // AudioService gets the playlist first; broadcastLoaded then makes it
                            // current and notifies receivers.
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastLoaded(filename,playlist);
                        } else {
                            // The broadcast carries the status set in loadPlaylist, such as STALE
                            // or NOT_FOUND, so receivers can tell why nothing loaded.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist=currentPlaylist;
                if (playlist!=null) {
                    String playlistId=playlist.id;
                    Playlist expandedPlaylist=null;
                    // Order matters: files, titles, descriptions and track types are indexed 0 to
                    // 3 below. A missing extra yields id 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int[] expanderResIds=new int[] {
                            intent.getIntExtra(Extra.FILES_RES_ID, 0),
                            intent.getIntExtra(Extra.TITLES_RES_ID, 0),
                            intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0),
                            intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0) };
                    String filename=intent.getStringExtra(Extra.FILENAME);
                    // An empty or missing filename disables saving after expansion.
                    boolean noFilename=filename==null || "".equals(filename);
                    boolean saveAfterExpanding=!noFilename &&
                            intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        return;
                    } else if (playlist!=null) {
                        Resources resources=getResources();
                        if (resources!=null) {
                            // Stored in the field before expand runs so onStartCommand or
                            // onDestroy can cancel it midway.
                            expander=new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] filenames=resources.getStringArray(expanderResIds[0]);
                            String[] titles=resources.getStringArray(expanderResIds[1]);
                            String[] descriptions=resources.getStringArray(expanderResIds[2]);
                            String[] trackTypes=resources.getStringArray(expanderResIds[3]);
                            // The expanded playlist keeps the current playlist's id, title and
                            // metadata.
                            expander.description=playlist.description;
                            expander.album=playlist.album;
                            expander.artist=playlist.artist;
                            expander.genre=playlist.genre;
                            expandedPlaylist=expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is checked after expand returns and wins over a built result.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (expandedPlaylist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which is then broadcast and
                        // becomes current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so after an expand-and-save the final status is not
                            // EXPANDED.
                            savePlaylist(expandedPlaylist,filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is current; a null playlist or empty filename ends as
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist,intent.getStringExtra(Extra.FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startID) {
        // onStartCommand runs on the main thread, so this flags the job running on the worker
        // thread right away; super still queues the intent, and onHandleIntent then does nothing
        // with it.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled=true;
            if (playlistFile!=null) {
                playlistFile.cancelReason=Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
            if (expander!=null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startID);
    }

    private Playlist loadPlaylist(String filename,long maxAgeMillis) {
        Playlist playlist=null;
        // A new file object per load, kept in the field so a cancel can reach it.
        playlistFile=new Playlist.PlaylistFile();
        try {
            // Taken before the read, so the time the read takes does not count toward the age.
            long currentTimeMillis=System.currentTimeMillis();
            playlistFile.read(this,filename);
            // A read cancelled without failing sets no new status here, so it stays LOADING and
            // null is returned.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                long age=currentTimeMillis-playlistFile.timestamp;
                // Example: maxAgeMillis of one day is 86,400,000; a file written two days ago has
                // age 172,800,000, which is larger, so it is STALE and null is returned. A
                // timestamp in the future gives a negative age and is stale too. A max age of 0
                // skips the check.
                if (maxAgeMillis>0 && (age<0 || age>maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist=playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException notFound) {
            // Caught before IOException because it is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist,String filename) {
        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            // Set here too because the expand path calls this without passing through the SAVE
            // branch.
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile lets onDestroy see that a save is running; onDestroy skips
            // cancelling it while the status is SAVING.
            playlistFile=new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.write(this,filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,null);
            }
        }
    }

    /**
     * Field and preferences are updated together so the broadcast that follows and readStatus
     * callers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status=status;
        writeStatus(SHARED_PREFERENCE_KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences=getSharedPreferences(SHARED_PREFERENCE_NAME,Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor=sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before the next
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(String filename,Playlist playlist) {
        if (playlist!=null) {
            Intent intent=new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Making the playlist current is a side effect of the broadcast; a null playlist sends
            // nothing and leaves the current one unchanged.
            setCurrentPlaylist(playlist);
            intent.putExtra(Extra.FILENAME, filename);
            intent.putExtra(Extra.PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status as its enum name.
        intent.putExtra(Extra.STATUS, status.name());
        intent.putExtra(Extra.FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist!=null) {
            Intent intent=new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(Extra.PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when not null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.STATUS, status.name());
        if (filename!=null)
            intent.putExtra(Extra.FILENAME, filename);
        if (playlistID!=null)
            intent.putExtra(Extra.PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Intent extra keys; the public ones are exactly the three that the broadcasts carry.
     */
    public static final class Extra {
        public static final String FILENAME = "com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME";
        static final String FILES_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String STATUS = "com.torroren.naraseehagatha.PlaylistManager.extra.STATUS";
        public static final String PLAYLIST_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.PLAYLIST_ID";
        static final String SAVE_AFTER_EXPANDING = "com.torroren.naraseehagatha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String MAX_AGE_MILLISECS = "com.torroren.naraseehagatha.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

}
