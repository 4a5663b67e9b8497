/*
 * Stand-in for the podcast host, which can't be reached from here: a small local HTTP server that
 * serves RSS 2.0 feeds and short generated WAV episodes to the app's playlists (res/values/arrays.xml
 * points at http://127.0.0.1:8089/). Not part of the app.
 *
 * Data: stubs/feedstub/data/podcastN.txt, read relative to the working directory (the repo root, for
 * `mvn exec:java` and the tests) or from the folder named by -Dfeedstub.data. Its first line is the
 * channel title; each further line is one episode: title|description|pubDate|author.
 *
 * Paths:
 *   /podcastN/feed.xml      the feed; enclosures point at /podcastN/episodeM.wav on this server
 *                           (podcast1 names authors with itunes:author, the others with author)
 *   /podcastN/episodeM.wav  1 second of a sine tone (8 kHz, 16-bit mono), for each episode M
 *   /html                   a text/html page, for clients that must reject HTML replies
 *   anything else           404
 *
 * Run: main [port] (or -Dfeedstub.port); the default port is 8089.
 */
package feedstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local HTTP server standing in for the podcast host.
 */
public class FeedServer {

    public static final int DEFAULT_PORT = 8089;

    private static final Pattern FEED = Pattern.compile("/(podcast\\d+)/feed\\.xml");
    private static final Pattern EPISODE = Pattern.compile("/(podcast\\d+)/episode(\\d+)\\.wav");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final int port;

    private FeedServer(int port) throws IOException {
        dataDir = new File(System.getProperty("feedstub.data", "stubs/feedstub/data"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port); throws if the port is taken. */
    public static FeedServer start(int port) throws IOException {
        return new FeedServer(port);
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Starts the server and blocks until the process is killed. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("feedstub.port", DEFAULT_PORT);
        FeedServer feedServer = start(port);
        System.out.println("Feed stand-in on http://127.0.0.1:" + feedServer.getPort() + "/ serving "
                + feedServer.dataDir.getAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher feed = FEED.matcher(path);
            Matcher episode = EPISODE.matcher(path);
            List<String> lines = feed.matches() ? readData(feed.group(1)) : null;
            if (lines != null) {
                reply(exchange, 200, "application/rss+xml; charset=utf-8",
                        rss(feed.group(1), lines).getBytes(StandardCharsets.UTF_8));
            } else if (episode.matches() && hasEpisode(episode.group(1), Integer.parseInt(episode.group(2)))) {
                reply(exchange, 200, "audio/wav", wav(Integer.parseInt(episode.group(2))));
            } else if ("/html".equals(path)) {
                reply(exchange, 200, "text/html; charset=utf-8",
                        "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The data file's lines (channel title first), or null if there is none. */
    private List<String> readData(String podcast) throws IOException {
        File file = new File(dataDir, podcast + ".txt");
        return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : null;
    }

    private boolean hasEpisode(String podcast, int number) throws IOException {
        List<String> lines = readData(podcast);
        return lines != null && number >= 1 && number < lines.size();
    }

    private String rss(String podcast, List<String> lines) {
        String base = "http://127.0.0.1:" + port + "/" + podcast + "/";
        String authorTag = "podcast1".equals(podcast) ? "itunes:author" : "author";
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
                .append("<channel>\n")
                .append("<title>").append(escape(lines.get(0))).append("</title>\n")
                .append("<link>").append(base).append("</link>\n")
                .append("<description>Feed stand-in</description>\n")
                .append("<image><title>").append(escape(lines.get(0))).append("</title><url>")
                .append(base).append("cover.png</url></image>\n");
        for (int i = 1; i < lines.size(); i++) {
            String[] f = lines.get(i).split("\\|", -1);
            String url = base + "episode" + i + ".wav";
            xml.append("<item>\n")
                    .append("<title>").append(escape(f[0])).append("</title>\n")
                    .append("<description>").append(escape(f[1])).append("</description>\n")
                    .append("<pubDate>").append(escape(f[2])).append("</pubDate>\n")
                    .append('<').append(authorTag).append('>').append(escape(f[3]))
                    .append("</").append(authorTag).append(">\n")
                    .append("<guid>").append(url).append("</guid>\n")
                    .append("<enclosure url=\"").append(url).append("\" length=\"")
                    .append(wav(i).length).append("\" type=\"audio/wav\"/>\n")
                    .append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One second of a sine tone, a different pitch for each episode number. */
    static byte[] wav(int episode) {
        int rate = 8000;
        int samples = rate;
        int dataSize = samples * 2;
        double frequency = 220.0 * (1 + episode);
        byte[] b = new byte[44 + dataSize];
        putAscii(b, 0, "RIFF");
        putLe(b, 4, 36 + dataSize, 4);
        putAscii(b, 8, "WAVE");
        putAscii(b, 12, "fmt ");
        putLe(b, 16, 16, 4);          // fmt chunk size
        putLe(b, 20, 1, 2);           // PCM
        putLe(b, 22, 1, 2);           // mono
        putLe(b, 24, rate, 4);
        putLe(b, 28, rate * 2, 4);    // byte rate
        putLe(b, 32, 2, 2);           // block align
        putLe(b, 34, 16, 2);          // bits per sample
        putAscii(b, 36, "data");
        putLe(b, 40, dataSize, 4);
        for (int i = 0; i < samples; i++) {
            int v = (int) (Math.sin(2 * Math.PI * frequency * i / rate) * 8000);
            putLe(b, 44 + 2 * i, v, 2);
        }
        return b;
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putLe(byte[] b, int at, int value, int size) {
        for (int i = 0; i < size; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
