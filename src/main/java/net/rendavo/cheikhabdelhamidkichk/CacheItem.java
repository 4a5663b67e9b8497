package net.rendavo.cheikhabdelhamidkichk;

/**
 * One entry of the audio cache: the state of a uri, whether its file is in the cache, the bare
 * name of that file and the saved position.
 */
public class CacheItem {
    /**
     * The order matches the string array cache_state_labels; name() is broadcast and persisted.
     */
    public enum CacheState {
        /**
         * The label array follows this order. Entries are stored by name(), so renaming a constant
         * orphans saved entries, and inserting one must be mirrored in the labels.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance for all uris without an entry. Its public fields must not be written, or
     * every such uri would show the change.
     */
    private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, "", -1);

    public CacheState state;
    /**
     * The file is in the cache.
     */
    public boolean pinned;
    /**
     * Bare file name inside the cache directory, "" if none.
     */
    public String fileName;
    /**
     * Saved position in milliseconds, -1 if none.
     */
    int progress;

    CacheItem(CacheState state, boolean pinned, String fileName, int progress) {
        this.state = state;
        this.pinned = pinned;
        this.fileName = fileName;
        this.progress = progress;
    }

    CacheItem copy() {
        return new CacheItem(state, pinned, fileName, progress);
    }

    /**
     * @return the shared item of a uri that has no entry
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
