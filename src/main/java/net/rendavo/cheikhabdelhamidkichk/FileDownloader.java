/*
 * Downloads files for queued requests, each identified by a uri and a TIMESTAMP, and reports
 * progress and the outcome through local broadcasts. onStartCommand runs on the main thread and
 * records each CANCEL in cancelTimes before IntentService queues it. That lets the worker thread
 * running onHandleIntent see the cancel between chunks, in copy. Each request opens its connection
 * through connect, checks the status and content type, and streams into the ".part" file. The
 * result is decided once at the end, and broadcast builds every reply from the request's uri,
 * cache file name and target path.
 */
package net.rendavo.cheikhabdelhamidkichk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri per request into TO_PATH, one request at a time, through a ".part" file that is
 * renamed when complete. Each request ends in exactly one DOWNLOADED, CANCELLED or ERROR broadcast.
 * CANCEL is acted on as soon as it arrives and stops the running and queued requests of its uri
 * that are not newer than its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancels carry FROM_URI and optionally TIMESTAMP.
     */
    private static final String ACTION_CANCEL = "net.rendavo.cheikhabdelhamidkichk.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.ERROR";

    /**
     * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and TIMESTAMP come from the request, and broadcast
     * echoes the first three.
     */
    private static final String EXTRA_FROM_URI = "net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "net.rendavo.cheikhabdelhamidkichk.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "net.rendavo.cheikhabdelhamidkichk.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.rendavo.cheikhabdelhamidkichk.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "net.rendavo.cheikhabdelhamidkichk.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "net.rendavo.cheikhabdelhamidkichk.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.rendavo.cheikhabdelhamidkichk.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Both are longs on PROGRESS. TOTAL is 0 when the server sends no length.
     */
    private static final String EXTRA_PROGRESS_BYTES = "net.rendavo.cheikhabdelhamidkichk.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "net.rendavo.cheikhabdelhamidkichk.extra.TOTAL_BYTES";

    /**
     * After 10 followed redirects, the 3xx response is returned as it is, and onHandleIntent then
     * treats it as an error.
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * Used for both the connect timeout and the read timeout of each hop.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Half a second between PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 500000000L;

    /**
     * Newest cancel timestamp by uri; written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here, before the queue, so a running download sees the cancel without waiting
        // for its turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel without a timestamp defaults to Long.MAX_VALUE, which stops every
                // request of the uri.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);
                Long previous = cancelTimes.get(uri);
                // Only a newer cancel replaces the stored one, so the timestamp stored for a uri
                // never goes down.
                if (previous == null || previous < timestamp) {
                    cancelTimes.put(uri, timestamp);
                }
            }
        }
        // The cancel also goes through the queue, where it does nothing, so that IntentService
        // stops itself with the right start id.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: with a cancel stored at 100, requests stamped 99 or 100 are cancelled and one
        // stamped 101 is not. Entries are never removed.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without a timestamp gets 0, so any recorded cancel for its uri stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (uri == null || toPath == null) {
            send(intent, BROADCAST_ERROR, null);
            return;
        }
        if (isCancelled(uri, timestamp)) {
            send(intent, BROADCAST_CANCELLED, null);
            return;
        }
        File target = new File(toPath);
        // An existing target counts as downloaded without any network access, unless OVERWRITE is
        // set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(intent, BROADCAST_DOWNLOADED, intent);
            return;
        }
        send(intent, BROADCAST_DOWNLOADING, null);
        // Writing to a separate file keeps a partial download from ever appearing at TO_PATH.
        File part = new File(toPath + ".part");
        // Stays ERROR unless a success or a cancel sets it. Thrown exceptions therefore fall
        // through to ERROR.
        String result = BROADCAST_ERROR;
        HttpURLConnection connection = null;
        try {
            connection = connect(uri, intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // A non-2xx status, including a redirect left unfollowed at the limit, or an
            // unacceptable content type ends in ERROR.
            if (code >= 200 && code < 300 && !isUnacceptable(contentType, unacceptable)) {
                // An unknown length of -1 is reported as a total of 0.
                long total = connection.getContentLength();
                if (copy(connection.getInputStream(), part, intent, uri, timestamp, total < 0 ? 0 : total)) {
                    // If the rename fails, the result stays ERROR, and the part file is deleted
                    // below.
                    if (part.renameTo(target)) {
                        result = BROADCAST_DOWNLOADED;
                    }
                } else {
                    result = BROADCAST_CANCELLED;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // ends in ERROR
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // The part file is removed after every outcome except a completed rename.
            if (!BROADCAST_DOWNLOADED.equals(result)) {
                part.delete();
            }
        }
        // An error while a cancel was pending, such as a broken stream, is reported as CANCELLED.
        if (BROADCAST_ERROR.equals(result) && isCancelled(uri, timestamp)) {
            result = BROADCAST_CANCELLED;
        }
        send(intent, result, BROADCAST_DOWNLOADED.equals(result) ? intent : null);
    }

    /**
     * Opens the uri, following redirects by hand so that http and https may change along the way.
     */
    static HttpURLConnection connect(String uri, String accept) throws IOException {
        URL url = new URL(uri);
        for (int i = 0; ; i++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed by hand because the built-in handling does not cross between
            // http and https.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Returns any response that is not a redirect (304 included), one without a Location
            // header, or the one reached after MAX_REDIRECTS hops.
            if (code < 300 || code >= 400 || code == 304 || location == null || i >= MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            // A relative Location is resolved against the current url.
            url = new URL(url, location);
        }
    }

    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        // Parameters and case are dropped, for example "Audio/MPEG; charset=x" becomes
        // "audio/mpeg".
        String type = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
        for (String mime : unacceptable) {
            // Entries match exactly, ignoring case; wildcards are not expanded.
            if (type.equals(mime.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return false if the request was cancelled before the end
     */
    private boolean copy(InputStream in, File part, Intent request, String uri, long timestamp, long total) throws IOException {
        long done = 0;
        long lastProgress = System.nanoTime();
        byte[] buffer = new byte[16384];
        // try-with-resources closes both streams, including on the early return of a cancel.
        try (InputStream input = in; OutputStream out = new FileOutputStream(part)) {
            int n;
            while ((n = input.read(buffer)) != -1) {
                // Checked before each chunk is written, so a cancel takes effect within one read.
                if (isCancelled(uri, timestamp)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.nanoTime();
                // A progress broadcast goes out only after at least PROGRESS_INTERVAL_NANOS since
                // the last one, or since the copy started.
                if (now - lastProgress >= PROGRESS_INTERVAL_NANOS) {
                    lastProgress = now;
                    Intent progress = broadcast(request, BROADCAST_PROGRESS, null);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
        }
        // A cancel that arrives after the last chunk still counts, and the part file is not
        // renamed.
        return !isCancelled(uri, timestamp);
    }

    private void send(Intent request, String action, Intent allExtras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, action, allExtras));
    }

    /**
     * Every broadcast carries FROM_URI, AUDIO_CACHE_FILENAME and TO_PATH; DOWNLOADED carries all the
     * request extras.
     */
    private static Intent broadcast(Intent request, String action, Intent allExtras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // For DOWNLOADED, all request extras are copied first. The three fixed extras below are
        // then written over them.
        if (allExtras != null && allExtras.getExtras() != null) {
            intent.putExtras(allExtras.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        return intent;
    }
}
