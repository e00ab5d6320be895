package com.torroren.naraseehagatha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric the way a device would: the playback and cache services are
 * running and bound to whoever binds them, every service started is run, broadcasts are delivered.
 * close() ends what it ran, so nothing stays registered for the next test.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** Every service intent started so far, in order. */
    final List<Intent> started = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();

    AppHost() {
        // Both services are created before binding, because bind() takes the binder from these
        // very instances.
        audio = service(AudioService.class).get();
        cache = service(AudioCacheService.class).get();
        // the intents the screens bind with
        bind(AudioService.ACTION_START, AudioService.class, audio);
        bind(AudioService.ACTION_PLAY, AudioService.class, audio);
        bind("com.torroren.naraseehagatha.AudioCache.action.START", AudioCacheService.class, cache);
    }

    private void bind(String action, Class<? extends Service> cls, Service service) {
        // Screens binding with this intent get this service's binder, so they share its state with
        // the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), service.onBind(null));
    }

    private <T extends Service> ServiceController<T> service(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        services.add(controller);
        return controller;
    }

    /** Opens a screen (created, started, resumed). */
    <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        return controller;
    }

    void close() {
        for (ActivityController<?> controller : activities) {
            // A screen the test already destroyed is not driven through its lifecycle again.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // Services go after screens, so screens unbind before their services are destroyed.
        for (ServiceController<?> controller : services) controller.destroy();
        // Static state is reset so the next test starts with no registered cache and no current
        // playlist.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Podcast_1608134409_4c2f1e7f4a_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs what is started and delivers what is sent until done holds (at most 20 s). */
    void runUntil(BooleanSupplier done) throws Exception {
        // This is a wall-clock limit of 20 s, and it fails with AssertionError.
        long end = System.currentTimeMillis() + 20000;
        do {
            // Idling runs posted work and broadcasts first, which may start more services.
            shadowOf(Looper.getMainLooper()).idle();
            // Started services are drained one at a time. The looper idles after each, since
            // running one may post work or start others.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(intent);
                run(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // done is checked only once the queue of started services is empty.
            if (done.getAsBoolean()) return;
            // The sleep lets background threads, such as AsyncTasks or the network, make progress.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** Runs until every started service has run and nothing more arrives for a moment. */
    void runAll() throws Exception {
        final int[] quiet = {0};
        // Nothing is checked until the 31st poll. From then on, a change in started.size() resets
        // the count. So it ends after at least 31 polls (roughly 300 ms) with no new start since
        // the last check.
        runUntil(() -> ++quiet[0] > 30 && lastWasQuiet(quiet));
    }

    /**
     * started.size() at the last check; it is kept across runAll calls.
     */
    private int seen;

    private boolean lastWasQuiet(int[] quiet) {
        if (started.size() != seen) {
            seen = started.size();
            quiet[0] = 0;
            return false;
        }
        return true;
    }

    /**
     * Known services are driven on the instances built in the constructor, so bound screens see
     * the same state. flags is 0 and startId is 1.
     */
    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            // Any other service is built fresh for each intent and tracked, so close() destroys
            // it. An unknown class name throws ClassNotFoundException.
            services.add(Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
                    .create().startCommand(0, 1));
        }
    }

    /** Started intents of the given action, from index from on. */
    List<Intent> startedSince(int from, String action) {
        List<Intent> found = new ArrayList<>();
        // from must lie within 0..started.size(), or subList throws IndexOutOfBoundsException.
        for (Intent intent : started.subList(from, started.size())) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }
}
