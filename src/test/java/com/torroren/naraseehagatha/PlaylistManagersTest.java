/*
 * Runs each of eight playlist manager services through SAVE, LOAD, EXPAND and CANCEL, with one
 * parameterized run per screen name. setUp resolves the class "<screen>_PlaylistManager" by
 * reflection, creates it through Robolectric and registers a local receiver that records every
 * broadcast under that screen's prefix. Requests are handed straight to onHandleIntent, then the
 * main looper is idled so the broadcasts arrive before the asserts. Results are read back through
 * the manager's static playlist getter and setter and its static readStatus, and because the
 * current playlist lives in that static slot, each test sets it before acting.
 */
package com.torroren.naraseehagatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** LOAD, SAVE and CANCEL of each of the eight playlist managers, through a real service instance. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Prefix of every extra key, e.g. EXTRA + "FILENAME"; unlike action names, it does not include
     * the screen.
     */
    static final String EXTRA = "com.torroren.naraseehagatha.PlaylistManager.extra.";

    /**
     * name = "{0}" labels each run with its screen string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each string must match a class named string + "_PlaylistManager" in this package, or
        // setUp fails with ClassNotFoundException.
        for (String screen : new String[]{"Podcast_1608134409_4c2f1e7f4a",
                "Audioplayer_1608173589_7bb746b838", "Audioplayer_1608177382_5596f638bb",
                "Audioplayer_1608177604_be81a0d432", "Audioplayer_1608177649_49552a1c72",
                "Audioplayer_1608177904_3ea82c9cc5", "Audioplayer_1608177951_e1fe1e4734",
                "Audioplayer_1608178112_0e26f9b2f9"}) {
            screens.add(new Object[]{screen});
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; lastBroadcast reads the tail.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Class<?> managerClass;
    private IntentService manager;

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        managerClass = Class.forName("com.torroren.naraseehagatha." + screen + "_PlaylistManager");
        // create() runs onCreate only; asSubclass throws ClassCastException at once if the class
        // is not an IntentService.
        manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // Full actions read like prefix() + "broadcast.PLAYLIST_SAVED".
            filter.addAction(prefix() + "broadcast." + name);
        }
        // An IntentFilter rejects an intent whose categories it lacks, so without this, broadcasts
        // carrying CATEGORY_DEFAULT would never be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * For the podcast screen this gives the same prefix as MANAGER in PodcastScreenTest, minus
     * "action.".
     */
    String prefix() {
        return "com.torroren.naraseehagatha." + screen + ".PlaylistManager.";
    }

    /** Runs one request as the manager's worker thread would. */
    void handle(String action, String filename, long maxAge) throws Exception {
        Intent intent = new Intent(prefix() + "action." + action, null, app, managerClass);
        // A null filename or a negative maxAge leaves that extra out, so SAVE with -1 sends no
        // MAX_AGE_MILLISECS at all.
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        if (maxAge >= 0) intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // getDeclaredMethod finds onHandleIntent only if the manager class declares it itself, not
        // if it merely inherits it.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // LocalBroadcastManager delivers through a main-looper handler, so idling the looper runs
        // the receivers before the caller asserts on broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The manager's static slot for its current playlist, under the name that manager gives it. */
    Playlist currentPlaylist() throws Exception {
        // Takes the first static, no-argument method returning Playlist; getDeclaredMethods has no
        // fixed order, so this finds the getter reliably only while just one method fits.
        for (Method m : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == Playlist.class
                    && m.getParameterTypes().length == 0) {
                m.setAccessible(true);
                return (Playlist) m.invoke(null);
            }
        }
        throw new AssertionError("no getter");
    }

    void setCurrentPlaylist(Playlist playlist) throws Exception {
        for (Method m : managerClass.getDeclaredMethods()) {
            // Likewise takes the first static method whose only parameter is a Playlist.
            if (Modifier.isStatic(m.getModifiers()) && Arrays.equals(m.getParameterTypes(), new Class<?>[]{Playlist.class})) {
                m.setAccessible(true);
                m.invoke(null, playlist);
                return;
            }
        }
        throw new AssertionError("no setter");
    }

    PlaylistStatus status() throws Exception {
        Method readStatus = managerClass.getDeclaredMethod("readStatus", ContextWrapper.class);
        readStatus.setAccessible(true);
        // The manager is passed as the ContextWrapper argument, which works because an
        // IntentService is one.
        return (PlaylistStatus) readStatus.invoke(null, manager);
    }

    String lastBroadcast() {
        // Keeps the text after the last dot, e.g. "...broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED"; with nothing recorded, get(-1) throws.
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    static Playlist samplePlaylist(String id) {
        // Two tracks, a local file and a URL, whose descriptions "first" and "second" let the load
        // check read back the item at index 1.
        return new Playlist.PlaylistExpander(id, "Sample").expand(new String[]{"a.wav", "http://localhost:8765/b.wav"},
                new String[]{"A", "B"}, new String[]{"first", "second"}, new String[]{"file", "url"}).build();
    }

    @Test
    public void saveThenLoadFreshStaleAndMissing() throws Exception {
        String file = screen + "_test.json";
        setCurrentPlaylist(samplePlaylist(screen + "/list"));
        // -1 omits the maximum age, which SAVE does not use.
        handle("SAVE", file, -1);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertTrue(new File(app.getFilesDir(), file).exists());

        // Clearing the slot means a playlist seen after LOAD must have come from the file.
        setCurrentPlaylist(null);
        // The file was just written, so a 60000 ms limit makes it FRESH.
        handle("LOAD", file, 60000);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        Playlist loaded = currentPlaylist();
        assertNotNull(loaded);
        assertEquals(screen + "/list", loaded.id);
        assertEquals("second", loaded.get(1).description);

        // Sleeping 5 ms makes the file older than the 1 ms limit, so the next LOAD reports STALE
        // and loads nothing, although the file exists.
        Thread.sleep(5);
        handle("LOAD", file, 1);
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        handle("LOAD", "missing.json", 60000);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // a file that holds no playlist is an error, not a load that never ends
        assertTrue(new File(app.getFilesDir(), "empty.json").createNewFile());
        handle("LOAD", "empty.json", 60000);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // The failure kind also travels in the broadcast, as the enum name under the STATUS extra.
        assertEquals("ERROR_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsTheScreensTracksAndSavesThem() throws Exception {
        // Starts the stub HTTP host that podcast-type tracks are expanded from.
        StubHost.ensureRunning();
        int[] arrays = new int[4];
        String[] names = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            // Looks up arrays named "<screen>_track_files" and so on; getIdentifier returns 0 when
            // one is missing.
            arrays[i] = app.getResources().getIdentifier(screen + "_track_" + names[i], "array", app.getPackageName());
        }
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        // The path set here is what the expanded list must report as its id.
        template.path = screen + "/playlist";
        setCurrentPlaylist(template.build());
        // the playback service waits for this playlist, as a PLAY for a list it does not hold asks
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        AudioService service = audio.get();
        // A PLAY for track 0 of a list id the service does not hold, carrying a PendingIntent that
        // would send LOAD to this manager; the service then waits for that list.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0).putExtra(AudioService.EXTRA_PLAYLIST_ID, screen + "/playlist")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, android.app.PendingIntent.getService(app, 1,
                        new Intent(prefix() + "action.LOAD", null, app, managerClass), 0));
        service.onStartCommand(play, 0, 1);

        String file = screen + "_expanded.json";
        // SAVE_AFTER_EXPANDING makes the manager save once expanded, so PLAYLIST_EXPANDED must be
        // the second-last broadcast and PLAYLIST_SAVED the last.
        Intent intent = new Intent(prefix() + "action.EXPAND", null, app, managerClass);
        intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertTrue(broadcasts.get(broadcasts.size() - 2).getAction().endsWith("PLAYLIST_EXPANDED"));
        Playlist expanded = currentPlaylist();
        assertEquals(screen + "/playlist", expanded.id);
        // each track stays one item; a podcast feed becomes its three episodes from the stub host
        String[] types = app.getResources().getStringArray(arrays[3]);
        int expected = 0;
        // E.g. types {"podcast", "file"} give 3 + 1 = 4 items, and {"file", "file"} give 2.
        for (String type : types) expected += "podcast".equals(type) ? 3 : 1;
        assertEquals(expected, expanded.size());
        if (Arrays.asList(types).contains("podcast")) {
            assertEquals("http://localhost:8765/podcast/episode1.wav", expanded.get(0).uri);
            assertEquals("Episode 1: The Beginning", expanded.get(0).title);
        }
        assertTrue(new File(app.getFilesDir(), file).exists());
        // the waiting service is handed the expanded list itself
        assertTrue(service.getPlaylist() == expanded);
        audio.destroy();
    }

    @Test
    public void aCancelledManagerLoadsNothing() throws Exception {
        String file = screen + "_cancel.json";
        setCurrentPlaylist(samplePlaylist(screen + "/list"));
        handle("SAVE", file, -1);
        // CANCEL goes through onStartCommand, the way a real start arrives, unlike the requests
        // sent straight to onHandleIntent; the LOAD after it must then report CANCELLED_LOADING
        // with an ERROR broadcast.
        manager.onStartCommand(new Intent(prefix() + "action.CANCEL", null, app, managerClass), 0, 1);
        handle("LOAD", file, 60000);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("ERROR", lastBroadcast());

        // an expand after the cancel is reported cancelled, once
        int before = broadcasts.size();
        handle("EXPAND", file, -1);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(before + 1, broadcasts.size());
    }
}
