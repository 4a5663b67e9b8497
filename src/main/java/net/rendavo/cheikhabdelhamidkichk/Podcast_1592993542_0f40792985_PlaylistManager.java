/*
 * Runs playlist loading, expanding and saving on a background worker, one queued intent at a time,
 * and reports each outcome through in-process broadcasts. A LOAD reads a playlist file, rejects it
 * when older than a maximum age, and stores the result as the static current playlist. An EXPAND
 * keeps that playlist's details, takes its tracks from four string-array resources, and may save
 * the result. A SAVE writes the current playlist to a file. Each step records a status both in a
 * field and in private shared preferences, so the static query methods can read progress from any
 * context and the broadcasts can carry it. CANCEL is caught in onStartCommand, before queuing, so
 * it can flag and stop work that is already running.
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

public class Podcast_1592993542_0f40792985_PlaylistManager extends IntentService
{
    /**
     * Delivers results only to receivers registered in this process; it is created in onCreate, so
     * the broadcast helpers rely on onCreate having run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by onDestroy,
     * hence volatile; mirrors the value kept in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Builder of the playlist under expansion, kept in a field so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.Builder expander;
    /**
     * File handle of the current load or save; setting its state to CANCELLED from the main thread
     * is how a running load is stopped.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Set by a CANCEL intent; nothing in this class sets it back to false, so it holds for the
     * life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances: LOAD and EXPAND results are stored here and EXPAND
     * and SAVE read it, so a LOAD must succeed first.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the persisted status rather than the field, so callers that hold no service instance
     * can check progress; returns UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences saveFile;
        saveFile = contextWrapper.getSharedPreferences("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager", Context.MODE_PRIVATE);

        if (saveFile != null && saveFile.contains("STATUS"))
        {
            retval = PlaylistStatus.valueOf(saveFile.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running; only a pending or running load is marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
        {
            fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    public Podcast_1592993542_0f40792985_PlaylistManager()
    {
        super("Podcast_1592993542_0f40792985_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            Playlist playlist = null;

            String fileName = null;

            // Set before the extras are read so other components see LOADING at once.
            setStatus(PlaylistStatus.LOADING);

            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a 24-hour limit; createLoadIntent sends 0, which loadPlaylist
            // treats as no age limit.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // A null or empty name skips loading and reports ERROR_LOADING, and the error
            // broadcast then carries no file name extra.
            if (fileName != null && !"".equals(fileName))
            {
                playlist = loadPlaylist(fileName, maxAgeMillis);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // A cancel from onStartCommand may arrive while loadPlaylist runs; any of the three
            // flags turns the outcome into CANCELLED_LOADING, even when a playlist was built.
            if (cancelled
                    || (fileLoader != null && fileLoader.isCancelled())
                    || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist != null)
            {
                broadcastPlayListLoaded(playlist, fileName);
            }
            else
            {
                // Reached for stale, missing or failed files; the broadcast carries the status
                // loadPlaylist set, such as STALE or NOT_FOUND, so receivers can tell these apart.
                broadcastPlaylistNotLoaded(fileName);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            Playlist playlist = null;

            setStatus(PlaylistStatus.EXPANDING);

            String id = null;
            int titlesResId = 0;
            int filesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String saveFileName = null;
            boolean save = false;

            // Expansion copies id, title, description, image, author and link from the current
            // playlist; the tracks come from the string arrays named by the four resource-id
            // extras.
            Playlist plistShell = currentPlaylist;

            if (plistShell != null)
            {
                id = plistShell.id;

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                saveFileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saving needs the flag extra and a file name that is not empty; a null name still
                // gives true here, and savePlaylist then reports ERROR_SAVING.
                save = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plistShell.id);
                    return;
                }
                else
                {
                    if (plistShell != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            expander = new Playlist.Builder(plistShell.id, plistShell.title);

                            if (expander != null)
                            {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                expander.description = plistShell.description;
                                expander.imageUrl = plistShell.imageUrl;
                                expander.author = plistShell.author;
                                expander.link = plistShell.link;

                                playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                }

                // Checked after build because a CANCEL can call expander.cancel() while addTracks
                // is running.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
            }

            // With no current playlist, both playlist and id stay null, so the error broadcast
            // carries neither an id nor a file name.
            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist is passed here, before broadcastPlayListExpanded swaps
                // the static current playlist.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null)
                {
                    broadcastPlayListExpanded(playlist);
                }

                // Saving runs after the expanded broadcast, so the status goes from EXPANDED to
                // SAVING and then SAVED or ERROR_SAVING.
                if (save)
                {
                    savePlaylist(playlist, saveFileName);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Writes whatever playlist is current; before any successful load or expansion it is
            // null, which ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, fileName);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService handles queued intents one by one on a worker thread, so a CANCEL handled
        // there would wait behind the job it should stop; this method runs on the main thread as
        // each intent arrives.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (fileLoader != null)
            {
                fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which checks the file loader and builder
            // again.
            stopSelf();
        }

        // The intent is still passed on and queued, so onHandleIntent also receives the CANCEL
        // action and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh enough; other
     * paths return null after setting a status that says why, except cancellation, which leaves
     * LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist retval = null;

        fileLoader = new Playlist.PlaylistFile();

        if (fileLoader != null)
        {
            try
            {
                // Taken before the load so the time spent reading the file does not count toward
                // its age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, fileName);

                if (fileLoader.isCancelled() || fileLoader.hasFailed())
                {
                    if (fileLoader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return retval;
                }

                // Example: now 100,000,000 and timestamp 10,000,000 give an age of 90,000,000 ms,
                // above the 86,400,000 default, so STALE; a timestamp later than now gives a
                // negative age, which is also stale.
                long ageMillis = now - fileLoader.timestamp;

                // A maximum of 0 or less turns the age check off.
                if (maxAgeMillis > 0
                        && (ageMillis < 0 || ageMillis > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    retval = fileLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before the LOADED broadcast stores it as
                    // current.
                    AudioService.onPlaylistLoaded(retval);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    /**
     * Each failure path, including a null playlist or a null or empty name, falls through to
     * ERROR_SAVING and an error broadcast; success returns early after SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            // Set again here for the expand-then-save path, where the status was EXPANDED; while
            // SAVING, onDestroy leaves the file loader alone.
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(playlist);

            if (fileLoader != null)
            {
                try
                {
                    fileLoader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Both copies change together: the field feeds the broadcasts and the preference feeds
     * getStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences saveFile;
        saveFile = getSharedPreferences("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager", Context.MODE_PRIVATE);

        if (saveFile != null)
        {
            SharedPreferences.Editor editor = saveFile.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper statusContext)
    {
        return (getStatus(statusContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * Only LOADING and EXPANDING count as busy here; SAVING counts only in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper statusContext)
    {
        PlaylistStatus status = getStatus(statusContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper statusContext)
    {
        PlaylistStatus status = getStatus(statusContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlayListLoaded(Playlist playlist, String fileName)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored as current before sending, so a receiver that reacts to the broadcast finds
            // this playlist through getCurrentPlaylist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status loadPlaylist left, the only clue to why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlayListExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Callers set the status before calling, since it is read here.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Prefix shared by each ACTION_ constant below.
     */
    public static String getActionPrefix()
    {
        return "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent retval = new Intent(
                ACTION_LOAD,
                null,
                context,
                Podcast_1592993542_0f40792985_PlaylistManager.class);

        retval.putExtra(EXTRA_FILENAME, fileName);
        // 0 turns off the age check, so a file of any age loads.
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return retval;
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* millisecs */;

    public static final String ACTION_PLAYLIST_EXPANDED = "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED = "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_LOAD = "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.PLAYLIST_ID";
}
