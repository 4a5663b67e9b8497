/*
 * Tests for navigation between the launcher and the podcast screens. The first test clicks each of
 * the three launcher buttons in turn. It builds the screen from the recorded intent and checks
 * that screen's class and toolbar title. The second checks that Up from a podcast screen starts
 * MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package net.rendavo.cheikhabdelhamidkichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens each podcast screen, and Up from a podcast screen returns to it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensEachPodcastScreen() {
        Host.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three parallel arrays: button i must open screens[i], whose toolbar shows titles[i].
        int[] buttons = {R.id.podcast1, R.id.podcast2, R.id.podcast3};
        Class<?>[] screens = {Podcast30918.class, Podcast_1592993542_0f40792985.class, Podcast_1592993552_652692898f.class};
        int[] titles = {R.string.Podcast30918_activity_title, R.string.Podcast_1592993542_0f40792985_activity_title,
                R.string.Podcast_1592993552_652692898f_activity_title};
        for (int i = 0; i < 3; i++) {
            main.findViewById(buttons[i]).performClick();
            // Takes the intent this click recorded, so each pass checks only its own button.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup().get();
            Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
            assertEquals(main.getString(titles[i]), toolbar.getTitle().toString());
        }
    }

    @Test
    public void upReturnsToLauncher() {
        Host.start();
        Podcast_1592993552_652692898f screen = Robolectric.buildActivity(Podcast_1592993552_652692898f.class).setup().get();
        // clickMenuItem returns true only when the screen handled Up.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP brings back the launcher already in the task instead of stacking a new one on
        // top.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
