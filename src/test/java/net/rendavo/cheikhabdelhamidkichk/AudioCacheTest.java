/*
 * Exercises AudioCacheService end to end against local HTTP servers, and AudioCacheMap on its own.
 * setUp registers one receiver that records every cache broadcast, and received scans that record
 * to tell when background work has finished. Tests that use the service call startCacheService
 * first, which switches to the shared cache file and throws away the broadcasts from that load.
 * Commands arrive as started-service intents that Host delivers, and Host.waitFor keeps running
 * services and the main looper until a condition holds or 20 s pass. tearDown resets Host and
 * stops the slow server, so each test starts with no services, registered maps or feed.
 */
package net.rendavo.cheikhabdelhamidkichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The audio cache driven through AudioCacheService as the screens use it; {@link Host} runs every
 * service it starts, the way Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The shared cache file name. Host.reset unregisters this name, so after a reset the service
     * must load it again from disk.
     */
    private static final String CACHE = "audio_cache.dat";
    // 1 s of 8 kHz 16-bit mono plus the 44-byte header
    private static final int WAV_LENGTH = 16044;

    private Application app;
    private HttpServer slowServer;
    private String base;
    private AudioCacheService cache;
    /**
     * Holds every cache broadcast in arrival order for the whole test; startCacheService empties
     * it so later checks see only what the test itself caused.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        base = "http://127.0.0.1:" + Host.feed(0).getPort();
        // a tiny server for an answer the feed stand-in has not: 1000 KiB sent over 20 s
        slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so the sleeping writer does not hold
        // up other requests to this server.
        slowServer.setExecutor(Executors.newCachedThreadPool());
        slowServer.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared up front, so the client sees an ordinary 200 with a
            // known size while the body trickles in.
            ex.sendResponseHeaders(200, 1000 * 1024);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1024]);
                    // Flushing each 1 KiB chunk sends it at once, so the download's .part file
                    // gains bytes early; cancelStopsRunningDownload waits for that.
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        slowServer.start();
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(AudioCacheService.BROADCAST_SAVED);
        filter.addAction(AudioCacheService.BROADCAST_LOADED);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        // IntentFilter matching requires every category on an intent to be in the filter, so
        // adding CATEGORY_DEFAULT lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver only records; all decisions are made later by received.
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Host.reset();
        slowServer.stop(0);
    }

    /**
     * Starts AudioCacheService and selects the shared cache file, as the screens do once bound.
     */
    private void startCacheService() throws Exception {
        // Host keeps one instance per service class, so this is the same object that
        // startCommand's intents reach.
        cache = Host.service(AudioCacheService.class);
        cache.switchToFile(CACHE);
        // the loader answers LOADED, or FILE_NOT_FOUND, which the service reports as an error
        Host.waitFor(() -> received(AudioCacheService.BROADCAST_LOADED, AudioCacheService.EXTRA_FILENAME, CACHE)
                || received(AudioCacheService.BROADCAST_ERROR, AudioCacheService.EXTRA_FILE, ""));
        // Drops the LOADED or ERROR from this load, so it cannot satisfy a later wait or received
        // check.
        broadcasts.clear();
    }

    /**
     * True when any recorded broadcast has this action and its string extra equals value; a
     * missing extra never matches, because value.equals(null) is false.
     */
    private boolean received(String action, String extra, String value) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(extra))) {
                return true;
            }
        }
        return false;
    }

    /** Sends the service a command about uri, as a screen does when it is not bound. */
    private void startCommand(String action, String uri) throws Exception {
        // An explicit component, so Host.runServices can turn the class name back into the service
        // class.
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        app.startService(intent);
        // Delivers the start now, along with any starts the service sends in turn.
        Host.runServices();
    }

    private String download(String uri) throws Exception {
        startCommand(AudioCacheService.ACTION_DOWNLOAD, uri);
        // Waits for DOWNLOADED for this exact uri, so the path is read only once that entry has
        // finished.
        Host.waitFor(() -> received(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, uri));
        return cache.getFilePath(uri);
    }

    @Test
    public void downloadStoresFileAndMarksDownloaded() throws Exception {
        startCacheService();
        String uri = base + "/podcast3/episode1.wav";
        String path = download(uri);
        // The stored file keeps the extension of the URL.
        assertTrue(path.endsWith(".wav"));
        assertTrue(new File(path).exists());
        assertEquals(WAV_LENGTH, new File(path).length());
        assertFalse(new File(path + ".part").exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));
        // Once the download ends, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // asked again: already in the cache, and no download is left holding the foreground
        assertTrue(cache.download(uri, false));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheIsSavedAndLoadedAgain() throws Exception {
        startCacheService();
        String uri = base + "/podcast3/episode2.wav";
        // EXTRA_ONLY_IF_CHANGED is set below, so the SAVED broadcast shows that this change alone
        // was enough to make the service write the file.
        cache.setProgressAndStatus(uri, 42000, CacheItem.CacheState.PAUSED);
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class);
        save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        // Queued, not yet run: waitFor delivers it through Host.
        app.startService(save);
        Host.waitFor(() -> received(AudioCacheService.BROADCAST_SAVED, AudioCacheService.EXTRA_FILENAME, CACHE));
        assertTrue(app.getFileStreamPath(CACHE).exists());

        // a new process: no registered maps, a new service
        Host.reset();
        // Reset dropped the registered map, so the values checked next can only come from reading
        // the saved file.
        startCacheService();
        assertEquals(42000, cache.getProgress(uri));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(uri));
    }

    @Test
    public void olderScreenCacheIsMergedAndDeleted() throws Exception {
        String uri = base + "/podcast3/episode1.wav";
        // A map in the older per-screen format, written under that screen's own file name.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        old.setFileName(uri, "old.mp3");
        old.setCached(uri, true);
        // Progress 7000 and the name old.mp3 are what the merge must carry into the shared map.
        old.setProgressAndStatus(uri, 7000, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, "Podcast30918_cache.dat", old);
        File oldFile = app.getFileStreamPath("Podcast30918_cache.dat");
        assertTrue(oldFile.exists());

        startCacheService();
        // The merge finishes in the background; the old file vanishing marks the end, and the
        // checks below confirm that its entry was taken over.
        cache.requestMergeAndDelete("Podcast30918_cache.dat");
        Host.waitFor(() -> !oldFile.exists());
        assertTrue(cache.isCached(uri));
        assertEquals(7000, cache.getProgress(uri));
        assertEquals("old.mp3", cache.getFileName(uri));
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
        startCacheService();
        String uri = base + "/podcast3/episode1.wav";
        String path = download(uri);
        assertTrue(new File(path).exists());
        // Sent as a started command, the way an unbound screen does it; DELETED names the uri in
        // EXTRA_FROM_URI.
        startCommand(AudioCacheService.ACTION_DELETE, uri);
        Host.waitFor(() -> received(AudioCacheService.BROADCAST_DELETED, AudioCacheService.EXTRA_FROM_URI, uri));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        startCacheService();
        String uri = "http://127.0.0.1:" + slowServer.getAddress().getPort() + "/slow.mp3";
        startCommand(AudioCacheService.ACTION_DOWNLOAD, uri);
        // The path is available as soon as the download is queued, before any byte arrives.
        String path = cache.getFilePath(uri);
        File part = new File(path + ".part");
        // Waits for bytes in .part, so the cancel hits a transfer that is running rather than one
        // still queued.
        Host.waitFor(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING && part.length() > 0);
        long started = System.currentTimeMillis();
        cache.cancelDownload(uri);
        Host.waitFor(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        // the whole answer takes 20 s
        assertTrue(System.currentTimeMillis() - started < 10000);
        assertFalse(new File(path).exists());
        assertFalse(part.exists());
        assertFalse(cache.isDownloading(uri));
    }

    @Test
    public void notFoundAndHtmlAnswersEndInError() throws Exception {
        startCacheService();
        // A missing episode and an HTML answer must both end in ERROR, with neither a final file
        // nor a .part kept.
        for (String uri : new String[] {base + "/podcast3/episode9.wav", base + "/html"}) {
            startCommand(AudioCacheService.ACTION_DOWNLOAD, uri);
            Host.waitFor(() -> cache.getStatus(uri) == CacheItem.CacheState.ERROR);
            String path = cache.getFilePath(uri);
            assertFalse(new File(path).exists());
            assertFalse(new File(path + ".part").exists());
            assertFalse(cache.isCached(uri));
        }
    }

    @Test
    public void mapEvictsLeastRecentlyUsedButKeepsDownloads() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 3; the listener records each removal as "uri ok".
        AudioCacheMap map = new AudioCacheMap(3, (uri, path, ok) -> deleted.add(uri + " " + ok));
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setStatus("b", CacheItem.CacheState.DOWNLOADING);
        map.setFileName("c", "c.mp3");
        map.setCached("c", true);
        // The file must exist so that evicting c has something to delete; the listener's ok of
        // true goes with the file being gone.
        File file = new File(map.getFilePath("c"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // A fourth entry exceeds capacity 3. a (QUEUED) and b (DOWNLOADING) stay, so c, the least
        // recently used entry not in a download state, is evicted and reported as "c true", and d
        // is kept.
        map.setStatus("d", CacheItem.CacheState.READY);
        assertTrue(map.hasEntry("a"));
        assertTrue(map.hasEntry("b"));
        assertFalse(map.hasEntry("c"));
        assertTrue(map.hasEntry("d"));
        assertFalse(file.exists());
        assertEquals(List.of("c true"), deleted);
    }

    @Test
    public void mergeKeepsCachedFlag() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName("x", "x.mp3");
        map.setCached("x", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setProgressAndStatus("x", 5000, CacheItem.CacheState.PLAYING);
        other.setStatus("y", CacheItem.CacheState.QUEUED);
        // x takes other's state and progress but keeps this map's file name and cached flag, which
        // shows as pinned; y, which only other had, is added.
        map.mergeFrom(other);
        CacheItem x = map.getItem("x");
        assertTrue(x.pinned);
        assertEquals("x.mp3", x.fileName);
        assertEquals(CacheItem.CacheState.PLAYING, x.state);
        assertEquals(5000, map.getProgress("x"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("y"));
    }

    @Test
    public void createFileNameKeepsExtensionAndIsUnique() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The query after the name does not hide the extension: show.mp3?id=1 still gives a name
        // ending in .mp3.
        String first = map.createFileName("http://one.example/feed/show.mp3?id=1");
        // Recording the first name marks it as taken, so the second URL, which has the same base
        // name, must get a different one.
        map.setFileName("http://one.example/feed/show.mp3?id=1", first);
        String second = map.createFileName("http://two.example/show.mp3");
        assertTrue(first.endsWith(".mp3"));
        assertTrue(second.endsWith(".mp3"));
        assertNotEquals(first, second);
    }
}
