/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and keeps progress as a PlaylistStatus
 * persisted in private SharedPreferences. A LOAD reads a playlist file and checks its age; on
 * success the playlist goes into the static loadedPlaylist and to AudioService. An EXPAND builds a
 * larger playlist from four string-array resources on top of that loaded playlist and may then
 * save it, while a SAVE writes the loaded playlist to a file. A CANCEL is caught in
 * onStartCommand, which flags the running file or expander so the queued work sees the
 * cancellation.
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

public class Audioplayer_1608177382_5596f638bb_PlaylistManager extends IntentService
{
	/**
	 * Intent and broadcast extra keys; EXTRA_STATUS carries a PlaylistStatus name and
	 * EXTRA_MAX_AGE_MILLISECS a long freshness limit in milliseconds.
	 */
	public static final String EXTRA_FILENAME 		= "com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS			= "com.torroren.naraseehagatha.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID	= "com.torroren.naraseehagatha.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torroren.naraseehagatha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.torroren.naraseehagatha.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Ids of string-array resources read by an EXPAND request; each defaults to 0 when absent, so
	 * callers must supply all four.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	public static final String ACTION_LOAD 			= "com.torroren.naraseehagatha.Audioplayer_1608177382_5596f638bb.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND 		= "com.torroren.naraseehagatha.Audioplayer_1608177382_5596f638bb.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE 			= "com.torroren.naraseehagatha.Audioplayer_1608177382_5596f638bb.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL 		= "com.torroren.naraseehagatha.Audioplayer_1608177382_5596f638bb.PlaylistManager.action.CANCEL";

	/**
	 * LOADED, EXPANDED and SAVED report success; NOT_LOADED and ERROR carry the status name that
	 * explains the failure.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED  = "com.torroren.naraseehagatha.Audioplayer_1608177382_5596f638bb.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torroren.naraseehagatha.Audioplayer_1608177382_5596f638bb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED   = "com.torroren.naraseehagatha.Audioplayer_1608177382_5596f638bb.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torroren.naraseehagatha.Audioplayer_1608177382_5596f638bb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR            = "com.torroren.naraseehagatha.Audioplayer_1608177382_5596f638bb.PlaylistManager.broadcast.ERROR";

	public static final String PREFS_NAME			= "com.torroren.naraseehagatha.Audioplayer_1608177382_5596f638bb.PlaylistManager";

	public static final String PREF_STATUS 			= "STATUS";

	/**
	 * Static so the playlist outlives one service instance within the process; EXPAND and SAVE
	 * both work from it, and a successful EXPAND replaces it.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; these hold the operation in progress so it can be cancelled from
	 * there.
	 */
	volatile private Playlist.PlaylistFile playlistFile = null;
	volatile private Playlist.PlaylistExpander playlistExpander = null;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request; nothing in this class clears it, so later LOAD and EXPAND requests
	 * on the same instance end as cancelled.
	 */
	volatile private boolean cancelled = false;
	
	public Audioplayer_1608177382_5596f638bb_PlaylistManager()
	{
		super("Audioplayer_1608177382_5596f638bb_PlaylistManager");
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ strings, not the EXTRA_ keys, which use a
	 * shorter prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.torroren.naraseehagatha.Audioplayer_1608177382_5596f638bb.PlaylistManager.";
	}

