/*
 * Tests AudioService directly, without an app around it. setUp registers a 1000 ms MediaInfo for
 * each of three remote uris, builds a three-track playlist from them, and records the STATE extra
 * of every BROADCAST_STATE_CHANGED in order. Commands are delivered by calling onStartCommand and
 * then idling the main looper. Track ends are reached by advancing the looper clock 1100 ms, past
 * the 1000 ms length. The two cache tests register an AudioCacheMap under AudioService.CACHE_FILE
 * and clear it in finally, so other tests see no cache.
 */
package com.torroren.naraseehagatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Nothing listens on this port; the media shadow answers from the MediaInfo registered in
     * setUp.
     */
    private static final String[] URIS = {
            "http://localhost:8765/podcast/episode1.wav",
            "http://localhost:8765/podcast/episode2.wav",
            "http://localhost:8765/podcast/episode3.wav"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * States in broadcast order; the first test compares the whole sequence.
     */
    private final List<String> states = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Three tracks: uris, titles, empty descriptions and the type "url" for each.
        playlist = new Playlist.PlaylistExpander("test/playlist", "Test").expand(URIS,
                new String[]{"One", "Two", "Three"}, new String[]{"", "", ""},
                new String[]{"url", "url", "url"}).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.torroren.naraseehagatha.extra.STATE"));
            }
        }, filter(AudioService.BROADCAST_STATE_CHANGED));
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * A negative index leaves EXTRA_TRACK_INDEX out, as pause, stop and next do with -1. Idling
     * afterwards runs what the command posted and delivers its broadcasts.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToEnd() {
        // 1100 ms is 100 ms past the 1000 ms length, so the current track ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsPausesAndStopsWithNotificationAndBroadcasts() {
        command(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getTrackTitle());
        assertEquals(1, playlist.getCurrentIndex());
        // Playing puts the service in the foreground with its notification attached.
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());

        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // A paused service does not count as active.
        assertFalse(service.isActive());

        command(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());

        command(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After stop the position reads -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Preparing appears only at the first play; resuming from pause goes straight back to
        // Playing.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        command(service.getPlayAction(), 2);
        command(service.getNextAction(), -1);
        // Under the default repeat mode, next on the last track (index 2) leaves the index
        // unchanged.
        assertEquals("past the last track nothing changes", 2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getNextAction(), -1);
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        assertEquals(0, playlist.getCurrentIndex());
        command(service.getPrevAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Three", service.getCurrentItem().title);
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        command(service.getPlayAction(), 1);
        playToEnd();
        // With repeat OFF, the end of track 1 moves on to track 2, and the end of track 2 stops
        // playback.
        assertEquals("OFF: on to the next", 2, playlist.getCurrentIndex());
        assertTrue(service.isActive());
        playToEnd();
        assertEquals("OFF: the list ends", AudioService.PlaybackState.Stopped, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 0);
        playToEnd();
        // ONE_TRACK replays track 0 at its end.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isActive());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 2);
        playToEnd();
        // ALL_TRACKS goes from the end of track 2 back to 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isActive());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        service.setPlaylist(null);
        Intent load = new Intent("load.it");
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, "test/playlist");
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                android.app.PendingIntent.getBroadcast(app, 1, load, 0));
        // With no playlist loaded, the play command fires the load PendingIntent and does not
        // play. The broadcast it sends shows up in the shadow's list.
        service.onStartCommand(intent, 0, 1);
        assertNull(service.getPlaylist());
        assertEquals("load.it", shadowOf(app).getBroadcastIntents().get(0).getAction());

        Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        // A loaded playlist with another id ("other") is ignored.
        assertNull(service.getPlaylist());

        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        // The playlist with the requested id, "test/playlist", is taken up, and the saved index 2
        // ("Three") plays.
        assertTrue(service.getPlaylist() == playlist);
        assertTrue(service.isPlaying());
        assertEquals("Three", service.getTrackTitle());
    }

    @Test
    public void aTrackTheCacheHoldsPlaysFromItsDownloadedFile() throws Exception {
        String uri = "http://localhost:8765/podcast/cached.wav";
        java.io.File file = new java.io.File(app.getFilesDir(), "cached.wav");
        assertTrue(file.createNewFile());
        // MediaInfo is registered only for the local file's path. Playing can therefore succeed
        // only if the service plays from the path the cache gives for uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioCacheMap cache = new AudioCacheMap(16, null);
        cache.setPath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        AudioCacheService.registerCache(AudioService.CACHE_FILE, cache);
        try {
            service.setPlaylist(new Playlist.PlaylistExpander("cached", "Cached").expand(new String[]{uri},
                    new String[]{"Cached"}, new String[]{""}, new String[]{"url"}).build());
            command(service.getPlayAction(), 0);
            assertTrue("no media info is known for the uri, only for the file", service.isPlaying());
        } finally {
            AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
        }
    }

    /** The Podcast screen resumes from the cache's progress: kept on pause, stop and a change of track, 0 at the end. */
    @Test
    public void theCacheKeepsWhereEachTrackWasLeft() {
        AudioCacheMap cache = new AudioCacheMap(16, null);
        AudioCacheService.registerCache(AudioService.CACHE_FILE, cache);
        try {
            command(service.getPlayAction(), 0);
            assertTrue("a remote track that is not downloaded streams", service.isStreaming());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            command(service.getPauseAction(), -1);
            // At pause the cache holds the 300 ms played so far.
            assertEquals(300, cache.getProgress(URIS[0]));
            command(service.getPlayAction(), 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            command(service.getPlayAction(), 2);
            // Switching to another track records how far the previous one got (200 ms).
            assertEquals(200, cache.getProgress(URIS[1]));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            command(service.getStopAction(), -1);
            assertEquals(400, cache.getProgress(URIS[2]));
            // Stop records 400 ms and ends streaming.
            assertFalse(service.isStreaming());

            command(service.getPlayAction(), 1);
            playToEnd();
            // A track played to its end has its progress reset to 0.
            assertEquals(0, cache.getProgress(URIS[1]));
        } finally {
            AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
        }
    }

    @Test
    public void aTrackThatCannotBePlayedIsReportedAsAnError() {
        // Preparing URIS[0] throws IOException("gone").
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new java.io.IOException("gone"));
        final List<String> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.torroren.naraseehagatha.extra.ERROR_MESSAGE"));
            }
        }, filter(AudioService.BROADCAST_ERROR));
        command(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // The service stops and broadcasts the error_playing_track message formatted with the uri.
        assertEquals(app.getString(R.string.error_playing_track, URIS[0]), errors.get(0));
    }
}
