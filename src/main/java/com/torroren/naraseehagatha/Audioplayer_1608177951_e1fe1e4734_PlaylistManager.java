/*
 * Runs as an IntentService that works through LOAD, EXPAND and SAVE requests one at a time on its
 * worker thread. LOAD reads a playlist file and checks its age. EXPAND builds a larger playlist
 * from the current one plus four string-array resources. SAVE writes the current playlist to a
 * file. Each step records a PlaylistStatus in a volatile field and in private shared preferences,
 * so other components can query progress through readStatus and the is* helpers. Outcomes go out
 * as local broadcasts, and a loaded or expanded playlist becomes the static current playlist and
 * is passed to AudioService. A CANCEL intent is caught in onStartCommand on the main thread and
 * marks the running loader or expander, which onHandleIntent checks once the work returns.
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

public class Audioplayer_1608177951_e1fe1e4734_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives each service instance and stays reachable through
	 * getCurrentPlaylist; EXPAND and SAVE both start from it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the STATUS preference written by setStatus. onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set while loading, saving or expanding, so that the work can be cancelled.
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Obtained in onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1608177951_e1fe1e4734_PlaylistManager() {
		super("Audioplayer_1608177951_e1fe1e4734_PlaylistManager");
	}
	
	/**
	 * Action and broadcast names are built from this prefix, and without its trailing dot it names
	 * the preferences file.
	 */
	public static String getPackagePrefix() {
		return "com.torroren.naraseehagatha.Audioplayer_1608177951_e1fe1e4734.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null, context, Audioplayer_1608177951_e1fe1e4734_PlaylistManager.class);
		intent.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME", playlistName);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
		// extra, onHandleIntent would apply a one-day limit.
		intent.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the prefix minus its trailing dot, the same file putStatus writes, so both sides
		// share one STATUS key.
		SharedPreferences prefs = context.getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored string is the enum name written by putStatus; UNKNOWN is read when
			// nothing has been stored yet.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we're saving, allow it to complete. Otherwise, cancel loading and expanding.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Cancels this service on the cancel action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				// Runs on the main thread before the intent is queued, so a CANCEL can reach a
				// LOAD or EXPAND that is already running in onHandleIntent.
				if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
					cancelled = true;
					if (loader != null) {
						loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					stopSelf();
				}
			}
		}
		// The CANCEL intent is still passed on and queued, and it reaches the empty CANCEL branch
		// of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPackagePrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored before the extras are checked, so isLoading is true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra("com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME");
				// Files older than this limit are rejected; a limit of zero or less accepts any age.
				long ageLimitInMilliseconds = intent.getLongExtra("com.torroren.naraseehagatha.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// For a null name, broadcastError adds no FILENAME extra; an empty name is still
				// sent as an empty string.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(playlistFileName, ageLimitInMilliseconds);
				// Any of the three cancel signals ends the request as CANCELLED_LOADING, even when
				// a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				if (loadedPlaylist != null) {

					final Intent broadcastLoadedPlaylist = new Intent();
					broadcastLoadedPlaylist.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastLoadedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before AudioService and the broadcast are told,
					// so their receivers can already read it through getCurrentPlaylist.
					setCurrentPlaylist(loadedPlaylist);
					AudioService.onPlaylistLoaded(loadedPlaylist);
					broadcastLoadedPlaylist.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME", playlistFileName);
					broadcastLoadedPlaylist.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcastLoadedPlaylist);

					return;
				} else {
					// The STATUS extra carries what loadPlaylist left behind, such as STALE,
					// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
					final Intent broadcastNotLoadedPlaylist = new Intent();
					broadcastNotLoadedPlaylist.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastNotLoadedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastNotLoadedPlaylist.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.STATUS", status.name());
					broadcastNotLoadedPlaylist.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME", playlistFileName);
					localBroadcastManager.sendBroadcast(broadcastNotLoadedPlaylist);
					return;
				}
				
			} else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = basePlaylist.id;
				Playlist expandedPlaylist = null;
				int filesResId = intent.getIntExtra("com.torroren.naraseehagatha.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.torroren.naraseehagatha.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.torroren.naraseehagatha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.torroren.naraseehagatha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String playlistFileName = intent.getStringExtra("com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME");
				// Without a file name there is nothing to save to.
				boolean saveAfterExpanding = (playlistFileName != null && !"".equals(playlistFileName)
					&& intent.getBooleanExtra("com.torroren.naraseehagatha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expand runs, so onStartCommand and onDestroy
						// can cancel it mid-expansion.
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						String[] audioFiles = resources.getStringArray(filesResId);
						String[] audioTitles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Metadata is copied from the base playlist, so the expanded playlist
						// keeps the base's description, image, author and language.
						expander.description = basePlaylist.description;
						expander.imageUrl = basePlaylist.imageUrl;
						expander.author = basePlaylist.author;
						expander.language = basePlaylist.language;
						expandedPlaylist = expander.expand(audioFiles, audioTitles, descriptions, trackTypes).build();
					}
				}
				
				// Expanding may have been cancelled meanwhile.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					// EXPANDED is stored and broadcast before the optional save, which then moves
					// the status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					final Intent broadcastExpandedPlaylist = new Intent();
					broadcastExpandedPlaylist.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastExpandedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcastExpandedPlaylist.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcastExpandedPlaylist);
					if (saveAfterExpanding) {
						// savePlaylist sends its own PLAYLIST_SAVED or ERROR broadcast after the
						// PLAYLIST_EXPANDED one.
						savePlaylist(expandedPlaylist, playlistFileName);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;

			} else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
				// SAVING is what makes onDestroy leave the loader running so the write can finish.
				setStatus(PlaylistStatus.SAVING);
				String playlistFileName = intent.getStringExtra("com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME");
				// When no current playlist is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), playlistFileName);
				
			} else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(final String playlistFileName, long ageLimitInMilliseconds) {
		// Stored in the field before read, so a cancel arriving during the read can mark this
		// loader.
		loader = new Playlist.PlaylistFile();
		Playlist loadedPlaylist = null;
		try {
			// Taken before reading, so time spent reading does not add to the file's age.
			final long now = System.currentTimeMillis();
			loader.read(this, playlistFileName);
			// Reading may have been cancelled meanwhile, e.g., by onDestroy or onStartCommand.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: with a one-day limit of 86,400,000 ms and a timestamp two hours back,
				// the age is 7,200,000, so the result is FRESH. A timestamp in the future gives a
				// negative age, which is STALE unless the limit is zero or less.
				long ageInMilliseconds = now - loader.timestamp;
				if (ageLimitInMilliseconds <= 0 || (ageInMilliseconds >= 0 && ageInMilliseconds <= ageLimitInMilliseconds)) {
					loadedPlaylist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(final Playlist playlist, final String playlistFileName) {
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds a writer; because the status is SAVING, onDestroy will not
		// mark it cancelled.
		loader = new Playlist.PlaylistFile(playlist);
		try {
			loader.write(this, playlistFileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}
	
	/**
	 * The field and the preference are updated together, so the in-process status and readStatus
	 * agree.
	 */
	private void setStatus(final PlaylistStatus aStatus) {
		status = aStatus;
		putStatus("STATUS", status);
	}
	
	/**
	 * STATUS is always included; FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(final String playlistFileName, final String playlistId) {
		final Intent broadcastError = new Intent();
		broadcastError.setAction(getPackagePrefix() + "broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			broadcastError.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null) {
			broadcastError.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastError);
	}
	
	private void broadcastPlaylistSaved(final String playlistFileName) {
		final Intent broadcastPlaylistSaved = new Intent();
		broadcastPlaylistSaved.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastPlaylistSaved.putExtra("com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME", playlistFileName);
		localBroadcastManager.sendBroadcast(broadcastPlaylistSaved);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

}
