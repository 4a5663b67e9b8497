package net.rendavo.cheikhabdelhamidkichk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Podcast_1592993552_652692898f's cache sync, which reads the screen's services on a worker thread,
 * stopped halfway. A class of its own: every started screen in the JVM hears the cache broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheSyncTest {

    @Test
    public void stoppingWhileTheCacheSyncRunsDoesNotCrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on a worker thread would not fail the test by itself. Collecting them lets
        // the assertion below see them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Host.start();
            ActivityController<Podcast_1592993552_652692898f> screen =
                    Robolectric.buildActivity(Podcast_1592993552_652692898f.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            AudioCacheService cache = Host.service(AudioCacheService.class);
            cache.setStatus("http://127.0.0.1:8089/podcast3/episode1.wav", CacheItem.CacheState.READY);
            Thread sync;
            // the sync waits on the cache map until the screen has stopped
            synchronized (AudioCacheService.getRegisteredCache("audio_cache.dat")) {
                cache.broadcastLoaded("audio_cache.dat");
                shadowOf(Looper.getMainLooper()).idle();
                // Found while the lock is still held, so the sync is blocked inside doInBackground
                // rather than finished.
                sync = syncThread();
                // a second sync, the one onStop cancels
                cache.broadcastLoaded("audio_cache.dat");
                shadowOf(Looper.getMainLooper()).idle();
                // The screen stops while both syncs are blocked on the map.
                screen.pause().stop();
            }
            // Leaving the lock lets the syncs run. This waits until the first one has ended or is
            // waiting outside doInBackground, so any crash it causes after the stop has already
            // been caught.
            while (sync.isAlive() && (inSync(sync) || sync.getState() == Thread.State.RUNNABLE
                    || sync.getState() == Thread.State.BLOCKED)) {
                Thread.sleep(20);
            }
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            Host.reset();
        }
    }

    /** The thread that runs a CacheSyncTask, once it waits for a lock there. */
    private static Thread syncThread() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // BLOCKED inside doInBackground means the sync has reached the map lock held by
                // the test.
                if (inSync(thread) && thread.getState() == Thread.State.BLOCKED) {
                    return thread;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no cache sync ran");
    }

    private static boolean inSync(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            // Matched by name suffix, so a nested class such as Outer$CacheSyncTask counts too.
            if (frame.getClassName().endsWith("CacheSyncTask") && frame.getMethodName().equals("doInBackground")) {
                return true;
            }
        }
        return false;
    }
}
