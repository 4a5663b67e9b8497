/*
 * Shows one podcast's episodes in a list and runs playback, download, track-info and ringtone
 * actions for them through two bound services, AudioService and AudioCacheService. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves the playlist,
 * cancels the cache refresh, unbinds and unregisters them, so every service field can be null
 * outside that window. The playlist is built from resource arrays in onCreate, or, when
 * expandable, loaded or expanded by the PlaylistManager service, whose broadcasts swap in the new
 * list and hand it to AudioService. Each row's context-menu item carries the track index as its
 * item id and the action as its group id, and onContextItemSelected dispatches on that pair.
 * RefreshCacheTask runs in the background to bring cache entries in line with the files on disk
 * and with the track the service is playing.
 */
package net.rendavo.cheikhabdelhamidkichk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own listener for the player buttons and receives row taps and context-menu
 * creation from TrackListAdapter, which is built in refreshList with this instance passed for both
 * of those roles.
 */
public class Podcast_1592993542_0f40792985 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * Obtained in onCreate, before onStart can use it; all four receivers are registered and
     * unregistered through it, so they only see broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheServiceBound turns true only when the connection callback arrives, while
     * cacheBindRequested is set as soon as bindService is called; onStart checks both so it never
     * binds twice, and onStop unbinds if either is set.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Holds the most recent pass started by refreshCacheTask; onStop cancels the pass held here
     * and nulls the field.
     */
    private RefreshCacheTask refreshTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Stays null until onCreate builds it or a PlaylistManager broadcast delivers one, so nearly
     * every method checks it; on service connection it may be replaced by the service's own
     * instance when the ids match.
     */
    private Playlist playlist;
    /**
     * Compared through hasSameId with the service's playlist to decide whether AudioService is
     * currently playing this screen's list.
     */
    private static final String PLAYLIST_ID = "Podcast_1592993542_0f40792985/podcast_playlist_1";
    /**
     * Name of the saved playlist file passed to PlaylistManager for load, save and expand, and
     * inside the load intent attached to each play intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1592993542_0f40792985_playlist.json";
    private static final String DETAIL_ACTIVITY_NAME =
        "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985_Episode";
    /**
     * The cache service is switched to this shared file, then asked to merge and delete the
     * per-podcast file below; a LOADED broadcast naming either file reruns the cache
     * reconciliation.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PODCAST_CACHE_FILENAME = "Podcast_1592993542_0f40792985_cache.dat";

    /**
     * The value -1 means not yet resolved; onCreate fills it from AppUtils, and it is later passed
     * to AppUtils.getAppName for share text.
     */
    int themeColor = -1;

    private String statusText;
    /**
     * Together with pendingPermissionIndex this remembers which sound action and which track are
     * waiting on a permission answer; -1 in both means nothing is pending, and every ending path
     * resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * When true the list comes from PlaylistManager, the refresh action is offered, onStop saves
     * the playlist and onRestart reloads or re-expands it; the flag travels through the saved
     * bundle.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and after any autoplay; when true, the first track is played once both
     * the playlist and the service are available.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    private CacheManager cacheListener;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Each item is added as Menu.NONE + constant, and Menu.NONE is 0, so an item's group id equals
     * the constant; onContextItemSelected switches on that group id.
     */
    static final private int CONTEXT_SET_AS_RINGTONE = 1;
    static final private int CONTEXT_SET_AS_NOTIFICATION = 2;
    static final private int CONTEXT_SET_AS_ALARM = 3;
    static final private int CONTEXT_SHARE = 4;
    static final private int CONTEXT_GET_INFO = 6;
    static final private int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    static final private int CONTEXT_DOWNLOAD = 12;
    static final private int CONTEXT_CANCEL_DOWNLOAD = 13;
    static final private int CONTEXT_STREAM = 14;
    static final private int CONTEXT_PLAY = 15;
    static final private int CONTEXT_PAUSE = 16;
    static final private int CONTEXT_STOP = 17;
    static final private int CONTEXT_REWIND = 18;
    static final private int CONTEXT_DELETE_DOWNLOAD = 19;

    /**
     * These codes double as the values stored in pendingPermissionType, and
     * setAsSoundWithPermission and onRequestPermissionsResult map each to its RingtoneManager
     * type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Matched in onActivityResult when the user returns from the system write-settings screen.
     */
    static final private int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    static final private String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Ids for the managed dialogs built in onCreateDialog; DIALOG_GETTING_TRACK_INFO is the
     * progress dialog shown while a loader fetches the data for DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Maximum age of the saved playlist when it is loaded.
     */
    final static private long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate so the track-info
     * dialog, status text and refresh-spinner state survive a recreation.
     */
    static final private String KEY_LAST_BAD_HTML = "LastBad7Html";
    static final private String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final static private String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    final static private String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    final static private String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final static private String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final static private String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    final static private String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final static private String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final static private String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final private String KEY_START_PROGRESS_WHEN_ACTION_READY =
        "StartProgressWhenActionReady";
    static final private String KEY_NEED_REFRESH_ACTION =
        "NeedRefreshAction";
    static final private String KEY_PLAYLIST_IS_EXPANDABLE =
        "PlaylistIsExpandable";
    static final private String KEY_STATUS_TEXT =
        "StatusText";

    /**
     * Whether download options are offered in the context menu.
     */
    private static boolean downloadOptionsEnabled;

    /**
     * Static, so one reachability object is shared by every instance of this activity;
     * isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * True from the moment showTrackInfo posts the dialog until its OK button or cancel;
     * onPrepareDialog fills the dialog only while it is true, and onCreate uses a restored true to
     * choose a zero playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * Read by isDifferentFromLastHtml to decide whether a live stream's stats are fetched;
     * volatile so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The loader started by onPrepareDialog; the progress dialog's cancel and onDestroy cancel it,
     * and showTrackInfo drops it once results arrive.
     */
    TrackInfoLoader pendingTask;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog to fill the sections and by
     * onSaveInstanceState to read the scroll offset.
     */
    View trackInfoView;

    /**
     * The track-info texts are filled by fillTrackInfo and saved in the bundle so the dialog can
     * be shown again with the same content after recreation; an empty or null section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The track whose info is being fetched, set from the context menu before the progress dialog
     * is shown; it is saved as a parcelable, and a restored non-null value makes onCreate use a
     * zero playlist max age.
     */
    AudioItem pendingTrackItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Captured in onCreateOptionsMenu only while the refresh action is kept; the spinner methods
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether
     * the playlist is expandable.
     */
    private boolean needRefreshAction;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeCurrentView;

    /**
     * One Toast is created on first use and reused, so quick repeated repeat-mode taps replace the
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    private int defaultColorA = 0xDFFFFFFF;
    private int defaultColorB = 0xDFFFFFFF;
    private int toolbarColor;

    private AudioService audioService;
    /**
     * audioBound is set by the connection callback and audioBindRequested when bindService is
     * called; onStart needs both clear before binding, and onStop unbinds when either is set.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Each of these gates its action in onContextItemSelected; shareEnabled also decides whether
     * onTrackMenuCreate adds the Share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;

    /**
     * Whether to show the Share option on the ActionBar.
     */
    private boolean shareMenuVisible = false;

    private boolean titleVisibleToggle = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from loader
     * callbacks run on that thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * priority over autoPlayPending and is reset once used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference. The reference is read once here
            // and kept in audioService until onDestroy clears it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            hasPlayerControls();
            // Reconciles the two playlists: if the service already holds a non-empty list with
            // this id, the service's instance replaces ours so the current index and state reflect
            // live playback; if the service holds nothing, ours is handed over. A list with
            // another id is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();
                        TrackListAdapter adapter =
                            (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist yet, so hand over this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }
                isCacheEnabled();

                // Now that audioService is known, a cache pass can set PLAYING, STREAMING or
                // PAUSED for the track the service is on.
                refreshCacheTask();

                // Autoplay runs here only when the playlist already exists; otherwise refreshList
                // does it when the playlist arrives. Both markers are cleared so a later reconnect
                // does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu, where onPrepareOptionsMenu shows "go to current track"
            // only when the service is on this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy
            // nulls it.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through serviceReference; the reference is kept in
            // audioCacheService until disconnect or onStop.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Points the service at the shared cache file and then asks it to fold in the older
            // per-podcast file; onStart repeats the same pair when the service is already bound.
            audioCacheService.switchToFile(CACHE_FILENAME);
            audioCacheService.requestMergeAndDelete(PODCAST_CACHE_FILENAME);
            isCacheEnabled();

            // setActive(true) is applied only when the service is playing this same playlist,
            // so other playlists' state is left alone.
            if (audioService != null && playlist != null
                && playlist.hasSameId(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Lets rows show download state; refreshList passes the same service if the adapter is
            // created after this callback.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCacheService);
            }

            refreshCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With the reference cleared, fileExists returns false and onTrackMenuCreate skips
            // every cache-dependent item.
            cacheServiceBound = false;
            audioCacheService = null;
            isCacheEnabled();
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    };

    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Alternates the time view's visibility each time the blinker runs; the toggle starts
            // false, so the first run hides the view and the next shows it.
            if (timeCurrentView != null) {
                if (titleVisibleToggle) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisibleToggle = !titleVisibleToggle;
            }
        }
    });

    private Runnable progressRunnable =
        new Runnable() {
            @Override
            public void run() {
                // Nothing is scheduled while unbound, so the loop also ends after onDestroy clears
                // audioService.
                if (audioService == null) {
                    return;
                }

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar gets -1 and the label
                    // shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself every 1000 ms only while playing, so pausing or stopping ends
                    // the loop; it also ends when the seek bar is null, since that path never
                    // reposts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                hasPlayerControls();
            }
        };

    /**
     * Wraps buildPlayIntent in a service PendingIntent; a distinct request code from
     * RequestCodes.next keeps PendingIntents with the same action apart, because PendingIntent
     * matching ignores extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track,
                                                 String notificationTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode,
            buildPlayIntent(context, playlist, track, notificationTitle), 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int track,
                                          String notificationTitle) {
        // The intent carries the track index, player type 2, the playlist id if there is one, the
        // PlaylistManager action prefix and, when non-empty, a notification title.
        Intent playIntent = new Intent("net.rendavo.cheikhabdelhamidkichk.audio.action.PLAY", null, context,
            AudioService.class);
        playIntent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.TRACK_INDEX", track);
        playIntent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast_1592993542_0f40792985_PlaylistManager.getActionPrefix());

        if (notificationTitle != null && ! notificationTitle.isEmpty()) {
            playIntent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.TITLE", notificationTitle);
        }

        // set playlist load Intent
        Intent loadIntent = Podcast_1592993542_0f40792985_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // Attaches a PendingIntent that asks PlaylistManager to load PLAYLIST_FILENAME, so whoever
        // handles the PLAY intent can trigger that load without this activity running.
        playIntent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Builds the share line "Title (album, artist, date) url" with absent parts left out; for
     * title T, no album, artist A and a date, the text is "T (A, <formatted date>) <url>"; with no
     * title only the url is used, and with neither the description is empty.
     */
    private String describeItem(AudioItem item) {
        String desc = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                // Each part counts only when non-null and non-empty; the separators ", " are
                // written only between parts that are present.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasDate) {
                            Date pubDate = DateParser.parse(date);
                            title = title + ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasDate) {
                            Date pubDate = DateParser.parse(date);
                            title = title + ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date pubDate = DateParser.parse(date);
                        title = title + DateUtils.formatDateTime(this, pubDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }

                // The title is non-empty on this branch, so a space always separates the label
                // from the url.
                if (title.length() > 0) {
                    title = title + " ";
                }
                desc = title + item.url;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    desc = item.url;
                }
            }
        }

        // The result always goes through the listening_to format, even when the description is
        // empty.
        return getString(R.string.listening_to, desc);
    }

    private void setAsSoundWithPermission(int requestCode, int index) {
        // The pending pair is stored first because the rationale dialog, the runtime request and
        // onActivityResult all resume from it asynchronously.
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;
        // Three outcomes: permission already granted acts at once and clears the pair; a rationale
        // case shows a confirm dialog first; otherwise the system request is made directly and
        // onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives the same listener to both buttons, so the button
                        // id decides: OK requests the permission using the stored type as the
                        // request code, and Cancel or anything else clears the pending pair.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1592993542_0f40792985.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Reached only with the permission held; a code other than the three known ones does
        // nothing, and the pair is cleared in every case.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Asks PlaylistManager to load the saved playlist no older than the given age; the answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver fall back
     * to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeInMilliseconds) {
        Intent intent = new Intent(
            "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.action.LOAD",
            null, this, Podcast_1592993542_0f40792985_PlaylistManager.class);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeInMilliseconds);
        startService(intent);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both buttons, so it must tell them apart by the button id; the
        // cancel listener covers the Back key and taps outside the dialog.
        AlertDialog dialog = builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();

        dialog.show();
    }

    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Cleared before posting, so the progress dialog's cancel listener finds no task and
        // cannot cancel a fetch that has already finished.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The callbacks that call this may run off the main thread, so all dialog work is
            // posted to the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while showingTrackInfo is true; the scroll offset is reset so a new track
                    // starts at the top.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE; commit writes synchronously. The menu items pass null and stay silent, while
     * the repeat indicator passes a message that is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings =
            getSharedPreferences("net.rendavo.cheikhabdelhamidkichk.SoundBoardActivity", Activity.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            if (statusText != null && statusText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        // ListenerStats.empty() serves as the no-stats value and is compared by reference, so any
        // other stats object, even one holding zeros, fills the stream section.
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended after two line separators, giving "Episode", a
            // blank line, then "Song".
            trackInfoTitle = stats.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + stats.getSongTitle()
                : item.title;
            shoutcastText = new StringBuilder()
                .append(getString(stats.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied, so onPrepareDialog hides those three sections for
        // every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The following return fixed values for this screen.
    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean hasNowPlayingText() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True when the url is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null url counts as different.
     */
    private boolean isDifferentFromLastHtml(String uriString) {
        return uriString != null && !uriString.equals(lastBadHtml);
    }

    private boolean fileExists(String path) {
        // read once, since RefreshCacheTask calls this while onStop may clear the field
        AudioCacheService cacheService = audioCacheService;
        // The path is the cache key, usually the track url, which the cache service maps to a file
        // path before the existence check.
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getFilePath(path)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The view is looked up lazily and looked up again on each call while it is still null, so
     * calls before the layout has it are ignored.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * On API 23 and later the write-settings permission cannot be asked for with a runtime dialog,
     * so after the user confirms, the system settings page for this package is opened and
     * onActivityResult resumes the action.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri makes the settings screen open on this app's entry
                        // rather than on a list of all apps.
                        Uri uri = Uri.parse("package:" + "net.rendavo.cheikhabdelhamidkichk");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    private void setStatusText(String status) {
        // Stored as well as shown so onSaveInstanceState can keep it and onCreate can put it back.
        statusText = status;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place; when the
     * service holds no playlist the new one is handed over directly.
     */
    private void attachLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // beginComparison() is called right before matches, which this file always
                // uses as a pair.
                Playlist.beginComparison();
                // Both callers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new one; when they already match, no index
                // is carried over.
                if (!servicePlaylist.matches(playlist)) {
                    // A service busy with another podcast's playlist keeps it, and this method
                    // returns without handing anything over.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is searched in the new list by
                    // identity and then by url. If the playing episode was at 3 and a new episode
                    // was added at the top, the search finds 4.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                        || !AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            currentTrack = newPlaylist.indexOf(serviceTrack);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(serviceTrack.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index the new list cannot hold, including -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the live playback state so rows and menus show the same play, pause or
                // stop state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void playTrackAt(int index) {
        // The index is set on the playlist first so the service receives a list whose current
        // track is the one being started.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so nothing happens until refreshList has created the
        // adapter and the service is bound.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.TRACK_INDEX", index);
            // A saved position of 0 or more is sent as SEEK_TO so the episode resumes where it
            // stopped; a negative value means none is stored.
            if (audioCacheService != null) {
                int savedPosition = audioCacheService.getProgress(item.url);
                if (savedPosition >= 0) {
                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            // Forces setStatusText to look the title view up again on its next call.
            titleView = null;
            // Binds with the same intent if no connection exists yet, so audioConnection picks up
            // the service that the intent just started.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setItemAsRingtone(int index, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and for the ringtone type only, a device with phone hardware; each failure shows its own
        // toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    } else {
                        // The item, the playlist's folder and the sound type go to
                        // SetRingtoneService, which runs the work outside this activity and
                        // reports back through the broadcasts SetRingtoneReceiver listens for.
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by this class have names; every caller
                // passes one of them.
                throw
                    new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Gives "podcast_event", the lower-cased literal with a suffix.
     */
    private static String getEventKey() {
        return "Podcast".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
            "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast_1592993542_0f40792985_PlaylistManager.class);
        // A template with the fixed id, MANUAL source, repeat OFF and the detail activity name is
        // published as PlaylistManager's current playlist before the service is started, and the
        // service fills its tracks from the four resource arrays.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = DETAIL_ACTIVITY_NAME;
        Podcast_1592993542_0f40792985_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast_1592993542_0f40792985_track_files);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast_1592993542_0f40792985_track_titles);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast_1592993542_0f40792985_track_descriptions);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast_1592993542_0f40792985_track_types);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // The manager is told to save once expansion ends, which is why the EXPANDED branch of the
        // receiver does not save again.
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call only; later calls just swap in the current
        // playlist and, if bound, the cache service.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this,
                this,
                this, playlist, audioCacheService,
                R.layout.podcast_list_row_podcast_1592993542_0f40792985));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheManager(audioCacheService);
                }
            }
        }
        // Scrolls to the row index stored by saveScrollPosition, or to 0 when nothing is stored.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist =
                    playlist.hasSameId(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on another playlist,
                // so a paused episode of this podcast is never taken over; autoPlayTrack is used
                // up either way.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay nothing else is done, and autoPlayPending is already
                // false on this path.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist =
                    playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gives the shuffle mode written into playlists built in onCreate and expandPlaylist and
     * reapplied to each list that PlaylistManager delivers.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        if (settings != null) {
            // Uses this activity's private preferences, the same store saveScrollPosition writes
            // to.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, such as an empty list, and that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state name and current index are stored with the scroll
                    // position, when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist has this screen's id; the audio
     * receiver and the prev and next buttons use it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.hasSameId(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API 23 the system-settings write permission comes with installation, so the answer
        // is true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void refreshCacheTask() {
        // Each call starts a new background pass with AsyncTask's default executor.
        refreshTask = new RefreshCacheTask();
        if (refreshTask != null) {
            refreshTask.execute(new Void[0]);
        }
    }

    private boolean hasCellular() {
        boolean result = true;
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Defaults to true when there is no TelephonyManager; PHONE_TYPE_NONE means no voice
            // radio, and setItemAsRingtone then refuses the ringtone type.
            result =
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the menu exists the request is only remembered in progressWhenReady, and
     * onCreateOptionsMenu calls this again once refreshMenuItem is set.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Kept in the saved bundle as well, so a spinner requested just before rotation is
            // shown again.
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent(
            "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.action.SAVE",
            null, this, Podcast_1592993542_0f40792985_PlaylistManager.class);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // The list is published through PlaylistManager's static holder before the service starts,
        // and the service writes it to PLAYLIST_FILENAME; the PLAYLIST_SAVED answer needs no
        // handling here.
        Podcast_1592993542_0f40792985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1592993542_0f40792985_Episode.class);
        // CLEAR_TOP reuses an episode screen already on the back stack; the detail activity reads
        // this playlist from PlaylistManager, and the launch waits for AdManager's interstitial.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1592993542_0f40792985_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void onTrackMenuCreate(ContextMenu menu, int index) {
        // Builds the row's menu from the cache and playback state, so the items change as
        // downloads and playback progress.
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without a bound cache service only Share and Info can be added.
        if (audioCacheService != null) {
            // The first branch covers remote downloadable episodes that are not cached yet;
            // everything else, including local files, cached files and items that cannot be
            // downloaded, falls to the else branch.
            if (item != null
                && item.isDownloadable()
                && ! item.isLocal()
                && ! audioCacheService.isCached(item.url)) {

                if (downloadOptionsEnabled) {
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(item.url);
                        // Download is offered only when the entry is in none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING; a fresh NONE entry gives both
                        // download items when download options are on.
                        canDownload = cacheState != CacheItem.CacheState.QUEUED
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING;
                    }
                    if (canDownload) {
                        // "Download and play" is left out while the episode is streaming, but a
                        // plain download is still offered.
                        if (audioCacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING) {
                            menu.add(Menu.NONE + CONTEXT_DOWNLOAD_AND_PLAY, index, Menu.NONE,
                                R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(Menu.NONE + CONTEXT_DOWNLOAD, index, Menu.NONE,
                            R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only for an active download.
                if (audioCacheService != null
                    && audioCacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(Menu.NONE + CONTEXT_CANCEL_DOWNLOAD, index, Menu.NONE,
                        R.string.audio_context_menu_cancel_download);
                }

                // Stream is hidden while streaming, downloading, downloaded or playing; for a
                // fresh NONE entry it appears after the download items.
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheState = audioCacheService.getStatus(item.url);
                    canStream = cacheState != CacheItem.CacheState.STREAMING
                        && cacheState != CacheItem.CacheState.DOWNLOADING
                        && cacheState != CacheItem.CacheState.DOWNLOADED
                        && cacheState != CacheItem.CacheState.PLAYING;
                }
                if (canStream) {
                    menu.add(Menu.NONE + CONTEXT_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream);
                }

                // A row is the current track only when the service holds this playlist and this
                // index is its current one.
                boolean isCurrentTrack = audioService != null
                    && playlist.hasSameId(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index);

                // Pause needs live playback; Stop needs playing or paused; Rewind also needs a
                // position past 0.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(Menu.NONE + CONTEXT_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(Menu.NONE + CONTEXT_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(Menu.NONE + CONTEXT_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.url) > 0) {
                    // For a track that is not current, Rewind appears when a saved resume position
                    // past 0 exists.
                    menu.add(Menu.NONE + CONTEXT_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else {
                // The playback state here comes from the playlist, which the service connection or
                // attachLoadedPlaylist keeps in step with the service.
                boolean isCurrentTrack = audioService != null
                    && playlist.hasSameId(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index);

                AudioService.PlaybackState playbackState = playlist.playbackState;

                // Play is offered for every row except the current track while it plays; Pause
                // also covers Preparing, and Stop everything but Stopped.
                if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(Menu.NONE + CONTEXT_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (playbackState == AudioService.PlaybackState.Playing
                        || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(Menu.NONE + CONTEXT_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(Menu.NONE + CONTEXT_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(Menu.NONE + CONTEXT_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.url) > 0) {
                    menu.add(Menu.NONE + CONTEXT_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }

                // Delete appears only when the cache service reports the file as cached.
                if (item != null && audioCacheService.isCached(item.url)) {
                    menu.add(Menu.NONE + CONTEXT_DELETE_DOWNLOAD, index, Menu.NONE,
                        R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(Menu.NONE + CONTEXT_SHARE, index, Menu.NONE,
                R.string.audio_context_menu_share);
        }
        // Info is always added, even when the cache service is not bound.
        menu.add(Menu.NONE + CONTEXT_GET_INFO, index, Menu.NONE, R.string.track_info_dialog_title);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1592993542_0f40792985_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The decision comes from the shared static reachability object, not from this instance's
     * state.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Resumes through setAsSoundWithPermission, which still checks the storage
                    // permission; if settings access was refused the pending pair is dropped.
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        setAsSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        // Every result, including this one, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        switch (viewId) {
            // Hands the playlist to the service and starts its current index, or index 0 when
            // there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service is playing this playlist it skips; otherwise only the local
                // current index moves and the rows are redrawn, and nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.SkipDirection.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
                break;
            // Each tap moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
            case R.id.indicator_repeat:
                // A missing playlist is treated as OFF, so the next tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every item added by onTrackMenuCreate carries the track index as its item id. An id
        // of -1 means the item belongs to some other menu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Only the item is stored and the progress dialog opened; onPrepareDialog starts the
        // matching loader.
        if (groupId == CONTEXT_GET_INFO) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        } else {
            switch (groupId) {
                case CONTEXT_SET_AS_RINGTONE:
                    if (ringtoneAllowed) {
                        // Setting a sound needs two grants in turn: system-settings write access,
                        // through the settings screen, and then external storage write access.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_SET_AS_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_SET_AS_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(PERMISSION_REQUEST_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(PERMISSION_REQUEST_SET_ALARM, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_SHARE:
                    if (shareEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                // Uses describeItem; if that text is empty the app name is used in
                                // the listening_to message instead.
                                String text = describeItem(trackItem);
                                if (text.length() == 0) {
                                    String appName = AppUtils.getAppName(this, themeColor);
                                    text = getString(R.string.listening_to, appName);
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case CONTEXT_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        // Live streams cannot be downloaded, so they are filtered out here even
                        // though the menu offered the item.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            // The play PendingIntent is prepared now and given to the cache
                            // service, which can fire it once the download is finished.
                            int requestCode = RequestCodes.next();
                            PendingIntent playPendingIntent =
                                createPlayPendingIntent(this, playlist, trackIndex,
                                    trackItem.title, requestCode);
                            if (playPendingIntent == null) {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            } else {
                                // Calls the bound service directly; when unbound, the same request
                                // goes as a DOWNLOAD intent with AUTOPLAY extras, which also
                                // starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithAutoplay(trackItem.url, false, true,
                                        playPendingIntent);
                                } else {
                                    Intent intent =
                                        new Intent("net.rendavo.cheikhabdelhamidkichk.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI",
                                        trackItem.url);
                                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.AUTOPLAY",
                                        true);
                                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            // With no bound service the download is sent as an intent so the cache
                            // service starts itself; AUTOPLAY false means nothing plays
                            // afterwards.
                            if (audioCacheService == null) {
                                Intent intent =
                                    new Intent("net.rendavo.cheikhabdelhamidkichk.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI",
                                    trackItem.url);
                                intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(trackItem.url, false);
                            }
                        }
                    }
                    break;
                case CONTEXT_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;
                // Streaming and playing share one path: playTrackAt lets the service decide
                // whether to use a cached file or stream.
                case CONTEXT_STREAM:
                case CONTEXT_PLAY:
                    playTrackAt(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_PAUSE:
                    // Checked again because the menu may be stale by the time the user taps; if
                    // the track is no longer current, nothing is sent.
                    if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_STOP:
                    if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        // For the current track the live player seeks to 0 and the saved progress
                        // is reset; for any other track only the saved progress is reset, which
                        // playTrackAt later reads as its SEEK_TO.
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            needsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes through the bound service when it exists, or else through a DELETE
                // intent that starts the cache service.
                case CONTEXT_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (audioCacheService == null) {
                                Intent intent =
                                    new Intent("net.rendavo.cheikhabdelhamidkichk.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI",
                                    trackItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(trackItem.url);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers every receiver through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1592993542_0f40792985_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list, so the RecyclerView can skip re-measuring itself on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean cancelAutoplay = false;
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }
        // Restores the dialog and spinner state saved in onSaveInstanceState; after a fresh launch
        // none of these fields are set here.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            // Despite its name, this flag only makes the playlist load below use a zero max age;
            // it is set when the track-info dialog or its fetch was active.
            cancelAutoplay = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            pendingTrackItem =
                savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                cancelAutoplay = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Reapplied through setStatusText so the title view shows the message again.
            statusText = savedInstanceState
                .getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState
                .getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index to start automatically once the playlist and service are ready, or -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built at once from the resource arrays; when the manager is busy, its
        // broadcast will deliver the list.
        if (!Podcast_1592993542_0f40792985_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast_1592993542_0f40792985_track_types,
                R.array.Podcast_1592993542_0f40792985_track_files);
            if (playlistExpandable) {
                // Makes onCreateOptionsMenu keep the refresh action for expandable playlists.
                needRefreshAction = true;
                // Use a zero max age while track info is shown or being fetched
                long maxAge = PLAYLIST_MAX_AGE_MILLISECS;
                // A max age of 0, chosen while track info was showing or being fetched, replaces
                // the 24-hour limit of 86,400,000 ms.
                if (showingTrackInfo || cancelAutoplay) {
                    maxAge = 0L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_ID;
                Playlist.Builder trackBuilder = builder.fromResources(this,
                    R.array.Podcast_1592993542_0f40792985_track_files,
                    R.array.Podcast_1592993542_0f40792985_track_titles,
                    R.array.Podcast_1592993542_0f40792985_track_descriptions,
                    R.array.Podcast_1592993542_0f40792985_track_types);
                trackBuilder.sourceType = Playlist.SourceType.MANUAL;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClass = DETAIL_ACTIVITY_NAME;
                // A fixed playlist is ready at once, so the list is shown without waiting for any
                // broadcast.
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // After rotation the restored bundle already holds these flags; a fresh launch while
            // the manager is busy computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1592993542_0f40792985_track_types,
                    R.array.Podcast_1592993542_0f40792985_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner when an expansion from an earlier instance is still running.
            if (Podcast_1592993542_0f40792985_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and cached by Activity, and onPrepareDialog fills them
        // before each showing.
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // Both the OK button and cancel clear the flag, so onSaveInstanceState
                            // stops recording the scroll offset.
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels the running loader and removes the dialog, so the next request
                        // builds a new one and starts a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
            );
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is pinned to the action bar with its icon only when shareMenuVisible; otherwise
        // the item is removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept, and captured for the spinner, only while needRefreshAction is
        // true; a spinner requested earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument overload with the inflater and the built menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // Clearing the reference ends progressRunnable and makes later callbacks see no service;
        // unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Opens the episode screen for the service's current track only when the service holds
            // this playlist with a valid index, the same test that sets the item's visibility in
            // onPrepareOptionsMenu.
            case R.id.goto_current_track:
                boolean isCurrentPlaylist = false;
                int currentTrack = -1;
                if (playlist != null && audioService != null) {
                    isCurrentPlaylist =
                        playlist.hasSameId(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }
                if (!isCurrentPlaylist || currentTrack == -1) {
                    Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                } else {
                    intent = new Intent(this, Podcast_1592993542_0f40792985_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast_1592993542_0f40792985_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                break;
            case R.id.share: {
                String shareText = "";
                // The service's now-playing text is preferred unless it equals the no_track
                // string, and the current item's url is appended after a space.
                if (audioService != null && audioService.isStarted()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                        && ! nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + trackItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With the service not started, the share text describes the playlist's
                    // current item.
                    AudioItem track = playlist.getCurrentItem();
                    shareText = describeItem(track);
                }
                // Falls back to the app name so the share never sends empty text.
                if (shareText.length() == 0) {
                    String appName = AppUtils.getAppName(this, themeColor);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                break;
            }
            // Saves the scroll position so the reloaded list opens at the same row, then asks for
            // a fresh expansion.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            // Repeat selections from the menu are silent; without a playlist they are passed on to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Shuffle menu items are not handled here, so they reach the superclass.
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while showingTrackInfo is true; each of the five sections
            // shows its heading, divider and text, or hides all three when the text is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // A missing or empty title shows the track_has_no_title string rather than a
                    // blank.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling earlier would clamp to the old, shorter content.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                        // Description is the last section, so returning here skips nothing.
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch listener stats unless the url equals lastBadHtml, in which
                // case the info dialog opens at once with empty stats.
                if (item.trackType.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.url)) {
                        pendingTrackItem = item;
                        Podcast_1592993542_0f40792985_StreamStatsListener callback =
                            new Podcast_1592993542_0f40792985_StreamStatsListener(this, item);
                        LiveStreamInfoLoader loader = new LiveStreamInfoLoader(callback);
                        pendingTask = loader;
                        loader.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    Podcast_1592993542_0f40792985_MetadataCallback callback =
                        new Podcast_1592993542_0f40792985_MetadataCallback(this, item);

                    // Asset tracks are read through an AssetFileDescriptor; any other url goes to
                    // the remote loader.
                    if (item.isAsset()) {
                        AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback);
                        pendingTask = loader;
                        try {
                            String uri = item.url;
                            String folder = playlist.folder;
                            // A non-empty folder is prefixed with a slash, so folder "audio" and
                            // url "ep1.mp3" open "audio/ep1.mp3" in the assets.
                            if (folder != null && ! "".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and plain
                            // track info is posted instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Podcast_1592993542_0f40792985_PlainTrackInfo(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(callback);
                        pendingTask = loader;
                        loader.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item, an error runnable is posted rather than leaving the
                // progress dialog up.
                if (handler != null) {
                    handler.post(new Podcast_1592993542_0f40792985_TrackInfoError(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isCurrentPlaylist = false;
            int currentTrack = -1;
            if (playlist != null && audioService != null) {
                isCurrentPlaylist =
                    playlist.hasSameId(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
            }
            // Visible only when the service holds this playlist and it has a current index.
            item.setVisible(isCurrentPlaylist && currentTrack != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // Acts on the index stored before the request; a denial or an empty result array
                // does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the outcome.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react; EXPANDED re-expands, SAVED reloads with the 24-hour
        // limit, and every other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status =
                Podcast_1592993542_0f40792985_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when non-null, so a missing key reads back as null in onCreate.
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE,
            playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the play mode from preferences each time the activity becomes visible.
        playbackMode = PodcastPreferences.getPlayMode(this);
        // The audio service is only bound, and BIND_AUTO_CREATE creates it if needed; the START
        // intent carries the same player type as the play intents.
        if (! audioBound && ! audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while this activity is bound.
        if (! cacheServiceBound && ! cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When already bound, the cache file switch and merge are repeated here because
            // cacheConnection will not fire again.
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.switchToFile(CACHE_FILENAME);
                audioCacheService.requestMergeAndDelete(PODCAST_CACHE_FILENAME);
            }
        }
        // Each receiver is created only when null, matching onStop's nulling, so a receiver is
        // never registered twice.
        if (audioCacheServiceReceiver == null) {
            IntentFilter f = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DOWNLOADED");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ALREADY_IN_CACHE");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DELETED");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.LOADED");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.CANCELLED");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter, so a broadcast must carry that category
            // to match it.
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioCacheServiceReceiver, f);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.broadcast.STATE_CHANGED");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.broadcast.POSITION_CHANGED");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.broadcast.TRACK_CHANGED");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, f);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter f = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.RINGTONE_SET");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, f);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter f = new IntentFilter(
                "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, f);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && ! Podcast_1592993542_0f40792985_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before the service fields are nulled below; the running pass keeps its own
        // copies of the service references and stops at its next cancel check.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // Unbinds even if only requested: a bindService call that has not connected yet still has
        // to be undone.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter drops its cache reference before the service is unbound and the field
        // cleared.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }
        // Asks the cache service to save its state before unbinding; the current field value,
        // which may be null, is passed.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Unregistered and nulled so the next onStart registers fresh receivers.
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookup finds the current layout, and the spinner is
        // collapsed.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A vibrant color of -1 is treated as missing and leaves toolbarColor unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playNow is computed before the playlist is replaced, so it asks whether the service
            // was empty or on this podcast's old list.
            if ("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                boolean playNow = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().hasSameId(playlist));
                // The loaded list gets repeat OFF and this screen's shuffle mode, is attached to
                // the service, shown and saved.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist =
                    Podcast_1592993542_0f40792985_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachLoadedPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // When the service was free or already on this podcast, it is given the new
                    // list again after attachLoadedPlaylist.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoPlayEnabled();
                    hasPlayerControls();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // A load that yields no playlist falls back to a fresh expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Handled like a load, but without saving, since the expansion saves itself, and
                // the refresh spinner is hidden even when no playlist arrives.
                boolean playNow = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast_1592993542_0f40792985_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachLoadedPlaylist(playlist);
                    refreshList();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            } else if ("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            } else if ("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993542_0f40792985.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                // The status travels as an enum name; only ERROR_EXPANDING has an effect, hiding
                // the spinner.
                String statusName =
                    intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            // Any status change redraws every row, since the broadcast handling does not pick out
            // one row.
            if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted url belongs to this playlist.
                String uri = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1592993542_0f40792985.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.LOADED".equals(action)) {
                // A LOADED broadcast naming either cache file reruns the reconciliation and
                // redraws the rows; loads of other files are ignored.
                String filename = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(CACHE_FILENAME)
                        ||
                        filename.equals(PODCAST_CACHE_FILENAME)) {
                        refreshCacheTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ERROR".equals(action)) {
                // Only a non-empty error message is toasted.
                String message = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1592993542_0f40792985.this, message,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, so another
            // podcast's playback never changes this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.rendavo.cheikhabdelhamidkichk.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.STATE");
                intent.getIntExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time label to the broadcast position when the bar exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.rendavo.cheikhabdelhamidkichk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    hasPlayerControls();
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
            } else if ("net.rendavo.cheikhabdelhamidkichk.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.rendavo.cheikhabdelhamidkichk.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Brings the cache entries in line with files on disk, the network preferences and the
     * service's current track, off the main thread, and reports whether any entry changed.
     */
    final class RefreshCacheTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            boolean setChanged = false;
            // Read once: onStop and onDestroy clear the fields on the main thread while this runs.
            AudioCacheService audioCacheService = Podcast_1592993542_0f40792985.this.audioCacheService;
            AudioService audioService = Podcast_1592993542_0f40792985.this.audioService;
            // Without a playlist or a bound cache service there is nothing to reconcile and no
            // redraw.
            if (playlist == null || audioCacheService == null) {
                return Boolean.valueOf(setChanged);
            }
            // Both preferences are read once per pass: one allows downloads at all, the other
            // allows queued items to start on their own.
            boolean networkPrefsAllowDownload = NetworkPrefs.isDownloadAllowed();

            boolean networkPrefsAllowQueue = NetworkPrefs.autoDownloadEnabled();

            if (audioService != null) {
                boolean currentPlaylist =
                    playlist.hasSameId(audioService.getPlaylist());
                // When this playlist is not the service's playlist, the comparison item is
                // AudioItem.empty(), so isCurrentItem is true only for a track that isSameTrack
                // treats as empty.
                AudioItem currentItem =
                    currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                // The loop tests isCancelled on every step, so onStop's cancel ends the pass at
                // the next track.
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                    AudioItem track = playlist.getItem(i);
                    if (track != null) {
                        String uri = track.url;
                        // Marks the one track that the service's state should be written to below.
                        boolean isCurrentItem = track.isSameTrack(currentItem);

                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A pinned entry stays pinned only while downloads are allowed and its
                            // file exists; otherwise it is unpinned.
                            if (cacheItem.pinned) {
                                if (!(networkPrefsAllowDownload && fileExists(uri))) {
                                    audioCacheService.setCached(uri, false);
                                    setChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unpinned DOWNLOADED entry is pinned when downloads are
                                // allowed and the file exists, or reset to NONE when the file is
                                // gone.
                                if (networkPrefsAllowDownload && fileExists(uri)) {
                                    audioCacheService.setCached(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                setChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, a QUEUED downloadable non-live track starts
                            // downloading; otherwise a PLAYING or STREAMING mark on a track that
                            // is not current becomes STOPPED.
                            if (networkPrefsAllowQueue
                                && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                    audioCacheService.download(track.url, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING)
                                && (! currentPlaylist || ! isCurrentItem)) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                setChanged = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING from the live service while
                        // it plays, or PAUSED while paused; a stopped service leaves its status
                        // unchanged.
                        if (currentPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                setChanged = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                setChanged = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service, only the pin and DOWNLOADED checks run and playback marks
                // are left unchanged.
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                    AudioItem track = playlist.getItem(i);
                    if (track != null) {
                        String uri = track.url;
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // The continue statements skip entries that need no change, so
                            // setChanged is set only for entries that were changed.
                            if (cacheItem.pinned) {
                                if (networkPrefsAllowDownload && fileExists(uri)) {
                                    continue;
                                }
                                audioCacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (networkPrefsAllowDownload && fileExists(uri)) {
                                    audioCacheService.setCached(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            setChanged = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(setChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; rows are redrawn only when the pass changed something, was
            // not cancelled, and the list view exists.
            Boolean setChanged = (Boolean) result;
            if (!isCancelled() && setChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
