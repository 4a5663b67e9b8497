/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks taken from resource string arrays, and saving a
 * playlist. Each step writes its status to the volatile `status` field and also persists it in
 * private SharedPreferences, so the static `getStatus` helpers can answer other components without
 * a service instance. Results go out as local broadcasts carrying the status name, filename and
 * playlist id. Successful loads and expansions also replace the static `currentPlaylist` and
 * notify AudioService. Cancel intents are caught in `onStartCommand` on the main thread, because
 * the worker queue would reach them only after the current job.
 */
package net.rendavo.cheikhabdelhamidkichk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30918_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX  = "net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = "net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PREFS_FILENAME = "net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. The worker thread writes it after each successful
     * load or expand, and a save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * assigns it. Loads and saves both reuse it, so during a save it holds the saving wrapper.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status, put into the EXTRA_STATUS of outgoing broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and nothing in the class clears it, so one cancel affects
     * every later job of this instance.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing was ever stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFS_KEY_STATUS)) {
                String s = sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(s);
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return PlaylistStatus.EXPANDING == getStatus(cw);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. An intent built without this
     * extra gets a one-day limit instead, from the default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null /* Uri */,
                context,
                Podcast30918_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Podcast30918_PlaylistManager() {
        super(Podcast30918_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service, so it is checked before
        // use.
        if (intent != null) {
            final String action = intent.getAction();
            String filename = null;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so getStatus reports it while the file is
                // read.
                updateStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the limit defaults to one day (86,400,000 ms).
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel of the service, the loader or the builder overrides the load
                    // result, so the outcome is a CANCELLED_LOADING error broadcast rather than a
                    // loaded one.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result without a cancel means loadPlaylist has already stored
                        // STALE, NOT_FOUND or ERROR_LOADING. The broadcast carries that status so
                        // receivers can tell these cases apart.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared current playlist, not one passed in the intent.
                savePlaylist(getCurrentPlaylist(), playlistName);
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = getCurrentPlaylist();
                // `filename` is still null here, so this error broadcast carries neither a
                // filename nor a playlist id.
                if (existingPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, null);
                } else {
                    String playlistId = existingPlaylist.id;
                    Playlist playlist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING, after the EXPANDED broadcast has gone out.
                    boolean saveTheExpandedOne = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // This returns early, so nothing below runs once the service has been
                    // cancelled.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before addTracks runs, so onStartCommand or
                            // onDestroy can cancel it mid-build.
                            playlistExpander = new Playlist.Builder(
                                    existingPlaylist.id, existingPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descResId);
                                String[] types = r.getStringArray(typesResId);
                                Playlist.Builder expander = playlistExpander;
                                expander.id = existingPlaylist.id;
                                expander.reference = existingPlaylist.reference;
                                expander.name = existingPlaylist.name;
                                expander.type = existingPlaylist.type;
                                // The four arrays are passed as parallel lists, one entry per
                                // track in each.
                                playlist = expander.addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // The expander may be cancelled from the main thread while addTracks runs, so
                    // cancellation wins over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService, listeners and currentPlaylist all get the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlistId, playlist);
                        // The save runs only after the EXPANDED broadcast, so listeners see
                        // EXPANDED before the status moves on to SAVING.
                        if (saveTheExpandedOne) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while the worker may be busy, so it flags the service and
            // cancels whichever loader or builder is live, then stops the service.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to super, so it is queued and later reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit is synchronous, so a getStatus call made right after this returns the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Age is measured from the time taken just before the load. A max age of 0 or less turns the
     * check off, and a timestamp in the future (negative age) counts as stale. Example: limit
     * 86,400,000 and a file written 2 hours ago gives age 7,200,000, which is FRESH.
     * FileNotFoundException is caught before IOException because it is a subclass.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled loader that has not failed sets no status here, so the status stays
                // LOADING and the method returns null.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
                        loaded = playlistLoader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    @Override
    public void onDestroy() {
        // During a save, playlistLoader holds the saving wrapper, which is left alone. Only a
        // pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
            // the new playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(String baseId, Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            // The broadcast carries the expanded playlist's own id.
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status extra is whatever updateStatus stored last, so callers set the failing status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_PLAYLIST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    private void savePlaylist(Playlist playlist, String playlistName) {
        if (playlist == null || playlistName == null || "".equals(playlistName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // playlistLoader is replaced by a file wrapper around the playlist being saved.
            // onDestroy relies on the SAVING status to leave it running.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, playlistName);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistName);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistName, null);
                }
            }
        }
    }
}
