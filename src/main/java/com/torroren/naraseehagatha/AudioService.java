/*
 * Runs one MediaPlayer for the tracks of a held Playlist. It is driven by start intents carrying
 * the ACTION_* strings, by bound callers through ServiceBinder, and by the playlist managers'
 * static hooks. A PLAY either plays at once or, for a playlist id the service does not hold, fires
 * the given load PendingIntent and waits until onPlaylistLoaded brings that playlist back. Each
 * play builds a fresh player, picks its source and prepares it asynchronously; onPrepared starts
 * it, and onCompletion asks the playlist whether to go on. Every state change goes through
 * setState, which mirrors the state into the playlist, broadcasts it and redraws or removes the
 * foreground notification.
 */
package com.torroren.naraseehagatha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist (an asset under the playlist's folder, a remote file, a stream),
 * moves on by the repeat mode, keeps a notification with its controls while playing, and tells
 * the screens of each change through local broadcasts. Started with the actions below, and bound.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; getPosition and seekTo treat it like
     * Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Actions read by onStartCommand; the notification buttons send PREV, PAUSE or PLAY, STOP and
     * NEXT back here through control(), and START only records the player type.
     */
    static final String ACTION_PLAY = "com.torroren.naraseehagatha.audio.action.PLAY";
    static final String ACTION_START = "com.torroren.naraseehagatha.audio.action.START";
    static final String ACTION_PAUSE = "com.torroren.naraseehagatha.audio.action.PAUSE";
    static final String ACTION_STOP = "com.torroren.naraseehagatha.audio.action.STOP";
    static final String ACTION_PREV = "com.torroren.naraseehagatha.audio.action.PREV";
    static final String ACTION_NEXT = "com.torroren.naraseehagatha.audio.action.NEXT";

    /**
     * Extras of a PLAY intent; without them the index falls back to the playlist's current one,
     * the seek to -1, and the player type to the last one given.
     */
    static final String EXTRA_TRACK_INDEX = "com.torroren.naraseehagatha.extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = "com.torroren.naraseehagatha.extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = "com.torroren.naraseehagatha.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.torroren.naraseehagatha.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.torroren.naraseehagatha.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Local broadcast actions, each built by broadcast(); STATE_CHANGED also carries the state's
     * name and the player type.
     */
    static final String BROADCAST_STATE_CHANGED = "com.torroren.naraseehagatha.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.torroren.naraseehagatha.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.torroren.naraseehagatha.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.torroren.naraseehagatha.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.torroren.naraseehagatha.broadcast.ERROR";

    /**
     * Passed both to startForeground and to later notify calls, so each update replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 4711;
    /**
     * The channel is created on Android O and later before each notification is built.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /** The download cache the screens keep (AudioCacheService.setCurrentFile). */
    static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** Which screen plays: 2 is a playlist screen. */
    int playerType;

    /**
     * While this is null, play, PREV and NEXT do nothing.
     */
    private Playlist playlist;
    /**
     * Replaced by a new instance on every play that is not a resume, and nulled by releasePlayer.
     */
    private MediaPlayer player;
    /**
     * Only setState changes it, so the playlist, the broadcasts and the notification follow every
     * change.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Stays set after stop, so play can compare the next track with it and positions are saved
     * against its uri.
     */
    private AudioItem currentItem;
    /**
     * Seek in ms that onPrepared applies once the new player is ready; values of 0 or below start
     * from the beginning.
     */
    private int pendingSeek = -1;
    /**
     * True between startForeground and stopForeground; it picks startForeground or notify and
     * guards stopForeground.
     */
    private boolean foreground;

    // A PLAY for a playlist this service does not hold waits for the manager to load it.
    private String awaitedPlaylistId;
    /**
     * The waiting PLAY's load intent, index and seek, held until the playlist arrives; -1 means
     * none.
     */
    private PendingIntent awaitedLoadIntent;
    private int awaitedIndex = -1;
    private int awaitedSeek = -1;

    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** A manager has loaded a playlist: a running service waiting for that id plays it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // A null playlist is ignored.
        if (loaded == null) return;
        // Posted to the main looper, the thread onStartCommand runs on, so the awaited fields and
        // the player are touched from one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a playlist whose id matches the awaited one is taken; one with another id,
                // or arriving while nothing waits, leaves the service as it is.
                if (service != null && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
                    int index = service.awaitedIndex;
                    int seek = service.awaitedSeek;
                    // The awaited index and seek are copied before clearAwaited resets them to -1,
                    // and the loaded playlist then replaces the held one.
                    service.clearAwaited();
                    service.setPlaylist(loaded);
                    service.play(index, seek);
                }
            }
        });
    }

    /** A manager has expanded a playlist: a running service waiting for that id plays the expanded list. */
    static void onPlaylistExpanded(final Playlist expanded) {
        // Handled the same as a load: the expanded list replaces the held playlist only when its
        // id is awaited.
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static hooks; onDestroy clears it only while it still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance created since is not unset.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without an index extra the playlist's current index is used, or -1 with no playlist,
            // which play turns into the current or first track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : -1);
            int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Waits only when both an id and a load intent are given and the held playlist is
            // missing or has another id; for example, holding A and getting PLAY for B stores B
            // with its index and seek and fires the load intent, while PLAY for A plays at once.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitedPlaylistId = playlistId;
                awaitedLoadIntent = loadIntent;
                awaitedIndex = index;
                awaitedSeek = seek;
                sendLoadIntent();
            } else {
                play(index, seek);
            }
        } else if (ACTION_START.equals(action)) {
            // START does not start playback.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // moveToPrevious gives no result to check; the track at the resulting current
                // index plays from its start.
                playlist.moveToPrevious();
                play(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT plays only when advance with MANUAL returns true; otherwise playback is left as
            // it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex(), -1);
            }
        }
        // If the process is killed, the system does not recreate the service unless start intents
        // are pending.
        return START_NOT_STICKY;
    }

    private void sendLoadIntent() {
        try {
            // A cancelled load intent drops the wait, so no later load starts playback for that
            // request.
            if (awaitedLoadIntent != null) awaitedLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearAwaited();
        }
    }

    private void clearAwaited() {
        awaitedPlaylistId = null;
        awaitedLoadIntent = null;
        awaitedIndex = -1;
        awaitedSeek = -1;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored while no playlist is held.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        if (currentItem == null) return getString(R.string.no_track);
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing or about to play. */
    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    /** Playing from the network: a live stream, or a remote track that the download cache does not hold. */
    public boolean isStreaming() {
        // Stopped reports false even while a track is still set.
        if (currentItem == null || state == PlaybackState.Stopped) return false;
        return currentItem.source.isShoutcast() || (currentItem.isRemote() && cachedPath(currentItem) == null);
    }

    /** The position in the track in ms, or -1 when no track is loaded. */
    public int getPosition() {
        // A MediaPlayer may not be asked for its position before it is prepared, so Preparing also
        // gives -1.
        if (player == null || state == PlaybackState.Stopped || state == PlaybackState.Preparing) return -1;
        return player.getCurrentPosition();
    }

    public void seekTo(int position) {
        // Seeks are dropped while Stopped or Preparing; a start position for a new track goes
        // through play's seek argument.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra("com.torroren.naraseehagatha.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Plays the playlist's track at index (its current one, else its first, when -1), from seek ms when above 0. */
    void play(int index, int seek) {
        if (playlist == null) return;
        // A negative index becomes the current one, clamped to 0; for example, play(-1, -1) with
        // current index -1 plays index 0.
        if (index < 0) index = Math.max(0, playlist.getCurrentIndex());
        AudioItem item = playlist.get(index);
        // An index the playlist cannot resolve leaves everything unchanged.
        if (item == null) return;
        playlist.setCurrentIndex(index);
        // Resume path: the same track, paused, with no seek asked restarts the existing player and
        // keeps its position; a seek of 0 or more rebuilds it.
        if (state == PlaybackState.Paused && item.isSameAs(currentItem) && seek < 0) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The outgoing track's position is saved against its own uri before release, since once
        // the player is null getPosition returns -1.
        savePosition(getPosition());
        releasePlayer();
        currentItem = item;
        pendingSeek = seek;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // onPrepared and onCompletion ignore calls from any player other than the current one.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_playing_track, item.uri));
            return;
        }
        // Listeners hear of the new track and its title before the state turns to Preparing.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra("com.torroren.naraseehagatha.extra.TITLE", getTrackTitle());
        broadcastManager.sendBroadcast(text);
        setState(PlaybackState.Preparing);
        // Returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    /** The downloaded file of the track when the download cache holds it and it is there, else null. */
    private static String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        // With no cache, or the uri not cached, path stays null and no file check is made.
        String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
        return path != null && new File(path).exists() ? path : null;
    }

    /** A track that the download cache holds plays from its file, an asset from the assets, the rest from the net. */
    private void setDataSource(AudioItem item) throws IOException {
        String cachedPath = cachedPath(item);
        // The cached file wins over both other sources, so a downloaded remote track plays from
        // disk.
        if (cachedPath != null) {
            player.setDataSource(cachedPath);
        } else if (item.isAsset()) {
            // The offset and length are passed because an asset's descriptor covers a region
            // inside the package file; try-with-resources closes it after the player has the
            // source.
            try (AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder))) {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        } else {
            player.setDataSource(item.uri);
        }
    }

    void pause() {
        // During Preparing the call is ignored, and playback still starts once the player is
        // prepared.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            savePosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    void stop() {
        // Saved before release, because getPosition needs the player.
        savePosition(getPosition());
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Keeps where the current track is in the download cache's progress for its uri, where the Podcast screen resumes. */
    private void savePosition(int position) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        // Live streams keep no progress, and -1 is never stored.
        if (cache != null && currentItem != null && !currentItem.source.isShoutcast() && position >= 0) {
            cache.setProgress(currentItem.uri, position);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Nulling the field lets later callbacks from the released instance fail the mp !=
            // player checks.
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) return;
        // A pendingSeek of 0 or -1 starts from the beginning; for example, play(i, 30000) seeks to
        // 30 s before starting, and the value is then cleared.
        if (pendingSeek > 0) mp.seekTo(pendingSeek);
        pendingSeek = -1;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track: the same again, the next, or the first again by the repeat mode; else stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // Progress is reset to 0 rather than kept at the track's end.
        releasePlayer();
        savePosition(0);
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex(), -1);
        } else {
            // stop saves getPosition(), which is -1 now that the player is released, so the 0 just
            // saved stays.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String uri = currentItem != null ? currentItem.uri : "";
        stop();
        broadcastError(getString(R.string.error_playing_track, uri));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Keeps the playlist's copy of the state in step.
        if (playlist != null) playlist.playbackState = newState;
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.torroren.naraseehagatha.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        // Any state but Stopped shows or updates the notification; Stopped removes it.
        refreshNotification(newState != PlaybackState.Stopped);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra("com.torroren.naraseehagatha.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every local broadcast carries the default category, so a receiver's filter must list it
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Shows the notification with the track and its controls while there is a track; else removes it. */
    public void refreshNotification(boolean show) {
        // A missing track or the Stopped state also removes it, whatever show says.
        if (!show || currentItem == null || state == PlaybackState.Stopped) {
            if (foreground) {
                // Passing true also removes the notification.
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Preparing counts as playing here, so the pause button and an ongoing notification show
        // while the track loads.
        boolean playing = state != PlaybackState.Paused;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(playlist != null && playlist.title != null ? playlist.title : "")
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_prev), control(ACTION_PREV))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_pause : R.string.audio_play),
                        control(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop), control(ACTION_STOP))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), control(ACTION_NEXT))
                .build();
        // The first notification moves the service to the foreground; later ones only replace it
        // under the same id.
        if (!foreground) {
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        } else {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent control(String action) {
        // The action's hash is the request code, and the explicit intent targets this service, so
        // a tap comes back through onStartCommand.
        return PendingIntent.getService(this, action.hashCode(),
                new Intent(action, null, this, AudioService.class), 0);
    }
}
