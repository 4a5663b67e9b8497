/*
 * Runs SetRingtoneService end to end, with FeedServer serving the episode, and records the two
 * broadcasts the service can send. runService hands over the item, the folder and the sound type,
 * then requires exactly one broadcast. On success the episode's full bytes must land in the
 * notifications folder as a MediaStore row flagged only as a notification sound. That row must
 * also be the default notification sound in Settings.System. On failure no file, no media row and
 * no setting may appear. Each test starts its own server in setUp, and tearDown resets Host.
 */
package net.rendavo.cheikhabdelhamidkichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import feedstub.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService with the feed stand-in as the podcast host. MediaStore is Robolectric's own
 * FakeMediaProvider (SDK 35, so the service takes its Android 10+ path).
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Actions in arrival order; the receiver is registered in setUp, before any service starts.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private FeedServer feedServer;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A free port, so a run beside other tests holding 8089 does not clash.
        feedServer = Host.feed(0);
        // Listens for the service's success and error broadcasts only.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void episodeBecomesTheNotificationSound() throws Exception {
        // Episode 1 of Podcast_1592993552_652692898f, served by the stand-in.
        String url = "http://127.0.0.1:" + feedServer.getPort() + "/podcast3/episode1.wav";
        Playlist playlist = new Playlist.Builder("test", "Test").addTracks(new String[]{url},
                new String[]{"Episode 1"}, new String[]{"The first episode"}, new String[]{"AUDIO"}).build();

        HttpURLConnection episode = (HttpURLConnection) new URL(url).openConnection();
        // The length comes from the server's Content-Length header, so the copied file can be
        // checked against the exact byte count.
        long episodeSize = episode.getContentLengthLong();
        episode.disconnect();
        // Guards that the served episode is non-trivial, so equal lengths later mean real content
        // was copied.
        assertTrue(episodeSize > 44);

        runService(playlist.getItem(0), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0));
        // RingtoneManager's current default for the type points at the new media row, and
        // Settings.System stores the same URI as text.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(sound.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Column 0 is DATA, the file path MediaStore recorded.
            File file = new File(row.getString(0));
            // FakeMediaProvider keeps files below getExternalStorageDirectory(), which Robolectric
            // puts elsewhere than the public directories.
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), file.getParentFile());
            assertEquals(episodeSize, file.length());
            assertEquals("Episode 1", row.getString(1));
            // Only the requested type is flagged: notification 1, ringtone 0, alarm 0.
            assertEquals(1, row.getInt(2));
            assertEquals(0, row.getInt(3));
            assertEquals(0, row.getInt(4));
        }
    }

    @Test
    public void unreachableUrlSetsNothing() throws Exception {
        // Port 1 on the local host, which the service's download fails to reach.
        Playlist playlist = new Playlist.Builder("test", "Test").addTracks(new String[]{"http://127.0.0.1:1/gone.wav"},
                new String[]{"Gone"}, new String[]{""}, new String[]{"AUDIO"}).build();

        runService(playlist.getItem(0), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0));
        // Both the public notifications folder and the one FakeMediaProvider writes to must be
        // empty; list() returns null when a folder does not exist.
        for (File dir : new File[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS)}) {
            assertTrue(dir.list() == null || dir.list().length == 0);
        }
        // No media row may have been inserted.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        // The notification sound setting stays unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    /** Starts the service as the screens do and waits for its broadcast. */
    private void runService(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        // Folder in the form the screens pass, screen name then playlist id.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Podcast_1592993552_652692898f/podcast_playlist_2");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        app.startService(intent);
        // Waits for the first broadcast, then requires it to be the only one.
        Host.waitFor(() -> !broadcasts.isEmpty());
        assertEquals(1, broadcasts.size());
    }
}
