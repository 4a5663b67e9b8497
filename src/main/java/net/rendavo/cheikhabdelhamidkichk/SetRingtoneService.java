package net.rendavo.cheikhabdelhamidkichk;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The sound is copied from
 * the asset, the audio cache's downloaded file, the local file or the remote URL into the public
 * Ringtones, Notifications or Alarms folder, added to MediaStore with the matching IS_* flag and
 * set as the default of its type. Ends with a local RINGTONE_SET or ERROR broadcast.
 *
 * <p>Before Android 10 the file is written to the folder and then added to MediaStore by its path.
 * From Android 10 on MediaStore owns the public folders, so the row is added first, with the folder
 * as its relative path, and the sound is written through it.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset folder the item's url is relative to; null or empty means the asset root.
     */
    public static final String EXTRA_AUDIO_FOLDER = "net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.AUDIO_FOLDER";
    /** {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION} or {@link RingtoneManager#TYPE_ALARM}. */
    public static final String EXTRA_RINGTONE_TYPE = "net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.ERROR";

    /** The cache file the screens switch AudioCacheService to. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and always sends exactly one
     * broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless setSound returns true, so every other path sends ERROR.
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type means ringtone; setSound also treats unknown values as ringtone.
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
        // Every category on the intent must be in a receiver's filter, so receivers have to list
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Returns false when MediaStore refuses the row; throws when opening the source, copying or
     * renaming fails.
     */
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
                // Reassigned, so an unknown type is flagged and set as a ringtone, matching its
                // folder.
                type = RingtoneManager.TYPE_RINGTONE;
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        String name = Uri.parse(item.url).getLastPathSegment();
        // Characters outside A-Za-z0-9._- become "_", e.g. "my song.mp3" becomes "my_song.mp3"; no
        // segment gives "sound".
        name = name == null || name.length() == 0 ? "sound" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The type comes from the name's extension; an unknown one falls back to audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one IS_* flag is true, the one matching type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri row;
        // Opened first, so an unreachable source leaves nothing behind.
        InputStream in = openSource(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The delete query compares this exact string, trailing slash included.
                String relativePath = directory + "/";
                // A sound set before under the same name is replaced.
                deleteRows(resolver, table, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // The row exists before the sound is written into it.
                row = resolver.insert(table, values);
                // The source is still closed by the outer finally.
                if (row == null) {
                    return false;
                }
                try {
                    copy(in, resolver.openOutputStream(row));
                } catch (IOException | RuntimeException e) {
                    // The half-written row is removed before rethrowing, so a failed copy leaves
                    // no entry behind.
                    resolver.delete(row, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored; a folder that cannot be made fails at the
                // FileOutputStream instead.
                dir.mkdirs();
                File file = new File(dir, name);
                // Through a ".part" file, so a failed copy leaves an earlier file untouched.
                File part = new File(dir, name + ".part");
                try {
                    copy(in, new FileOutputStream(part));
                    if (!part.renameTo(file)) {
                        throw new IOException("Cannot rename " + part + " to " + file);
                    }
                } finally {
                    // Runs on every path; after a successful rename the .part file is gone and
                    // this does nothing.
                    part.delete();
                }
                String path = file.getAbsolutePath();
                // Earlier rows for the same path are removed, so only the new row points at the
                // file.
                deleteRows(resolver, table, MediaStore.MediaColumns.DATA + "=?", path);
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                row = resolver.insert(table, values);
                if (row == null) {
                    return false;
                }
            }
        } finally {
            // The source is closed on every path, including both early returns.
            in.close();
        }
        // Reached only once the row exists and holds the whole sound.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
        return true;
    }

    /** The sound: the playlist's asset, else the cached download, else the local file, else the URL. */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // e.g. folder "audio" and url "a.mp3" open "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(item.url)) {
            File cached = new File(cache.getFilePath(item.url));
            // A cache entry whose file is gone falls through to the next source.
            if (cached.isFile()) {
                return new FileInputStream(cached);
            }
        }
        if (item.isLocal()) {
            // file: urls are parsed to a path; other local urls are used as paths as they stand.
            return new FileInputStream(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url);
        }
        HttpURLConnection connection = FileDownloader.connect(item.url, null);
        int status = connection.getResponseCode();
        // Any status other than 200, including 206 or a redirect, fails.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " from " + item.url);
        }
        // The connection stays open until the caller closes this stream.
        return connection.getInputStream();
    }

    /** Copies the stream into out, then closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // out is closed even when reading fails; in is left for the caller to close.
            out.close();
        }
    }

    /** Deletes the rows of table that match, one by one by id. */
    private static void deleteRows(ContentResolver resolver, Uri table, String selection, String... args) {
        Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, selection, args, null);
        // A null cursor deletes nothing.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, cursor.getLong(0)), null, null);
                }
            } finally {
                cursor.close();
            }
        }
    }
}
