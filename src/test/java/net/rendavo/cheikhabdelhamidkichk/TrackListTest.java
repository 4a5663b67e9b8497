/*
 * Robolectric tests of the episode list screen. openList starts Host, builds the activity and
 * idles the main looper so queued work has run before rows are read. recycler is the shared lookup
 * for the row list.
 */
package net.rendavo.cheikhabdelhamidkichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The list of Podcast_1592993552_652692898f: one row per episode, taps and long presses. */
@RunWith(RobolectricTestRunner.class)
public class TrackListTest {

    static Podcast_1592993552_652692898f openList() {
        Host.start();
        Podcast_1592993552_652692898f list = Robolectric.buildActivity(Podcast_1592993552_652692898f.class).setup().get();
        // Runs everything posted to the main thread during setup; without it the rows may not be
        // laid out yet.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    static RecyclerView recycler(Podcast_1592993552_652692898f list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    @Test
    public void showsOneRowPerEpisode() {
        RecyclerView recycler = recycler(openList());
        // Counts laid-out rows, so two episodes give two children.
        assertEquals(2, recycler.getChildCount());
        assertEquals("Episode 2", ((TextView) recycler.getChildAt(1).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void tapOpensTheEpisode() {
        Podcast_1592993552_652692898f list = openList();
        recycler(list).getChildAt(1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1592993552_652692898f_Episode.class.getName(), intent.getComponent().getClassName());
        // The -1 default would show up if TRACK_INDEX were missing; row 1 must pass index 1.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void longPressShowsTheTrackMenu() {
        Podcast_1592993552_652692898f list = openList();
        // performLongClick returns true only when a listener consumed the long press.
        assertTrue(recycler(list).getChildAt(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu dialog's list adapter holds MenuItems, so the first entry's title can be read
        // from it.
        MenuItem first = (MenuItem) menu.getListView().getAdapter().getItem(0);
        assertEquals(list.getString(R.string.audio_context_menu_stream), first.getTitle().toString());
    }
}
