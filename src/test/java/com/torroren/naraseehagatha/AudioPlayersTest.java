/*
 * Tests the audio player screens on an AppHost. Each test opens a screen through the host and
 * waits until its RecyclerView shows one row per entry of the screen's track file array. It then
 * drives rows, the context menu and buttons, and asserts on views, dialogs, toasts and the host's
 * AudioService. startHost sets the media shadows so every track lasts 1000 ms and every asset
 * reads from the one data source "asset"; closeHost closes the host after each test.
 */
package com.torroren.naraseehagatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayersTest {

    /**
     * The seven screens the first test walks through.
     */
    private static final List<Class<? extends AudioPlayerActivity>> SCREENS = Arrays.asList(
            Audioplayer_1608173589_7bb746b838.class, Audioplayer_1608177382_5596f638bb.class,
            Audioplayer_1608177604_be81a0d432.class, Audioplayer_1608177649_49552a1c72.class,
            Audioplayer_1608177904_3ea82c9cc5.class, Audioplayer_1608177951_e1fe1e4734.class,
            Audioplayer_1608178112_0e26f9b2f9.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();
    private AppHost host;
    private AudioService service;

    @Before
    public void startHost() {
        host = new AppHost();
        service = host.audio;
        // Every data source gets MediaInfo(1000, 0): a 1000 ms track with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // every asset's descriptor is the data source "asset" for the media shadows
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void closeHost() {
        host.close();
    }

    private <T extends AudioPlayerActivity> T open(Class<T> screen) throws Exception {
        return open(screen, null);
    }

    private <T extends AudioPlayerActivity> T open(Class<T> screen, Intent intent) throws Exception {
        T activity = host.start(screen, intent).get();
        // The expected row count is the length of the screen's track file array. The wait ends
        // when the list shows exactly that many children.
        int tracks = res.getStringArray(activity.getTrackFilesResId()).length;
        host.runUntil(() -> activity.recyclerView.getChildCount() == tracks);
        return activity;
    }

    /** Long-press on a row, then its "Track info" item; dialog 3 shows while the info is read. */
    private void askTrackInfo(AudioPlayerActivity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the row's context menu into a ContextMenuBuilder, so item 0 can be selected
        // without a real long-press.
        activity.recyclerView.getChildAt(position).createContextMenu(menu);
        assertTrue(activity.onContextItemSelected(menu.getItem(0)));
        // The progress dialog is the latest dialog right after the item is selected.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * View and Dialog each have their own findViewById, hence two overloads.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void everyScreenListsItsTracksAndShowsAFileTrackTags() throws Exception {
        // Every asset descriptor maps to "asset", so these three tags are what any screen's file
        // track reports.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Vedanta Desika");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1290");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Devotional");
        for (Class<? extends AudioPlayerActivity> screen : SCREENS) {
            AudioPlayerActivity activity = open(screen);
            // The action bar shows the screen's title resource.
            assertEquals(res.getString(activity.getTitleResId()), activity.getSupportActionBar().getTitle());
            String[] titles = res.getStringArray(activity.getTrackTitlesResId());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], text(activity.recyclerView.getChildAt(i), R.id.item_title));
            }

            // Position of the first track whose type is "file"; that row's info dialog is checked
            // below.
            int file = Arrays.asList(res.getStringArray(activity.getTrackTypesResId())).indexOf("file");
            askTrackInfo(activity, file);
            // trackInfoReady marks that the tags were read and the info dialog is shown.
            host.runUntil(() -> activity.trackInfoReady);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(titles[file], text(dialog, R.id.title_text));
            assertEquals("Vedanta Desika", text(dialog, R.id.artist_text));
            // the 5596 and 4955 helpers keep the year, the others the genre
            boolean year = screen == Audioplayer_1608177382_5596f638bb.class
                    || screen == Audioplayer_1608177649_49552a1c72.class;
            assertEquals(screen.getSimpleName(), year ? "1290" : "Devotional",
                    text(dialog, year ? R.id.year_text : R.id.genre_text));
            // No album tag was added, so the album line is hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        }
    }

    @Test
    public void aScreenOpenedFromTheLauncherPlaysTheTappedTrackAndPausesIt() throws Exception {
        LauncherActivity launcher = host.start(LauncherActivity.class, null).get();
        android.support.v7.widget.RecyclerView grid =
                (android.support.v7.widget.RecyclerView) launcher.findViewById(R.id.recycler);
        // RecyclerView creates view holders only on layout. A 1000 by 2000 layout makes the rows
        // exist, so findViewHolderForAdapterPosition can find one.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Grid position 1 opens the 7bb746b838 screen.
        assertEquals(Audioplayer_1608173589_7bb746b838.class.getName(), started.getComponent().getClassName());
        Audioplayer_1608173589_7bb746b838 activity = open(Audioplayer_1608173589_7bb746b838.class, started);
        // The screen shows an up button in its action bar.
        assertTrue(activity.getSupportActionBar() != null
                && (activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The second row is tapped, which plays "Naraseeha Gatha, part 2".
        activity.recyclerView.getChildAt(1).performClick();
        host.runUntil(() -> service.isPlaying());
        assertEquals("Naraseeha Gatha, part 2", service.getCurrentItem().title);
        assertEquals("Naraseeha Gatha, part 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // The service's playlist carries the screen's title, which the notification shows as its
        // second line.
        assertEquals("the notification's second line", activity.getString(activity.getTitleResId()), service.getPlaylist().title);
        // Opening the screen again with the same intent shows the track the service is already
        // playing.
        Audioplayer_1608173589_7bb746b838 again = open(Audioplayer_1608173589_7bb746b838.class, started);
        assertEquals("Naraseeha Gatha, part 2", ((TextView) again.findViewById(R.id.track_title)).getText().toString());

        activity.findViewById(R.id.pause).performClick();
        host.runUntil(() -> service.isPaused());
    }

    @Test
    public void playlistSavedByItsManagerIsLoadedNextTime() throws Exception {
        open(Audioplayer_1608177382_5596f638bb.class);
        // A first open with no saved playlist starts the manager's ACTION_EXPAND, and the JSON
        // file appears once it has run.
        assertFalse(host.startedSince(0, Audioplayer_1608177382_5596f638bb_PlaylistManager.ACTION_EXPAND).isEmpty());
        File saved = new File(app.getFilesDir(), "Audioplayer_1608177382_5596f638bb_playlist.json");
        host.runUntil(saved::exists);

        // Starts are counted from here, so the second open must load the saved file and not expand
        // again.
        int from = host.started.size();
        open(Audioplayer_1608177382_5596f638bb.class);
        assertFalse(host.startedSince(from, Audioplayer_1608177382_5596f638bb_PlaylistManager.ACTION_LOAD).isEmpty());
        assertTrue(host.startedSince(from, Audioplayer_1608177382_5596f638bb_PlaylistManager.ACTION_EXPAND).isEmpty());
    }

    @Test
    public void streamTrackInfoShowsTheListenersReadFromItsServer() throws Exception {
        // The stream's status is read from the stub host, so it must be running first.
        StubHost.ensureRunning();
        Audioplayer_1608177951_e1fe1e4734 activity = open(Audioplayer_1608177951_e1fe1e4734.class);
        askTrackInfo(activity, 1);
        host.runUntil(() -> activity.trackInfoReady);
        // The progress dialog is gone once the info is ready.
        assertNull(shadowOf(activity).getDialogById(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.title_text).endsWith("Naraseeha Gatha - Live Recital"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains("Listeners: 12 (9 unique)") && status.contains("Bitrate: 128 kbps"));
        // A stream has no artist tag, so the artist line is hidden and the status goes in the
        // shoutcast text.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void fileTrackWithUnreadableTagsShowsItsOwnTitleAndDescription() throws Exception {
        // Every metadata read of "asset" throws. The dialog then falls back on the track's own
        // title and description: "Stotra 2" and "The second hymn".
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        Audioplayer_1608177904_3ea82c9cc5 activity = open(Audioplayer_1608177904_3ea82c9cc5.class);
        askTrackInfo(activity, 1);
        host.runUntil(() -> activity.trackInfoReady);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Stotra 2", text(dialog, R.id.title_text));
        assertEquals("The second hymn", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void unreadableStreamStatusKeepsTheErrorAndShowsTheToast() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /bare/7.html gets a page, and it holds no status line. Every other path gets 404,
        // and length -1 sends no body, so the "gone/" stream finds no page at all.
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Off air</body></html>".getBytes("UTF-8");
            boolean found = exchange.getRequestURI().getPath().equals("/bare/7.html");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? page.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(page);
            }
        });
        server.start();
        try {
            Audioplayer_1608177604_be81a0d432 activity = open(Audioplayer_1608177604_be81a0d432.class);
            String base = "http://localhost:" + server.getAddress().getPort() + "/";
            // code -1: no page at all; code -3: a page with no status line
            for (String[] stream : new String[][]{{"gone/", "Unable to read"}, {"bare/", "No status line"}}) {
                // Toast and error message are cleared each round, so the asserts see only this
                // round's.
                ShadowToast.reset();
                activity.loadErrorMessage = null;
                // Points the first track at the local server.
                activity.playlist.get(0).uri = base + stream[0];
                askTrackInfo(activity, 0);
                host.runUntil(() -> ShadowToast.getLatestToast() != null);
                assertEquals(res.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
                assertTrue(activity.loadErrorMessage, activity.loadErrorMessage.startsWith(stream[1]));
                assertNull(shadowOf(activity).getDialogById(AudioPlayerActivity.TRACK_INFO_PROGRESS_DIALOG));
                // On failure the progress dialog is dismissed and trackInfoReady stays false.
                assertFalse(activity.trackInfoReady);
            }
        } finally {
            // Stopped in finally, so a failed assert does not leave the server running.
            server.stop(0);
        }
    }
}
