/*
 * Binds the episode screen to the Podcast_1592993552_652692898f list through that manager's
 * current playlist.
 */
package net.rendavo.cheikhabdelhamidkichk;

/**
 * An episode of the Podcast_1592993552_652692898f list.
 */
public class Podcast_1592993552_652692898f_Episode extends EpisodeActivity {

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast_1592993552_652692898f_PlaylistManager.getCurrentPlaylist();
    }
}
