package net.rendavo.cheikhabdelhamidkichk;

/**
 * How a track is played by default: streamed from its URL, or downloaded to the cache first.
 * The constant names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    /**
     * Renaming a constant changes which stored preference value matches it.
     */
    STREAM,
    DOWNLOAD
}
