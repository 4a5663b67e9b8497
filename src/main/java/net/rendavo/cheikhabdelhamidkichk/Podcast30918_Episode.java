package net.rendavo.cheikhabdelhamidkichk;

/**
 * An episode of the Podcast30918 list.
 */
public class Podcast30918_Episode extends EpisodeActivity {

    /**
     * Asks the manager on each call; nothing is cached here.
     */
    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast30918_PlaylistManager.getCurrentPlaylist();
    }
}
