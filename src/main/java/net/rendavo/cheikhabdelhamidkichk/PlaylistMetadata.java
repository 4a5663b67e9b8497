package net.rendavo.cheikhabdelhamidkichk;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one audio track, as shown in the track info dialog. Each field may be null.
 */
public class PlaylistMetadata {
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever whose data source is set: the artist falls back to the album
     * artist, and the year to the date.
     */
    static PlaylistMetadata from(MediaMetadataRetriever retriever) {
        // A retriever with no tags gives an object whose fields are all null, not a null result.
        PlaylistMetadata metadata = new PlaylistMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // The album artist is read only when the artist tag is missing.
        if (metadata.artist == null) {
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The date tag is read only when the year tag is missing.
        if (metadata.year == null) {
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return metadata;
    }
}
