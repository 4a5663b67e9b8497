package net.rendavo.cheikhabdelhamidkichk;

/**
 * Network and cache switches. No preference names them, so every switch is on.
 */
public final class NetworkPrefs {
    /**
     * The switches are static only, so this class has no instances.
     */
    private NetworkPrefs() {
    }

    /**
     * @return whether files may be downloaded into and deleted from the cache
     */
    public static boolean isEnabled() {
        // Each switch returns a constant, so nothing at run time turns it off.
        return true;
    }

    /**
     * @return whether cached files count as present
     */
    public static boolean isDownloadAllowed() {
        return true;
    }

    /**
     * @return whether queued items are downloaded again
     */
    public static boolean autoDownloadEnabled() {
        return true;
    }
}
