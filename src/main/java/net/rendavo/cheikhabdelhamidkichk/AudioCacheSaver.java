/*
 * Saves the map registered with AudioCacheService under a file name. onStartCommand puts the
 * service in the foreground, then onHandleIntent runs on the worker thread, looks up the map,
 * writes it and broadcasts SAVED or ERROR locally with the file name. AudioCacheUpdater also calls
 * write and startInForeground.
 */
package net.rendavo.cheikhabdelhamidkichk;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Foreground service that writes the map registered with {@link AudioCacheService} under a file
 * name to that file in the app files folder, through a temporary file, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "net.rendavo.cheikhabdelhamidkichk.extra.FILENAME";

    private static final String BROADCAST_SAVED = "net.rendavo.cheikhabdelhamidkichk.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "net.rendavo.cheikhabdelhamidkichk.AudioCacheSaver.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on each start, before super queues the intent; the same id keeps it to one
        // notification.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        String result = BROADCAST_ERROR;
        // A file name with no registered map gives ERROR and leaves the file untouched.
        if (map != null) {
            try {
                write(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException | RuntimeException ignored) {
                // ends in ERROR
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is the only extra, so receivers tell saves apart by it.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes a snapshot of the map to a temporary file beside the cache file, then renames it.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        File target = context.getFileStreamPath(filename);
        // The temp file sits in the target's folder, so the rename stays on one file system. A
        // file name under three characters makes createTempFile throw, which ends in ERROR.
        File temp = File.createTempFile(filename, ".tmp", context.getFilesDir());
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                map.writeTo(out);
                // Syncing before the rename keeps a half-written file from taking the target's
                // name.
                out.getFD().sync();
            }
            // On failure the old cache file is left as it was.
            if (!temp.renameTo(target)) {
                throw new IOException("unable to rename " + temp);
            }
        } finally {
            // After a successful rename the temp name no longer exists, so this only removes a
            // failed write's leftover.
            temp.delete();
        }
    }

    /**
     * Puts the service in the foreground with a notification on the "audio_cache" channel, which is
     * created here if it does not exist yet.
     */
    static void startInForeground(Service service, int notificationId) {
        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Earlier builders ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // The saver uses id 1001 and the updater uses 1002, so each has its own notification.
        service.startForeground(notificationId, notification);
    }
}
