/*
 * Binds the episode screen to the Podcast_1592993542_0f40792985 list through that manager's
 * current playlist.
 */
package net.rendavo.cheikhabdelhamidkichk;

/**
 * An episode of the Podcast_1592993542_0f40792985 list.
 */
public class Podcast_1592993542_0f40792985_Episode extends EpisodeActivity {

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast_1592993542_0f40792985_PlaylistManager.getCurrentPlaylist();
    }
}
