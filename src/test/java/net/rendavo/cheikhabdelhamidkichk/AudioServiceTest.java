/*
 * Exercises AudioService through the Podcast_1592993552_652692898f screen. A test opens the
 * screen, picks an item from a row's context menu as a long press would, and Host delivers the
 * service starts the menu sends. Playback runs on Robolectric's ShadowMediaPlayer: the MediaInfo
 * registered for each source sets its duration and prepare delay, and moving the main looper's
 * clock with idle makes tracks advance or finish. Assertions read the audio service's state, the
 * cache service's per-URL status and progress, and the row views once they are laid out.
 */
package net.rendavo.cheikhabdelhamidkichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import feedstub.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * AudioService driven through Podcast_1592993552_652692898f, whose two episodes come straight from
 * its arrays; {@link Host} runs the services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The shadow player's media info and the cache lookups are keyed on these exact URLs, so they
     * must match the screen's track arrays.
     */
    private static final String URL1 = "http://127.0.0.1:8089/podcast3/episode1.wav";
    private static final String URL2 = "http://127.0.0.1:8089/podcast3/episode2.wav";

    private Application app;
    private AudioCacheService cache;
    private AudioService audio;
    private Podcast_1592993552_652692898f screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Makes the services bindable; this has to happen before any screen is built and binds
        // them.
        Host.start();
        cache = Host.service(AudioCacheService.class);
        audio = Host.service(AudioService.class);
        // Episode 1 lasts 2000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL1), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private void openScreen() throws Exception {
        // setup runs create, start and resume, so the screen binds the services; runServices then
        // delivers any starts the screen sent.
        screen = Robolectric.buildActivity(Podcast_1592993552_652692898f.class).setup().get();
        Host.runServices();
    }

    private void idle(long ms) {
        // idleFor moves the main looper's fake clock and runs whatever falls due by then, which is
        // what moves the shadow player forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Looper idles may move the clock on by a frame or two, and a playing track with it. */
    private static void assertNear(int expected, int actual) {
        // The accepted range is [expected, expected + 100); for example, expected 700 allows 700
        // through 799.
        assertTrue("expected about " + expected + " but was " + actual, actual >= expected && actual < expected + 100);
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Picks a row's context menu item by its title, as a long press and a tap would. */
    private void choose(int position, int titleId) throws Exception {
        // The builder collects the row's items without showing a dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().getChildAt(position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the text the user would see; if two items share a title, the last one is
            // chosen.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId)))
                chosen = menu.getItem(i);
        }
        assertNotNull("no menu item " + screen.getString(titleId), chosen);
        screen.onContextItemSelected(chosen);
        // Delivers the start the menu item sent, so playback state is current before the caller
        // asserts.
        Host.runServices();
    }

    private View row(int position) {
        View root = screen.getWindow().getDecorView();
        // Measuring and laying out the window at 480 by 800 makes the recycler's rows show the
        // latest bound state.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return recycler().getChildAt(position);
    }

    private String rowStatus(int position) {
        return ((TextView) row(position).findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void streamPlaysTheTrackAndTheRowShowsIt() throws Exception {
        openScreen();
        choose(0, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(URL1, audio.getCurrentItem().url);
        assertEquals("Episode 1", audio.getNowPlayingText());
        // Streaming marks the episode STREAMING in the cache service too; the row then reads
        // Playing with a bold title.
        assertEquals(CacheItem.CacheState.STREAMING, cache.getStatus(URL1));
        assertTrue(rowStatus(0).contains("Playing"));
        TextView title = (TextView) row(0).findViewById(R.id.title_text);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCachedFile() throws Exception {
        Host.feed(FeedServer.DEFAULT_PORT);
        openScreen();
        // What the screens send for a download while the cache service is not bound.
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
        download.putExtra(AudioCacheService.EXTRA_FROM_URI, URL1);
        app.startService(download);
        Host.waitFor(() -> cache.isCached(URL1));
        String path = cache.getFilePath(URL1);
        // The cached path is a different data source from URL1, so it gets its own 2000 ms media
        // info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // Captures the shadow of the player the service creates, to check which source it was
        // given.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        choose(0, R.string.audio_context_menu_play);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals(DataSource.toDataSource(path), created[0].getDataSource());
    }

    @Test
    public void pauseThenPlayResumesAtTheSavedPosition() throws Exception {
        openScreen();
        choose(0, R.string.audio_context_menu_stream);
        // 700 ms of playback, so the progress saved on pause must be about 700.
        idle(700);
        choose(0, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        int saved = cache.getProgress(URL1);
        assertNear(700, saved);
        assertEquals(saved, audio.getPosition());
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(URL1));
        // The position does not move through another 1000 ms, which shows the player is really
        // paused.
        idle(1000);
        assertEquals(saved, audio.getPosition());
        // Streaming again resumes from the saved position, not from 0.
        choose(0, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertNear(saved, audio.getPosition());
    }

    @Test
    public void stopStops() throws Exception {
        openScreen();
        choose(0, R.string.audio_context_menu_stream);
        idle(500);
        choose(0, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
        // A stopped service reports position -1, while the cache keeps the last progress of about
        // 500.
        assertEquals(-1, audio.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaylist().playbackState);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(URL1));
        assertNear(500, cache.getProgress(URL1));
        assertTrue(!rowStatus(0).contains("Playing"));
    }

    @Test
    public void rewindReturnsToTheStart() throws Exception {
        openScreen();
        choose(0, R.string.audio_context_menu_stream);
        idle(800);
        // Rewind keeps playing but restarts at 0 and resets the stored progress to 0.
        choose(0, R.string.audio_context_menu_rewind);
        assertTrue(audio.isPlaying());
        assertNear(0, audio.getPosition());
        assertEquals(0, cache.getProgress(URL1));
    }

    @Test
    public void repeatOffGoesOnThenStopsAfterTheLastTrack() throws Exception {
        // Episode 2 lasts 1000 ms. After 2100 ms the 2000 ms episode 1 has ended, playback has
        // moved to index 1 and episode 1's progress is back at 0. Another 1100 ms ends episode 2,
        // and with repeat off playback stops, still at index 1.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL2), new ShadowMediaPlayer.MediaInfo(1000, 0));
        openScreen();
        choose(0, R.string.audio_context_menu_stream);
        idle(2100);
        assertTrue(audio.isPlaying());
        assertEquals(URL2, audio.getCurrentItem().url);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals(0, cache.getProgress(URL1));
        idle(1100);
        assertTrue(audio.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaylist().playbackState);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsToTheFirstTrack() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL2), new ShadowMediaPlayer.MediaInfo(1000, 0));
        openScreen();
        // With repeat all, starting on the last row (1000 ms) and idling 1100 ms wraps playback to
        // index 0.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        choose(1, R.string.audio_context_menu_stream);
        idle(1100);
        assertTrue(audio.isPlaying());
        assertEquals(URL1, audio.getCurrentItem().url);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theRepeatIndicatorStepsThroughTheModes() throws Exception {
        openScreen();
        // A detached view carrying the indicator's id is enough for onClick.
        View indicator = new View(screen);
        indicator.setId(R.id.indicator_repeat);
        // Starting from OFF, each click steps to ONE_TRACK, then ALL_TRACKS, then back to OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            screen.onClick(indicator);
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
    }

    @Test
    public void aSourceThatFailsToPrepareShowsTheError() throws Exception {
        // Never prepares on its own; the player then reports an I/O error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL2), new ShadowMediaPlayer.MediaInfo(1000, -1));
        final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // Keeps the shadow of the created player, so the test can raise the error itself.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                created[0] = shadow;
            }
        });
        openScreen();
        choose(1, R.string.audio_context_menu_stream);
        assertTrue(audio.isPreparing());
        // MEDIA_ERROR_IO as the extra code; idle(0) lets the service handle the callback and
        // update the screen.
        created[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle(0);
        assertTrue(audio.isStopped());
        TextView status = (TextView) screen.findViewById(R.id.track_title);
        String shown = status.getText().toString();
        // The failure message names the episode and scrolls as a marquee in the track title view.
        assertTrue(shown, shown.startsWith("Unable to play Episode 2"));
        assertTrue(status instanceof ScrollingTextView);
        assertSame(TextUtils.TruncateAt.MARQUEE, status.getEllipsize());
    }

    @Test
    public void playForAListItDoesNotHoldWaitsForTheManagerToLoadIt() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        // A list the audio service does not hold yet, built straight from the screen's resource
        // arrays.
        builder.id = "Podcast_1592993552_652692898f/podcast_playlist_2";
        Playlist list = builder.fromResources(app, R.array.Podcast_1592993552_652692898f_track_files,
                R.array.Podcast_1592993552_652692898f_track_titles,
                R.array.Podcast_1592993552_652692898f_track_descriptions,
                R.array.Podcast_1592993552_652692898f_track_types).build();
        Host.runServices();
        // What a finished download with autoplay sends, with no screen alive.
        Podcast_1592993552_652692898f.createPlayPendingIntent(app, list, 0, "Episode 1", 7).send();
        // Delivered by hand, so the start the service sends next stays queued for inspection
        // instead of being run by Host.
        audio.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(audio.isStopped());
        // Taken, not run: the manager would find no saved list.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Podcast_1592993552_652692898f_PlaylistManager.class.getName(), load.getComponent().getClassName());
        assertTrue(load.getAction().endsWith("action.LOAD"));
        // The manager's worker thread hands over the list it read.
        AudioService.onPlaylistLoaded(list);
        // Idling delivers the handed-over list on the main looper; play then begins at index 0, as
        // the pending intent asked.
        idle(0);
        assertSame(list, audio.getPlaylist());
        assertTrue(audio.isPlaying());
        assertEquals(URL1, audio.getCurrentItem().url);
    }
}
