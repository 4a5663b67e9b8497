package net.rendavo.cheikhabdelhamidkichk;

/**
 * Read access to the audio cache for views that show the download status and the saved position
 * of each track.
 */
public interface CacheManager {
    /**
     * @return the saved position of the uri in milliseconds, or -1 if there is none
     */
    int getProgress(String uri);

    /**
     * @return the cache state of the uri, NONE if it has no entry
     */
    CacheItem.CacheState getStatus(String uri);
}
