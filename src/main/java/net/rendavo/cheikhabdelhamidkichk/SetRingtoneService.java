package net.rendavo.cheikhabdelhamidkichk;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The sound is copied from
 * the asset, the audio cache's downloaded file, the local file or the remote URL into the public
 * Ringtones, Notifications or Alarms folder, added to MediaStore with the matching IS_* flag and
 * set as the default of its type. Ends with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.AUDIO_FOLDER";
    /** {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION} or {@link RingtoneManager#TYPE_ALARM}. */
    public static final String EXTRA_RINGTONE_TYPE = "net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.ERROR";

    /** The cache file the screens switch AudioCacheService to. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if (item != null && item.url != null) {
                try {
                    set = setSound(item, folder, type);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                type = RingtoneManager.TYPE_RINGTONE;
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        String name = Uri.parse(item.url).getLastPathSegment();
        name = name == null || name.length() == 0 ? "sound" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(dir, name);
        copy(item, folder, file);

        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A file set before keeps its path, so its old row goes first.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri row = resolver.insert(table, values);
        if (row == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
        return true;
    }

    /**
     * Copies the sound through a ".part" file, so a failed copy leaves an earlier file of the same
     * name untouched.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean done = false;
        try {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILENAME);
            String cachedPath = cache != null && cache.isCached(item.url) ? cache.getFilePath(item.url) : "";
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            } else if (cachedPath.length() > 0 && new File(cachedPath).isFile()) {
                in = new FileInputStream(cachedPath);
            } else if (item.isLocal()) {
                in = new FileInputStream(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + " from " + item.url);
                }
                in = connection.getInputStream();
            }
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            out = null;
            done = part.renameTo(file);
            if (!done) {
                throw new IOException("Cannot rename " + part + " to " + file);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (!done) {
                part.delete();
            }
        }
    }
}
