/*
 * Tests AudioCacheService against a local HTTP server that answers every path with a 200000-byte
 * body, and collects the service's local broadcasts in a list. Under Robolectric a service the app
 * starts is only recorded, not run. So each test takes the next started intent with next(), and
 * run() builds that worker (downloader, loader, saver or updater), starts it and waits until it
 * stops itself. setUp creates the server, receiver and first controller, and tearDown destroys
 * every controller in services. tearDown then releases any held /slow response and stops the
 * server.
 */
package com.torroren.naraseehagatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download cache as a screen drives it: AudioCacheService and the worker services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key read here, e.g. X + "FROM_URI".
     */
    private static final String X = "com.torroren.naraseehagatha.extra.";
    /**
     * Prefix of the broadcast actions; setUp adds six names to it for the receiver's filter.
     */
    private static final String BROADCAST = "com.torroren.naraseehagatha.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order; last() scans it for the latest of one action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Every controller built during a test, so tearDown destroys each one: the workers from run()
     * and each AudioCacheService controller, including those savedCache() swaps in.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Holds each /slow response halfway. It is counted down in the cancel test and in tearDown, so
     * no handler thread waits its full 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Accept header of the latest request. It is written on the server's executor threads and read
     * on the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService acs;

    @Before
    public void setUp() throws Exception {
        // audio (or text/html for *.html) of 200000 bytes; /slow* waits for release halfway
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Each request gets Content-Length 200000, sent as two writes of 100000 zero bytes. On
        // paths starting with /slow the handler waits on release between the halves. Any exception
        // while writing is dropped, so a handler never throws.
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, 200000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100000]);
                out.flush();
                if (path.startsWith("/slow")) release.await(10, TimeUnit.SECONDS);
                out.write(new byte[100000]);
            } catch (Exception ignored) {
            }
        });
        // A cached pool lets a /slow request parked on the latch run beside other requests instead
        // of blocking them on a single thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"})
            filter.addAction(BROADCAST + name);
        // An intent matches a filter only if each of its categories is in the filter, so
        // broadcasts carrying the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created, never started. The tests call the service's methods directly, and it
        // starts the worker services they then run.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        acs = controller.get();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Released before the server stops, so a /slow handler still parked on the latch can
        // finish.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        // The server was bound to port 0, so the real port is read back from its address.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns the latest broadcast whose action is BROADCAST + name, or null if none has arrived.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) if ((BROADCAST + name).equals(intent.getAction())) found = intent;
        return found;
    }

    /**
     * The notification posted under the download notification id, or null once it has been
     * cancelled.
     */
    private Object downloadNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /**
     * Up to 1000 rounds, each idling the main looper and then sleeping 10 ms, so roughly ten
     * seconds before failing. Idling each round delivers what worker threads posted to the main
     * thread.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The next service the app started, which must be of that class. */
    private Intent next(Class<? extends Service> type) {
        // getNextStartedService removes the intent it returns, so successive calls walk the
        // started services in order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs a started worker as the system does (onStartCommand, its worker thread) until it stops itself. */
    private ServiceController<? extends IntentService> run(Intent intent) throws Exception {
        Class<? extends IntentService> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // startCommand calls onStartCommand, which for an IntentService hands the intent to its
        // own worker thread; the controller is kept so tearDown destroys it.
        ServiceController<? extends IntentService> worker = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(worker);
        await(() -> shadowOf(worker.get()).isStoppedBySelf());
        // One more idle after the worker stops, so broadcasts and posts made at the end of its
        // work arrive before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return worker;
    }

    private File downloadNow(String uri) throws Exception {
        assertTrue(acs.download(uri, false));
        run(next(FileDownloader.class));
        assertEquals(CacheItem.State.DOWNLOADED, acs.getState(uri));
        return new File(acs.getFilePath(uri));
    }

    /** A cache file on disk holding uri downloaded, as a finished earlier run of the app left it. */
    private void savedCache(String fileName, String uri) throws Exception {
        acs.setCurrentFile(fileName);
        run(next(AudioCacheLoader.class));
        downloadNow(uri);
        run(next(AudioCacheSaver.class));
        assertEquals(fileName, last("SAVED").getStringExtra(X + "FILENAME"));
        controller.destroy();
        services.remove(controller);
        // Clears the starts of the old instance, so the caller's next() sees only what the new
        // service starts.
        shadowOf(app).clearStartedServices();
        AudioCacheService.registerCache(fileName, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        acs = controller.get();
    }

    @Test
    public void downloadEndsDownloadedWithTheFileOnDiskAndNoNotification() throws Exception {
        String uri = url("/a.mp3");
        // The item is QUEUED and the notification is up before any worker runs.
        assertTrue(acs.download(uri, false));
        assertEquals(CacheItem.State.QUEUED, acs.getState(uri));
        assertNotNull(downloadNotification());
        run(next(FileDownloader.class));

        assertEquals("audio/*", accept);
        assertEquals(CacheItem.State.DOWNLOADED, acs.getState(uri));
        assertTrue(acs.isCached(uri));
        assertEquals(200000, new File(acs.getFilePath(uri)).length());
        assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // Once the download ends, the service leaves the foreground and its notification is gone.
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertNull(downloadNotification());

        // asked again, it is already in the cache: nothing is downloaded, no notification stays
        assertTrue(acs.download(uri, false));
        // Local broadcasts are delivered through the main looper, so it is idled before
        // ALREADY_IN_CACHE is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        // peek does not remove the intent, and null here means no worker was started.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(downloadNotification());

        // asked to overwrite, it is downloaded again over the file on disk
        new FileOutputStream(acs.getFilePath(uri)).close();
        assertTrue(acs.downloadFile(uri, true, false, null));
        run(next(FileDownloader.class));
        assertEquals(200000, new File(acs.getFilePath(uri)).length());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        acs.download(uri, false);
        // Built by hand rather than with run(), which would block until the worker stops. Here the
        // /slow response is held, and the test must act while the download is running.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        services.add(downloader);
        // DOWNLOADING is reached while the first half of the body is read and the handler waits on
        // release.
        await(() -> acs.getState(uri) == CacheItem.State.DOWNLOADING);

        acs.cancelDownload(uri);
        // cancelDownload started another FileDownloader intent. It goes to the same running
        // downloader as its second start, and release then lets the held response go on so the
        // state can reach CANCELLED.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        release.countDown();
        await(() -> acs.getState(uri) == CacheItem.State.CANCELLED);

        assertFalse(new File(acs.getFilePath(uri)).exists());
        // Neither the final file nor its ".part" file is left behind.
        assertFalse(new File(acs.getFilePath(uri) + ".part").exists());
        assertFalse(acs.isCached(uri));
        assertNull(downloadNotification());
    }

    @Test
    public void htmlAnswerIsRefusedWithAnError() throws Exception {
        String uri = url("/page.html");
        acs.download(uri, false);
        run(next(FileDownloader.class));

        // The server answers /page.html with Content-Type text/html, and the service ends in ERROR
        // with a message naming that type.
        assertEquals(CacheItem.State.ERROR, acs.getState(uri));
        assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(acs.getFilePath(uri)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = url("/b.mp3");
        File file = downloadNow(uri);
        assertTrue(file.exists());

        // offline too: the file is on this device
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(acs.deleteFile(uri));
        // DELETED arrives after deleteFile returns, so it is awaited.
        await(() -> last("DELETED") != null);
        assertEquals(uri, last("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(acs.isCached(uri));
        // A deleted item goes back to READY, not to QUEUED or DOWNLOADED.
        assertEquals(CacheItem.State.READY, acs.getState(uri));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNext() throws Exception {
        String uri = url("/g.mp3");
        acs.setCurrentFile("changing.dat");
        run(next(AudioCacheLoader.class));
        // A first change, then a save request whose saver intent is taken but not yet run.
        acs.setState(uri, CacheItem.State.QUEUED);
        AudioCacheService.requestSave(app, acs);
        Intent save = next(AudioCacheSaver.class);
        Thread.sleep(5);
        // The second change comes after the save request but before its saver runs.
        acs.setState(uri, CacheItem.State.STOPPED);
        run(save);

        AudioCacheService.requestSave(app, acs);
        // After that saver has finished, a new request still starts a saver, so the later change
        // was not counted as saved.
        assertNotNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        String uri = url("/c.mp3");
        savedCache("saved.dat", uri);
        acs.setCurrentFile("saved.dat");
        // A new service reading saved.dat from disk finds uri DOWNLOADED, with its 200000-byte
        // file still in place.
        run(next(AudioCacheLoader.class));

        assertEquals("saved.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(acs.isCached(uri));
        assertEquals(200000, new File(acs.getFilePath(uri)).length());
        assertEquals(CacheItem.State.DOWNLOADED, acs.getState(uri));
    }

    @Test
    public void mergeAndDeleteTakesInAnOldCacheFile() throws Exception {
        String uri = url("/d.mp3");
        savedCache("old.dat", uri);
        acs.setCurrentFile("new.dat");
        // new.dat does not exist yet, so the loader leaves uri out of the cache.
        run(next(AudioCacheLoader.class)); // no new.dat yet
        assertFalse(acs.isCached(uri));

        // Starts another loader, which takes in the entries of old.dat. LOADED then names old.dat,
        // and old.dat is removed from disk some time after.
        acs.mergeAndDelete("old.dat");
        run(next(AudioCacheLoader.class));
        assertTrue(acs.isCached(uri));
        assertEquals("old.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        await(() -> !app.getFileStreamPath("old.dat").exists());

        // merged once: never loaded again
        acs.mergeAndDelete("old.dat");
        // A second merge of the same file starts no service at all.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsWrittenIntoItsOwnCacheFile() throws Exception {
        String uri = url("/e.mp3");
        acs.setCurrentFile("first.dat");
        run(next(AudioCacheLoader.class));
        acs.download(uri, false);
        // The download intent is taken but held while the current file changes to second.dat. That
        // change starts a saver and then a loader, both run before the download.
        Intent download = next(FileDownloader.class);
        acs.setCurrentFile("second.dat");
        run(next(AudioCacheSaver.class));
        run(next(AudioCacheLoader.class));

        run(download);
        // The download finishing after the switch starts an AudioCacheUpdater. Once it has run,
        // first.dat on disk holds uri as cached, while the current cache does not.
        run(next(AudioCacheUpdater.class));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(AudioCacheMap.read(app, "first.dat").isCached(uri));
        assertFalse(acs.isCached(uri));
        assertNull(downloadNotification());
    }
}
