/*
 * Robolectric tests of the "Track info" action in the list screen's row context menu. Each test
 * opens the screen with openList. For live-stream cases, openListWithStream first starts a local
 * HttpServer on /7.html with a chosen status and body, then pushes a one-track live playlist to
 * the screen. chooseTrackInfo builds the row's context menu, picks the item in group 6, selects it
 * and waits for the info dialog. The test then reads the dialog's TextViews through text(). The
 * server and pageRequests belong to one test instance, and tearDown stops the server and resets
 * Host after every test.
 */
package net.rendavo.cheikhabdelhamidkichk;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Context item "Track info" on Podcast_1592993552_652692898f: progress dialog 3, then info dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Stays null in tests that serve no stats page, which is why tearDown checks it before
     * stopping.
     */
    private HttpServer server;
    /**
     * Counts hits on /7.html so tests can prove the stats page is fetched once per stream, even
     * when it fails.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Runs after every test, passed or failed, so Host state from one test cannot leak into
        // the next.
        Host.reset();
    }

    @Test
    public void remoteEpisodeShowsItsTags() throws Exception {
        // The shadow returns these tags only to a retriever given this same data source, so the
        // URL must equal the one the screen uses for row 0.
        DataSource source = DataSource.toDataSource("http://127.0.0.1:8089/podcast3/episode1.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        Dialog dialog = chooseTrackInfo(openList(), 0);

        assertEquals("Episode 1", text(dialog, R.id.title_text));
        assertEquals("The first episode", text(dialog, R.id.description_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("The Album", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        // Read directly rather than through text(), which would fail because it asserts VISIBLE.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamShowsListenerStats() throws Exception {
        // Traced from the expected text below, the fields give 3 listeners, status 1 (shown as
        // "Stream online"), peak 7, max 100, 2 unique, 128 kbps and the song title last.
        Podcast_1592993552_652692898f list = openListWithStream(200, "<html><body>3,1,7,100,2,128,Live Song</body></html>");

        Dialog dialog = chooseTrackInfo(list, 0);

        // The stream's title is followed by a blank line and the song title taken from the last
        // field.
        assertEquals("Live radio\n\nLive Song", text(dialog, R.id.title_text));
        assertEquals("A live stream", text(dialog, R.id.description_text));
        assertEquals("Stream online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        // One fetch for one dialog, so the page is not requested twice for the same open.
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void failingStatsPageShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        Podcast_1592993552_652692898f list = openListWithStream(404, "not found");

        Dialog dialog = chooseTrackInfo(list, 0);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals("A live stream", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // With no stats, the artist row is hidden as well, like the stats row.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runServices();
        dialog = chooseTrackInfo(list, 0);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        // Still 1 after the second open, so a failed stats page is remembered and not fetched
        // again.
        assertEquals(1, pageRequests.get());
    }

    /** The list screen, with both services it binds to running. */
    private static Podcast_1592993552_652692898f openList() throws Exception {
        Host.start();
        // setup() drives the activity through create, start and resume, so its views exist before
        // Host.runServices.
        Podcast_1592993552_652692898f list = Robolectric.buildActivity(Podcast_1592993552_652692898f.class).setup().get();
        Host.runServices();
        return list;
    }

    /**
     * Serves /7.html on 127.0.0.1 and hands the screen a one-item list holding a live stream on that
     * server, the way its playlist manager does (current list, then PLAYLIST_LOADED).
     */
    private Podcast_1592993552_652692898f openListWithStream(int status, String body) throws Exception {
        // Port 0 lets the OS choose a free port, read back below, so this server never clashes
        // with the one on 8089.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before replying, so the 404 case also shows up in pageRequests.
            pageRequests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // /7.html sits on the stream's own host and port, so the screen finds it from the stream
        // URL alone.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";

        Podcast_1592993552_652692898f list = openList();
        // Parallel arrays give one track: its URL, title, description and the LIVE_STREAM type.
        Playlist playlist = new Playlist.Builder("Podcast_1592993552_652692898f/podcast_playlist_2", "Live")
                .addTracks(new String[]{stream}, new String[]{"Live radio"}, new String[]{"A live stream"},
                        new String[]{"LIVE_STREAM"})
                .build();
        Podcast_1592993552_652692898f_PlaylistManager.setCurrentPlaylist(playlist);
        // The action string must match the one the screen listens for exactly, or the screen is
        // never told about the new list.
        LocalBroadcastManager.getInstance(list).sendBroadcast(new Intent(
                "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.runServices();
        return list;
    }

    /** Long-presses row {@code position}, chooses "Track info" and waits for dialog 2. */
    private static Dialog chooseTrackInfo(Podcast_1592993552_652692898f list, int position) throws Exception {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Filling the row's context menu into a ContextMenuBuilder yields its items without
        // showing any menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        recycler.getChildAt(position).createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            // The loop keeps the last item in group 6; if none matches, trackInfo stays null and
            // the title check below throws.
            if (menu.getItem(i).getGroupId() == 6) {
                trackInfo = menu.getItem(i);
            }
        }
        assertEquals(list.getString(R.string.track_info_dialog_title), trackInfo.getTitle().toString());
        // Calls the activity's handler directly, as choosing the item in a shown menu would.
        list.onContextItemSelected(trackInfo);
        // Waits until the newest dialog is a showing support AlertDialog, so an earlier dialog in
        // the flow is not returned.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Every read through text() also checks the view is shown, so a hidden field fails instead
        // of returning stale text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
