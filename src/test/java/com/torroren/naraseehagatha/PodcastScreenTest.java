/*
 * Drives the podcast screen under Robolectric through AppHost, which starts activities, runs
 * queued work and records started intents, while StubHost serves the feed over HTTP. setUp primes
 * ShadowMediaPlayer so episodes 1 and 2 play and episode 3 fails on setDataSource. Helpers open
 * the screen and wait for its three rows, find rows, build a row's long-press menu, pick an entry
 * by its string resource and click views; each action ends with host.runAll so queued work settles
 * before the asserts. Playback state is read through host.audio and download state through
 * host.cache, and host.started.size() serves as a mark so startedSince counts only the intents
 * started after it.
 */
package com.torroren.naraseehagatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** The Podcast screen's jobs (DESIGN.md J1-J6) as a user runs them, with the stub host serving the feed. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {

    /**
     * Action prefix of the podcast screen's playlist manager; a suffix such as "EXPAND" or "LOAD"
     * completes it.
     */
    private static final String MANAGER = "com.torroren.naraseehagatha.Podcast_1608134409_4c2f1e7f4a.PlaylistManager.action.";
    private static final String EP1 = StubHost.BASE + "podcast/episode1.wav";
    private static final String EP2 = StubHost.BASE + "podcast/episode2.wav";
    private static final String EP3 = StubHost.BASE + "podcast/episode3.wav";

    private AppHost host;
    private ActivityController<Podcast_1608134409_4c2f1e7f4a> controller;

    @Before
    public void setUp() throws Exception {
        StubHost.ensureRunning();
        host = new AppHost();
        // Each URL gets a 60000 ms duration and no preparation delay.
        for (String url : new String[]{EP1, EP2}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Episode 3 throws on setDataSource; the error-as-title test relies on this.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP3), new IOException("cannot play episode 3"));
        // any other source (a downloaded copy) plays as well
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        // The host is closed after each test so the next one starts afresh.
        host.close();
    }

    /** Opens the Podcast screen and waits until it lists the feed's three episodes. */
    private Podcast_1608134409_4c2f1e7f4a open(Intent intent) throws Exception {
        // The controller is kept so tests can pause, stop and destroy the activity.
        controller = host.start(Podcast_1608134409_4c2f1e7f4a.class, intent);
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Waits for all three of the feed's episodes, then runAll finishes whatever the load left
        // queued.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        host.runAll();
        return controller.get();
    }

    private Podcast_1608134409_4c2f1e7f4a open() throws Exception {
        return open(null);
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // works only after open has returned.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row's long-press menu, as the screen builds it. */
    private static ContextMenuBuilder longPress(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The view's own createContextMenu fills the builder, so whatever the screen registered
        // for the row supplies the entries.
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    private static MenuItem entry(Activity activity, ContextMenuBuilder menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the displayed title text and returns null when absent, which tests use to
            // assert that an entry is missing.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) return menu.getItem(i);
        }
        return null;
    }

    private void choose(Activity activity, int position, int title) throws Exception {
        MenuItem item = entry(activity, longPress(activity, position), title);
        // The expected title is the failure message, so a missing entry is named.
        assertNotNull(activity.getString(title), item);
        activity.onContextItemSelected(item);
        host.runAll();
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runAll();
    }

    private String playing() {
        // Gives the current URI only while playing, so a paused or stopped player reads as null.
        return host.audio.isPlaying() ? host.audio.getCurrentItem().uri : null;
    }

    @Test
    public void launcherOpensThePodcastScreenWhoseUpLeadsBack() throws Exception {
        LauncherActivity launcher = host.start(LauncherActivity.class, null).get();
        View tile = ((RecyclerView) launcher.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Podcast", ((TextView) tile).getText().toString());
        tile.performClick();
        // Takes the intent the tile click started and opens the podcast screen with it.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast_1608134409_4c2f1e7f4a.class.getName(), intent.getComponent().getClassName());

        Podcast_1608134409_4c2f1e7f4a podcast = open(intent);
        assertEquals("Podcast", podcast.getTitle().toString());
        // Up (android.R.id.home) must start LauncherActivity again.
        shadowOf(podcast).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsTheFeedsEpisodesAndReloadsThemSavedOnTheNextStart() throws Exception {
        Podcast_1608134409_4c2f1e7f4a podcast = open();
        assertEquals("Episode 1: The Beginning", text(row(podcast, 0), R.id.item_title));
        assertEquals("The third recitation.", text(row(podcast, 2), R.id.item_description));
        // The first open expands the feed exactly once and saves the result as
        // "<screen>_playlist.json".
        assertEquals(1, host.startedSince(0, MANAGER + "EXPAND").size());
        assertTrue(new File(podcast.getFilesDir(), "Podcast_1608134409_4c2f1e7f4a_playlist.json").exists());

        controller.pause().stop().destroy();
        host.runAll();
        // a new start of the app: nothing left in memory, the list comes from the saved file
        Podcast_1608134409_4c2f1e7f4a_PlaylistManager.setCurrentPlaylist(null);
        int mark = host.started.size();
        podcast = open();
        assertEquals("Episode 2: The Story", text(row(podcast, 1), R.id.item_title));
        // Exactly one LOAD and no EXPAND after the mark.
        assertEquals(1, host.startedSince(mark, MANAGER + "LOAD").size());
        assertEquals(0, host.startedSince(mark, MANAGER + "EXPAND").size());
    }

    @Test
    public void controlsReachThePlaybackServiceAndItsErrorsShowAsTheTrackTitle() throws Exception {
        Podcast_1608134409_4c2f1e7f4a podcast = open();
        // With no episode chosen, Play starts the first.
        click(podcast, R.id.play);
        assertEquals("no episode chosen yet: the first", EP1, playing());
        click(podcast, R.id.pause);
        assertTrue(host.audio.isPaused());
        click(podcast, R.id.play);
        assertEquals(EP1, playing());
        click(podcast, R.id.next);
        assertEquals(EP2, playing());
        click(podcast, R.id.prev);
        assertEquals(EP1, playing());
        click(podcast, R.id.stop);
        // After Stop the player may keep its track or stay active, but not both.
        assertFalse(host.audio.hasTrack() && host.audio.isActive());
        // Each button must have sent its own audio action.
        for (String action : new String[]{"NEXT", "PAUSE", "PLAY", "PREV", "STOP"}) {
            assertFalse(action, host.startedSince(0, "com.torroren.naraseehagatha.audio.action." + action).isEmpty());
        }

        // Streaming episode 3 fails, and the screen shows error_playing_track formatted with its
        // URL in place of the track title.
        choose(podcast, 2, R.string.audio_context_menu_stream);
        assertEquals(podcast.getString(R.string.error_playing_track, EP3),
                text(podcast.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tapOpensTheEpisodeScreenWhichShowsAndPlaysThatEpisode() throws Exception {
        Podcast_1608134409_4c2f1e7f4a podcast = open();
        row(podcast, 1).performClick();
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast_1608134409_4c2f1e7f4a_Episode.class.getName(), intent.getComponent().getClassName());

        // Opens the episode screen with the intent the tap produced.
        Activity episode = host.start(Podcast_1608134409_4c2f1e7f4a_Episode.class, intent).get();
        View screen = episode.getWindow().getDecorView();
        assertEquals("Episode 2: The Story", text(screen, R.id.episode_title));
        assertTrue(text(screen, R.id.episode_date).contains("2026"));
        assertEquals("The second recitation.", text(screen, R.id.episode_description));
        host.runAll();
        click(episode, R.id.episode_play);
        assertEquals(EP2, playing());
        // The whole three-item list is handed over, positioned at the tapped index 1.
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertEquals(3, host.audio.getPlaylist().size());
    }

    @Test
    public void longPressMenuReachesTheCacheAndThePlaybackService() throws Exception {
        Podcast_1608134409_4c2f1e7f4a podcast = open();
        ContextMenuBuilder menu = longPress(podcast, 0);
        assertEquals("Episode 1: The Beginning", menu.getHeaderTitle().toString());
        // Before a download the menu offers no Delete.
        assertNull(entry(podcast, menu, R.string.audio_context_menu_delete));

        choose(podcast, 0, R.string.audio_context_menu_download);
        host.runUntil(() -> host.cache.isCached(EP1));
        // The downloaded file must exist and be non-empty, and downloading alone must not start
        // playback.
        assertTrue(new File(host.cache.getFilePath(EP1)).length() > 0);
        assertNull(playing());

        choose(podcast, 0, R.string.audio_context_menu_play);
        assertEquals(EP1, playing());
        choose(podcast, 0, R.string.audio_context_menu_pause);
        assertTrue(host.audio.isPaused());
        choose(podcast, 0, R.string.audio_context_menu_stop);
        assertFalse(host.audio.isActive() || host.audio.isPaused());
        // Delete must drop the cache entry and show the downloaded_file_deleted toast.
        choose(podcast, 0, R.string.audio_context_menu_delete);
        host.runUntil(() -> !host.cache.isCached(EP1));
        assertTrue(ShadowToast.showedToast(podcast.getString(R.string.downloaded_file_deleted)));

        choose(podcast, 1, R.string.audio_context_menu_download_and_play);
        host.runUntil(() -> EP2.equals(playing()));
        assertTrue(host.cache.isCached(EP2));

        // A saved position of 5000 ms must go back to 0 after Rewind.
        host.cache.setProgress(EP1, 5000);
        choose(podcast, 0, R.string.audio_context_menu_rewind);
        assertEquals(0, host.cache.getProgress(EP1));

        // Forcing DOWNLOADING makes the menu offer Cancel download, which must send the
        // FileDownloader CANCEL with EP1 as FROM_URI.
        host.cache.setState(EP1, CacheItem.State.DOWNLOADING);
        choose(podcast, 0, R.string.audio_context_menu_cancel_download);
        assertEquals(EP1, host.startedSince(0, "com.torroren.naraseehagatha.FileDownloader.action.CANCEL").get(0)
                .getStringExtra("com.torroren.naraseehagatha.extra.FROM_URI"));
    }

    @Test
    public void optionsMenuRefreshesRepeatsGoesToTheTrackStopsAndOpensPreferences() throws Exception {
        Podcast_1608134409_4c2f1e7f4a podcast = open();
        MenuItem refresh = ((Toolbar) podcast.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        int mark = host.started.size();
        shadowOf(podcast).clickMenuItem(R.id.refresh);
        // While the refresh runs, its menu item shows a ProgressBar, and the item has no action
        // view again once the EXPAND is done.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.runAll();
        assertEquals(1, host.startedSince(mark, MANAGER + "EXPAND").size());
        assertNull(refresh.getActionView());

        shadowOf(podcast).clickMenuItem(R.id.goto_current_track);
        assertTrue(ShadowToast.showedToast(podcast.getString(R.string.no_current_track)));

        // the repeat button goes on from the playlist's mode: off, one, all, off
        Playlist playlist = host.audio.getPlaylist();
        click(podcast, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        click(podcast, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertTrue(ShadowToast.showedToast(podcast.getString(R.string.repeating_all_songs)));
        click(podcast, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        shadowOf(podcast).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);

        // the shuffle button toggles the playlist's mode and says so; the menu sets it
        click(podcast, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertTrue(ShadowToast.showedToast(podcast.getString(R.string.audio_shuffle_is_on)));
        click(podcast, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        // clickMenuItem returns true when the activity handled the item.
        assertTrue(shadowOf(podcast).clickMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        shadowOf(podcast).clickMenuItem(R.id.shuffle_mode_off);

        choose(podcast, 1, R.string.audio_context_menu_stream);
        shadowOf(podcast).clickMenuItem(R.id.goto_current_track);
        // After row 1 is streamed, Go to current track starts an activity with TRACK_INDEX 1.
        assertEquals(1, shadowOf(podcast).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        shadowOf(podcast).clickMenuItem(R.id.stop);
        host.runAll();
        assertNull(playing());
        shadowOf(podcast).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
    }

    /** Pausing keeps an episode's position: Play resumes there, and once another plays, it offers Rewind. */
    @Test
    public void aPausedEpisodeResumesWhereItWasAndOffersRewindOnceAnotherPlays() throws Exception {
        Podcast_1608134409_4c2f1e7f4a podcast = open();
        choose(podcast, 1, R.string.audio_context_menu_download_and_play);
        host.runUntil(() -> EP2.equals(playing()));
        // Advancing the main looper clock by 5 s moves the shadow player's position to about 5000
        // ms, which the resume check then requires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        choose(podcast, 1, R.string.audio_context_menu_pause);
        choose(podcast, 1, R.string.audio_context_menu_play);
        assertEquals(EP2, playing());
        assertTrue(String.valueOf(host.audio.getPosition()), host.audio.getPosition() >= 5000);

        // Once another episode plays, episode 2 keeps its saved position, so its menu offers
        // Rewind.
        choose(podcast, 0, R.string.audio_context_menu_stream);
        assertEquals(EP1, playing());
        assertNotNull(entry(podcast, longPress(podcast, 1), R.string.audio_context_menu_rewind));
    }

    /** An episode played from its URL is marked as streamed, so once stopped its menu still offers Download. */
    @Test
    public void aStoppedStreamedEpisodeKeepsItsLongPressMenu() throws Exception {
        Podcast_1608134409_4c2f1e7f4a podcast = open();
        choose(podcast, 0, R.string.audio_context_menu_stream);
        // The cache-loaded broadcast makes the screen re-check its entries; EP1 must end up marked
        // STREAMING.
        LocalBroadcastManager.getInstance(podcast).sendBroadcast(cacheLoaded());
        host.runUntil(() -> host.cache.getState(EP1) == CacheItem.State.STREAMING);
        choose(podcast, 0, R.string.audio_context_menu_stop);
        assertNotNull(entry(podcast, longPress(podcast, 0), R.string.audio_context_menu_download));
    }

    private static Intent cacheLoaded() {
        // Action, DEFAULT category and FILENAME extra match what the screen is expected to listen
        // for.
        return new Intent("com.torroren.naraseehagatha.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.torroren.naraseehagatha.extra.FILENAME", "audio_cache.dat");
    }

    /** The screen re-checks its downloads when the cache is loaded: kept (pinned) on Wi-Fi while the file is there. */
    @Test
    public void cacheSyncKeepsDownloadsOnlyOnWifi() throws Exception {
        Podcast_1608134409_4c2f1e7f4a podcast = open();
        choose(podcast, 0, R.string.audio_context_menu_download);
        host.runUntil(() -> host.cache.isCached(EP1));
        Intent loaded = cacheLoaded();

        // Before any Wi-Fi network is set, the sync must drop the downloaded entry.
        LocalBroadcastManager.getInstance(podcast).sendBroadcast(loaded);
        host.runUntil(() -> !host.cache.isCached(EP1));

        // A connected Wi-Fi network is set, so the same broadcast must bring the still-present
        // file back into the cache.
        shadowOf((ConnectivityManager) podcast.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        LocalBroadcastManager.getInstance(podcast).sendBroadcast(loaded);
        host.runUntil(() -> host.cache.isCached(EP1));
    }
}
