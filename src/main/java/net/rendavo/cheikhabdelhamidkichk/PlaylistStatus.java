package net.rendavo.cheikhabdelhamidkichk;

/**
 * Progress of a playlist manager's load, expand and save steps. The names are persisted in the
 * manager's preferences (key "STATUS"), broadcast, and read back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant makes valueOf fail on statuses already saved in preferences.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
