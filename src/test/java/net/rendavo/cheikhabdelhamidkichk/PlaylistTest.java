/*
 * Robolectric tests for how podcast playlists reach the screen and for the playlist model
 * underneath. The screen tests call open(), which records the feed screen manager's broadcasts in
 * `seen` before the activity starts. They then wait on `seen` and the list's row count. Together
 * they cover three paths: first open with no file (not loaded, expanded, saved), later open from a
 * saved file, and refresh. The model tests call Playlist.Builder, DateParser and
 * Playlist.PlaylistFile directly. Host.feed starts the feed server, and a test that skips it sees
 * its feeds as unreachable.
 */
package net.rendavo.cheikhabdelhamidkichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import feedstub.FeedServer;

/** Playlists: the feed screen's load/expand/save protocol with its manager, and the model's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Common start of every action the feed screen's manager broadcasts; open() strips it, so
     * `seen` holds entries like "PLAYLIST_SAVED null", where "null" means the broadcast carried no
     * status extra.
     */
    private static final String PREFIX = "net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.broadcast.";
    /**
     * Playlist id of the feed screen; saveFeedAs builds under it so the file it writes matches
     * that screen's playlist.
     */
    private static final String ID = "Podcast30918/podcast_playlist_0";
    /**
     * File name the feed screen's manager reads and writes in the app's private files; tests check
     * whether it exists.
     */
    private static final String FILE = "Podcast30918_playlist.json";
    /**
     * The three podcast screen names, which also form the middle segment of each manager's
     * broadcast actions in listenToManagers.
     */
    private static final String[] SCREENS = {"Podcast30918", "Podcast_1592993542_0f40792985", "Podcast_1592993552_652692898f"};

    /**
     * Set by open() and left null by tests that open no screen, which is why tearDown checks it.
     */
    private ActivityController<?> screen;
    /** Manager broadcasts seen, as "ACTION STATUS". */
    private final List<String> seen = new ArrayList<>();

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop();
        }
        Host.reset();
    }

    @Test
    public void firstOpenExpandsTheFeedAndSavesIt() throws Exception {
        // The expected episode URL carries a fixed port, so the server has to run on the default
        // port for the screen's feed to be fetched.
        Host.feed(FeedServer.DEFAULT_PORT);
        RecyclerView list = open(Podcast30918.class);
        // Waits for the save broadcast and for three rows together, so the assertions run only
        // once both the file and the list are done.
        Host.waitFor(() -> seen.contains("PLAYLIST_SAVED null") && count(list) == 3);
        // With no file yet, the first broadcast is the failed load with status NOT_FOUND, and the
        // expansion follows it.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", seen.get(0));
        AudioItem first = item(list, 0);
        assertEquals("First steps", first.title);
        assertEquals("Podcast One", first.album);
        assertEquals("Cheikh Abdelhamid Kichk", first.artist);
        assertEquals("http://127.0.0.1:8089/podcast1/episode1.wav", first.url);
        // getFileStreamPath resolves FILE in the same private files directory the manager saved
        // to.
        assertTrue(app().getFileStreamPath(FILE).isFile());
    }

    @Test
    public void laterOpenListsTheSavedPlaylistWithoutFetching() throws Exception {
        // A fresh file holding podcast2's episodes under podcast1's id: a fetch would give podcast1's.
        saveFeedAs(ID, "podcast2");
        RecyclerView list = open(Podcast30918.class);
        // Two rows starting with "Opening" can only come from the file, because a fetch under this
        // id yields three rows starting with "First steps".
        Host.waitFor(() -> count(list) == 2);
        assertEquals("Opening", item(list, 0).title);
        assertEquals("PLAYLIST_LOADED null", seen.get(0));
        // The server saveFeedAs started is still up, so the absence of these broadcasts shows the
        // manager chose not to expand, rather than failing to.
        assertFalse(seen.toString().contains("NOT_LOADED") || seen.toString().contains("EXPANDED"));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        saveFeedAs(ID, "podcast2");
        RecyclerView list = open(Podcast30918.class);
        Host.waitFor(() -> count(list) == 2);
        // Refresh is clicked only once the saved list shows, so the re-expansion starts from a
        // loaded playlist.
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        // Checked straight after the click, before the expansion can finish.
        assertTrue(refreshSpinnerShown());
        // Success is three rows starting with "First steps": the fetched feed has replaced the two
        // file episodes.
        Host.waitFor(() -> seen.contains("PLAYLIST_EXPANDED null") && count(list) == 3);
        assertEquals("First steps", item(list, 0).title);
        assertFalse(refreshSpinnerShown());
    }

    @Test
    public void thirdScreenListsItsTwoEpisodesFromTheArrays() throws Exception {
        // No feed server is started here, yet the list fills, since this screen's episodes come
        // from its arrays.
        RecyclerView list = open(Podcast_1592993552_652692898f.class);
        Host.waitFor(() -> count(list) == 2);
        assertEquals("Episode 2", item(list, 1).title);
        assertEquals("http://127.0.0.1:8089/podcast3/episode2.wav", item(list, 1).url);
        assertEquals(AudioItem.TrackType.AUDIO, item(list, 1).trackType);
    }

    @Test
    public void unreachableFeedEndsInErrorExpanding() throws Exception {
        // No Host.feed call, so the feed cannot be fetched: the list stays empty, the spinner is
        // hidden, and nothing is saved.
        RecyclerView list = open(Podcast30918.class);
        Host.waitFor(() -> seen.contains("ERROR ERROR_EXPANDING"));
        assertEquals(0, count(list));
        assertFalse(refreshSpinnerShown());
        assertFalse(app().getFileStreamPath(FILE).exists());
    }

    @Test
    public void aPlaylistFileThatDoesNotParseEndsInErrorLoading() throws Exception {
        // One unparsable file that each of the three managers is then asked to load.
        try (FileOutputStream out = app().openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        List<String> heard = listenToManagers();
        app().startService(Podcast30918_PlaylistManager.createLoadIntent(app(), "bad.json"));
        app().startService(Podcast_1592993542_0f40792985_PlaylistManager.createLoadIntent(app(), "bad.json"));
        app().startService(Podcast_1592993552_652692898f_PlaylistManager.createLoadIntent(app(), "bad.json"));
        // One broadcast is expected from each manager; the wait ends when all three have arrived,
        // whatever their order.
        Host.waitFor(() -> heard.size() == 3);
        for (String screen : SCREENS) {
            assertTrue(heard.toString(), heard.contains(screen + " PLAYLIST_NOT_LOADED ERROR_LOADING"));
        }
        // After the failed load, no manager reports itself as still loading or expanding.
        assertFalse(Podcast30918_PlaylistManager.isLoadingOrExpanding(app()));
        assertFalse(Podcast_1592993542_0f40792985_PlaylistManager.isLoadingOrExpanding(app()));
        assertFalse(Podcast_1592993552_652692898f_PlaylistManager.isLoadingOrExpanding(app()));
    }

    @Test
    public void dateParserReadsFeedAndMetadataFormats() {
        // Texts without a zone are read in the default zone, like the DateUtils formatting that
        // shows them: in GMT+09:00 their midnight is 9 hours before UTC midnight.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
        try {
            // The first five texts all name one instant, 08:00 UTC on 1 June 2020, in different
            // formats; this one carries an explicit GMT zone.
            assertEquals(1590998400000L, DateParser.parse("Mon, 01 Jun 2020 08:00:00 GMT").getTime());
            // That date fell on a Monday, so the same result here shows the weekday name is not
            // checked against the date.
            assertEquals(1590998400000L, DateParser.parse("Tue, 01 Jun 2020 08:00:00 GMT").getTime());
            assertEquals(1590998400000L, DateParser.parse("01 Jun 2020 10:00:00 +0200").getTime());
            assertEquals(1590998400000L, DateParser.parse("2020-06-01T08:00:00Z").getTime());
            assertEquals(1590998400000L, DateParser.parse("2020-06-01T10:00:00+02:00").getTime());
            // A date with no time is read as midnight in the default zone: the UTC midnight value
            // minus 32400000 ms, which is 9 h × 3600 s × 1000 ms.
            assertEquals(1590969600000L - 32400000L, DateParser.parse("2020-06-01").getTime());
            // A bare year becomes local midnight on 1 January of that year, shifted by the same 9
            // hours.
            assertEquals(1577836800000L - 32400000L, DateParser.parse("2020").getTime());
            // Both unreadable text and null yield the epoch (0), not null or an exception.
            assertEquals(0L, DateParser.parse("sometime").getTime());
            assertEquals(0L, DateParser.parse(null).getTime());
        } finally {
            // Restored in finally so a failed assertion cannot leave later tests in GMT+09:00.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void addTracksTurnsFeedItemsIntoEpisodes() throws Exception {
        // Port 0 lets the server take any free port; getPort reports the one it got, and the feed
        // URL is built from it.
        int port = Host.feed(0).getPort();
        String feed = "http://127.0.0.1:" + port + "/podcast2/feed.xml";
        // The PODCAST entry expands into the feed's two episodes and the AUDIO entry adds one
        // item, giving three items in input order.
        Playlist p = new Playlist.Builder(ID, "T").addTracks(new String[]{feed, "a.mp3"},
                new String[]{"Feed", "Asset"}, new String[]{"", "d"}, new String[]{"PODCAST", "AUDIO"}).build();
        assertEquals(3, p.size());
        AudioItem closing = p.getItem(1);
        assertEquals("Closing", closing.title);
        assertEquals("The last episode of the second series.", closing.description);
        assertEquals("Guest speaker", closing.artist);
        assertEquals("Podcast Two", closing.album);
        // Compared through DateParser, so the test does not depend on how the episode date text is
        // written.
        assertEquals(1591695000000L, DateParser.parse(closing.date).getTime());
        assertEquals("http://127.0.0.1:" + port + "/podcast2/episode2.wav", closing.url);
        // The plain audio entry keeps the title it was given, unlike the feed entry whose given
        // titles are replaced by the episodes'.
        assertEquals("Asset", p.getItem(2).title);
        assertEquals(ID, p.folder);

        Playlist.Builder missing = new Playlist.Builder(ID, "T");
        // The feed URL now names a podcast the server does not have, so build() returns null
        // instead of an empty playlist.
        missing.addTracks(new String[]{feed.replace("podcast2", "podcast9")}, new String[]{"x"},
                new String[]{"x"}, new String[]{"PODCAST"});
        assertNull(missing.build());
    }

    @Test
    public void playlistFileReadsBackWhatItSaved() throws Exception {
        int port = Host.feed(0).getPort();
        Playlist.Builder builder = new Playlist.Builder(ID, "Title");
        builder.name = "n";
        builder.author = "a";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.addTracks(new String[]{"http://127.0.0.1:" + port + "/podcast1/feed.xml"},
                new String[]{"x"}, new String[]{"x"}, new String[]{"PODCAST"}).build();
        // A non-default index, so the round trip shows the current position is stored too.
        saved.setCurrentIndex(2);
        new Playlist.PlaylistFile(saved).save(app(), FILE);

        // A PlaylistFile made without a playlist is the reading side: load() fills it, then
        // createPlaylist() rebuilds the playlist.
        Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
        loader.load(app(), FILE);
        Playlist read = loader.createPlaylist(app());
        // The stored timestamp is the playlist's build time, which is what makes a saved file
        // count as fresh.
        assertEquals(saved.buildTime, loader.timestamp);
        assertTrue(read.hasSameId(saved));
        assertEquals(saved.folder, read.folder);
        assertEquals(saved.title, read.title);
        assertEquals("n", read.name);
        assertEquals("a", read.author);
        // link was never set, so it must read back as null rather than as empty text.
        assertNull(read.link);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(saved.size(), read.size());
        for (int i = 0; i < saved.size(); i++) {
            AudioItem a = saved.getItem(i);
            AudioItem b = read.getItem(i);
            // Each item's fields are joined into one string, so one assertion covers them all and
            // its message shows both items in full.
            assertEquals(a.url + a.title + a.description + a.artist + a.album + a.date + a.trackType,
                    b.url + b.title + b.description + b.artist + b.album + b.date + b.trackType);
        }
    }

    // ---- helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Expands a served feed and saves it as the screen's playlist file, built just now. */
    private void saveFeedAs(String id, String podcast) throws Exception {
        // The URL below hard-codes the port, so the server must run on the default one.
        Host.feed(FeedServer.DEFAULT_PORT);
        Playlist p = new Playlist.Builder(id, null).addTracks(
                new String[]{"http://127.0.0.1:8089/" + podcast + "/feed.xml"},
                new String[]{"x"}, new String[]{"x"}, new String[]{"PODCAST"}).build();
        // Saving right after build() gives the file a current build time.
        new Playlist.PlaylistFile(p).save(app(), FILE);
    }

    /** Starts a screen, recording the feed screen's manager broadcasts; returns its list. */
    private RecyclerView open(Class<? extends android.app.Activity> screenClass) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before Host.start and the activity build, so the manager's very first
        // broadcast is recorded.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast with no status extra adds the text "null", as in "PLAYLIST_LOADED
                // null".
                seen.add(intent.getAction().substring(PREFIX.length()) + " "
                        + intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        Host.start();
        // setup() takes the activity through create, start and resume, which begins its playlist
        // load.
        screen = Robolectric.buildActivity(screenClass).setup();
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    /** Records the three managers' broadcasts, as "SCREEN ACTION STATUS". */
    private static List<String> listenToManagers() {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Three screens times three actions makes nine actions in one filter, so one receiver
        // hears every manager.
        for (String screen : SCREENS) {
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
                filter.addAction("net.rendavo.cheikhabdelhamidkichk." + screen + ".PlaylistManager.broadcast." + action);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The package prefix is removed and the middle segment turned into a space: an
                // action ending "Podcast30918.PlaylistManager.broadcast.ERROR" becomes
                // "Podcast30918 ERROR".
                heard.add(intent.getAction().substring("net.rendavo.cheikhabdelhamidkichk.".length())
                        .replace(".PlaylistManager.broadcast.", " ") + " "
                        + intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        return heard;
    }

    /** The refresh item shows its progress action view while the list expands. */
    private boolean refreshSpinnerShown() {
        Toolbar toolbar = (Toolbar) screen.get().findViewById(R.id.toolbar);
        // The refresh item counts as spinning while its action view is expanded.
        return toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    private static int count(RecyclerView list) {
        // The adapter is null until the screen sets one, so early polls count 0 instead of
        // throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static AudioItem item(RecyclerView list, int position) {
        AudioItem item = ((TrackListAdapter) list.getAdapter()).getItem(position);
        // A missing row fails at once rather than as a NullPointerException later in the caller's
        // assertion.
        assertNotNull(item);
        return item;
    }
}
