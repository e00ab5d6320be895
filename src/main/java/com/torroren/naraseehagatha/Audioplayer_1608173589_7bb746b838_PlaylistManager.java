/*
 * Runs playlist work on the IntentService worker thread, one queued request at a time: reading a
 * playlist file, expanding the current playlist from string-array resources, and saving it. Each
 * step records a PlaylistStatus both in a volatile field and in shared preferences. The static
 * status queries read the preferences copy, and results go out as local broadcasts whose actions
 * are suffixes appended to the action prefix. The loaded or expanded playlist is kept in a static
 * field and passed to AudioService. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the running reader or expander.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous playlist requests
 * (load, expand, save) on a separate handler thread.
 */
public class Audioplayer_1608173589_7bb746b838_PlaylistManager extends IntentService {
	/**
	 * Action names for starting a load and for the broadcasts sent back. The broadcast constants
	 * are only suffixes and are always sent with INTENT_ACTION_PREFIX in front, e.g. the prefix
	 * followed by ".broadcast.PLAYLIST_LOADED".
	 */
	public final static class Intents {
		public final static String
				INTENT_ACTION_PREFIX = "com.torroren.naraseehagatha.Audioplayer_1608173589_7bb746b838.PlaylistManager",

				INTENT_BROADCAST_ERROR = ".broadcast.ERROR",
				INTENT_BROADCAST_PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED",
				INTENT_BROADCAST_PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED",
				INTENT_BROADCAST_PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED",
				INTENT_BROADCAST_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED",

				INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + ".action.LOAD";
	}

	/**
	 * These actions are private, so intents carrying them can only be built from inside this
	 * class.
	 */
	private final static String
			INTENT_ACTION_EXPAND = Intents.INTENT_ACTION_PREFIX + ".action.EXPAND",
			INTENT_ACTION_SAVE = Intents.INTENT_ACTION_PREFIX + ".action.SAVE",
			INTENT_ACTION_CANCEL = Intents.INTENT_ACTION_PREFIX + ".action.CANCEL";

	/**
	 * Key for the current status name, stored in the preferences file named after
	 * INTENT_ACTION_PREFIX.
	 */
	private final static String SETTING_NAME_STATUS = "STATUS";

	private final static String
			INTENT_EXTRA_NAME_FILENAME = "com.torroren.naraseehagatha.PlaylistManager.extra.FILENAME",
			INTENT_EXTRA_NAME_PLAYLIST_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.PLAYLIST_ID",
			INTENT_EXTRA_NAME_SAVE_AFTER_EXPANDING = "com.torroren.naraseehagatha.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			INTENT_EXTRA_NAME_STATUS = "com.torroren.naraseehagatha.PlaylistManager.extra.STATUS",
			INTENT_EXTRA_NAME_FILES_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.FILES_RES_ID",
			INTENT_EXTRA_NAME_TITLES_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.TITLES_RES_ID",
			INTENT_EXTRA_NAME_DESCRIPTIONS_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			INTENT_EXTRA_NAME_TRACK_TYPES_RES_ID = "com.torroren.naraseehagatha.PlaylistManager.extra.TRACK_TYPES_RES_ID",

	INTENT_EXTRA_NAME_MAX_AGE_MILLISECS = "com.torroren.naraseehagatha.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Every action used here starts with this string, because each suffix begins with a dot, so a
	 * single prefix check matches all of them.
	 */
	public static String getActionPrefix() {
		return Intents.INTENT_ACTION_PREFIX + ".";
	}

	/**
	 * The currently loaded playlist, if any
	 */
	private static Playlist playlist;

	/**
	 * Static, so the playlist outlives the service instance, which IntentService stops once its
	 * queue drains. The load and expand paths assign it.
	 */
	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	static void setCurrentPlaylist(final Playlist theCurrentPlaylist) {
		playlist = theCurrentPlaylist;
	}

