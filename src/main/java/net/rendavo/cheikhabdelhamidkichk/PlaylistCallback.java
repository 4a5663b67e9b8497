package net.rendavo.cheikhabdelhamidkichk;

/**
 * Receives the tags read by a track-info loader, on the main thread.
 */
public interface PlaylistCallback {
    /**
     * @param metadata the track's tags, or null when they could not be read
     */
    void onMetadataLoaded(PlaylistMetadata metadata);
}
