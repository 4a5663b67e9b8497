package net.rendavo.cheikhabdelhamidkichk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an audio file, a live stream or a podcast feed, found at {@code url},
 * which is also its cache key. Made by Playlist.Builder, Playlist.PlaylistFile and CREATOR.
 */
public class AudioItem implements Parcelable {

    /** What a track is; the names are the values of the *_track_types arrays. */
    public enum TrackType {
        AUDIO,
        LIVE_STREAM,
        PODCAST;

        /** A live stream is never downloaded or set as a ringtone. */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * With its null url, EMPTY matches no other item in isSame or isSameTrack.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The read order must match writeToParcel: url, title, description, type, then artist,
            // album, date. valueOf throws on a null or unknown name, so trackType must not be null
            // when written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String title;
    public String description;
    public String artist;
    public String album;
    /** A text DateParser reads, such as a feed's pubDate. */
    public String date;
    public String url;
    public TrackType trackType;

    AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A shared item with no url, for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True if both are the same object, or both are non-null with the same url. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two distinct items that both have a null url are not the same.
        return a == b || (a != null && b != null && a.url != null && a.url.equals(b.url));
    }

    /** A relative url: the asset {@code folder + "/" + url}. */
    public boolean isAsset() {
        return url != null && url.length() > 0 && !url.startsWith("/") && url.indexOf(':') < 0;
    }

    /** An http(s) url, live streams included. */
    public boolean isDownloadable() {
        if (url == null) {
            return false;
        }
        // Locale.US keeps the lowering from changing letters as some locales, such as Turkish,
        // would.
        String lower = url.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A file on the device: a file: url or an absolute path. */
    public boolean isLocal() {
        // This test is case-sensitive, unlike isDownloadable, so "FILE:" is not local.
        return url != null && (url.startsWith("file:") || url.startsWith("/"));
    }

    /** Same url; false for null and for {@link #empty()}. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
    }
}
