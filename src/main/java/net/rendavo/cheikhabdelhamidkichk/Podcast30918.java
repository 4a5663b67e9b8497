/*
 * Shows one podcast's track list as an activity and drives playback, caching, sharing, ringtone
 * setting and track-info dialogs for it through two bound services: AudioService plays tracks, and
 * AudioCacheService tracks downloads and saved positions. The playlist is either built in onCreate
 * from four array resources or, when those resources need expanding, loaded or expanded by
 * Podcast30918_PlaylistManager. The manager reports back with a local broadcast, and the activity
 * then reads the result from the manager's static current playlist. onStart binds both services
 * and registers four LocalBroadcastManager receivers, and onStop saves, cancels background work,
 * unbinds and unregisters in a fixed order, so every start is paired with a stop. The playlist
 * field is shared by the service connection, the receivers, the menus and a CacheRefreshTask that
 * reconciles cache states on a background thread.
 */
package net.rendavo.cheikhabdelhamidkichk;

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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * row-menu listener, which is why refreshList passes this three times when it constructs
 * TrackListAdapter.
 */
public class Podcast30918 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Read only in onTrackMenuCreate, where it must be true before the download and
     * download-and-play entries are added to a row menu.
     */
    private static boolean downloadEnabled;
    /**
     * Static, so every instance of this activity asks the same helper object in isParentReachable.
     */
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();

    /**
     * The playlist the list shows. It is null until onCreate builds it from resources or a
     * PlaylistManagerReceiver broadcast supplies the manager's playlist. onServiceConnected swaps
     * in the service's own object when both carry the same id, so from then on the list and the
     * service share one object and one current index.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected leaves it set and only drops audioServiceBound. Nearly every method
     * null-checks it because binding completes asynchronously, some time after onStart returns.
     */
    private AudioService audioService;
    /**
     * audioServiceBinding is set just before bindService and audioServiceBound once the connection
     * arrives. onStart skips binding while either is set, and onStop unbinds when either is set,
     * so a bind that is still in progress is undone as well.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioCacheService cacheService;
    /**
     * The same bound and binding pair for the cache service, checked the same way in onStart and
     * onStop; the cacheService reference itself is also nulled on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private CacheManager cacheSource;
    /**
     * Fetched in onCreate. All four receivers are registered with it in onStart, so they only get
     * broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It selects
     * between the manager path and the local build in onCreate, and also decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it. It survives recreation
     * under the key PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * The most recently started cache refresh; onStop cancels it and drops the reference. Each
     * service connection and each LOADED cache broadcast assigns a new one.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * The track whose info is being fetched for the progress dialog. onSaveInstanceState parcels
     * it as GettingTrackInfo, so after recreation onCreate restores it and onPrepareDialog for the
     * restored progress dialog can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * When set, track 0 is played as soon as both the service and the playlist are available;
     * onServiceConnected and refreshList clear it once they have acted on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * True while the track-info dialog is on screen. showTrackInfo sets it, the dialog's OK and
     * cancel handlers clear it, and it is saved as ShowingTrackInfo; onPrepareDialog fills the
     * dialog only while it is true.
     */
    boolean showingTrackInfo;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Row index taken from the AutoPlayTrack intent extra, -1 when none. It is consumed once, by
     * whichever of onServiceConnected or refreshList first finds both the playlist and the
     * service, and reset to -1 there so later refreshes do not start the track again.
     */
    private int autoPlayTrack = -1;
    /**
     * The running track-info loader. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoLoader pendingTask;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it sees the flag. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item from the inflated menu, or null before the menu is built or once the item
     * has been removed; the refresh animation helpers check it before touching it.
     */
    private MenuItem refreshMenuItem;
    /**
     * These views are looked up lazily with findViewById on first use. onStop nulls the seek bar
     * and title view, and playTrack nulls the title view, so the next use looks them up afresh.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, saved as StatusText so onCreate can put it back into the
     * title view after recreation.
     */
    private String statusText;
    /**
     * Background colour reported by onToolbarSwatchReady.
     */
    private int toolbarColor;
    private Toast toast = null;
    /**
     * -1 means not yet computed; onCreate fills it from AppUtils.getThemeColor, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeColor = -1;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog and reused;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * URL of the last live stream whose info lookup failed, written by the loader's onError
     * callback. hasChangedHtml compares against it so that stream is not queried again. volatile
     * makes a write on one thread visible to reads on another. Saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the dialog text. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it, and showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog, kept in fields so onSaveInstanceState can carry them
     * across recreation; showTrackInfo sets artist, album and year to empty strings on every call.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Ringtone stage awaiting a permission: 1 ringtone, 2 notification sound, 3 alarm, -1 none.
     * The stage doubles as the request code passed to requestPermissions, so
     * onRequestPermissionsResult switches on the same numbers. pendingPermissionPosition holds the
     * row the request is for.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Must be true for context-menu groups 3, 1 and 2 respectively to start the alarm, ringtone or
     * notification flow; onContextItemSelected returns true for those groups either way.
     */
    private boolean pendingFileAlarm = false;
    private boolean pendingFileRingtone = false;
    private boolean pendingFileNotification = false;
    /**
     * shareVisible keeps the share item in the toolbar; shareEnabled adds the share entry to each
     * row menu and lets its selection through in onContextItemSelected.
     */
    private boolean shareVisible = false;
    private boolean shareEnabled = false;
    /**
     * Flipped by the blinker on each run, so the time view alternates between shown and hidden.
     */
    private boolean timeVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which Android does on the main thread; loader callbacks and dialog
     * preparation use it to defer UI work.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Wraps createPlayIntent in a service PendingIntent. PendingIntents whose intents differ only
     * in extras count as the same, and with flags 0 an existing match is returned with its
     * original extras, so a different requestCode is what keeps PendingIntents for different
     * tracks apart. Case 11 of onContextItemSelected takes its code from RequestCodes.next() and
     * hands the result to the cache service.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                  int trackIndex, String androidAutoTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, androidAutoTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService: the track index, player type 2 as used throughout
     * this activity, the playlist id when a playlist is given, the manager's action prefix, a
     * title only when it is non-empty, and a nested PendingIntent for the manager's load of the
     * playlist file. Nothing is sent here; the intent only describes the request.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                            int trackIndex, String androidAutoTitle) {
        Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30918_PlaylistManager.getActionPrefix());
        if (androidAutoTitle != null && !androidAutoTitle.isEmpty())
            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.TITLE", androidAutoTitle);
        // The nested load intent names the same playlist file that loadPlaylist and savePlaylist
        // use.
        Intent loadIntent = Podcast30918_PlaylistManager.createLoadIntent(context, "Podcast30918_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    // Service connection for audio service
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once bindService succeeds. The service's playlist decides what
        // follows. With none or an empty one, this activity's playlist is handed over and
        // activated. With the same id, the activity adopts the service's object and points the
        // adapter at it, keeping the service's current index and state. With a different id, the
        // service keeps its own list untouched. A cache refresh and any pending autoplay follow,
        // but only when a playlist is already loaded.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A playlist of size 0 is treated the same as having none, so the service takes
                // this one.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    // Adopting the service's instance means index changes made by either side are
                    // seen by both without copying.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) cacheRefreshTask.execute(new Void[0]);
                // autoPlayTrack takes precedence over autoPlayPending, and both are cleared so the
                // start happens once. Unlike refreshList, this path plays without first checking
                // whether the service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Lets onPrepareOptionsMenu re-evaluate the go-to-current-track item now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, so the rest of the
            // class null-checks the reference rather than this flag.
            audioServiceBound = false;
        }
    };

    // Service connection for cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service from the binder, points it at the shared audio_cache.dat and then
            // asks it to merge and delete this screen's own Podcast30918_cache.dat; onStart
            // repeats the same two calls, in the same order, when the service is already bound.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Podcast30918_cache.dat");

            // The audio service is reactivated only when it already holds a playlist with this
            // playlist's id.
            if (audioService != null && playlist != null) {
                if (playlist.hasSameId(audioService.getPlaylist()))
                    audioService.setActive(true);
            }
            // Gives the rows a cache source for their download and progress display, then starts a
            // refresh so the entries' states are checked against the files and the player.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheManager(cacheService);
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) cacheRefreshTask.execute(new Void[0]);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter loses its cache source together with the field, so rows stop querying
            // the disconnected service.
            cacheServiceBound = false;
            cacheService = null;
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheManager(null);
        }
    };

    // Toggles the visibility of the current time view
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Progress updater runnable
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && progressBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title, then a parenthesised list of whichever of artist,
     * album and formatted date are present, then a space and the URL. Without a title it is just
     * the URL, and for a null track the inner text is empty. The result is wrapped in the
     * listening_to string. Example: title Ep, artist A, no album and date string D give Ep (A, D
     * formatted), a space and the URL.
     */
    private String buildTrackDescription(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String text = track.title;
                String artist = track.artist;
                String album = track.album;
                String year = track.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or date is
                // present; a title alone stays bare before the URL.
                if (hasArtist || hasAlbum || hasYear) {
                    // builder already holds the title and the opening parenthesis; each branch
                    // appends its first part to it and any later part after a comma and space.
                    StringBuilder builder = new StringBuilder().append(text).append(" (");
                    if (hasArtist) {
                        text = builder.append(artist).toString();
                        if (hasAlbum) {
                            text = new StringBuilder().append(text).append(", ").append(album).toString();
                        }
                        if (hasYear) {
                            // DateParser turns the stored date string into a Date, and DateUtils
                            // formats it as an abbreviated date without a time.
                            long date = DateParser.parse(year).getTime();
                            text = new StringBuilder().append(text).append(", ").append(
                                    DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                        }
                    } else if (hasAlbum) {
                        text = builder.append(album).toString();
                        if (hasYear) {
                            long date;
                            date = DateParser.parse(year).getTime();
                            text = new StringBuilder().append(text).append(", ").append(
                                    DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                        }
                    } else if (hasYear) {
                        long date = DateParser.parse(year).getTime();
                        text = builder.append(
                                DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                    } else {
                        text = builder.toString();
                    }
                    text = new StringBuilder().append(text).append(")").toString();
                }
                // text starts from the non-empty title on this path, so the space before the URL
                // is always added.
                description = new StringBuilder().append(text.length() > 0 ? new StringBuilder().append(text).append(" ").toString() : text).append(
                        track.url).toString();
            } else {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    description = track.url;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * Runs the ringtone flow for a row once storage permission is available. Stage and position
     * are recorded first so the asynchronous answers can find them. With WRITE_EXTERNAL_STORAGE
     * already granted it acts at once. Otherwise it asks, showing the rationale dialog first when
     * the system says one is due, and onRequestPermissionsResult finishes the job with the stored
     * row.
     */
    private void requestSetRingtonePermission(int stage, int position) {
        pendingPermissionRequest = stage;
        pendingPermissionPosition = position;
        // Any answer but PERMISSION_GRANTED from checkSelfPermission means the permission
        // has to be requested, either right away or after a rationale dialog.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive
                        // answer keeps the pending stage, because it is reused as the request code
                        // and read back in onRequestPermissionsResult.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast30918.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, stage);
            return;
        }
        // Stages map to ringtone types 1 to 1, 2 to 2 and 3 to 4, the three values
        // getRingtoneTypeName accepts; onRequestPermissionsResult uses the same mapping.
        switch (stage) {
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
        }
        // Nothing comes back for a stage handled directly, so the pending values are cleared here.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds as MAX_AGE_MILLISECS; onCreate passes 86,400,000 (24 hours) or 0, and onRestart
     * 24 hours. The answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.action.LOAD",
                null, this, Podcast30918_PlaylistManager.class);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILENAME",
                "Podcast30918_playlist.json");
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Opens the episode screen for a row, ignoring negative positions. The playlist travels
     * through the manager's static setCurrentPlaylist slot and only the index goes in TRACK_INDEX.
     * The launch is wrapped in an IntentLauncher and handed to AdManager.showInterstitial.
     * CLEAR_TOP reuses an episode screen already in the task and closes anything above it.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) return;
        Intent intent = new Intent(this, Podcast30918_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30918_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers the back key and outside taps, so every way out of the dialog reaches one of
     * the two.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ends a track-info lookup. It clears pendingTask and pendingTrackItem so the progress dialog
     * is not restarted after recreation, then posts the rest to mainHandler, so the dialog calls
     * run on the UI thread whichever thread the loader calls back on. The posted code removes the
     * progress dialog, fills the trackInfo fields and shows dialog 2, whose content
     * onPrepareDialog takes from those fields.
     */
    private void showTrackInfo(AudioItem target, final ListenerStats stats) {
        final AudioItem audioItem = target;
        pendingTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String desc;
                    String disclaimer = "";
                    // With real stats the title gains the stream's current song after a blank
                    // line, and a multi-line block lists online or offline status, current and
                    // unique listeners, peak, maximum and bitrate. Example: title T and song S
                    // give T, two line separators, then S; an empty song title leaves just T.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String descr;
                        String songTitle = stats.getSongTitle();
                        if (songTitle.length() > 0) {
                            descr = audioItem.title;
                            descr += lineSeparator;
                            descr += lineSeparator;
                            descr += stats.getSongTitle();
                        } else
                            descr = audioItem.title;
                        desc = descr;
                        int stringResId;
                        // A streamStatus of 0 reads as offline, and any other value as online.
                        if (stats.streamStatus != 0)
                            stringResId = R.string.metadata_status_online;
                        else
                            stringResId = R.string.metadata_status_offline;
                        disclaimer += getString(stringResId);
                        disclaimer += lineSeparator;
                        Object[] formatArgs = new Object[]{Integer.valueOf(stats.currentListeners),
                                Integer.valueOf(stats.uniqueListeners)};
                        disclaimer += getString(R.string.metadata_current_listeners, formatArgs);
                        disclaimer += lineSeparator;
                        String listenerLine = getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners));
                        disclaimer += listenerLine;
                        disclaimer += lineSeparator;
                        listenerLine = getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners));
                        disclaimer += listenerLine;
                        disclaimer += lineSeparator;
                        String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
                        disclaimer += bitrate;
                    } else {
                        desc = audioItem.title;
                    }
                    // Artist, album and year are emptied, so those sections stay hidden for every
                    // track shown through this path.
                    trackInfoTitle = desc;
                    trackInfoShoutcast = disclaimer;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Each new track's text starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist when present, and stores its enum name
     * under REPEAT_MODE in a separate shared-preferences file, with commit writing synchronously.
     * A non-empty message appears in one reused Toast, so a new message replaces the old one
     * instead of queueing behind it; the options menu passes null and shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("net.rendavo.cheikhabdelhamidkichk.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml. Example: after a failed lookup on
     * URL U, a request for U returns false and onPrepareDialog shows the dialog with empty stats
     * without querying U again, while any other URL returns true.
     */
    private boolean hasChangedHtml(String url) {
        boolean changed = false;
        if (url != null && !url.equals(lastBadHtml)) {
            changed = true;
        }
        return changed;
    }

    /**
     * Asks, through a confirm dialog, for the system write-settings permission that setting a
     * ringtone needs. OK opens the system screen for this package with request code 50 and leaves
     * stage and position pending; onActivityResult for code 50 rechecks canWriteSettings and
     * continues into requestSetRingtonePermission. Cancel, back or an outside tap clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(int stage, int position) {
        pendingPermissionRequest = stage;
        pendingPermissionPosition = position;
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.rendavo.cheikhabdelhamidkichk"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
    }

    /**
     * Shows a title in the track title view and keeps it in statusText for recreation. The view is
     * looked up lazily because onStop and playTrack null the reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Prepares a freshly loaded playlist before handing it to the service, so playback carries on
     * at the same track. If the service's playlist does not match the current one and has a
     * different id from the new one, the method returns and the service keeps its own list.
     * Otherwise the index comes from the service's playlist when it still points at the item being
     * played, else from finding that item in the new list by object and then by URL.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's list has current index 3, but the item there is not
                    // the one the service plays, whose URL is U. The new list is searched instead,
                    // and with U at index 5 the new list's current index becomes 5; with nothing
                    // playing the index is -1 and isValidIndex decides whether it is applied.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentTrack.url);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service holds a playlist, including
                // when the lists already match.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist, when the lists match or when the ids
            // agree; the early return above is the only case in which the service keeps its old
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts a row playing. The playlist's current index is set first; then, only when the adapter
     * yields an item and the service is bound, the playlist is handed to the service and a play
     * intent sent. startService keeps the service running independently of the binding, and
     * bindService follows only when not yet bound.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Class cls = audioService.getClass();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, cls);
            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.TRACK_INDEX", position);

            // Resume from the saved position if one is known
            if (cacheService != null) {
                String originalUri = track.url;
                int cachedPosition = cacheService.getProgress(originalUri);
                // A saved position of 0 or more becomes SEEK_TO, so playback resumes where the
                // cache service last recorded it; a negative value adds no seek.
                if (cachedPosition >= 0)
                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.SEEK_TO", cachedPosition);
            }
            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the row is
     * valid and that it is not a live stream, each failure showing its own long toast. Ringtone
     * type 1 also needs isNotCellular to be true, while notification and alarm types pass
     * regardless. The work goes to SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName}), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{typeName}), Toast.LENGTH_LONG).show();
                } else if (isNotCellular() || type != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to string resources; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int typeStringId;
        switch (type) {
            case 1:
                typeStringId = R.string.ringtone;
                break;
            case 2:
                typeStringId = R.string.notification_sound;
                break;
            case 4:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(new StringBuilder()
                        .append("Invalid type: ").append(type).toString());
        }
        return getString(typeStringId);
    }

    /**
     * Lower-cases Podcast and appends _event, giving podcast_event.
     */
    private static String buildEventName() {
        return new StringBuilder().append("Podcast".toLowerCase()).append("_event").toString();
    }

    /**
     * Starts a full rebuild of the playlist from the four track array resources. A playlist with
     * the usual id, manual source, repeat off and the episode class is built without fromResources
     * and published through the manager's static slot, and the array ids go along as extras with
     * SAVE_AFTER_EXPANDING set. The answer is PLAYLIST_EXPANDED, or ERROR with status
     * ERROR_EXPANDING; either stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast30918_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // The same id string as the playlist built in onCreate, so both paths produce playlists
        // with one id.
        builder.id = "Podcast30918/podcast_playlist_0";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "net.rendavo.cheikhabdelhamidkichk.Podcast30918_Episode";
        Podcast30918_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30918_track_files);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30918_track_titles);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30918_track_descriptions);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30918_track_types);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILENAME",
                "Podcast30918_playlist.json");
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list. The first call creates the adapter; later calls update its
     * playlist and, only when non-null, its cache service, so a null service here never clears one
     * already set. It then restores the saved scroll position and consumes any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast30918));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) adapter.setCacheManager(cacheService);
            }
        }
        restoreScrollPosition();
        // Autoplay starts only when the service is stopped, or paused on another playlist.
        // Example: with autoPlayTrack 2 and the service paused on this same playlist, nothing
        // plays, yet the request is still cleared, so a later refresh will not start it either.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist current = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.hasSameId(current);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist current = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.hasSameId(current);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index that savePlayerState stored in this activity's own preferences, or
     * to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's preferences with a synchronous commit.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, stored as 0.
     * Nothing is written while layoutManager is null. Called from onPause and before a manual
     * refresh.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True whenever the service holds a playlist with this playlist's id, whether it is playing,
     * paused or stopped; the receivers and the prev and next buttons use it to choose between the
     * service and the local playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            if (playlist.hasSameId(audioService.getPlaylist())) {
                playing = true;
            }
        }
        return playing;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is true; from API
     * 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true when there is no TelephonyManager or when the phone type is not PHONE_TYPE_NONE (no radio). A
     * device without telephony therefore counts as "not cellular" only through the null check.
     */
    private boolean isNotCellular() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Compares with the MEDIA_MOUNTED state value, so read-only media counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists, leaving refreshing false.
     * Otherwise it sets refreshing so that onCreateOptionsMenu starts the animation once the item
     * is created.
     */
    private void startRefreshAnimation() {
        boolean needs = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            needs = true;
        }
        refreshing = needs;
    }

    /**
     * Collapses the action view when present; refreshing is cleared either way, so a deferred
     * start is dropped as well.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshing = false;
    }

    /**
     * Publishes the current playlist through the manager's static slot and asks the manager to
     * write it to the playlist file; the manager answers with PLAYLIST_SAVED, which needs no
     * action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.action.SAVE",
                null, this, Podcast30918_PlaylistManager.class);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILENAME",
                "Podcast30918_playlist.json");
        Podcast30918_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Loads the banner into contentAdLayout after the base class's own delayed ad handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Delegates to the shared helper with the material style key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30918_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A value of -1 means no colour was extracted, so the previous toolbarColor is kept.
        if (backgroundColor != -1)
            toolbarColor = backgroundColor;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by
     * requestWriteSettingsPermission. Its resultCode is not examined; canWriteSettings is checked
     * again instead. If access is now granted and a stage and row are pending, the flow moves on
     * to the storage-permission step; otherwise the pending values are cleared. Every result still
     * reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1)
                    requestSetRingtonePermission(pendingPermissionRequest, pendingPermissionPosition);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list and decides where the playlist comes from. Saved state restores the
     * track-info contents, the title and the refresh flags. When the playlist manager is idle, an
     * expandable playlist is requested from it and a non-expandable one is built here from the
     * four arrays and shown at once. When the manager is already loading or expanding, its answer
     * is awaited through the receivers registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30918_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = AppUtils.getThemeColor(this);

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // These keys mirror those written in onSaveInstanceState and must change together with
            // them.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track-info lookup was under way, which also counts
            // as showing info for the maxAge choice below.
            if (pendingTrackItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row to start automatically, or -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Podcast30918_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30918_track_types, R.array.Podcast30918_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The 24-hour limit applies only when no track-info dialog is being restored;
                // otherwise maxAge stays 0.
                boolean agelimit = !showingTrackInfo && !showingInfo;
                long maxAge = 0;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in int without overflow and
                // widened to long.
                if (agelimit)
                    maxAge = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast30918/podcast_playlist_0";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Podcast30918_track_files,
                        R.array.Podcast30918_track_titles, R.array.Podcast30918_track_descriptions,
                        R.array.Podcast30918_track_types);
                resourceBuilder.sourceType = Playlist.SourceType.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClass = "net.rendavo.cheikhabdelhamidkichk.Podcast30918_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the value
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30918_track_types,
                        R.array.Podcast30918_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, the refresh animation is shown until
            // PLAYLIST_EXPANDED or an expansion error arrives.
            if (Podcast30918_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    /**
     * Runs when the activity returns from the stopped state. Only expandable playlists are
     * refreshed: an EXPANDED status triggers a new expansion, SAVED a load with the 24-hour limit,
     * and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast30918_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Pairs with onStop. It reads the play-mode preference and binds the audio service with a
     * START intent; BIND_AUTO_CREATE creates the service if needed. The cache service is both
     * started and bound with BIND_IMPORTANT, or, when still bound, gets the cache-file switch and
     * merge again. Each receiver is registered only while its field is null, and onStop nulls
     * them, so each start registers exactly one of each.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Podcast30918_cache.dat");
        }
        // Cache-service broadcasts about downloads, status changes, deletions, cache-file loads,
        // cancellations and errors, handled by AudioCacheServiceReceiver.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.LOADED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        // Playback broadcasts, which AudioServiceReceiver ignores unless the service holds this
        // playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Replies from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Playlist manager results; this is how loadPlaylist, expandPlaylist and savePlaylist
        // report back.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves scroll and player state each time the screen leaves the foreground, so
     * restoreScrollPosition finds current values.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlayerState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart in an order that matters. The playlist is saved unless the manager is already
     * saving or expanding, the refresh task is cancelled, the audio service is unbound, and the
     * adapter loses its cache source before the cache state is saved and the cache service unbound
     * and nulled. The receivers are then unregistered and nulled so onStart registers them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Podcast30918_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheRefreshTask != null) {
            // cancel(true) also interrupts the worker thread, and the task's loops check
            // isCancelled before each item.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheManager(null);
        // Called while cacheService still holds the bound service, before the field is nulled just
        // below.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track-info lookup, then drops the item and service references.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's live scroll offset is saved only while the
     * track-info dialog is showing; otherwise TrackInfoScrollY is absent and onCreate falls back
     * to 0. GettingTrackInfo is written only while a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is kept across a configuration change; the system calls this after
     * onPause, so the reset in onPause does not undo it for the departing instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Finishes a storage-permission request whose request code is a stage. An empty grantResults,
     * which the system delivers when the request is interrupted, counts as a refusal. Stage 3
     * becomes ringtone type 4, as in requestSetRingtonePermission. The pending stage and row are
     * cleared after every result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionPosition, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionPosition, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionPosition, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Builds the context menu for a row. The group id encodes the action: 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share,
     * 6 track info. The item id is the row position. Without the cache service only the header,
     * share and track info are offered.
     */
    @Override
    public final void onTrackMenuCreate(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null)
                menu.setHeaderTitle(track.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null) {
                // Remote, downloadable tracks that are not cached get the download and stream
                // entries; every other track gets plain play controls and, when cached, delete.
                if (track != null && track.isDownloadable() && !track.isLocal() && !cacheService.isCached(track.url)) {
                    if (downloadEnabled) {
                        String trackUrl = track.url;
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getStatus(trackUrl);
                            // Download entries are offered only in states other than queued,
                            // downloading, downloaded or playing; download-and-play is also left
                            // out while the track is streaming.
                            if (state != CacheItem.CacheState.QUEUED &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING)
                                canDownload = true;
                        }
                        if (canDownload) {
                            if (cacheService.getStatus(track.url) != CacheItem.CacheState.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String trackUrl = track.url;
                    // Cancel is offered only while the track's download is running.
                    boolean isDownloading = cacheService != null &&
                            cacheService.getStatus(trackUrl) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    String trackUrl2 = track.url;
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(trackUrl2);
                        // Stream is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        if (state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING)
                            canStream = true;
                    }
                    if (canStream)
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    boolean isCurrentPlaylist = false;
                    if (audioService != null && playlist.hasSameId(audioService.getPlaylist()))
                        isCurrentPlaylist = true;
                    // Transport entries belong only to the row that is the current index of the
                    // playlist the service holds; other rows can at most be rewound, and only when
                    // the cache service has a saved position above 0.
                    boolean showControls = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (showControls && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if (showControls && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if (cacheService.getProgress(track.url) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentPlaylist = false;
                    if (audioService != null && playlist.hasSameId(audioService.getPlaylist()))
                        isCurrentPlaylist = true;
                    boolean showControls = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    // This branch reads the playlist's stored playbackState instead of asking the
                    // service. Example: for the current row in state Playing the menu gets pause
                    // and stop, plus rewind when the service position is above 0, but no play.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!showControls || state != AudioService.PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    if (showControls) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if (cacheService.getProgress(track.url) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for tracks the cache service reports as cached.
                    if (track != null && cacheService.isCached(track.url))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
            // Share, when enabled, and track info are added for any valid row, even without the
            // cache service.
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            menu.add(6, position, 0, R.string.track_info_dialog_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onTrackMenuCreate and the group id the
        // action; -1 marks an item that did not come from a row menu. Most cases return true
        // directly, while 11 after a successful start and 14 and 15 break out to the trailing
        // calls.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 go straight to the storage-permission step when write-settings
                // access is present, and otherwise ask for that access first; both paths carry the
                // stage number 1, 2 or 3.
                if (pendingFileRingtone)
                    if (canWriteSettings())
                        requestSetRingtonePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                return true;
            case 2:
                if (pendingFileNotification)
                    if (canWriteSettings())
                        requestSetRingtonePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                return true;
            case 3:
                if (pendingFileAlarm)
                    if (canWriteSettings())
                        requestSetRingtonePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                return true;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Share text comes from buildTrackDescription, with the app name as
                            // fallback when it is empty.
                            String shareText = buildTrackDescription(track);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, themeColor)});
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        // onPrepareDialog for dialog 3 reads this pending item and starts the
                        // lookup; showTrackInfo later swaps the progress dialog for the info
                        // dialog.
                        pendingTrackItem = selected;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams can be downloaded with
                    // autoplay.
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        PendingIntent startServiceIntent = null;
                        // A fresh request code keeps this PendingIntent from matching one made
                        // earlier for another track.
                        int requestId = RequestCodes.next();
                        startServiceIntent = createPlayPendingIntent(this, playlist, position, track.title, requestId);
                        if (startServiceIntent != null) {
                            // With the cache service bound the call is direct; otherwise a
                            // DOWNLOAD intent carrying AUTOPLAY and the PendingIntent starts the
                            // service, so the request still goes out while unbound.
                            if (cacheService != null) {
                                cacheService.downloadWithAutoplay(track.url, false, true, startServiceIntent);
                            } else {
                                Intent service = new Intent("net.rendavo.cheikhabdelhamidkichk.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                service.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI", track.url);
                                service.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.AUTOPLAY", true);
                                service.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.AUTOPLAY_INTENT", startServiceIntent);
                                startService(service);
                            }
                            break;
                        }
                        // Reached only when createPlayPendingIntent returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem target = playlist.getItem(position);
                    if (target != null && target.isDownloadable() && !target.trackType.isLiveStream()) {
                        // Same choice as above between a direct call and a DOWNLOAD intent, here
                        // without autoplay.
                        if (cacheService != null) {
                            cacheService.download(target.url, false);
                        } else {
                            Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI", target.url);
                            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem target = playlist.getItem(position);
                    if (target != null)
                        cacheService.cancelDownload(target.url);
                }
                return true;
            case 14:
            case 15:
                // Stream and play both go through playTrack; this activity does not choose between
                // streaming and cached playback.
                playTrack(position);
                break;
            case 16:
                // Pause and stop act only on the row that is the service's current track in this
                // playlist, and the service is reactivated with player type 2 before the action
                // intent is sent.
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                // On the current row the player seeks to 0 and the saved position is zeroed; on
                // any other row only the saved position is zeroed, which needs the cache service.
                // The list is then redrawn so the row's progress display updates.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem target = playlist.getItem(position);
                    if (target != null) {
                        // While unbound, deletion still happens by sending a DELETE intent to the
                        // cache service.
                        if (cacheService == null) {
                            Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI", target.url);
                            startService(intent);
                        } else
                            cacheService.deleteCachedFile(target.url);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break out of the switch instead of returning.
        buildEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the list menu and trims it: share is removed unless shareVisible, and refresh is
     * kept only when needRefreshAction, in which case a deferred refresh animation starts now that
     * the item exists. The base class receives the inflater and menu for its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is shown only when the service holds this playlist and it has a
        // current index, the same test onOptionsItemSelected applies before opening the episode.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean gotoVisible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isCurrent && currentIndex != -1)
                    gotoVisible = true;
            }
            menuItem.setVisible(gotoVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean started = false;
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isCurrent && currentIndex != -1) {
                        // Opens the episode screen at the current index, handing the playlist
                        // through the manager's static slot as onTrackClick does.
                        Intent intent = new Intent(this, Podcast30918_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast30918_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        started = true;
                    }
                }
                if (!started)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can return to it.
                savePlayerState();
                expandPlaylist();
                handled = true;
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text, unless it is empty or equals
                // the no_track string, followed by a space and the playing item's URL. Without a
                // started service it describes the playlist's current item, and failing both it
                // names the app. Example: now playing X with URL U gives the listening_to text for
                // X, a space and U.
                String shareText = "";
                if (audioService != null && audioService.isStarted()) {
                    String trackDisplayName = audioService.getNowPlayingText();
                    if (trackDisplayName != null && trackDisplayName.length() > 0 &&
                            !trackDisplayName.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, new Object[]{trackDisplayName});
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += track.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    shareText = buildTrackDescription(track);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, themeColor)});
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.preferences:
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_off:
                // Repeat choices from the menu need a playlist and pass no message, so no toast
                // appears.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop counts as handled even when no service is bound.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: onCreateDialog runs once per id until removeDialog discards
        // it, and onPrepareDialog runs on every showDialog, including when the system restores a
        // dialog after recreation. Dialog 2 shows track info in the inflated trackInfoView; dialog
        // 3 is an indeterminate progress dialog shown while a lookup runs.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways out of the info dialog clear showingTrackInfo, so it
                                // is not saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running loader and removes the dialog, so the next
                        // showDialog builds it fresh; with no loader running, the cancel only
                        // dismisses it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set; the
        // title falls back to the track_has_no_title string.
        if (id == 2) {
            // Each optional section (heading, divider, text) is shown only when its value is
            // non-empty. Otherwise it is set to GONE so that it takes no space.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved offset is applied in a posted runnable, so the scroll
                            // happens later on the UI thread rather than while the dialog is still
                            // being prepared.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descText != null) descText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackItem, choosing a loader by track kind:
            // live streams are queried unless their URL is the last failed one, assets are read
            // through a file descriptor from the app's assets, and other tracks are fetched by
            // URL. Each loader is kept in pendingTask so it can be cancelled. Without a pending
            // item, the dialog is removed in a posted runnable.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (!hasChangedHtml(item.url)) {
                        showTrackInfo(item, ListenerStats.empty());
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                            @Override
                            public final void onTrackInfo(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public final void onError(String errorMessage) {
                                // Recording the failed URL makes the next request for the same
                                // stream show empty stats without another query.
                                lastBadHtml = item.url;
                                showTrackInfo(item, ListenerStats.empty());
                            }

                            @Override
                            public final void onCancel() {
                            }
                        };
                        LiveStreamInfoLoader loader = new LiveStreamInfoLoader(listener);
                        pendingTask = loader;
                        loader.execute(new String[]{item.url});
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                        @Override
                        public final void onTrackInfo(ListenerStats stats) {
                            showTrackInfo(item, stats);
                        }

                        @Override
                        public final void onError(String errorMessage) {
                            showTrackInfo(item, ListenerStats.empty());
                        }

                        @Override
                        public final void onCancel() {
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
                        pendingTask = loader;
                        try {
                            String assetPath = item.url;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder sounds and url a.mp3 open sounds/a.mp3.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            loader.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the info dialog shows with empty stats, posted so it runs after this
                            // preparation finishes.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(listener);
                        pendingTask = loader;
                        loader.execute(new String[]{item.url});
                    }
                }
            } else if (mainHandler != null) {
                // Removal is posted rather than done inside onPrepareDialog.
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Handles the transport and indicator buttons; a null view is ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over this playlist and starts at its current index, or at 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service when it holds this playlist; otherwise only the
                // local playlist's cursor moves and the list is redrawn, without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.SkipDirection.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                CharSequence message;
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the screen from playback broadcasts, but only while the service holds this
            // playlist; broadcasts arriving while it holds another are dropped before the action
            // is examined.
            String action = intent.getAction();
            boolean isCurrent = isCurrentPlaylistPlaying();
            if (!isCurrent) return;

            // A state change redraws every row so play, pause and stop indicators follow the
            // service.
            if ("net.rendavo.cheikhabdelhamidkichk.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.STATE");
                intent.getIntExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.rendavo.cheikhabdelhamidkichk.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in SEEK_POSITION, defaulting to 0, and moves the seek bar
                // and time text only once the seek bar exists.
                if (progressBar != null) {
                    int position = intent.getIntExtra("net.rendavo.cheikhabdelhamidkichk.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                }
            } else if (!"net.rendavo.cheikhabdelhamidkichk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("net.rendavo.cheikhabdelhamidkichk.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing
                } else if ("net.rendavo.cheikhabdelhamidkichk.broadcast.ERROR".equals(action)) {
                    // An error replaces the track title with the service's message when one is
                    // given.
                    String message = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change redraws the rows so their cache indicators follow the service.
            if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                    playlist.indexOfUri(uri);
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI");
                // The deletion toast appears only when the deleted URL belongs to this playlist.
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1)
                        Toast.makeText(Podcast30918.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.FILENAME");
                if (filename != null) {
                    // Only loads of the shared cache file or this screen's own file trigger a new
                    // refresh and a redraw.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast30918_cache.dat")) {
                        cacheRefreshTask = new CacheRefreshTask();
                        if (cacheRefreshTask != null)
                            cacheRefreshTask.execute(new Void[0]);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.CANCELLED".equals(action)) {
                if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ERROR".equals(action)) {
                    // Error messages are toasted when non-empty; CANCELLED needs nothing here.
                    String message = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        Toast.makeText(Podcast30918.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            if ("net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent is decided against the old playlist, before it is replaced: true when
                // the service has no playlist or one with the old playlist's id.
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist)))
                    isCurrent = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                // The loaded list comes from the manager's static slot, not the intent. Its repeat
                // mode is forced to OFF and its shuffle mode reset before syncing with the service
                // and redrawing, and the LOADED path also saves it again.
                Playlist loadedPlaylist = Podcast30918_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist)))
                    isCurrent = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast30918_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops on this broadcast even when the manager published no
                // playlist.
                stopRefreshAnimation();
            } else if ("net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist saved, nothing to do
            } else if ("net.rendavo.cheikhabdelhamidkichk.Podcast30918.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus constant, since Enum.valueOf throws
                    // IllegalArgumentException for any other string; only ERROR_EXPANDING stops
                    // the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if (!"net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.ERROR".equals(action)) return;
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Read once: onStop and onDestroy clear the fields on the main thread while this runs.
            AudioCacheService cacheService = Podcast30918.this.cacheService;
            AudioService audioService = Podcast30918.this.audioService;
            if (playlist != null && cacheService != null) {
                boolean fileExists;
                // keepCache gates the file check: while downloads are not allowed, every pinned
                // entry is marked uncached and every DOWNLOADED entry is reset to NONE, whether or
                // not the file is there.
                boolean keepCache = NetworkPrefs.isDownloadAllowed();
                boolean autoDownload = NetworkPrefs.autoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                    // Rows count as current only when the service holds this playlist, since both
                    // later tests also require isCurrentPlaylist.
                    AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled before each item, so the cancel in onStop ends
                    // it after the item in progress.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameTrack(currentTrack);
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // Pinned entries only lose their cached mark here when the file
                                // cannot be confirmed; this task never marks them cached.
                                if (cacheItem.pinned) {
                                    fileExists = (keepCache && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getFilePath(url)).exists();
                                    if (!fileExists) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = (keepCache && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getFilePath(url)).exists();
                                    if (fileExists) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks are
                                // started; PLAYING or STREAMING entries that are not the service's
                                // current track become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream())
                                        cacheService.download(track.url, false);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrent)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other service
                            // state the entry is left alone and changed is not set for it.
                            if (isCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded file checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    fileExists = (keepCache && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getFilePath(url)).exists();
                                    if (!fileExists) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = (keepCache && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getFilePath(url)).exists();
                                    if (fileExists) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
