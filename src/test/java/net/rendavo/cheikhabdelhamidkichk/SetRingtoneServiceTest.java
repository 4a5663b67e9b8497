package net.rendavo.cheikhabdelhamidkichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import feedstub.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService with the feed stand-in as the podcast host. Robolectric has no MediaStore
 * provider; its ContentResolver records the insert, which is the row checked here.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final List<String> broadcasts = new ArrayList<>();
    private FeedServer feedServer;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        feedServer = FeedServer.start(FeedServer.DEFAULT_PORT);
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
        feedServer.stop();
    }

    @Test
    public void episodeBecomesTheNotificationSound() throws Exception {
        // Episode 1 of Podcast_1592993552_652692898f: http://127.0.0.1:8089/podcast3/episode1.wav
        Playlist playlist = new Playlist.Builder(app).fromResources(app, R.array.Podcast_1592993552_652692898f_track_files,
                R.array.Podcast_1592993552_652692898f_track_titles, R.array.Podcast_1592993552_652692898f_track_descriptions,
                R.array.Podcast_1592993552_652692898f_track_types).build();

        runService(playlist.getItem(0), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "episode1.wav");
        assertTrue(file.length() > 44);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        ContentValues row = inserts.get(0).getContentValues();
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Episode 1", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(inserts.get(0).getUri().toString(), sound.toString().replaceFirst("/\\d+$", ""));
        assertEquals(sound.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void unreachableUrlSetsNothing() throws Exception {
        Playlist playlist = new Playlist.Builder("test", "Test").addTracks(new String[]{"http://127.0.0.1:1/gone.wav"},
                new String[]{"Gone"}, new String[]{""}, new String[]{"AUDIO"}).build();

        runService(playlist.getItem(0), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0));
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        assertTrue(dir.list() == null || dir.list().length == 0);
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    /** Starts the service as the screens do and waits for its broadcast. */
    private void runService(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Podcast_1592993552_652692898f/podcast_playlist_2");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (broadcasts.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, broadcasts.size());
    }
}
