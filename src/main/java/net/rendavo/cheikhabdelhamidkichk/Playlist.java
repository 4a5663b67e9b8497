package net.rendavo.cheikhabdelhamidkichk;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a current position, made by {@link Builder} from the resource
 * arrays (podcast feeds expanded into their episodes) and cached as JSON by {@link PlaylistFile}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * build() does not copy Builder.sourceType or detailActivityClass into the list.
     */
    public enum SourceType { MANUAL }

    public enum SkipDirection { MANUAL }

    /** The key, e.g. "Podcast30918/podcast_playlist_0". */
    public String id;
    /** Equal to id: an asset track is at {@code folder + "/" + url}. */
    public String folder;
    public String title;
    public String name;
    public String reference;
    public String type;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String albumArtUri;
    public String sourceId;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistFile does not save this field, so a loaded list starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** When the content was built (ms); kept through save and load so a list can go stale. */
    long buildTime;
    /**
     * Fixed at construction. Only the current position changes afterwards.
     */
    private final List<AudioItem> items;
    /**
     * Volatile because the position is read and moved from more than one thread. -1 means no
     * current track.
     */
    private volatile int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        // Copied, so later changes to the builder's track list do not reach this list.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** True if the types array names a PODCAST entry, which has to be expanded from its feed. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        for (String type : context.getResources().getStringArray(typesId)) {
            if (AudioItem.TrackType.PODCAST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before comparing lists; there is nothing to prepare. */
    public static void beginComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for a bad index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** A bad index clears the current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current.
        return index != -1 && index == currentIndex;
    }

    /** The url of track {@code index}, or null for a bad index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The position of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by identity: an equal but distinct item is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the first track with this url, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri finds nothing.
            if (uri != null && uri.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back one track, from the first to the last. */
    public void moveToPrevious() {
        if (!items.isEmpty()) {
            // From -1 or 0 it wraps to the last track, e.g. index 2 for size 3. An empty list
            // leaves the index as it is.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /** Steps on one track, from the last to the first. */
    public void moveToNext(SkipDirection direction) {
        if (!items.isEmpty()) {
            // From -1 this starts at 0. With size 3, index 2 wraps to 0.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /** The same list, by a non-null id; false for null. */
    public boolean hasSameId(Playlist other) {
        // Lists with a null id never match, not even themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object. */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /**
     * Makes a Playlist. The screens fill it from the resource arrays as they are; the managers
     * expand it on a worker thread with {@link #addTracks}, which fetches each PODCAST feed and
     * can be cancelled from another thread.
     */
    public static class Builder {
        public String id;
        public String name;
        public String reference;
        public String type;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String albumArtUri;
        public String sourceId;
        /** The Episode screen's class name; kept for callers, read by nobody. */
        public String detailActivityClass;
        public SourceType sourceType;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private enum State { PENDING, ADDING_TRACKS, BUILDING, DONE }

        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so isPending and isRunning, read from another thread, see the worker's
         * progress.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /** Set when a feed could not be read; build() then gives null. */
        private volatile boolean failed;
        /**
         * Published so cancel() on another thread can disconnect the fetch in progress.
         */
        private volatile HttpURLConnection connection;

        public Builder(Context context) {
            this(null, null);
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** One track per array entry, feeds included as they are. */
        public Builder fromResources(Context context, int filesId, int titlesId, int descriptionsId,
                                     int typesId) {
            // Every array must be at least as long as files, and each type must be a TrackType
            // name; otherwise this throws.
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesId);
            String[] titles = r.getStringArray(titlesId);
            String[] descriptions = r.getStringArray(descriptionsId);
            String[] types = r.getStringArray(typesId);
            // Unlike addTracks, this keeps a PODCAST entry as one track holding the feed URL.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds one track per entry, except that a PODCAST entry is fetched and each of its
         * episodes with an enclosure becomes an AUDIO track. Stops at the first feed that fails
         * or at a cancel.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                                 String[] types) {
            state = State.ADDING_TRACKS;
            // Checked before each entry. A cancel or failure keeps the tracks added so far.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[i]);
                if (trackType == AudioItem.TrackType.PODCAST) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // A cancel that disconnects mid-fetch surfaces here as an exception and
                        // does not count as a failure.
                        if (!cancelled) {
                            e.printStackTrace();
                            failed = true;
                        }
                    }
                } else {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                }
            }
            return this;
        }

        /** Null if a feed failed; otherwise the list, possibly empty. */
        public Playlist build() {
            // Tracks gathered before the failure are dropped along with the list.
            if (failed) {
                return null;
            }
            state = State.BUILDING;
            Playlist playlist = new Playlist(tracks);
            playlist.id = id;
            playlist.folder = id;
            playlist.title = title;
            playlist.name = name;
            playlist.reference = reference;
            playlist.type = type;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.albumArtUri = albumArtUri;
            playlist.sourceId = sourceId;
            // A null mode keeps the Playlist defaults, OFF and SEQUENTIAL.
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            // PlaylistFile.load later replaces this with the saved build time.
            playlist.buildTime = System.currentTimeMillis();
            state = State.DONE;
            return playlist;
        }

        /** Stops addTracks early, also in the middle of a download. */
        public void cancel() {
            // The flag is set before the connection is read. addFeed publishes its connection
            // before checking the flag, so either the flag or the disconnect reaches it.
            cancelled = true;
            // Read once into a local, since addFeed may clear the field at any moment.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Created and not started. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return isAddingTracks() || isBuilding();
        }

        public boolean isAddingTracks() {
            return state == State.ADDING_TRACKS;
        }

        public boolean isBuilding() {
            return state == State.BUILDING;
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the cancel check below, so a cancel from another thread is never
            // missed.
            connection = c;
            try {
                // Allows 15 s to connect and 30 s between reads.
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                // A cancel here returns with no tracks and no failure.
                if (cancelled) {
                    return;
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = c.getInputStream();
                try {
                    parseRss(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before the disconnect so a later cancel does not reach this finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * RSS 2.0: each item with an enclosure gives a track; pubDate is its date, its author
         * (itunes:author or author, else the channel's) its artist, the channel title its album.
         */
        private void parseRss(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            String channelTitle = null;
            String channelAuthor = null;
            List<AudioItem> episodes = new ArrayList<>();
            AudioItem episode = null;
            int event = parser.getEventType();
            // A cancel stops parsing, but episodes already closed are still added below.
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = localName(parser.getName());
                    // Depths: rss 1, channel 2, channel children 3, item children 4.
                    int depth = parser.getDepth();
                    if ("item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.AUDIO);
                    } else if (episode != null && "enclosure".equals(tag)) {
                        episode.url = parser.getAttributeValue(null, "url");
                    } else if (episode != null && depth == 4) {
                        if ("title".equals(tag)) {
                            episode.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if ("pubDate".equals(tag)) {
                            episode.date = parser.nextText().trim();
                        } else if ("author".equals(tag)) {
                            episode.artist = parser.nextText().trim();
                        }
                    } else if (episode == null && depth == 3) {
                        if ("title".equals(tag)) {
                            channelTitle = parser.nextText().trim();
                        } else if ("author".equals(tag)) {
                            channelAuthor = parser.nextText().trim();
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(localName(parser.getName()))) {
                    // An item without an enclosure url is dropped.
                    if (episode != null && episode.url != null) {
                        episodes.add(episode);
                    }
                    episode = null;
                }
                event = parser.next();
            }
            // Done after the whole feed, since the channel title and author may come after the
            // items.
            for (AudioItem item : episodes) {
                item.album = channelTitle;
                // The item's own author wins over the channel's.
                if (item.artist == null) {
                    item.artist = channelAuthor;
                }
            }
            tracks.addAll(episodes);
        }

        private static String localName(String tag) {
            // "itunes:author" gives "author". With no colon indexOf is -1, so the whole name is
            // kept.
            return tag.substring(tag.indexOf(':') + 1);
        }
    }

    /**
     * A list's JSON cache in the app's files dir. A loader reads a file with {@link #load} and
     * gives the list with {@link #createPlaylist}; a saver, made from a list, writes it with
     * {@link #save}. The managers cancel it from the main thread through {@link #state}.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * The updater looks up the volatile field "state" by name when the class initialises.
         * Renaming or retyping the field makes that fail.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistFile, PlaylistFileState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, PlaylistFileState.class, "state");

        /** Written from the main thread only to CANCELLED, which load and save never overwrite. */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the content was built (ms), not when it was saved. */
        public long timestamp;
        private JSONObject json;
        private Playlist playlist;

        /** A loader. */
        public PlaylistFile() {
        }

        /** A saver: takes a snapshot of the list now. */
        public PlaylistFile(Playlist playlist) {
            // The build time, not the save time, so a reload keeps the list's age.
            timestamp = playlist.buildTime;
            // Converted now, so later changes to the list do not reach the file.
            json = toJson(playlist);
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, other read errors
         * IOException; a file that does not parse leaves the state FAILED.
         */
        public void load(Context context, String name) throws IOException {
            // A loader cancelled before it starts reads nothing.
            if (!setState(PlaylistFileState.LOADING)) {
                return;
            }
            String text;
            // If this throws, the state stays LOADING.
            FileInputStream in = context.openFileInput(name);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked per 8 KB chunk. A cancel returns with no list, and the finally still
                    // closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            try {
                JSONObject object = new JSONObject(text);
                Playlist read = fromJson(object);
                // Read after the tracks, so a file without a timestamp fails with no list set.
                timestamp = object.getLong("timestamp");
                // Replaces the zero of a fresh Playlist, so the list keeps the age of its first
                // build.
                read.buildTime = timestamp;
                playlist = read;
                // If a cancel came meanwhile, the state stays CANCELLED, yet createPlaylist still
                // returns the list.
                setState(PlaylistFileState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                setState(PlaylistFileState.FAILED);
            }
        }

        /** The list read by {@link #load}, or null. */
        public Playlist createPlaylist(Context context) {
            // Null until load has parsed a file.
            return playlist;
        }

        /** Writes the snapshot; a cancel does not cut the write short. */
        public void save(Context context, String name) throws IOException {
            // After a cancel this returns false, and the state stays CANCELLED through the write.
            setState(PlaylistFileState.SAVING);
            // MODE_PRIVATE replaces any existing file of that name.
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            setState(PlaylistFileState.DONE);
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        public boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        /**
         * Moves to the new state unless cancelled; false if cancelled. A compare-and-set, because
         * the managers write CANCELLED into the field directly from the main thread.
         */
        private boolean setState(PlaylistFileState newState) {
            while (true) {
                // Retried when the main thread changes the field between this read and the
                // compare-and-set.
                PlaylistFileState current = state;
                if (current == PlaylistFileState.CANCELLED) {
                    return false;
                }
                if (STATE.compareAndSet(this, current, newState)) {
                    return true;
                }
            }
        }

        private static JSONObject toJson(Playlist p) {
            try {
                JSONObject o = new JSONObject();
                // A null field is stored as no key at all.
                o.put("timestamp", p.buildTime);
                o.put("id", p.id);
                o.put("folder", p.folder);
                o.put("title", p.title);
                o.put("name", p.name);
                o.put("reference", p.reference);
                o.put("type", p.type);
                o.put("description", p.description);
                o.put("imageUrl", p.imageUrl);
                o.put("author", p.author);
                o.put("link", p.link);
                o.put("albumArtUri", p.albumArtUri);
                o.put("sourceId", p.sourceId);
                // Stored by enum name. Renaming a constant makes older files fail to load.
                o.put("repeatMode", p.repeatMode.name());
                o.put("shuffleMode", p.shuffleMode.name());
                o.put("currentIndex", p.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject t = new JSONObject();
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("url", item.url);
                    t.put("trackType", item.trackType.name());
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("date", item.date);
                    tracks.put(t);
                }
                o.put("tracks", tracks);
                return o;
            } catch (JSONException e) {
                // Only thrown for non-finite numbers, which a list does not hold.
                throw new IllegalStateException(e);
            }
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray tracks = o.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(t, "url"), string(t, "title"),
                        string(t, "description"), AudioItem.TrackType.valueOf(t.getString("trackType")));
                item.artist = string(t, "artist");
                item.album = string(t, "album");
                item.date = string(t, "date");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = string(o, "id");
            p.folder = string(o, "folder");
            p.title = string(o, "title");
            p.name = string(o, "name");
            p.reference = string(o, "reference");
            p.type = string(o, "type");
            p.description = string(o, "description");
            p.imageUrl = string(o, "imageUrl");
            p.author = string(o, "author");
            p.link = string(o, "link");
            p.albumArtUri = string(o, "albumArtUri");
            p.sourceId = string(o, "sourceId");
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            // A saved index that no longer fits the tracks clears the current track.
            p.setCurrentIndex(o.getInt("currentIndex"));
            return p;
        }

        /** A missing key (how JSONObject stores null) reads back as null. */
        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }
}
