/*
 * Keeps one in-memory audio cache map keyed by source URI, plus a static registry of maps keyed by
 * cache file name. Work arrives as start intents or as direct calls from a bound client. Downloads
 * go to FileDownloader, saves to AudioCacheSaver, loads and merges to AudioCacheLoader, and
 * entries for other cache files to AudioCacheUpdater. Four local broadcast receivers turn those
 * services' replies into status changes on the current map and into this service's own broadcasts.
 * A counter of active downloads holds the foreground notification, and when it reaches zero the
 * cache is saved if it changed since the last successful save.
 */
package net.rendavo.cheikhabdelhamidkichk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the registered audio cache maps, downloads audio files into the current cache
 * and starts the loader, saver and updater services for the cache files.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Audio cache capacity
     */
    private static final int AUDIO_CACHE_CAPACITY = 1024;

    /**
     * Actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM only get the service
     * running and do nothing more there.
     */
    public static final String ACTION_START = "net.rendavo.cheikhabdelhamidkichk.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "net.rendavo.cheikhabdelhamidkichk.AudioCache.action.SAVE_CACHE";
    /**
     * When true on an ACTION_SAVE_CACHE intent, the save is skipped unless hasChangesSinceSave
     * reports a change.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "net.rendavo.cheikhabdelhamidkichk.extra.ONLY_IF_CHANGED";
    public static final String ACTION_LOAD_CACHE = "net.rendavo.cheikhabdelhamidkichk.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "net.rendavo.cheikhabdelhamidkichk.AudioCache.action.SET_ITEM";

    /**
     * ACTION_DOWNLOAD reads the URI from EXTRA_FROM_URI and the options from EXTRA_OVERWRITE,
     * EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT.
     */
    public static final String ACTION_DOWNLOAD = "net.rendavo.cheikhabdelhamidkichk.AudioCache.action.DOWNLOAD";
    /**
     * The autoplay flag travels with the download request and comes back on the DOWNLOADED or
     * updater SAVED reply, where a true value fires the PendingIntent stored under
     * EXTRA_AUTOPLAY_INTENT.
     */
    public static final String EXTRA_AUTOPLAY = "net.rendavo.cheikhabdelhamidkichk.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "net.rendavo.cheikhabdelhamidkichk.extra.AUTOPLAY_INTENT";
    /**
     * Download and cancel requests carry System.currentTimeMillis() under this key.
     */
    public static final String EXTRA_TIMESTAMP = "net.rendavo.cheikhabdelhamidkichk.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "net.rendavo.cheikhabdelhamidkichk.extra.OVERWRITE";
    /**
     * ACTION_DELETE takes the URI of the cached file from EXTRA_FROM_URI and passes it to
     * deleteCachedFile.
     */
    public static final String ACTION_DELETE = "net.rendavo.cheikhabdelhamidkichk.AudioCache.action.DELETE";


    /**
     * Extras on this service's own broadcasts: EXTRA_STATUS holds a CacheState name, EXTRA_FILE
     * the URI ("" for a general error), and EXTRA_FILENAME the cache file name.
     */
    public static final String EXTRA_STATUS = "net.rendavo.cheikhabdelhamidkichk.extra.STATUS";
    public static final String EXTRA_FILE = "net.rendavo.cheikhabdelhamidkichk.extra.FILE";
    public static final String EXTRA_FILENAME = "net.rendavo.cheikhabdelhamidkichk.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.rendavo.cheikhabdelhamidkichk.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "net.rendavo.cheikhabdelhamidkichk.extra.ERROR_MESSAGE";

    /**
     * Optional second receiver of status changes; statusListener calls it after sending its
     * broadcast, and only when it is non-null.
     */
    private CacheListener listener;

    /**
     * Local broadcasts sent by this service: a status change carries EXTRA_STATUS and EXTRA_FILE,
     * and a load carries EXTRA_FILENAME.
     */
    public static final String BROADCAST_STATUS_CHANGE = "net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED = "net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.LOADED";

    /**
     * Name of the cache file behind currentCache, "" until one is selected; downloader replies
     * whose AUDIO_CACHE_FILENAME equals it are treated as belonging to the current map.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, "" when none; startSaver ignores a second request for the same
     * name, and the saver receiver acts only on replies carrying this name.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, "" when none; startLoader skips the same name while it is set,
     * and the loader replies for other names are ignored except for merges.
     */
    private String loadingFileName;

    /**
     * Static, so it is shared by every instance of this service in the process; null until the
     * first registerCache with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Package-level accessor used by selectCache when it creates an empty map for a cache file
     * that is not yet loaded.
     */
    static int getCacheCapacity() {
        return AUDIO_CACHE_CAPACITY;
    }

    /**
     * Set in onCreate; used to create the channel and to update the progress notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles FileDownloader broadcasts. A reply counts for the current map when its
     * AUDIO_CACHE_FILENAME equals currentFileName or the current map already holds the URI;
     * DOWNLOADED replies that fail this test go to AudioCacheUpdater, and the other kinds are
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.AUDIO_CACHE_FILENAME");
            // A missing filename never matches, so such replies rely on hasEntry alone.
            boolean isMainCache = filename != null && filename.equals(currentFileName);
            // The downloader has begun transferring: the entry becomes DOWNLOADING, the URI joins
            // downloadingFiles, and the event is re-sent under this service's own
            // BROADCAST_DOWNLOADING action.
            if ("net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isMainCache || currentCache.hasEntry(fromURI))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                    // downloadingFiles is a set, so adding a URI that downloadWithAutoplay already
                    // added changes nothing.
                    addDownloadingFile(fromURI);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromURI);
                    broadcast.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            // Tested with a separate if, but no action matches both this and DOWNLOADING, so at
            // most one branch runs per broadcast.
            if ("net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0) {
                    // Only downloads counted by showForegroundNotification may lower
                    // activeDownloads; this flag records whether this one was counted.
                    boolean decrementActiveDownloads = false;
                    if (isMainCache || currentCache.hasEntry(fromURI)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setCached(fromURI, true);
                        currentCache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            // A cancelled PendingIntent is ignored, so a failed autoplay does not
                            // stop the bookkeeping below; autoplay is fired before the DOWNLOADED
                            // broadcast goes out.
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Must be decided before the URI is removed from downloadingFiles below,
                        // because isDownloading reads that set and would return false afterwards.
                        if (isMainCache || isDownloading(fromURI)) {
                            decrementActiveDownloads = true;
                        }
                        // The set is dropped to null once empty; isDownloading and
                        // addDownloadingFile both treat null as an empty set.
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromURI);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        // Clamped at zero: with one active download, 1 - 1 = 0 saves if changed
                        // and removes the foreground notification, and a stray extra decrement
                        // also ends at 0 instead of going negative.
                        if (decrementActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else {
                        // the download belongs to another cache file, so let the updater record it
                        // there; a URI handled above is not passed on, so autoplay and the
                        // DOWNLOADED broadcast happen once
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values are required because the updater needs the cache file,
                        // the entry key and the downloaded path to record the entry.
                        if (filename != null && !filename.isEmpty() && (fromURI != null && !fromURI.isEmpty()) && (toPath != null && !toPath.isEmpty())) {
                            Intent startIntent = new Intent("net.rendavo.cheikhabdelhamidkichk.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copying every original extra first keeps the autoplay flag and
                            // PendingIntent, which the updater's SAVED reply hands back; the three
                            // explicit extras then set the names the updater reads.
                            startIntent.putExtras(intent.getExtras());
                            startIntent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.AUDIO_CACHE_FILENAME", filename);
                            startIntent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.KEY", fromURI);
                            startIntent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PATH", toPath);
                            // Started as a foreground service, which on Android 8 and later
                            // obliges that service to call startForeground shortly after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                        }
                    }
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isMainCache || currentCache.hasEntry(fromURI))) {
                    // Missing byte counts default to 0, which gives an empty determinate bar.
                    long progressBytes = intent.getLongExtra("net.rendavo.cheikhabdelhamidkichk.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.rendavo.cheikhabdelhamidkichk.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Stays "" when the downloader sent no destination path, so the notification
                    // then shows no file text.
                    String contentText = "";
                    if (toPath != null) {
                        // show only the file name, without its directory
                        contentText = toPath;
                        // Example: "/data/audio/a.mp3" gives "a.mp3"; with no forward slash,
                        // "C:\x\a.mp3" falls back to the backslash and also gives "a.mp3"; a bare
                        // "a.mp3" is kept whole.
                        int idslash = contentText.lastIndexOf('/');
                        if (idslash < 0) {
                            idslash = contentText.lastIndexOf('\\');
                        }
                        if (idslash >= 0) {
                            contentText = contentText.substring(idslash + 1);
                        }
                    }
                    // The shared builder keeps its title and icon, so only the text and bar
                    // change; for example 500 of 1000 bytes gives a half-filled determinate bar.
                    Notification notification = getNotificationBuilder().setContentText(contentText).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the same id that startForeground uses, so the foreground notification
                    // is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isMainCache || currentCache.hasEntry(fromURI))) {
                    currentCache.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
                    if (isMainCache || isDownloading(fromURI)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromURI);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        // Same counter rule as for a completed download: at zero the cache is
                        // saved if changed and the foreground state ends.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isMainCache || currentCache.hasEntry(fromURI))) {
                    currentCache.setStatus(fromURI, CacheItem.CacheState.ERROR);
                    String errorText = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message from the downloader goes out in EXTRA_ERROR_MESSAGE,
                    // with the URI in EXTRA_FILE, as broadcastErrorMessage sends them.
                    if (errorText != null && errorText.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorText);
                        errorIntent.putExtra(EXTRA_FILE, fromURI);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Unlike DOWNLOADED, the tracked set is tested before removal here, so the
                    // order between isDownloading and remove is already correct.
                    if (isMainCache || isDownloading(fromURI)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromURI);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles AudioCacheSaver replies. Only the reply naming savingFileName is acted on, and every
     * outcome clears that name and then starts any pending load, so a load never runs against a
     * file that is still being written.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.cheikhabdelhamidkichk.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A reply for a different name, such as a save superseded by a later startSaver,
                // is ignored.
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime is updated only on success, so cancelled or failed saves leave
                    // hasChangesSinceSave true and a later saveIfChanged tries again. It takes the
                    // time the save started, so changes made while it ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    // cache file to load once the running save has finished
    private String pendingLoadFileName = "";

    /**
     * Times in milliseconds from System.currentTimeMillis(); all start at 0, so a new instance has
     * no unsaved changes until a status change or a load stamps lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Example: a change at 100 and a save started at 150 that succeeds set lastSaveTime to 150,
     * giving false; a further change at 160 gives 160 > 150, so it is true again.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFileName; startSaver does nothing when that name is empty
     * or when the same name is already being saved.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            // lastSaveTime is set only when the saver reports SAVED.
            saveCache(currentFileName);
        }
    }

    /**
     * Attached to the current map: each status change marks the cache as changed, broadcasts the
     * new CacheState name with the URI, and then tells the optional listener.
     */
    private CacheListener statusListener = (uri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_STATUS_CHANGE);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        statusIntent.putExtra(EXTRA_FILE, uri);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    };

    /**
     * Attached to each map this service selects; a successful deletion is broadcast as
     * BROADCAST_DELETED, and a failure becomes an error message that names the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fileName, filepath, result) -> {
        if (result) {
            AudioCacheService.this.broadcastDeleted(fileName, filepath);
        } else {
            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filepath));
        }
    };

    /**
     * Adds the map under filename, or removes that name when the map is null; a null or empty
     * filename is ignored. The registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (audioCache != null) {
                    cacheRegistry.put(filename, audioCache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Created once and reused, so progress updates only change its text and bar. The "audio_cache"
     * id matches the channel made in onCreate, and onlyAlertOnce keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set in onCreate; every broadcast and receiver in this class goes through it, so all traffic
     * stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Creates the channel before any download can call startForeground, since on Android 8 and
     * later a notification needs an existing channel. The statusListener is attached to whichever
     * map is current, and the four receivers are registered only once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Gives the service a fresh map when none exists or the current one is
        // AudioCacheMap.EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(AUDIO_CACHE_CAPACITY, deleteListener);
        }
        currentCache.statusListener = statusListener;
        // register the receivers of the downloader, saver, loader and updater services
        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("net.rendavo.cheikhabdelhamidkichk.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, savedFilter);
                // Clears any save name left from an earlier instance, so a new save of the same
                // file is not skipped.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadedFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no reply can change state while the service is torn
     * down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is set to null, because saveCache passes currentCache to
        // startSaver, which does nothing for a null map.
        saveIfChanged();
        if (currentCache != null) {
            // The map can stay in the static registry after this instance is gone; clearing its
            // listeners stops it from calling back into the destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Tells listeners that a download was not needed because the file for fromURI already exists
     * at toPath.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent alreadyIntent = new Intent();
        alreadyIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyIntent.putExtra(EXTRA_FROM_URI, fromURI);
        alreadyIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(alreadyIntent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start intents to the matching method. The service is returned as
     * START_NOT_STICKY, so the system does not recreate it after killing it unless new intents are
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // With no file name in the intent, the current cache file is used; if both are empty,
            // the saver is never started.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Saves when the flag is absent or false, or when hasChangesSinceSave is true; for
            // example ONLY_IF_CHANGED true with lastChangeTime 100 and lastSaveTime 150 skips the
            // save.
            if (!intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false) || hasChangesSinceSave()) {
                saveCache(filename);
            }
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoader(filename);
        } else if (ACTION_SET_ITEM.equals(action)) {
            // nothing to do
        } else if (ACTION_DOWNLOAD.equals(action)) {
            // Returns true when the file is already cached or a download starts; the boolean
            // result is not reported back to the sender of the intent.
            downloadWithAutoplay(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (ACTION_DELETE.equals(action)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    /**
     * Each bind gets a new ServiceBinder holding this service, which lets the client call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after every client
     * has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * URIs whose downloads this instance started or saw begin; null stands for an empty set.
     */
    private Set<String> downloadingFiles;

    /**
     * Number of downloads that took the foreground state; showForegroundNotification adds one, and
     * each ending of a tracked download takes one away.
     */
    private int activeDownloads = 0;

    private void addDownloadingFile(String uri) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(uri);
    }

    /**
     * False for a null URI or a null set, so callers need no null checks of their own.
     */
    boolean isDownloading(String uri) {
        return downloadingFiles != null && (uri != null && downloadingFiles.contains(uri));
    }

    /**
     * Returns -1 when there is no current map, which is the case after onDestroy.
     */
    @Override
    public int getProgress(String uri) {
        return currentCache != null ? currentCache.getProgress(uri) : -1;
    }

    /**
     * These setters do nothing when there is no current map.
     */
    public void setProgress(String uri, int progress) {
        if (currentCache != null)
            currentCache.setProgress(uri, progress);
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setProgressAndStatus(uri, progress, status);
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setStatus(uri, status);
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        // Returns NONE when there is no current map.
        return currentCache != null ? currentCache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    public void setCached(String uri, boolean cached) {
        if (currentCache != null)
            currentCache.setCached(uri, cached);
    }

    public String getCacheDirectory() {
        // Returns "" when there is no current map.
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Sends the finished download's URI and local path under this service's own DOWNLOADED action.
     */
    void broadcastDownloaded(String fromURI, String toPath) {
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_DOWNLOADED);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_FROM_URI, fromURI);
        doneIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(doneIntent);
    }

    /**
     * Sends an error tied to one URI, with a readable message, under BROADCAST_ERROR.
     */
    void broadcastErrorMessage(String fromURI, String errorText) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorText);
        errorIntent.putExtra(EXTRA_FILE, fromURI);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    public static final String BROADCAST_ALREADY_IN_CACHE = "net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DELETED";

    void broadcastDeleted(String fromURI, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, fromURI);
        deletedIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    public static final String BROADCAST_ERROR = "net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_SAVED = "net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.SAVED";

    /**
     * The general form of the error broadcast; EXTRA_FILE is "" because no single file is
     * involved.
     */
    void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Confirms that the named cache file was written.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load or a merge has replaced or filled the current map.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static final String BROADCAST_CANCELLED = "net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.CANCELLED";

    /**
     * Sent when a save or a load of the named cache file was cancelled.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void showForegroundNotification(Notification notification) {
        // Each call adds one to activeDownloads, and every path that ends a download subtracts
        // one.
        activeDownloads++;
        // Passing the same id each time replaces the one foreground notification, so concurrent
        // downloads share it and only the counter tracks how many there are.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A plain download that never overwrites and sends no autoplay intent.
     */
    public boolean download(String uri, boolean autoplay) {
        return downloadWithAutoplay(uri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already downloading, is cached with its file present, or a new
     * download was started. It returns false for an empty URI, no current map, or when
     * NetworkPrefs.isEnabled() is false.
     */
    public boolean downloadWithAutoplay(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before any state change, so a repeat request neither restarts the transfer nor
        // adds to activeDownloads.
        if (isDownloading(uri)) {
            return true;
        }
        if (currentCache != null && uri != null && uri.length() > 0) {
            // The shortcut needs both the cached flag and an existing file; a cached entry whose
            // file is gone falls through to a new download.
            if (!overwrite && currentCache.isCached(uri)) {
                String dstPath = currentCache.getFilePath(uri);
                File dstFile = new File(dstPath);
                if (dstFile.exists()) {
                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, dstPath);
                    return true;
                }
            }
            if (NetworkPrefs.isEnabled()) {
                // The foreground state is taken only for a download that really starts, since only
                // those end in a DOWNLOADED, CANCELLED or ERROR that lowers the counter again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // QUEUED lets cancelDownload stop the request before the downloader reports
                // DOWNLOADING.
                currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);
                File cacheDirectory = new File(currentCache.getDirectory());
                // The result of mkdirs is not checked; if the directory already exists, the call
                // simply returns false.
                cacheDirectory.mkdirs();
                String tempPath = currentCache.createFileName(uri);
                // The file name must be stored before getFilePath below, which builds the
                // destination path from it.
                currentCache.setFileName(uri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(uri));
                intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the cache file it was made for, so a reply that arrives
                // after a switch to another cache file can be sent to the updater.
                intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The overwrite argument only decides whether the cached-file shortcut above is
                // skipped; the downloader always receives false here.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("net.rendavo.cheikhabdelhamidkichk.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                addDownloadingFile(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The counter is lowered later, when the
     * downloader's CANCELLED reply reaches FileDownloaderReceiver.
     */
    public void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("net.rendavo.cheikhabdelhamidkichk.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, uri);
                cancelIntent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the entry is marked cached, even when the stored path is empty and
     * nothing is deleted. It returns false otherwise, including when NetworkPrefs.isEnabled() is
     * false.
     */
    public boolean deleteCachedFile(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0 && NetworkPrefs.isEnabled()) {
            if (currentCache.isCached(uri)) {
                String path = currentCache.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Runs the deletion through FileDeleteTask; on success the entry becomes
                        // uncached and READY and DELETED is broadcast, and on failure an error
                        // message naming the path is sent.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    currentCache.setCached(uri, false);
                                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the entry is brought in line with the disk
                        // without a DELETED broadcast.
                        currentCache.setCached(uri, false);
                        currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public CacheItem getCacheItem(String uri) {
        // These getters return an empty item, false or "" when there is no current map.
        return currentCache != null ? currentCache.getItem(uri) : CacheItem.empty();
    }

    public boolean hasEntry(String uri) {
        return currentCache != null ? currentCache.hasEntry(uri) : false;
    }

    public boolean isCached(String uri) {
        return currentCache != null ? currentCache.isCached(uri) : false;
    }

    public String getFilePath(String uri) {
        return currentCache != null ? currentCache.getFilePath(uri) : "";
    }

    public String getFileName(String uri) {
        return currentCache != null ? currentCache.getFileName(uri) : "";
    }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading or is empty; the
     * reply arrives at AudioCacheLoaderReceiver.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            // A pending load of the same name is now under way, so it is cleared and not started a
            // second time by the saver receiver.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Registers the map under filename before starting the saver, whose intent carries only the
     * name. The start time is recorded for the saver receiver, which copies it into lastSaveTime
     * on success.
     */
    private void startSaver(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0 && audioCache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, audioCache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A running instance saves directly; otherwise the service is started with ACTION_SAVE_CACHE
     * and ONLY_IF_CHANGED so it can decide itself.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Always saves currentCache, under whatever name is given.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    private static final String AUDIO_CACHE_NOTFOUND_FLAG_NAME_PREFIX = "notfound_";

    private static final String AUDIO_CACHE_SHARED_PREFERENCES_FILENAME = "AudioCacheService";

    /**
     * Stores a true flag under the prefix plus the file name, for example "notfound_" + "old", so
     * requestMergeAndDelete will not ask again for that file.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean(AUDIO_CACHE_NOTFOUND_FLAG_NAME_PREFIX + filename, true);
                    ed.apply();
                }
            }
        }
    }

    // asks the loader to merge the given cache file into the current cache and delete it,
    // unless that file was already marked as not found
    public void requestMergeAndDelete(String filename) {
        // Also skips the current cache file, so the current map is never merged into itself; the
        // loader's reply carries MERGE_AND_DELETE and is handled by AudioCacheLoaderReceiver.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(AUDIO_CACHE_SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(AUDIO_CACHE_NOTFOUND_FLAG_NAME_PREFIX + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies for plain loads and for merge-and-delete requests; merge
     * replies do not depend on loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.cheikhabdelhamidkichk.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge path: the registered map for the old file takes in the current map,
                    // becomes current under currentFileName, and the old file and its registry
                    // entry are removed.
                    if (intent.getBooleanExtra("net.rendavo.cheikhabdelhamidkichk.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap fromCache = getRegisteredCache(filename);
                            if (fromCache != null) {
                                if (fromCache != null) {
                                    fromCache.deleteListener = deleteListener;
                                    fromCache.statusListener = statusListener;
                                    // mergeFrom is called on the loaded map with the current one;
                                    // when there is no current map, the loaded map simply takes
                                    // its place.
                                    if(fromCache!=currentCache && currentCache!=null) {
                                        fromCache.mergeFrom(currentCache);
                                    }
                                    // From here on, the data of the merged file is saved under the
                                    // current file name.
                                    currentCache = fromCache;
                                    registerCache(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file is expected to be.
                                File file = getFileStreamPath(filename);
                                String dstPath = file.getAbsolutePath();
                                // the merged cache file is no longer needed
                                if(file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean value) {
                                            if(!value) {
                                                Toast.makeText(AudioCacheService.this, getString(R.string.unable_to_delete_file, new File(dstPath).getName()), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    deleteTask.execute(dstPath);
                                }
                                // Marked even when the file was already missing, so later
                                // requestMergeAndDelete calls skip this name.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if(merged) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after the user has switched to another file is
                        // ignored, and loadingFileName then stays set.
                        if (filename.equals(currentFileName)) {
                            // Takes the registered map for filename and merges the previous
                            // current map into it when they differ.
                            selectCache(filename, true);
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("net.rendavo.cheikhabdelhamidkichk.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A failed merge is ignored; only a failed plain load of the loading file is
                // reported.
                if (!intent.getBooleanExtra("net.rendavo.cheikhabdelhamidkichk.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The cache that is managed by this cache manager.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AUDIO_CACHE_CAPACITY, deleteListener);

    /**
     * Makes filename the current cache file. Switching from "a" to "b" registers and saves "a",
     * then selects "b" without merging; starting with no current file selects "b" with merging.
     */
    public void switchToFile(String filename)
    {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                // With no named current file, the unnamed map's entries are merged into the
                // selected one so they are not lost.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                // keep the old cache registered and save it before switching
                registerCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            // Reached with merge false, or when there is no current map at all.
            selectCache(filename, false);
        }
    }

    // gets the registered audio cache
    public static AudioCacheMap getRegisteredCache(String filename) {
        // Returns null for a null or empty name or an unset registry.
        return filename != null && filename.length() > 0 && cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }

    /**
     * Reuses the registered map for filename and rebinds its listeners; otherwise it creates an
     * empty map, registers it and starts a load. currentFileName is set last in either case.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap fromCache = getRegisteredCache(filename);
        if(fromCache==null) {
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            fromCache.deleteListener = deleteListener;
            fromCache.statusListener = statusListener;

            if(merge && currentCache!=null && fromCache!=currentCache) {
                fromCache.mergeFrom(currentCache);
            }
            currentCache = fromCache;
        }
        currentFileName = filename;
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in a cache file other than the
     * current one. Example: a download starts on file "a", the user switches to "b", and the reply
     * goes to the updater; its SAVED still finds the URI in downloadingFiles and releases the
     * counted slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.cheikhabdelhamidkichk.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.KEY");
                if (key != null && key.length() > 0) {
                    String dstPath = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.PATH");
                    // Autoplay fires here because the downloader's DOWNLOADED reply was handed on
                    // instead of being handled for the current map.
                    if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, dstPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // An untracked key is still announced as downloaded but leaves
                        // activeDownloads unchanged.
                        broadcastDownloaded(key, dstPath);
                    }
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.KEY");
                // Only a tracked download releases its slot; an untracked key is ignored.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.KEY");
                // Same rule as for a cancelled update: a tracked key is removed and its counted
                // slot released.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
}