	/**
	 * The max age of 0 makes loadPlaylist skip the age check, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, 
			String filename)
	{
		Intent intent = new Intent(Audioplayer_1608177382_5596f638bb_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1608177382_5596f638bb_PlaylistManager.class);
		intent.putExtra(Audioplayer_1608177382_5596f638bb_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1608177382_5596f638bb_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Persisting as well as keeping the field lets readStatus in other components see the same
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	/**
	 * Returns UNKNOWN when the preference has never been written; otherwise maps the stored enum
	 * name back to a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously, so the status is stored before the caller's next step or
	 * broadcast; setStatus is only called from the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns a Playlist only when the read succeeded, was not cancelled and the file is fresh
	 * enough; every other path returns null and leaves the reason in status. Example: timeout
	 * 86,400,000 ms (one day) and a file stamped two days ago gives age 172,800,000, which exceeds
	 * the limit, so status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long timeout)
	{
		Playlist playlist = null;
		// Stored in the field before reading so onStartCommand or onDestroy can set its cancel
		// reason mid-read.
		playlistFile = new Playlist.PlaylistFile();
		try {
			// Taken before the read, so time spent reading does not add to the file's age.
			long now = System.currentTimeMillis();
			playlistFile.read(this, filename);
			// A cancelled load leaves the status at LOADING; the caller decides what to report.
			if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			} else if (!playlistFile.isCancelled()) {
				long age = now - playlistFile.timestamp;
				// with a positive timeout, a file timestamp in the future counts as stale
				if (timeout <= 0 || (age >= 0 && age <= timeout)) {
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					// playlist expired
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file gets its own status; this catch must stay before the IOException one
			// because FileNotFoundException is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
		
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Checks the status rather than the file because playlistFile also holds the file being
		// written during a save, which is left to finish.
		if (status == PlaylistStatus.SAVING) {
			// can't cancel saving - let it carry on until it finishes
		} else if (playlistFile != null) {
			if (playlistFile.isRunning() || playlistFile.isPending())
				playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		}
		// cancel any expansion still in progress
		if (playlistExpander != null) { 
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		String filename;

		
		if (intent == null)
			return;
		
		action = intent.getAction();
		
		// LOAD moves from LOADING to the outcome set by loadPlaylist, or to CANCELLED_LOADING if
		// any cancel flag was raised meanwhile.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is one day; createLoadIntent passes 0 to turn the limit
			// off.
			long timeout = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, timeout);
				// The service-wide flag is checked as well as the file and expander flags, since a
				// cancel may arrive before or during the read.
				if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);

				} else {
	
					if (playlist != null) {
						
						// send loaded intent
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers that call getLoadedPlaylist
						// already see the new playlist.
						loadedPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						
						// Returning here skips the NOT_LOADED broadcast below.
						return;
					}
					
					// send failed intent
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is FRESH, STALE, NOT_FOUND or ERROR_LOADING, letting receivers
					// tell them apart.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// EXPAND needs a previously loaded playlist; without one it fails at once with
			// ERROR_EXPANDING and no filename or id in the error.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			
			// Kept in a local for the error broadcasts after expansion.
			String playlistId = playlist.id;

			Playlist expandedPlaylist = null;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpand = false;
			// Saving after expansion is only honoured when a filename extra is present.
			if (filename != null && !"".equals(filename))
				saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlist.id);
				return;

			} else if (playlist != null) {

				Resources resources = this.getResources();
				if (resources != null) {
					
					// Stored in the field before expand runs so a CANCEL can reach it; it starts
					// from the loaded playlist's id, title and metadata.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					
					String files[] = resources.getStringArray(filesResId);
					String titles[] = resources.getStringArray(titlesResId);
					String descriptions[] = resources.getStringArray(descriptionsResId);
					String trackTypes[] = resources.getStringArray(trackTypesResId);
					
					playlistExpander.author = playlist.author;
					playlistExpander.description = playlist.description;
					playlistExpander.imageUrl = playlist.imageUrl;
					playlistExpander.genre = playlist.genre;
					
					expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				} 
			}
			
			// A cancel during expansion discards the result, even one that finished building.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
				
			} else if (expandedPlaylist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				// send expanded intent
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the loaded one, so a later SAVE or EXPAND works
				// from it.
				loadedPlaylist = expandedPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				

				// Runs after the EXPANDED broadcast, so receivers learn of the expansion first;
				// savePlaylist then moves the status to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpand)
					savePlaylist(expandedPlaylist, filename);
			
			} else {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
				
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Saves whatever loadedPlaylist holds at this moment; savePlaylist reports
			// ERROR_SAVING if nothing has been loaded or the filename is missing.
			savePlaylist(loadedPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Writes the playlist and broadcasts SAVED, or broadcasts ERROR with status ERROR_SAVING on a
	 * null playlist, a null or empty filename, or an I/O failure.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any file object left from a load; while status is SAVING, onDestroy leaves it
		// alone.
		playlistFile = new Playlist.PlaylistFile(playlist);
		
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			sendPlaylistSaved(filename);

		} catch (IOException e) {
			
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			
		}
		
		

	}

	/**
	 * Static accessors let code outside the service read or replace the shared playlist directly.
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	static void setLoadedPlaylist(Playlist value) { loadedPlaylist = value; }

	private void sendPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The current status name is always included; filename and playlist id are added only when
	 * non-null, so receivers must treat them as optional.
	 */
	private void sendError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * CANCEL is handled here on the main thread because IntentService would only pass it to
	 * onHandleIntent after the running request finishes. The intent still goes to super and is
	 * queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;
				// stop any load or save in progress
				if (playlistFile != null) {
					playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}
				// stop any expansion in progress
				if (playlistExpander != null) { 
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These read the persisted status, so they work without a reference to the service but reflect
	 * only the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

	}
	
}
