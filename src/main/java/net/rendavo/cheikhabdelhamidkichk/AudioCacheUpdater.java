package net.rendavo.cheikhabdelhamidkichk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that marks a finished download in another cache file than the current one:
 * the uri becomes cached and DOWNLOADED there, in the registered map if there is one, otherwise in
 * the map read from the file, and the file is saved. It answers SAVED with the request extras, so
 * {@link AudioCacheService} can start the autoplay, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.rendavo.cheikhabdelhamidkichk.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "net.rendavo.cheikhabdelhamidkichk.extra.KEY";
    private static final String EXTRA_PATH = "net.rendavo.cheikhabdelhamidkichk.extra.PATH";

    private static final String BROADCAST_SAVED = "net.rendavo.cheikhabdelhamidkichk.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "net.rendavo.cheikhabdelhamidkichk.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 1002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing path extra makes new File(null) throw NullPointerException, which ends in
        // ERROR.
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
            // The registered map is used first, so entries held in memory are not replaced by an
            // older file.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map with the shared capacity. Any other read
                    // failure ends in ERROR.
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // Only the bare name is stored, and getFilePath joins it with getDirectory(). The path
            // must lie in that folder for the entry to point at the file.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = BROADCAST_SAVED;
        } catch (IOException | RuntimeException ignored) {
            // ends in ERROR
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, key and path included, goes back with either result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
