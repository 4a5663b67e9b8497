/*
 * Tests for the preferences screen, reached the way a user reaches it: through the Preferences
 * menu item of the third podcast screen. They check its title, its Up option and the play-mode
 * row's summary. Picking Download in the row's dialog must show the new summary and be what
 * getPlayMode returns. A fresh app with nothing stored reports STREAM.
 */
package net.rendavo.cheikhabdelhamidkichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The preferences screen: opened from a podcast screen's menu, it stores the default play mode. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** Opens PodcastPreferences the way the podcast screen's Preferences item does. */
    private static PodcastPreferences openFromMenu() {
        Podcast_1592993552_652692898f list = TrackListTest.openList();
        assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
        // Robolectric records the intent instead of launching it; building the activity from that
        // intent gives the screen the same extras the menu sent.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
    }

    /** The first row of the fragment's list: the play mode. */
    private static View playModeRow(PodcastPreferences screen) {
        ViewGroup content = (ViewGroup) screen.findViewById(R.id.podcast_pref_content);
        // Child 0 of the content is the fragment's list, and the list's child 0 is the play-mode
        // row.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static String summary(PodcastPreferences screen) {
        // text2 is the row's second line, where the chosen mode is shown.
        return ((TextView) playModeRow(screen).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void menuOpensPreferencesWithTitleAndUp() {
        PodcastPreferences screen = openFromMenu();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Stream", summary(screen));
    }

    @Test
    public void choosingDownloadStoresItAndShowsIt() {
        PodcastPreferences screen = openFromMenu();
        assertTrue(playModeRow(screen).performClick());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download", dialog.getListView().getAdapter().getItem(1).toString());
        // Position 1 is the "Download" entry checked just above.
        dialog.getListView().performItemClick(null, 1, 1);
        // Lets queued main-thread work run, so the summary has been updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download", summary(screen));
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
    }

    @Test
    public void upFinishes() {
        PodcastPreferences screen = openFromMenu();
        // The screen finishes, then returns what AppCompat answers for Up with no parent: false.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nothingStoredMeansStream() {
        // Uses the bare application with nothing stored, so this is the fallback value.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
    }
}
