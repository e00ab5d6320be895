/*
 * Loads, expands and saves a playlist on an IntentService worker thread and reports each outcome
 * through local broadcasts. Requests arrive as intents carrying one of four actions:
 * onHandleIntent handles load, expand and save one at a time, while onStartCommand catches a
 * cancel on the calling thread and flags the loader or expander that is running. A successful load
 * or expand stores the playlist in a static field, which later expand and save requests read, and
 * passes it to AudioService. Every step writes its status to shared preferences so other
 * components can check progress through the static status readers.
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

public class Audioplayer_1608177604_be81a0d432_PlaylistManager extends IntentService
{
	/**
	 * Action strings handled in onHandleIntent; they share the prefix returned by getActionPrefix.
	 */
	public static final String ACTION_LOAD = "com.torroren.naraseehagatha.Audioplayer_1608177604_be81a0d432.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.torroren.naraseehagatha.Audioplayer_1608177604_be81a0d432.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.torroren.naraseehagatha.Audioplayer_1608177604_be81a0d432.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.torroren.naraseehagatha.Audioplayer_1608177604_be81a0d432.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
	 * match them.
	 */
	public static final String EXTRA_FILENAME = "com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.torroren.naraseehagatha.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torroren.naraseehagatha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.torroren.naraseehagatha.PlaylistManager.extra.STATUS";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * them; every one carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.torroren.naraseehagatha.Audioplayer_1608177604_be81a0d432.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torroren.naraseehagatha.Audioplayer_1608177604_be81a0d432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torroren.naraseehagatha.Audioplayer_1608177604_be81a0d432.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.torroren.naraseehagatha.Audioplayer_1608177604_be81a0d432.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.torroren.naraseehagatha.Audioplayer_1608177604_be81a0d432.PlaylistManager.broadcast.ERROR";
	/**
	 * Preferences file that keeps the last status under PREF_STATUS, written by setStatus and read
	 * by readStatus from any context.
	 */
	private static final String SHARED_PREFS = "com.torroren.naraseehagatha.Audioplayer_1608177604_be81a0d432.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance; set after a successful load or expand, and
	 * read by later expand and save requests.
	 */
	private static Playlist currentPlaylist; // used to retain a reference to the current playlist
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled; // Flag to indicate whether or not a cancel request has been received.
	private volatile Playlist.PlaylistFile loader; // Maintains a reference to the PlaylistFile object so that it can be cancelled.
	private volatile Playlist.PlaylistExpander expander; // As above, for the PlaylistExpander object.
	/**
	 * In-memory copy of the status that setStatus also stores in preferences; broadcastError and
	 * onDestroy read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Flag indicating the status of the most recent load, expand or save operation
	/**
	 * IntentService takes this name for its worker thread.
	 */
	public Audioplayer_1608177604_be81a0d432_PlaylistManager ()
	{
		super("Audioplayer_1608177604_be81a0d432_PlaylistManager");
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608177604_be81a0d432_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns a playlist only on the FRESH path; cancelled, failed, stale, missing or unreadable
	 * reads all return null, and the status records which of these happened. The new loader is
	 * stored in the field so a cancel can reach it.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		try
		{
			// The time is taken before the read, so time spent reading is not added to the file's
			// age.
			long now = System.currentTimeMillis();
			// Reads the playlist file into the loader
			loader.read(this, filename);
			// Proceed only if the read was neither cancelled nor failed
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				// Check the age of the file
				long age = now - loader.timestamp;
				// With a max age of one day (86,400,000 ms), a file written two days ago has age
				// 172,800,000 and is STALE. A negative age, meaning a timestamp in the future, is
				// stale too. A max age of 0 or less skips the check.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException because it is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing, or the write
	 * throws, control falls through to ERROR_SAVING and an error broadcast; success returns early
	 * after the saved broadcast. The loader field is replaced by a writer so onDestroy can see it.
	 */
	private void savePlaylist (Playlist playlist, String filename)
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
	 * Matches the action and broadcast constants but not the extra keys.
	 */
	public static String getActionPrefix ()
	{
		return "com.torroren.naraseehagatha.Audioplayer_1608177604_be81a0d432.PlaylistManager.";
	}
	@Override
	public void onCreate ()
	{
		super.onCreate();
		// onCreate runs before any intent is delivered, so the manager is ready when
		// onHandleIntent broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// This runs on the main thread even while the worker is busy with an earlier intent, so a
		// cancel takes effect at once instead of waiting in the queue. The cancel intent is still
		// passed to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					// The loader is cancelled by setting its reason field, the expander through
					// its cancel method.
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
	@Override
	protected void onHandleIntent (Intent intent)
	{
		Playlist playlist;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent; createLoadIntent
				// always sends 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails without touching the file system.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancel that arrives
					// during the read turns even a loaded playlist into CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Without a cancel, a null playlist leaves the status naming the cause,
						// such as STALE, NOT_FOUND or ERROR_LOADING, and EXTRA_STATUS passes it on
						// so receivers can tell these apart.
						if (playlist == null)
						{
		                    Intent playlistNotLoadedIntent = new Intent();
		                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
						else
						{
		                    Intent playlistLoadedIntent = new Intent();
		                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The playlist is stored before AudioService is told and before the
		                    // broadcast, so anything that reads getCurrentPlaylist afterwards gets
		                    // the new one.
		                    setCurrentPlaylist(playlist);
		                    // transfer playlist items to audio service
		                    AudioService.onPlaylistLoaded(playlist);
		                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the last loaded or expanded playlist, and fails with
            	// ERROR_EXPANDING if there is none.
            	playlist = getCurrentPlaylist();
            	if (playlist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	else
            	{
            		// The id is captured before the playlist variable is replaced, so error
            		// broadcasts can still name it.
            		String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Without a filename there is nothing to save to.
					boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Resources resources;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					// Set by onStartCommand when a cancel arrived before this request was handled.
					if (cancelled)
					{
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist == null || (resources = getResources()) == null)
					{
						// error
						playlist = null;
					}
					else
					{
						// The expander is stored in the field before expanding so a cancel can
						// reach it partway through. Current index, repeat, shuffle and position
						// are copied so the expanded playlist keeps the same playback state.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.currentIndex = playlist.currentIndex;
						expander.repeatMode = playlist.repeatMode;
						expander.shuffleMode = playlist.shuffleMode;
						expander.position = playlist.position;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
					// Checked even after build returns, so a cancel during expansion throws away
					// whatever was built.
					if (expander != null && expander.isCancelled())
					{
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// success
						setStatus(PlaylistStatus.EXPANDED);
						// transfer extended playlist items to audio service
						AudioService.onPlaylistExpanded(playlist);
	                    Intent playlistExpandedIntent = new Intent();
	                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    setCurrentPlaylist(playlist);
	                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(playlistExpandedIntent);
						// The save uses the expanded playlist, which is already current, and runs
						// only after the expanded broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist uses the current playlist, so with nothing loaded it ends in
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
	/**
	 * These read the stored status, so callers in other components can check progress without
	 * binding. isLoading also counts EXPANDING, and isBusy counts SAVING and EXPANDING.
	 */
	static boolean isLoading (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding (ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isBusy (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is parsed
	 * back.
	 */
	static PlaylistStatus readStatus (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(PREF_STATUS))
			{
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * The field and the preference are updated together; commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(PREF_STATUS, status);
	}
	private void saveStatus (String prefKey, PlaylistStatus prefValue)
	{
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(prefKey, prefValue.name());
				editor.commit();
			}
		}
	}
	/**
	 * Tells local receivers which file the save went to.
	 */
	private void broadcastPlaylistSaved (String path)
	{
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	/**
	 * Sends the current status field, so callers set the status before calling. The filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError (String path, String playlistId)
	{
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (path != null)
        {
        	errorIntent.putExtra(EXTRA_FILENAME, path);
        }
        if (playlistId != null)
        {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
	}
	@Override
	public void onDestroy ()
	{
		// The loader is not cancelled while saving, so an unfinished write is not told to stop; a
		// pending or running read is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
	    super.onDestroy();
	}
}
