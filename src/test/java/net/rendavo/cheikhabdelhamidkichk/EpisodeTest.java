/*
 * Drives the episode screen from the list screen that TrackListTest.openList builds. A tap or menu
 * choice there leaves a started-activity intent, and the test builds the episode screen from that
 * intent. Its TRACK_INDEX extra selects the episode; the value 2 lies past the end of the
 * two-episode list, so the screen finishes. The last test streams episode 2 through the row's
 * context dialog and Host, then follows Go to current track.
 */
package net.rendavo.cheikhabdelhamidkichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The episode screen shows the tapped episode, finishes for an index past the end, and is where
 * "Go to current track" leads while an episode of the list plays.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    @Test
    public void showsTheTappedEpisode() {
        Podcast_1592993552_652692898f list = TrackListTest.openList();
        TrackListTest.recycler(list).getChildAt(1).performClick();
        // Takes the intent the row's click sent, without launching it.
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast_1592993552_652692898f_Episode episode =
                Robolectric.buildActivity(Podcast_1592993552_652692898f_Episode.class, intent).setup().get();
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The second episode", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, episode.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void indexPastTheEndFinishes() {
        Podcast_1592993552_652692898f list = TrackListTest.openList();
        TrackListTest.recycler(list).getChildAt(1).performClick();
        // Index 2 is one past the last of the two episodes.
        Intent intent = shadowOf(list).getNextStartedActivity().putExtra("TRACK_INDEX", 2);
        Podcast_1592993552_652692898f_Episode episode =
                Robolectric.buildActivity(Podcast_1592993552_652692898f_Episode.class, intent).setup().get();
        assertTrue(episode.isFinishing());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() throws Exception {
        // Gives episode 2 a 2000 ms duration with no prepare delay, so streaming it starts at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/podcast3/episode2.wav"),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        Podcast_1592993552_652692898f list = TrackListTest.openList();
        // Stream the second episode from its row's context menu.
        assertTrue(TrackListTest.recycler(list).getChildAt(1).performLongClick());
        // The long press shows the context menu as a dialog whose list adapter holds the
        // MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getListView().getAdapter().getItem(i);
            if (item.getTitle().toString().equals(list.getString(R.string.audio_context_menu_stream))) {
                menu.getListView().performItemClick(null, i, i);
            }
        }
        // Delivers the play start the dialog sent, so the service is playing before the options
        // menu is used.
        Host.runServices();
        assertTrue(Host.service(AudioService.class).isPlaying());

        assertTrue(shadowOf(list).clickMenuItem(R.id.goto_current_track));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1592993552_652692898f_Episode.class.getName(), intent.getComponent().getClassName());
        // TRACK_INDEX follows the track now playing: episode 2, at index 1.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        Podcast_1592993552_652692898f_Episode episode =
                Robolectric.buildActivity(Podcast_1592993552_652692898f_Episode.class, intent).setup().get();
        assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }
}
