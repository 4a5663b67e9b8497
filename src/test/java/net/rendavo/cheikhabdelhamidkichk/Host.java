package net.rendavo.cheikhabdelhamidkichk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import feedstub.FeedServer;

import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The part of Android's system server that Robolectric leaves to the test: it runs the services this
 * app starts (one instance per class, as Android keeps them) and hands their binders to bindService.
 */
final class Host {
    /**
     * Robolectric gives each test a new Application, so controllers kept for an older one are
     * dropped in service().
     */
    private static Application application;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and never reset, so every delivered start gets a new id.
     */
    private static int startId;
    private static FeedServer feed;

    private Host() {
    }

    /** The running instance of a service class, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    static synchronized <T extends Service> T service(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            services.clear();
        }
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // Only create() runs here; onBind and onStartCommand are called by bindable() and
            // runServices().
            controller = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Makes the app's bound services bindable by the intents the app binds them with; call first. */
    static void start() {
        // Each action the app binds with needs its own registration, so AudioService is listed
        // once for START and once for PLAY.
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
        bindable(AudioService.class, "net.rendavo.cheikhabdelhamidkichk.audio.action.START");
        bindable(AudioService.class, "net.rendavo.cheikhabdelhamidkichk.audio.action.PLAY");
    }

    private static void bindable(Class<? extends Service> serviceClass, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, serviceClass);
        // The binder is taken from onBind now, so the service exists before any screen binds it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /** Delivers every service start sent so far, and those they send in turn, then idles the main looper. */
    @SuppressWarnings("unchecked")
    static void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Idling first lets tasks already posted send their starts before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            Class<? extends Service> serviceClass =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Flags 0 make this a plain start, not a redelivery or a retry.
            service(serviceClass).onStartCommand(intent, 0, ++startId);
            // The service's posted work may start more services; the loop picks those up until
            // none are left.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the feed stand-in on port (0: any free one), waiting while another run holds it; reset() stops it. */
    static FeedServer feed(int port) throws Exception {
        // Retries every 500 ms for up to 60 s, then rethrows the last BindException.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return feed = FeedServer.start(port);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * Ends the services run so far (their receivers go), drops pending starts, stops the feed
     * stand-in and clears the app's static state, so the next test, or the rest of this one,
     * starts as a new process would. Call it in @After.
     */
    static synchronized void reset() {
        for (ServiceController<? extends Service> controller : services.values()) {
            // Destroying each service lets it unregister its receivers before the next test.
            controller.destroy();
        }
        services.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        if (feed != null) {
            feed.stop();
            feed = null;
        }
        // These statics outlive the test in the same JVM, so each is set back to null, as a new
        // process would have it.
        for (String cache : new String[]{"audio_cache.dat", "Podcast30918_cache.dat",
                "Podcast_1592993542_0f40792985_cache.dat", "Podcast_1592993552_652692898f_cache.dat"}) {
            AudioCacheService.registerCache(cache, null);
        }
        Podcast30918_PlaylistManager.setCurrentPlaylist(null);
        Podcast_1592993542_0f40792985_PlaylistManager.setCurrentPlaylist(null);
        Podcast_1592993552_652692898f_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs services and the main looper until the condition holds (background threads do real work). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s, checking every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Services run before each check, since background threads may have sent starts since
            // the last one.
            runServices();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }
}
