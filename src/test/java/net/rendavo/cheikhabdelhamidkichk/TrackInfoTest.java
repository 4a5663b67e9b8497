package net.rendavo.cheikhabdelhamidkichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Context item "Track info" on Podcast_1592993552_652692898f: progress dialog 3, then info dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private final AtomicInteger pageRequests = new AtomicInteger();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        Podcast_1592993552_652692898f_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void remoteEpisodeShowsItsTags() throws Exception {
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
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamShowsListenerStats() throws Exception {
        Podcast_1592993552_652692898f list = openListWithStream(200, "<html><body>3,1,7,100,2,128,Live Song</body></html>");

        Dialog dialog = chooseTrackInfo(list, 0);

        assertEquals("Live radio\n\nLive Song", text(dialog, R.id.title_text));
        assertEquals("A live stream", text(dialog, R.id.description_text));
        assertEquals("Stream online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void failingStatsPageShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        Podcast_1592993552_652692898f list = openListWithStream(404, "not found");

        Dialog dialog = chooseTrackInfo(list, 0);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals("A live stream", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        dialog = chooseTrackInfo(list, 0);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals(1, pageRequests.get());
    }

    /** The list screen, with both services it binds to running. */
    private static Podcast_1592993552_652692898f openList() {
        bind(AudioService.class, "net.rendavo.cheikhabdelhamidkichk.audio.action.START");
        bind(AudioCacheService.class, "net.rendavo.cheikhabdelhamidkichk.AudioCache.action.START");
        Podcast_1592993552_652692898f list = Robolectric.buildActivity(Podcast_1592993552_652692898f.class).setup().get();
        idle();
        return list;
    }

    private static void bind(Class<? extends Service> serviceClass, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass),
                new ComponentName(app, serviceClass), service.onBind(new Intent(app, serviceClass)));
    }

    /**
     * Serves /7.html on 127.0.0.1 and hands the screen a one-item list holding a live stream on that
     * server, the way its playlist manager does (current list, then PLAYLIST_LOADED).
     */
    private Podcast_1592993552_652692898f openListWithStream(int status, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";

        Podcast_1592993552_652692898f list = openList();
        Playlist playlist = new Playlist.Builder("Podcast_1592993552_652692898f/podcast_playlist_2", "Live")
                .addTracks(new String[]{stream}, new String[]{"Live radio"}, new String[]{"A live stream"},
                        new String[]{"LIVE_STREAM"})
                .build();
        Podcast_1592993552_652692898f_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(list).sendBroadcast(new Intent(
                "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
        return list;
    }

    /** Long-presses row {@code position}, chooses "Track info" and waits for dialog 2. */
    private static Dialog chooseTrackInfo(Podcast_1592993552_652692898f list, int position) throws Exception {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        recycler.getChildAt(position).createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                trackInfo = menu.getItem(i);
            }
        }
        assertEquals(list.getString(R.string.track_info_dialog_title), trackInfo.getTitle().toString());
        list.onContextItemSelected(trackInfo);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
