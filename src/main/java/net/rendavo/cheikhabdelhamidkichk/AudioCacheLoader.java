package net.rendavo.cheikhabdelhamidkichk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file from the app files folder into a new map, registers the map with
 * {@link AudioCacheService} under the file name and then reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "net.rendavo.cheikhabdelhamidkichk.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "net.rendavo.cheikhabdelhamidkichk.extra.MERGE_AND_DELETE";

    private static final String BROADCAST_LOADED = "net.rendavo.cheikhabdelhamidkichk.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "net.rendavo.cheikhabdelhamidkichk.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "net.rendavo.cheikhabdelhamidkichk.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // openFileInput throws FileNotFoundException for a missing file, which is reported as
            // FILE_NOT_FOUND. Any other read or format failure gives ERROR, and in both cases
            // nothing is registered.
            AudioCacheMap map = read(this, filename);
            // registered before LOADED goes out, so the receiver finds it
            AudioCacheService.registerCache(filename, map);
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | RuntimeException e) {
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge flag from the request is echoed back, false if absent, so the receiver can act
        // on the request it answers.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the cache file written by {@link AudioCacheSaver#write}.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The capacity is read at load time. readFrom evicts down to it, and with no delete
        // listener the files of evicted pinned entries are still deleted but not reported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        // The stream is closed even when readFrom throws.
        try (InputStream in = new BufferedInputStream(context.openFileInput(filename))) {
            map.readFrom(in);
        }
        return map;
    }
}