	/**
	 * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
	 * read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistFile playlistIo = null;

	private volatile Playlist.PlaylistExpander expander = null;

	public Audioplayer_1608173589_7bb746b838_PlaylistManager() {
		super("Audioplayer_1608173589_7bb746b838_PlaylistManager");
	}

	/**
	 * Without the max-age extra, onHandleIntent would fall back to one day; the zero written here
	 * accepts a file of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Intents.INTENT_ACTION_LOAD, null, context, Audioplayer_1608173589_7bb746b838_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);

		// maximum age of loaded playlist files, 0 or less for no limit
		intent.putExtra(INTENT_EXTRA_NAME_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is empty, the load is cancelled, the file is too old, missing or
	 * unreadable. Every case except a cancelled one records a status explaining why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist result = null;

		playlistIo = new Playlist.PlaylistFile();
		try {
			// The time is taken before the read, so a slow read does not add to the file's
			// measured age.
			final long thisTime = System.currentTimeMillis();
			playlistIo.read(this, filename);
			// A cancelled read sets no status here, which leaves LOADING in place. onHandleIntent
			// checks for cancellation next and records CANCELLED_LOADING.
			if (!playlistIo.isCancelled()) {
				if (!playlistIo.hasFailed()) {
					// Example: with maxAgeMilliSecs 86,400,000 and a timestamp 7,200,000 ms old,
					// the age passes and the status is FRESH. A timestamp later than thisTime
					// gives a negative age, which counts as STALE whenever a limit is set.
					final long fileAge = thisTime - playlistIo.timestamp;
					if (maxAgeMilliSecs <= 0L
							|| (fileAge >= 0L && fileAge <= maxAgeMilliSecs)) {
						result = playlistIo.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Reads the persisted value rather than the instance field, so static callers get the status
	 * without a service instance. The result is UNKNOWN when nothing is stored, and a stored
	 * string that names no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(Intents.INTENT_ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SETTING_NAME_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(SETTING_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * SAVED and the saved broadcast happen only when write returns normally. A null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistFile(playlist);
			try {
				playlistIo.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error status and broadcast below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(SETTING_NAME_STATUS, status);
	}

	private void saveStatus(final String name, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(Intents.INTENT_ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private volatile boolean cancelled = false;

	@Override
	public void onDestroy() {
		// A running save is not flagged, so only reads and expansions are asked to stop when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null) {
				if (playlistIo.isPending() || playlistIo.isRunning()) {
					playlistIo.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Intents.INTENT_ACTION_PREFIX + Intents.INTENT_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The broadcast carries the current status, so callers must set the failure status before
	 * calling this. The filename and playlist id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Intents.INTENT_ACTION_PREFIX + Intents.INTENT_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENT_EXTRA_NAME_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_NAME_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Intents.INTENT_ACTION_LOAD.equals(action)) {
				// Set before the read, so isLoadingOrExpanding reports true while the file is
				// being read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_NAME_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(INTENT_EXTRA_NAME_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadResult = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a cancel that arrives after a
					// successful read still reports CANCELLED_LOADING.
					if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadResult != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Intents.INTENT_ACTION_PREFIX + Intents.INTENT_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// store the playlist in the static field
						playlist = loadResult;
						// The playlist is stored in the static field before AudioService and the
						// receivers are told, so getCurrentPlaylist already returns it when they
						// react.
						AudioService.onPlaylistLoaded(loadResult);

						broadcastIntent.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);
						broadcastIntent.putExtra(INTENT_EXTRA_NAME_PLAYLIST_ID, loadResult.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						final Intent notLoadedBroadcastIntent = new Intent();
						notLoadedBroadcastIntent.setAction(Intents.INTENT_ACTION_PREFIX + Intents.INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status carries the reason loadPlaylist recorded, such as STALE or
						// NOT_FOUND.
						notLoadedBroadcastIntent.putExtra(INTENT_EXTRA_NAME_STATUS, status.name());
						notLoadedBroadcastIntent.putExtra(INTENT_EXTRA_NAME_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (INTENT_ACTION_EXPAND.equals(action)) {
				// Expansion works on the playlist currently held in the static field. Without one,
				// the outer else records ERROR_EXPANDING and broadcasts no id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Missing extras default to 0. Each id is passed to getStringArray, so all
					// four must name string-array resources.
					final int
							filesResId = intent.getIntExtra(INTENT_EXTRA_NAME_FILES_RES_ID, 0),
							titlesResId = intent.getIntExtra(INTENT_EXTRA_NAME_TITLES_RES_ID, 0),
							descriptionsResId = intent.getIntExtra(INTENT_EXTRA_NAME_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent.getIntExtra(INTENT_EXTRA_NAME_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(INTENT_EXTRA_NAME_FILENAME);
					// Without a filename there is nothing to save to.
					final boolean saveAfterExpanding =
							filename != null && !"".equals(filename)
									&& intent.getBooleanExtra(INTENT_EXTRA_NAME_SAVE_AFTER_EXPANDING, false);
					Playlist expandResult;
					if (cancelled) {
						expandResult = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						expandResult = null;
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id, title and
							// metadata. The four arrays are passed in the order files, titles,
							// descriptions, track types.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							expander.description = playlist.description;
							expander.album = playlist.album;
							expander.artist = playlist.artist;
							expander.imageUrl = playlist.imageUrl;
							expandResult = expander.expand(
									resources.getStringArray(filesResId),
									resources.getStringArray(titlesResId),
									resources.getStringArray(descriptionsResId),
									resources.getStringArray(trackTypesResId)).build();
						}
					}
					else {
						expandResult = null;
					}
					// A cancel that reached the expander takes precedence over any result it
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandResult != null) {
							// The status and AudioService are updated before the broadcast, and
							// the expanded playlist replaces the one in the static field.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandResult);

							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Intents.INTENT_ACTION_PREFIX + Intents.INTENT_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// store the playlist in the static field
							this.playlist = expandResult;
							broadcastIntent.putExtra(INTENT_EXTRA_NAME_PLAYLIST_ID, expandResult.id);
							broadcastManager.sendBroadcast(broadcastIntent);

							// Saving starts only after the expanded broadcast, so receivers learn
							// of the expansion before the status moves to SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandResult, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (INTENT_ACTION_SAVE.equals(action)) {
				// Saves whatever is in the static field. If that is null, savePlaylist records
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_NAME_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (INTENT_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop after the running work has been flagged.
				stopSelf();
			}
		}
		// super still queues the cancel intent, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
