/*
 * Runs playlist requests one at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it to a
 * file, each reporting its outcome as a local broadcast. Every status change goes through
 * setStatus, which keeps the value in a field and also in private SharedPreferences, so the static
 * getStatus and is* helpers can answer from any component without a service instance. The loaded
 * or expanded playlist is held in a static field, so an expand or save relies on an earlier load
 * or setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, which
 * marks the running loader and builder cancelled so the worker notices.
 */
package net.rendavo.cheikhabdelhamidkichk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1592993552_652692898f_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD
    private static final String BASE_ACTION_PREFIX = "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.";
    /**
     * Request actions dispatched by onHandleIntent; ACTION_CANCEL is also intercepted earlier, in
     * onStartCommand, so it can reach work that is already running.
     */
    private static final String ACTION_LOAD = BASE_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = BASE_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = BASE_ACTION_PREFIX + "action.CANCEL";
    // Broadcast actions
    private static final String ACTION_PLAYLIST_LOADED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and was not cancelled (stale, not found or failed
     * read), with the status name in EXTRA_STATUS so receivers can tell these apart.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent by broadcastError for failed or cancelled loads, expands and saves; it always carries
     * the status name, and the filename and playlist id only when known.
     */
    private static final String ACTION_ERROR_PLAYLIST = BASE_ACTION_PREFIX + "broadcast.ERROR";

    // extras
    private static final String EXTRA_PREFIX = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.";
    /**
     * Resource ids of the four string arrays an expand reads; they are read as ints that default
     * to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Maximum accepted file age in milliseconds; zero or a negative value makes loadPlaylist
     * accept a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Static, so the playlist set by a load outlives this service instance and is what a later
     * ACTION_EXPAND or ACTION_SAVE and any getCurrentPlaylist caller see.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.Builder expander;
    /**
     * Last status set by this instance; broadcasts read it, while other components read the
     * persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so once a cancel arrives, any later load or
     * expand handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    public Podcast_1592993552_652692898f_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Podcast_1592993552_652692898f_PlaylistManager");
    }
    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; a max age of 0 makes loadPlaylist skip the age
        // check entirely.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1592993552_652692898f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return BASE_ACTION_PREFIX;
    }

    /**
     * Returns a playlist only when the file loaded without cancellation or failure and its age
     * fits; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status.
     * The new loader is stored in fileLoader first so that a cancel can reach it during load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader == null) { return playlist; }

        try {
            // The clock is read before loading, so time spent reading the file does not count
            // toward its age. Example: maxAge 86,400,000 and a timestamp 3,600,000 ms before now
            // give age 3,600,000, which fits, so the status becomes FRESH. A timestamp later than
            // now gives a negative age, which counts as stale unless maxAge is 0 or less.
            long now = System.currentTimeMillis();
            fileLoader.load(this, filename);
            if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                long loadedPlaylistFileAge = now - fileLoader.timestamp;
                if (maxAge <= 0 || (loadedPlaylistFileAge >= 0 && loadedPlaylistFileAge <= maxAge)) {
                    playlist = fileLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);

                }
            } else if (fileLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot, the same name
        // saveStatus writes to; UNKNOWN is returned until a status has been stored.
        SharedPreferences pm = contextWrapper.getSharedPreferences(BASE_ACTION_PREFIX.substring(0, BASE_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        // valueOf throws if the stored string is not a PlaylistStatus name, so renaming an enum constant
        // breaks previously stored values.
        if (pm != null && pm.contains("STATUS")) { result = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name())); }

        return result;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers must call setStatus before this to report the right
     * status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_PLAYLIST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit, unlike apply, writes synchronously on the worker thread, so the status is stored
     * before any broadcast that follows and a receiver calling getStatus sees it.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences pm = getSharedPreferences(BASE_ACTION_PREFIX.substring(0, BASE_ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (pm == null) { return; }
        SharedPreferences.Editor editor = pm.edit();
        if (editor == null) { return; }
        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * Replaces the static playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
     * Otherwise the playlist is wrapped in a new PlaylistFile kept in fileLoader, so a cancel sent
     * during the save targets it, while onDestroy leaves it alone because the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.PlaylistFile(playlist);
        if (fileLoader == null) {
            return;
        }

        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The key "STATUS" must match what getStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component, whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled when the service is destroyed, but a save is allowed
        // to finish.
        if (status != PlaylistStatus.SAVING
            && fileLoader != null
            && (fileLoader.isLoading() || fileLoader.isSaving())) {
            fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        // A builder still adding tracks or building is cancelled, so an expand does not keep
        // running after destruction.
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch returns after it broadcasts, and IntentService then handles the next queued
        // intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even an invalid request
                // replaces the previous status.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default limit is 1000 × 60 × 60 × 24 = 86,400,000
                // ms, one day; createLoadIntent always passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result. expander may still hold the builder of an
                // earlier expand on this instance, and its cancellation also counts here.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent cIntent = new Intent();
                        cIntent.setAction(ACTION_PLAYLIST_LOADED);
                        cIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        setCurrentPlaylist(playlist);
                        cIntent.putExtra(EXTRA_FILENAME, filename);
                        cIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(cIntent);
                    }
                } else {
                    Intent cIntent = new Intent();
                    cIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    cIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cIntent.putExtra(EXTRA_STATUS, status.name());
                    cIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(cIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one it fails at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist small = getCurrentPlaylist();
                if (small == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = small.id;
                // All four ids must name string-array resources; an absent extra reads as 0, which
                // getStringArray cannot resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null one does not: "".equals(null) is
                // false, so with the flag set, savePlaylist runs and reports ERROR_SAVING.
                boolean savePlaylist = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, small.id);
                    return;
                } else if (small != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the small playlist's id and title and copies its art,
                        // source, name and type; the tracks come from the four resource arrays.
                        expander = new Playlist.Builder(small.id, small.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.albumArtUri = small.albumArtUri;
                            expander.sourceId = small.sourceId;
                            expander.name = small.name;
                            expander.type = small.type;
                            playlist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // Checked after building because a cancel from onStartCommand can arrive while
                // addTracks or build runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    // EXPANDED is stored before any save, so with saving on, the final status is
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener and the broadcast both get the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent cIntent = new Intent();
                        cIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        cIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the small one as current, so a later
                        // ACTION_SAVE writes the expanded version.
                        setCurrentPlaylist(playlist);
                        cIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(cIntent);
                    }
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again, or ERROR_SAVING if its input is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running instead of waiting behind it. stopSelf then ends the service, and super
        // still queues the intent, which onHandleIntent ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
