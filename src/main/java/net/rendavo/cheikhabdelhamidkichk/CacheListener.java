package net.rendavo.cheikhabdelhamidkichk;

/**
 * Told about every change of an entry in an {@link AudioCacheMap}.
 */
public interface CacheListener {
    /**
     * status is the entry's new state.
     */
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
