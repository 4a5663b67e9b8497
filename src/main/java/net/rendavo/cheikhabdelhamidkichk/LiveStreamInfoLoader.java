package net.rendavo.cheikhabdelhamidkichk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the listener statistics of a live stream from its SHOUTCAST /7.html page, at the stream's
 * scheme, host and port. Failures carry a code: -1 the page is not a 7.html page, -2 a transient
 * I/O error, -3 a bad URL or an HTTP error.
 */
public class LiveStreamInfoLoader extends TrackInfoLoader<String, ListenerStats> {
    /** The page is not a SHOUTCAST 7.html page. */
    static final int ERROR_NOT_7_HTML = -1;
    /** A transient I/O error; the stream may be asked again. */
    static final int ERROR_IO = -2;
    /** A bad URL or an HTTP error status. */
    static final int ERROR_BAD_URL = -3;

    private static final int TIMEOUT_MS = 5000;
    // SHOUTCAST v1 answers other clients with the stream itself instead of the page.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    /**
     * Callback of the loader, on the main thread. A failure calls {@link #onError} with the stream
     * URL and the code, then {@link #onStatsLoaded} with {@link ListenerStats#empty()}.
     */
    public interface StreamInfoListener {
        void onError(String url, int code);

        void onStatsLoaded(ListenerStats stats);
    }

    private final StreamInfoListener streamListener;
    /**
     * Set on the worker thread and read in onPostExecute to name the stream that failed.
     */
    private String streamUrl;
    private int errorCode;

    /**
     * Reports through the task listener: onTrackInfo on success, onError with the message on
     * failure.
     */
    public LiveStreamInfoLoader(TrackInfoTaskListener listener) {
        super(listener);
        streamListener = null;
    }

    /**
     * Reports through the stream listener, which gets the numeric error code.
     */
    public LiveStreamInfoLoader(StreamInfoListener listener) {
        super(null);
        streamListener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            // A URL can parse yet have an empty host. No page can be requested then.
            if (stream.getHost() == null || stream.getHost().length() == 0) {
                return fail(ERROR_BAD_URL, "No host in " + streamUrl);
            }
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return fail(ERROR_BAD_URL, "HTTP " + status + " from " + page);
            }
            ListenerStats stats = ListenerStats.parse(readBody(connection.getInputStream()));
            if (stats == null) {
                return fail(ERROR_NOT_7_HTML, "Not a 7.html page: " + page);
            }
            return stats;
        } catch (MalformedURLException | ClassCastException e) {
            return fail(ERROR_BAD_URL, e.toString());
        } catch (IOException e) {
            return fail(ERROR_IO, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private ListenerStats fail(int code, String message) {
        errorCode = code;
        errorMessage = message;
        return null;
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // A stream listener takes precedence. With neither listener the result is dropped.
        if (streamListener != null) {
            if (stats == null) {
                streamListener.onError(streamUrl, errorCode);
                stats = ListenerStats.empty();
            }
            streamListener.onStatsLoaded(stats);
        } else if (taskListener != null) {
            if (stats != null) {
                taskListener.onTrackInfo(stats);
            } else {
                taskListener.onError(errorMessage);
            }
        }
    }
}
