package net.rendavo.cheikhabdelhamidkichk;

/**
 * Result callback of the track-info loaders, as used by Podcast30918. Calls arrive on the main
 * thread.
 */
public interface TrackInfoTaskListener {
    void onTrackInfo(ListenerStats stats);

    void onError(String message);

    /**
     * Called in place of any result once the loader is cancelled.
     */
    void onCancel();
}
