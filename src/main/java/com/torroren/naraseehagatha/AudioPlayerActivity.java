/*
 * Each screen's playlist starts as a load request to the subclass's manager, named after the
 * screen class. A PLAYLIST_NOT_LOADED answer makes the screen expand the playlist from its
 * resource arrays instead, and either answer ends in showPlaylist. The manager and this class pass
 * playlists through getManagerPlaylist and setManagerPlaylist, set before each intent is sent.
 * onStart binds AudioService, registers both receivers and starts the one-second time ticker;
 * onStop saves the playlist and undoes all three. Track-info lookups are tied to the
 * trackInfoRequest counter, so a cancelled or superseded lookup never reaches the dialogs.
 */
package com.torroren.naraseehagatha;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;

/**
 * The logic of the seven audio-player screens: the screen's tracks, loaded, expanded and saved by its
 * own playlist manager; tap to play and the audio_main controls through AudioService; and track info
 * from the long-press menu (dialog 3 while a stream's status or a file's tags are read, then dialog 2,
 * or the toast). A subclass gives its resources, its manager's calls and its own track-info helpers.
 */
public abstract class AudioPlayerActivity extends AndromoActivity implements View.OnClickListener,
        ItemListeners.ItemClickListener, ItemListeners.ContextMenuListener {

    /**
     * The id of the dialog that shows the gathered track fields; showDialog and removeDialog use
     * it.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * The id of the indeterminate progress dialog; preparing it is what starts a lookup.
     */
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * The context-menu group this class claims; each item's id carries the track's position in the
     * playlist.
     */
    static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * The prefix of the extras sent to the manager; the manager must read the same keys.
     */
    private static final String EXTRA = "com.torroren.naraseehagatha.PlaylistManager.extra.";

    // Read and written by the screen's track-info helpers
    String loadErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackGenre;
    String trackComment;
    String trackDescription;
    String trackShoutcast;
    /**
     * True while dialog 2 holds a result. The OK button and cancelling clear it, and it is carried
     * across recreation in the saved state.
     */
    boolean trackInfoReady;

    /**
     * The item whose lookup is running or due. It is kept across recreation so a restored progress
     * dialog starts the lookup again, and stopTrackInfoRequest sets it back to null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Set only for a stream lookup; stopTrackInfoRequest cancels it and drops it.
     */
    private ItemLoader itemLoader;
    /** Counts the lookups; a tag read reports only while it is the latest one. */
    private int trackInfoRequest;
    /**
     * Inflated when dialog 2 is first created and null before that, so updateTrackInfo does
     * nothing until then.
     */
    private View trackInfoView;

    /**
     * The list on screen. It may be the service's own instance, and then mode and index changes
     * reach playback directly.
     */
    Playlist playlist;
    RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    /**
     * Read from the binder on connection; null until the screen is bound.
     */
    AudioService audioService;
    /**
     * Guards binding in onStart and unbinding in onStop, so each happens once per start.
     */
    private boolean audioBound;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver playlistReceiver;
    private BroadcastReceiver audioServiceReceiver;
    /**
     * Created with the activity on the main thread; progress ticks and tag results are posted
     * through it.
     */
    private final Handler handler = new Handler();

    protected abstract int getTitleResId();

    protected abstract int getTrackFilesResId();

    protected abstract int getTrackTitlesResId();

    protected abstract int getTrackDescriptionsResId();

    protected abstract int getTrackTypesResId();

    protected abstract Class<?> getManagerClass();

    /** The manager's action and broadcast prefix, ending with a dot. */
    protected abstract String getManagerActionPrefix();

    /**
     * The manager answers this intent by local broadcast under getManagerActionPrefix() +
     * "broadcast.".
     */
    protected abstract Intent createManagerLoadIntent(String filename);

    /** The playlist the manager last loaded or expanded, or is to expand or save. */
    protected abstract Playlist getManagerPlaylist();

    protected abstract void setManagerPlaylist(Playlist playlist);

    /**
     * Gets a stream lookup's result and errors, ahead of this class's own handling of non-cancel
     * errors.
     */
    abstract ItemLoader.ItemLoadCallback newItemLoadCallback(AudioItem item);

    /**
     * Gets the tags read from a file, or null when the file has none of the four tags read.
     */
    abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    /** Shows the item's own title and description when its tags cannot be read. */
    abstract Runnable newDefaultTrackInfoRunnable(AudioItem item);

    /** Tells the user that no track info could be had. */
    abstract Runnable newTrackInfoErrorRunnable();

    /**
     * On connection, a service with no tracks takes this screen's playlist; otherwise showPlaylist
     * decides which instance the screen shows.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds nothing or an empty list, it gets this very instance, so
                // screen and service share it from then on.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                } else {
                    showPlaylist(playlist);
                }
            }
            // Writes a title only when the service plays this screen's list.
            showTrackTitle();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    @Override
    protected void setContentView() {
        // The layout must hold toolbar, track_title, time_current and recycler, which onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Up goes to the first name of this array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // NavigationHelper ignores the style. Up shows when the first parent class is a screen
        // other than this one.
        return new NavigationHelper().isParentReachable(this, "material");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the layout and toolbar, so the views below can be found
        // afterwards.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleResId());
        trackTitleView = (TextView) findViewById(R.id.track_title);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This screen is both the click listener and the context-menu listener; the list stays
        // empty until showPlaylist hands the adapter a playlist.
        adapter = new PlaylistAdapter(this, this, this, null, null);
        recyclerView.setAdapter(adapter);
        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The array indexes here match the order written in onSaveInstanceState, so a lookup or an
        // open dialog survives recreation.
        if (savedInstanceState != null) {
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoReady = savedInstanceState.getBoolean("TrackInfoReady");
            String[] fields = savedInstanceState.getStringArray("TrackInfo");
            if (fields != null) {
                trackTitle = fields[0];
                trackArtist = fields[1];
                trackAlbum = fields[2];
                trackYear = fields[3];
                trackGenre = fields[4];
                trackShoutcast = fields[5];
                trackDescription = fields[6];
            }
        }
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when nothing is saved yet.
        startService(createManagerLoadIntent(getPlaylistFileName()));
    }

    private String getPlaylistFileName() {
        // A screen class named Foo gives Foo_playlist.json, so each screen keeps its own saved
        // playlist.
        return getClass().getSimpleName() + "_playlist.json";
    }

    /**
     * The manager builds the playlist from the screen's track arrays into the template handed to it,
     * then saves it; its PLAYLIST_EXPANDED brings it here.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(getClass().getSimpleName(),
                getString(getTitleResId()));
        // The playlist's path is its id and the assets folder of its files.
        template.path = getClass().getSimpleName();
        // The manager reads the template from the shared slot when it handles EXPAND, so the slot
        // is filled before the intent is sent.
        setManagerPlaylist(template.build());

        // An explicit component with an action built from the manager's prefix; the four resource
        // ids say which arrays make up the tracks.
        Intent intent = new Intent(getManagerActionPrefix() + "action.EXPAND", null, this, getManagerClass());
        intent.putExtra(EXTRA + "FILES_RES_ID", getTrackFilesResId());
        intent.putExtra(EXTRA + "TITLES_RES_ID", getTrackTitlesResId());
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", getTrackDescriptionsResId());
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", getTrackTypesResId());
        intent.putExtra(EXTRA + "FILENAME", getPlaylistFileName());
        // The file is written once the playlist is built, so later loads find it.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** The current track and modes are kept in the saved playlist. */
    private void savePlaylist() {
        // The shared slot must hold this playlist before SAVE is handled, since the manager saves
        // whatever the slot holds.
        setManagerPlaylist(playlist);
        Intent intent = new Intent(getManagerActionPrefix() + "action.SAVE", null, this, getManagerClass());
        intent.putExtra(EXTRA + "FILENAME", getPlaylistFileName());
        startService(intent);
    }

    /** When the service holds the same playlist, its instance is shown, with its current track's title. */
    private void showPlaylist(Playlist newPlaylist) {
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // When both are the same playlist, the service's instance is shown, so screen and playback
        // share the current index and modes.
        playlist = newPlaylist.isSameAs(servicePlaylist) ? servicePlaylist : newPlaylist;
        adapter.setPlaylist(playlist);
        showTrackTitle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed; ACTION_START and player type 2 go with
        // the bind intent.
        if (!audioBound) {
            Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // A receiver is registered only when none is, and onStop sets each back to null, so a
        // start registers each one once.
        if (playlistReceiver == null) {
            String prefix = getManagerActionPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
            filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // NOT_LOADED means nothing is saved yet, so the screen expands. LOADED and
                    // EXPANDED both read the manager's shared playlist.
                    if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                        expandPlaylist();
                    } else if (getManagerPlaylist() != null) {
                        showPlaylist(getManagerPlaylist());
                    }
                }
            };
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts about another screen's playing list are ignored.
                    if (!isPlayingCurrentPlaylist()) return;
                    if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                        // The error text replaces the track title until the next state or
                        // now-playing change.
                        trackTitleView.setText(intent.getStringExtra("com.torroren.naraseehagatha.extra.ERROR_MESSAGE"));
                    } else {
                        showTrackTitle();
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // One post is enough, because the runnable posts itself again until onStop removes it.
        handler.post(progressRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlist != null) {
            // Every stop saves the current track and modes for the next load.
            savePlaylist();
        }
        if (audioBound) {
            // Once unbound, the flag lets the next onStart bind again.
            unbindService(audioConnection);
            audioBound = false;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    protected void onDestroy() {
        // Raising the request number before teardown drops any tag result still queued on the
        // handler, and a stream loader is cancelled.
        stopTrackInfoRequest();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written in the same field order that onCreate reads back.
        outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putBoolean("TrackInfoReady", trackInfoReady);
        outState.putStringArray("TrackInfo", new String[]{trackTitle, trackArtist, trackAlbum, trackYear,
                trackGenre, trackShoutcast, trackDescription});
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and holds the same playlist as the screen.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void showTrackTitle() {
        if (isPlayingCurrentPlaylist()) {
            trackTitleView.setText(audioService.getTrackTitle());
        }
    }

    /** Shows the playing track's time once a second while the screen is started. */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // -1 stands for nothing playing from this list, which leaves the time view empty.
            int position = isPlayingCurrentPlaylist() ? audioService.getPosition() : -1;
            currentTimeView.setText(position >= 0 ? TimeFormatter.format(position) : "");
            // Runs again a second later, as long as onStop has not removed it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onItemClick(int position) {
        // The tapped row becomes the current track, and the play command then starts it in the
        // service.
        if (playlist != null && playlist.isValidIndex(position)) {
            playlist.setCurrentIndex(position);
            sendToService(AudioService.ACTION_PLAY, position);
        }
    }

    /** The play command starts this screen's playlist in the service, at the given track. */
    private void sendToService(String action, int trackIndex) {
        if (audioService == null) return;
        Intent intent = new Intent(action, null, this, AudioService.class);
        if (AudioService.ACTION_PLAY.equals(action)) {
            // The instance and player type go to the service through the binder before the intent
            // arrives; the intent carries the track index as well.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        }
        // Starting the service also keeps it running after this screen unbinds.
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // No control does anything before a playlist is shown.
        if (playlist == null) return;
        if (id == R.id.play) {
            // A negative current index, such as -1, becomes 0, so play starts at the first track.
            sendToService(AudioService.ACTION_PLAY, Math.max(0, playlist.getCurrentIndex()));
        } else if (id == R.id.pause) {
            sendToService(AudioService.ACTION_PAUSE, -1);
        } else if (id == R.id.stop) {
            sendToService(AudioService.ACTION_STOP, -1);
        } else if (id == R.id.prev || id == R.id.next) {
            // When the service plays this list, prev and next go through it so playback follows.
            if (isPlayingCurrentPlaylist()) {
                sendToService(id == R.id.prev ? AudioService.ACTION_PREV : AudioService.ACTION_NEXT, -1);
            } else {
                // nothing plays this list: only the current track moves
                if (id == R.id.prev) {
                    playlist.moveToPrevious();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SHUFFLE and SEQUENTIAL; a shared instance gives the service the
            // change as well.
            playlist.shuffleMode = playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
            // Steps through the modes in enum order and wraps around: with n modes, ordinal n-1
            // gives (n-1+1) % n = 0.
            playlist.repeatMode = modes[(playlist.repeatMode.ordinal() + 1) % modes.length];
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item = playlist != null ? playlist.get(position) : null;
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // The position becomes the item id, so onContextItemSelected can find the track again.
            contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.track_info_dialog_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items of other groups go to the superclass.
        if (menuItem.getGroupId() != CONTEXT_MENU_TRACK_INFO || playlist == null) {
            return super.onContextItemSelected(menuItem);
        }
        // The item id is the position stored in onCreateContextMenu.
        AudioItem item = playlist.get(menuItem.getItemId());
        if (item != null) {
            pendingTrackInfoItem = item;
            // Showing the dialog runs onPrepareDialog, and that is what starts the lookup.
            showDialog(TRACK_INFO_PROGRESS_DIALOG);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            // Kept so updateTrackInfo can fill the views. The dialog is built once and reused by
            // later showDialog calls until it is removed.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag marks that dialog 2 no longer holds a result worth
                            // keeping.
                            trackInfoReady = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoReady = false;
                        }
                    })
                    .create();
        }
        if (id == TRACK_INFO_PROGRESS_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling ends the lookup. Removing the dialog makes the next request
                    // create a new one, which runs onPrepareDialog again.
                    stopTrackInfoRequest();
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // The views are filled again each time dialog 2 is shown.
            updateTrackInfo();
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // The lookup starts here, so a progress dialog restored after rotation starts it again.
            if (pendingTrackInfoItem != null) {
                startTrackInfoRequest(pendingTrackInfoItem);
            } else {
                // With no item, for instance when the dialog is restored after its lookup ended,
                // the dialog is removed on a later pass of the main loop rather than while it is
                // being prepared.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * A stream's status goes to the screen's item-load callback, and a failure to its error runnable.
     * A file's tags go to its track-info listener, or its default runnable when they cannot be read.
     */
    private void startTrackInfoRequest(final AudioItem item) {
        // Stopping first raises the request number and cancels any loader, so an earlier lookup
        // cannot report into this one.
        stopTrackInfoRequest();
        // Set again, because stopTrackInfoRequest has just cleared it.
        pendingTrackInfoItem = item;
        loadErrorMessage = null;
        // Cleared so a file's dialog never shows an earlier stream's status.
        trackShoutcast = "";
        if (item.source.isShoutcast()) {
            final ItemLoader.ItemLoadCallback callback = newItemLoadCallback(item);
            // A cancel error is only passed on; any other error also ends the request and runs the
            // error runnable.
            itemLoader = new ItemLoader(item.uri, new ItemLoader.ItemLoadCallback() {
                @Override
                public void onLoaded(PlaylistResult result) {
                    callback.onLoaded(result);
                }

                @Override
                public void onError(String message, int code) {
                    callback.onError(message, code);
                    if (code != ItemLoader.ERROR_CANCELLED) {
                        stopTrackInfoRequest();
                        newTrackInfoErrorRunnable().run();
                    }
                }
            });
            itemLoader.start();
            return;
        }
        // The request number is captured here. If the user cancels, the field goes from 4 to 5,
        // and the posted result (4) then returns without showing anything.
        final int request = trackInfoRequest;
        // Read on the main thread before the worker starts.
        final String folder = playlist != null ? playlist.folder : null;
        new Thread("TrackInfo") {
            @Override
            public void run() {
                TrackInfo info = null;
                boolean read;
                try {
                    // An IOException or runtime error while reading leads to the default runnable
                    // instead of the listener.
                    info = readTags(item, folder);
                    read = true;
                } catch (IOException | RuntimeException e) {
                    read = false;
                }
                final TrackInfo trackInfo = info;
                final boolean tagsRead = read;
                // The result goes back to the main thread, since the listener and the runnable
                // touch views and dialogs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request != trackInfoRequest) return;
                        if (tagsRead) {
                            // A file whose tags are all absent reaches the listener with null.
                            newTrackInfoListener(item).onTrackInfo(trackInfo);
                        } else {
                            newDefaultTrackInfoRunnable(item).run();
                        }
                    }
                });
            }
        }.start();
    }

    /** The tags of an asset under the playlist's folder or of a remote file; null when it has none. */
    private TrackInfo readTags(AudioItem item, String folder) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is opened under the playlist's folder; any other item is read from its uri
            // with no extra headers.
            if (item.isAsset()) {
                // The descriptor is closed once the retriever's data source is set.
                try (AssetFileDescriptor afd = getAssets().openFd(item.assetPath(folder))) {
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                retriever.setDataSource(item.uri, new HashMap<String, String>());
            }
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Only the four tags read above count; the result is null when all four are absent.
            if (info.artist == null && info.album == null && info.year == null && info.genre == null) {
                return null;
            }
            return info;
        } finally {
            // The retriever is released on every path, including errors.
            retriever.release();
        }
    }

    /** A stream's status has been read: dialog 2 shows it in place of dialog 3. */
    void onItemLoaded(AudioItem item, PlaylistResult result) {
        // The progress dialog goes first. Stopping the request clears pendingTrackInfoItem, so a
        // recreation does not start the lookup again.
        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
        stopTrackInfoRequest();
        prepareTrackInfoDialog();
        String newLine = System.getProperty("line.separator");
        trackTitle = item.title;
        // A title "Radio" with now-playing "Song" becomes "Radio", a blank line, then "Song".
        if (result.getNowPlaying().length() > 0) {
            trackTitle += newLine + newLine + result.getNowPlaying();
        }
        // An online value of 0 shows the offline status; any other value shows the online status.
        trackShoutcast = getString(result.online == 0 ? R.string.metadata_status_offline
                : R.string.metadata_status_online)
                + newLine + getString(R.string.metadata_current_listeners, result.currentListeners,
                result.uniqueListeners)
                + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                + newLine + getString(R.string.metadata_bitrate, result.bitrate);
        // Emptied so that rows left over from an earlier file are hidden.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackGenre = "";
        trackComment = "";
        trackDescription = item.description;
        // trackInfoView is null before dialog 2 is first created; in that case onPrepareDialog
        // fills the views when showDialog runs.
        updateTrackInfo();
        trackInfoReady = true;
        showDialog(TRACK_INFO_DIALOG);
    }

    /** Ends the running lookup: nothing it finds is shown any more. */
    void stopTrackInfoRequest() {
        // Any result still carrying the old number is dropped on arrival.
        trackInfoRequest++;
        if (itemLoader != null) {
            itemLoader.cancel();
            itemLoader = null;
        }
        pendingTrackInfoItem = null;
    }

    /** Puts the track fields into dialog 2's views; a row with no value is hidden. */
    void updateTrackInfo() {
        // Before dialog 2 exists there are no views to fill.
        if (trackInfoView == null) return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackTitle == null || trackTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackTitle);
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
        showRow(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackGenre);
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
    }

    private void showRow(int heading, int line, int text, String value) {
        // A null or empty value hides the heading, the divider and the text together.
        int visibility = value == null || value.length() == 0 ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(text);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    /** Dialog 2 opens at its top. */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            // Scrolls back to the top so a long earlier text does not leave the new one scrolled
            // down.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }
}
