package net.rendavo.cheikhabdelhamidkichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The episode screen shows the tapped episode, and finishes for an index past the end. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    @Test
    public void showsTheTappedEpisode() {
        Podcast_1592993552_652692898f list = TrackListTest.openList();
        TrackListTest.recycler(list).getChildAt(1).performClick();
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
        Intent intent = shadowOf(list).getNextStartedActivity().putExtra("TRACK_INDEX", 2);
        Podcast_1592993552_652692898f_Episode episode =
                Robolectric.buildActivity(Podcast_1592993552_652692898f_Episode.class, intent).setup().get();
        assertTrue(episode.isFinishing());
    }
}
