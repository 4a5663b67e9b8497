/*
 * Shows a list of audio tracks and lets the user play, download, share and inspect them, using two
 * bound services: AudioService for playback and AudioCacheService for downloads. The playlist is
 * either built at once from resource arrays, or requested from the playlist manager service, which
 * answers by local broadcast. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves the playlist, unbinds the services, unregisters the receivers and
 * drops the cache service reference. The service connection callbacks, the receivers and the
 * background CacheSyncTask all act on the shared playlist field and then rebind the RecyclerView
 * adapter. Track info is fetched behind a progress dialog and shown in a managed dialog whose text
 * is kept in fields saved across recreation.
 */
package net.rendavo.cheikhabdelhamidkichk;

import android.Manifest;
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-menu listener, so TrackListAdapter reports taps and long presses straight back here.
 */
public class Podcast_1592993552_652692898f extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    @Override
    protected void setContentView() {
        // The layout must contain the recycler, track_title, time_current and contentAdLayout
        // views, because later code looks them up by id and uses recyclerView without a null
        // check.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return("Podcast");
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return(getString(R.string.Podcast_1592993552_652692898f_activity_title));
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, which is read again on every
        // call.
        return(getResources().getStringArray(R.array.activity_000_classes));
    }
    
    /**
     * Static, so a single checker is shared by every instance of this screen; isParentReachable
     * passes it the activity and a fixed key on each call.
     */
    private static ParentReachability parentChecker = new ParentReachability();
    @Override
    protected boolean isParentReachable() {
        return(parentChecker.isReachable(this, "material"));
    }
    
    private static boolean downloadEnabled;
    
    /**
     * A value of -1 means not resolved yet; onCreate fills it from the theme once, and the share
     * paths use it when looking up the app name.
     */
    int themeColor = -1;
    private String statusText;
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog. onSaveInstanceState captures it,
     * onCreate restores it, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The track info fields hold the dialog text between showTrackInfo and onPrepareDialog, and
     * they survive recreation through the instance bundle. A null or empty field hides the
     * matching section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null while the progress dialog runs and is
     * saved with the instance, so its presence tells onCreate that a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata or stream-stats loader. It is cancelled from the progress dialog's
     * cancel listener and from onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * A live stream whose URL equals this value skips the stats request and gets the dialog with
     * empty stats. The value is restored from the bundle in onCreate and written back in
     * onSaveInstanceState.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager service, loaded from file or expanded
     * from resources, rather than built here. It enables the refresh action, the re-expand in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved with the instance so
     * a recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. OK and cancel clear it, and onSaveInstanceState
     * stores it so the dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. The service connection or a manager broadcast may replace it
     * with another instance, so code must not keep an older reference to it.
     */
    private Playlist playlist;
    private CacheManager cacheSource;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Holds only the latest sync task; onStop cancels whichever one this field points to at that
     * moment.
     */
    private CacheSyncTask cacheSyncTask;
    
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as selectors in
	 * applyRingtoneWithPermission; 50 marks the return from the system write-settings screen.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * These two fields carry a sound request across the asynchronous permission steps, with -1
	 * meaning no request is pending. Each completion, refusal or cancel path resets both of them.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
    private int toolbarColor;
    
    /**
     * Group ids route the choice in onContextItemSelected. The item id of each entry holds the
     * track position, so one group per action is enough.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_REWIND_TO_START = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;
    private static final int CONTEXT_MENU_GROUP_ID_ALL = 6;
    
    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills before each
     * showing.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    
	/**
	 * Reused by setRepeatMode, which sets new text on this one instance and shows it again instead
	 * of making a toast for every message.
	 */
	private Toast toast = null;		// single toast
    
    private int lastSeekPosition = -536870913;
    private int lastPlaybackPosition = -536870913;
	
    /**
     * The bound and binding flags together stop onStart from binding twice, and let onStop unbind
     * a connection whose callback has not arrived yet.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheBound = false;
    private boolean cacheBinding = false;

    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean showShareAction = false;
    
    /**
     * Flipped on each blinker tick, so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread.
     */
    private final Handler handler = new Handler();
    
    private CacheSyncTask pendingSyncTask;
    
    private int displayRotation = -1;
    
    /**
     * The AutoPlayTrack index from the launching intent, with -1 meaning no auto play. It is used
     * up once, by the service connection or by updateRecyclerAdapter, whichever reaches it first
     * with both the service and the playlist present.
     */
    private int autoPlayTrackIndex = -1;
    
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference. If get() yields null, the
            // block below is skipped and only the menu is refreshed.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioServiceBound = true;
            
            // With no playlist yet, because the manager service is still loading it, nothing is
            // handed over here; PlaylistManagerReceiver syncs the playlist when it arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service, with no playlist or an empty one, adopts this screen's list. A
                // service that holds a list with another id is left alone, but the sync and
                // auto-play steps below still run.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                
                else if (playlist.hasSameId(servicePlaylist)) {
                    // Same id: the screen takes the service's instance, so the current index and
                    // playback state it shows match what the service is doing.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // Now that the service is known, rows marked PLAYING or STREAMING are reconciled
                // with what it actually plays.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                
                // The intent's track index wins over autoPlayPending. Both are cleared so a later
                // reconnection, for example after onStop and onStart, does not start playback
                // again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // Menu visibility, such as that of goto_current_track, depends on the service, so the
            // menu is rebuilt once it is connected.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            
            // Points the cache service at the shared cache file and asks it to merge this screen's
            // own cache file into it and delete that file. onStart repeats the same two calls when
            // the service is already bound.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Podcast_1592993552_652692898f_cache.dat");
            
            // setActive(true) is called only when the audio service is already on a playlist with
            // this screen's id.
            if (audioService != null && playlist != null &&
                    playlist.hasSameId(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            
            // Rows read download status from the cache service, so the adapter receives it as soon
            // as the connection exists.
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCacheService);
            }
            
            // Cache entries are reconciled against the files and the playback now that the cache
            // is reachable.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The service reference and the adapter's cache source are dropped, so rows stop
            // reading from a service that is gone.
            audioCacheService = null;
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    };
    
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTime has looked the view up, and onStop does not
            // clear this view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    
    // Updates the seek bar and elapsed time once a second while the service is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when no position is known; that case shows 0:00 and
                    // passes -1 on to the seek bar, which clamps it to its minimum.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Once isPlaying turns false the runnable stops posting itself, so some other
                    // code has to post it again to restart the updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop, so it only acts while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Broadcasts about a playlist with another id are dropped, so this list never shows
            // another screen's state, position or errors.
            if (! isPlayingThisPlaylist()) {
                return;
            }
            
            // A state change may alter the indicator of any row, so the whole list is rebound
            // rather than a single row.
            if ("net.rendavo.cheikhabdelhamidkichk.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.STATE");
                intent.getIntExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0, which TimeFormatter turns into the
                    // elapsed-time text.
                    int position = intent.getIntExtra("net.rendavo.cheikhabdelhamidkichk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title, and setTrackTitle also stores it in
                // statusText so it survives recreation.
                String errorMsg = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Any change of download status rebinds every row, since the adapter reads each row's
            // status from the cache service.
            if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted URI belongs to this playlist; indexOfUri
                // gives -1 for other URIs.
                String fromUri = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1592993552_652692898f.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the shared cache file or this screen's own file start a new sync
                // and rebind; loads of other cache files are ignored.
                String fileName = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.FILENAME");
                if (fileName != null && (
                        fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast_1592993552_652692898f_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.extra.ERROR_MESSAGE");
                // Empty error messages raise no toast.
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast_1592993552_652692898f.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    
	/**
	 * Sets up the list, restores the dialog and spinner state, and then chooses the playlist
	 * source. It either builds a playlist from resources at once, or asks the playlist manager
	 * service for one, whose answer arrives by broadcast after onStart has registered the
	 * receiver.
	 */
	@Override
	public void onCreate(Bundle instanceBundle) {
		super.onCreate(instanceBundle);
        // Obtained here because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast_1592993552_652692898f_activity_title);
        
        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        // Fixed size lets the RecyclerView skip relayout of itself when only its contents change.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        
        recyclerView.setLayoutManager(layoutManager);
        
        // The theme colour is resolved only once; it is reused when share text needs the app name.
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }
        
        // doGetPlaylist turns true when a track info dialog was showing or being fetched before
        // recreation, and below it forces a load with a max age of 0.
        boolean doGetPlaylist = false;
        if (instanceBundle != null) {
            showingTrackInfo = instanceBundle.getBoolean("ShowingTrackInfo");
            // The bundle keys must match those written in onSaveInstanceState character for
            // character.
            lastBadHtml = instanceBundle.getString("LastBad7Html");
            trackInfoItem = instanceBundle.getParcelable("GettingTrackInfo");
            doGetPlaylist = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = instanceBundle.getString("TrackInfoTitle");
            trackInfoAlbum = instanceBundle.getString("TrackInfoAlbum");
            trackInfoArtist = instanceBundle.getString("TrackInfoArtist");
            trackInfoYear = instanceBundle.getString("TrackInfoYear");
            trackInfoShoutcast = instanceBundle.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceBundle.getString("TrackInfoDescription");
            trackInfoScrollY = instanceBundle.getInt("TrackInfoScrollY", 0);
            statusText = instanceBundle.getString("StatusText");
            // A saved status or error text is put back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // These three flags bring back the refresh item and its spinner, and
            // onCreateOptionsMenu reads them later.
            startProgressWhenReady = instanceBundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instanceBundle.getBoolean("NeedRefreshAction");
            playlistExpandable = instanceBundle.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        
        // If the manager service is already loading or expanding, no new request is sent, because
        // its broadcast will deliver the playlist; the spinner is shown only while it is
        // expanding.
        if (! Podcast_1592993552_652692898f_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and track files arrays; when true the
            // list comes from the manager service instead of being built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1592993552_652692898f_track_types, R.array.Podcast_1592993552_652692898f_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is normally accepted, since 86400000 ms is 24
                // × 60 × 60 × 1000. After recreation with a track info dialog pending, a max age
                // of 0 is passed instead.
                long maxAge = (!showingTrackInfo && !doGetPlaylist) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // The playlist is built synchronously from the four parallel resource arrays, with
                // the same id string that expandPlaylist uses, so hasSameId matches the service's
                // copy whichever path produced it.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast_1592993552_652692898f/podcast_playlist_2";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Podcast_1592993552_652692898f_track_files, R.array.Podcast_1592993552_652692898f_track_titles, R.array.Podcast_1592993552_652692898f_track_descriptions, R.array.Podcast_1592993552_652692898f_track_types);
                resourceBuilder.sourceType = Playlist.SourceType.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClass = "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f_Episode";
                playlist = resourceBuilder.build();
                // On a new instance audioService is still null here, so updateRecyclerAdapter
                // skips its auto-play branch and the service connection starts playback instead.
                updateRecyclerAdapter();
            }
        }
        else {
            // Without saved state the flags are computed again; with saved state they were already
            // read from the bundle above.
            if (instanceBundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1592993552_652692898f_track_types, R.array.Podcast_1592993552_652692898f_track_files);
            }
            if (Podcast_1592993552_652692898f_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        
        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // The rotation of the default display is stored once when the screen is created.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}
	
	@Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        
        Intent intent = new Intent(this, Podcast_1592993552_652692898f_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        
        // The playlist is placed in the manager's shared slot before the launch, together with the
        // chosen index in TRACK_INDEX.
        Podcast_1592993552_652692898f_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch goes to AdManager wrapped in an IntentLauncher instead of being started
        // directly.
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }
	
	private void loadPlaylist(long maxAgeMillis) {
        // Starts the manager service with the LOAD action for the JSON file. The outcome comes
        // back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
        // expandPlaylist.
        Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.action.LOAD", null, this, Podcast_1592993552_652692898f_PlaylistManager.class);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILENAME", "Podcast_1592993552_652692898f_playlist.json");
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
	   
    /**
     * Wraps the play intent for the cache service's download-and-play path. The caller supplies
     * the request code, and a fresh one per call keeps pending intents that differ only in extras
     * from being merged.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return(pendingIntent);
    }
    
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        // Carries the track index, player type, playlist id, the manager's action prefix and an
        // optional title, enough for the service to play without this activity.
        Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.TRACK_INDEX", index);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYER_TYPE", 2);
        // A null playlist only leaves out the id extra; the other extras are still added.
        if (playlist != null) {
            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1592993552_652692898f_PlaylistManager.getActionPrefix());
        // A null or empty title leaves out the TITLE extra.
        if (title != null && ! title.isEmpty()) {
            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.TITLE", title);
        }
        
        // Embeds a pending LOAD request for the same JSON file, so the service can reload the
        // playlist by itself; RequestCodes.next() keeps this pending intent distinct from earlier
        // ones.
        Intent loadPlaylistIntent = Podcast_1592993552_652692898f_PlaylistManager.createLoadIntent(context, "Podcast_1592993552_652692898f_playlist.json");
        PendingIntent loadIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYLIST_LOAD_INTENT", loadIntent);
        
        return(intent);
    }

	/**
	 * Builds share text of the form title (artist, album, date) url and wraps it in the
	 * listening_to string. For example, title Ep 1, artist A, no album and a date give Ep 1 (A,
	 * short date) followed by a space and the URL.
	 */
	private String describeTrack(AudioItem item) {
	    String text = "";
	    if (item != null) {
	        String url = item.url;
	        String title = item.title;
	        String artist = item.artist;
	        String album = item.album;
	        String date = item.date;

	        // With no title the text is only the URL, and with neither title nor URL it stays
	        // empty before it is wrapped.
	        if (title != null && title.length() > 0) {
	            boolean hasArtist = artist != null && artist.length() > 0;
	            boolean hasAlbum = album != null && album.length() > 0;
	            boolean hasDate = date != null && date.length() > 0;
	            text = title;
	            // Parentheses appear only when artist, album or date is present, and a comma
	            // precedes each part after the first one present.
	            if (hasArtist || hasAlbum || hasDate) {
	                text += " (";
	                if (hasArtist) {
	                    text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasDate) {
                            Date dateObj = DateParser.parse(date);
                            // Dates are parsed with DateParser and formatted as a short date with
                            // abbreviated month and weekday names.
                            text += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
	                }
	                else {
	                    if (hasAlbum) {
	                        text += album;
	                        if (hasDate) {
	                            Date dateObj = DateParser.parse(date);
	                            text += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
	                        }
	                    }
	                    else if (hasDate) {
	                        Date dateObj = DateParser.parse(date);
	                        text += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
	                    }
	                }
	                text += ")";
	            }
                // The test is always true here, because the text holds at least the title, so a
                // space always separates it from the URL.
                if (text.length() > 0) {
	                text += " ";
	            }
                text += url;
	        }
	        else if (url != null && url.length() > 0) {
	            text = item.url;
	        }
	    }
	    // The result is always wrapped in the listening_to format string, even when the track text
	    // is empty.
	    text = getString(R.string.listening_to, text);
	    return(text);
	}
	
	/**
	 * The request is stored first, so the later steps (the rationale dialog, the permission result
	 * and the settings return) know which sound type and which track to apply.
	 */
	private void applyRingtoneWithPermission(final int requestCode, final int trackIndex) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// Writing the sound needs WRITE_EXTERNAL_STORAGE; when it is already granted, the sound is
		// applied at once and the stored request cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale dialog comes first when the system says one should be shown; cancel or a
			// negative answer drops the stored request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								// Uses the stored code rather than the parameter, because the
								// click may come later; onRequestPermissionsResult then reads
								// pendingTrackIndex.
								ActivityCompat.requestPermissions(
										Podcast_1592993552_652692898f.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionCode
								);
								break;
							
							// Any button other than OK, which includes the negative button that
							// shares this listener, drops the stored request.
							default :
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No rationale is needed, so the permission is requested at once; the answer comes
				// back in onRequestPermissionsResult under requestCode.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Each request code maps to its RingtoneManager type; an unknown code applies nothing
			// but still clears the stored request.
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE :
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case REQUEST_CODE_SET_NOTIFICATION_SOUND :
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case REQUEST_CODE_SET_ALARM_SOUND :
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				
				default :
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * On a grant, applies the stored track for the matching sound type; a denial does nothing. The
	 * stored fields are cleared for every code, including codes that are passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE :
				// An empty grantResults array, which the system delivers when the request was
				// interrupted, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case REQUEST_CODE_SET_NOTIFICATION_SOUND :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case REQUEST_CODE_SET_ALARM_SOUND :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; callers
	 * treat anything but BUTTON_POSITIVE as a refusal, and a cancel goes to the separate cancel
	 * listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okClicked, DialogInterface.OnCancelListener cancelled) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder
				.setMessage(message)
			    .setPositiveButton(android.R.string.ok, okClicked)
				.setNegativeButton(android.R.string.cancel, okClicked)
				.setOnCancelListener(cancelled)
				.create()
				.show();
	}
	
    /**
     * Fills the dialog fields from the item and the optional stream stats, then shows the info
     * dialog. The UI work is posted to the handler so it runs on the main thread whatever thread
     * calls this. Clearing the task and item first ends the fetching state, so a recreated screen
     * does not fetch again.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // With no stats, only the title is shown and the stream-stats section stays
                    // empty, which hides it.
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // With stats, the song title follows the track title after a blank line,
                        // and the stats section lists online status, current and unique listeners,
                        // peak and maximum listeners, and bitrate, one per line.
                        String newLine = System.getProperty("line.separator");
                        String description = stats.getSongTitle();
                        // For example, title Radio and song X give Radio, a blank line, then X; an
                        // empty song title leaves just Radio.
                        trackInfoTitle = description.length() > 0 ? item.title + newLine + newLine + description : item.title;
                        String onlineText = getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners));
                        String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners));
                        String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners));
                        String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
                        trackInfoShoutcast = onlineText + newLine +
                                currentListeners + newLine +
                                peakListeners + newLine +
                                maxListeners + newLine +
                                bitrate;
                    }

                    // Fields that this path never fills are blanked, so onPrepareDialog hides
                    // their sections instead of showing values from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    
                    trackInfoDescription = item.description;
                    // A newly opened dialog starts at the top; a saved offset only comes back
                    // after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog before each showing, and that is where
                    // these fields are copied into the view.
                    showDialog(TRACK_INFO_DIALOG);
                    
                    isDifferentFromLastHtml(item.url);
                }
            }
            );
        }
    }
    
    /**
     * True only for a non-null URL that differs from lastBadHtml, so a null URL also skips the
     * stats request.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return(html != null && ! html.equals(lastBadHtml));
    }

    /**
     * Keeps the text in statusText for onSaveInstanceState. The view is looked up lazily, and
     * looked up again after onStop or playTrack clear the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
    	if (titleView == null) {
    		titleView = ((TextView)findViewById(R.id.track_title));
    	}
    	if (titleView != null) {
    		titleView.setText(title);
    	}
	}
    
    private void setCurrentTime(String text) {
        // The view is looked up lazily and kept; no code shown clears this reference.
        if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Stores the request, then offers to open the system write-settings screen for this package;
     * the return is handled in onActivityResult under REQUEST_CODE_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package Uri limits the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:net.rendavo.cheikhabdelhamidkichk"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    
                    default :
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the permission is checked again with canWriteSettings; on
        // success the stored request goes on to the storage permission step.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for ringtones only, that the device has a
     * phone; each failure shows its own toast. On success SetRingtoneService does the work from
     * the item, the folder and the type.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if ((playlist != null)) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (! item.trackType.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone needs a phone.
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // The type here is always one of the three RingtoneManager constants
                        // passed by the callers, so getSoundTypeName does not throw.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;
            
            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;
            
            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;
            
            default :
                throw(new IllegalArgumentException("Invalid type: " + type));
        }
        return(getString(resId));
    }
    
    
    /**
     * Managed dialogs are built once per id and cached by the activity until removeDialog is
     * called, and onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG :
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save does not
                                // record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            
            case GETTING_TRACK_INFO_DIALOG : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running loader, forgets the item so it is not saved, and
                // removes the dialog so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
            }
            break;
            
            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return(dialog);
    }

    /**
     * For the info dialog, copies the stored fields into the view. For the progress dialog, starts
     * the loader that fits the track, so each showDialog(GETTING_TRACK_INFO_DIALOG) begins a new
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String text;
        if (id == TRACK_INFO_DIALOG) {
            // Skipped when the dialog has already been closed or its view has not been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title falls back to track_has_no_title.
                    text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(text);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, made of a heading, a divider line and a text view, is
                // shown only when its field is non-empty and is set to GONE otherwise; album,
                // year, stream stats and description repeat this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // Only showTrackInfo fills this field when stats arrive; without stats it is empty
                // and the section is hidden.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height; a scroll made at once could be clamped to 0.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Chooses a loader by kind of track: live streams load listener stats from their URL,
            // asset tracks read metadata from the packaged file, and all other tracks read
            // metadata from their URL. Each loader gets a callback object bound to this activity
            // and the item.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A URL equal to lastBadHtml skips the request and shows the dialog with empty
                    // stats.
                    if (isDifferentFromLastHtml(item.url)) {
                        // Set again so the item is saved if the screen is recreated while the
                        // fetch runs.
                        trackInfoItem = item;
                        Podcast_1592993552_652692898f_StreamStatsListener callback = new Podcast_1592993552_652692898f_StreamStatsListener(this, item);
                        LiveStreamInfoLoader loader = new LiveStreamInfoLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    Podcast_1592993552_652692898f_MetadataCallback callback = new Podcast_1592993552_652692898f_MetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback);
                        trackInfoTask = loader;
                        try {
                            String source = item.url;
                            // Assets inside a playlist folder are opened as folder/url, and an
                            // empty folder name uses the URL unchanged; for example folder audio
                            // and URL ep1.mp3 open audio/ep1.mp3.
                            String folderName = playlist.folder;
                            if (folderName != null && ! "".equals(folderName)) {
                                source = folderName + "/" + source;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the fallback clears the fetch state and posts the
                            // plain-info runnable.
                            AssetFileDescriptor fd = getAssets().openFd(source);
                            loader.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast_1592993552_652692898f_PlainTrackInfo(this, item));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[] { item.url });
                    }
                }
            }
            else {
                // With no item to describe, the error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Podcast_1592993552_652692898f_TrackInfoError(this));
                }
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}
	
	/**
	 * Stores everything needed to rebuild the dialogs, the spinner and the title; onCreate reads
	 * it back, not onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Present only while a fetch is running; in onCreate it forces a playlist load with a max
        // age of 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Takes the live scroll offset from the open dialog, so the restored dialog scrolls back
        // to the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled, the share item is pinned to the action bar with a share icon; otherwise it
        // is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int resId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(resId);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only for expandable playlists, and a spinner requested before
        // inflation is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return(super.onCreateOptionsMenu(inflater, menu, true));
	}
	
	/**
	 * goto_current_track is visible only when the service is on a playlist with this id and the
	 * local playlist has a current index.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem action;
        action = menu.findItem(R.id.goto_current_track);
        if (action != null) {
            boolean playingThisPlaylist = false;
            if (playlist != null && audioService != null) {
                playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
            }
            int currentTrack = -1;
            boolean visible = false;
            if (playlist != null && audioService != null && playingThisPlaylist) {
                currentTrack = playlist.getCurrentIndex();
                visible = currentTrack != -1;
            }
            action.setVisible(visible);
        }

        return(super.onPrepareOptionsMenu(menu));
    }
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
        Intent intent;
		switch (item.getItemId()) {
            // Saves scroll and playback state, then asks the manager to rebuild the playlist; the
            // new list arrives as PLAYLIST_EXPANDED and the spinner stops then.
            case R.id.refresh :
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            
            // Prefers the service's now-playing text plus the URL of its current item, then a
            // description of the playlist's current track, then the app name. The no_track string
            // counts as having no text.
            case R.id.share : {
                String title = "";
                if (audioService != null && audioService.isStarted()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && ! text.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
            }
            
                break;
            
            // Opens the episode screen for the current track when the service is on this playlist;
            // otherwise it shows no_current_track. The item counts as handled either way.
            case R.id.goto_current_track : {
                int currentTrack;
                boolean playingThisPlaylist = false;
                if (playlist != null && audioService != null) {
                    playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                    if (playingThisPlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast_1592993552_652692898f_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1592993552_652692898f_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                
            }
            
            break;
            
            case R.id.shuffle_mode_off :
                break;
            
            case R.id.shuffle_mode_on :
                break;
            
            // The repeat items are applied only when a playlist exists; without one they fall
            // through to super.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                
                break;
            
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                
                break;
            
            case R.id.repeat_mode_all :
                if (playlist != null) {setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                
                break;
            
            case R.id.preferences : {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
            }
            
            break;
            
            
            // Counts as handled even when no service is connected, so super never receives it.
            case R.id.stop :
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            
            default :
                break;
        }
        return(handled || super.onOptionsItemSelected(item));
    }
    
	/**
	 * Saves the scroll position and the current track whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	/**
	 * Coming back from the stopped state, an expanded playlist is expanded again and a saved one
	 * is reloaded with the one-day limit; with other statuses the current list stays.
	 */
	@Override
	protected void onRestart() {
	    super.onRestart();
	    if (playlistExpandable) {
	        AdManager.onActivityRestart();
	        PlaylistStatus status = Podcast_1592993552_652692898f_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	            return;
	        }
	        if (status == PlaylistStatus.SAVED) {
	            loadPlaylist(86400000L);
	        }
	    }
	}
	
	/**
	 * An rgb of -1 leaves the earlier toolbar colour in place.
	 */
	@Override
    protected void onToolbarSwatchReady(int rgb, int detailRgb) {
        if (rgb != -1) {
            toolbarColor = rgb;
        }
    }

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is loaded again into the same container used in onCreate.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels a running track-info loader and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	public void onDestroy() {
	    if (trackInfoTask != null) {
	        trackInfoTask.cancel(true);
	        trackInfoTask = null;
	    }
	    trackInfoItem = null;
	    audioService = null;
	    super.onDestroy();
	}
	
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }
	
	@Override
	protected boolean isToolbarEnabled() {
		return(true);
	}
	
    /**
     * Binds both services and registers four local receivers. Each step is guarded by its flag or
     * field, so a second onStart without an onStop between them does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The play mode is read from the preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayMode(this);
        
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // The START intent is used only for binding, and BIND_AUTO_CREATE creates the service
            // when it is not running.
            Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is both started and bound, with the application context in its
            // intent, so it keeps running after this screen unbinds.
            Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.requestMergeAndDelete("Podcast_1592993552_652692898f_cache.dat");
            }
        }
        
        
        // Cache broadcasts: download status changes, finished, already cached and deleted
        // downloads, loaded cache files, cancels and errors.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.LOADED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            AudioCacheServiceReceiver receiver = new AudioCacheServiceReceiver();
            if (receiver != null) {
                audioCacheReceiver = receiver;
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }
        
        // Audio service broadcasts: state, now-playing text, position, track changes and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            AudioServiceReceiver receiver = new AudioServiceReceiver();
            if (receiver != null) {
                audioServiceReceiver = receiver;
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            if (receiver != null) {
                setRingtoneReceiver = receiver;
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }
        
        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
            if (receiver != null) {
                playlistManagerReceiver = receiver;
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }
        
    }
    
    /**
     * Reverses onStart: saves the playlist, cancels the sync, unbinds both services, asks the
     * cache to save, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save is requested while the manager is already saving or expanding.
        if (playlistExpandable && ! Podcast_1592993552_652692898f_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        
        // The adapter lets go of the cache service before the service is unbound.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }
        
        // Runs before the unbind below, while audioCacheService still holds the reference.
        AudioCacheService.requestSave(this, audioCacheService);
        
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Both views are looked up again the next time they are needed.
        titleView = null;
        seekBar = null;
        
        hideRefreshSpinner();
    }

    /**
     * Applies the mode to the service and to the playlist and stores its name under REPEAT_MODE; a
     * non-empty text is shown in the reused toast, and null text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
		    playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("net.rendavo.cheikhabdelhamidkichk.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes the preference synchronously before the toast is shown.
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			if (text != null && text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
				    toast.setText(text);
				    toast.show();
				}
			}

		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return(false);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return(false);
	}
	
	/**
	 * Lowercases the fixed type name and appends _event, giving podcast_event.
	 */
	private static String getEventName() {
	    return("Podcast".toLowerCase() + "_" + "event");
	}
	
	/**
	 * Asks the playlist manager service to expand the playlist from the track
	 * resources and to save it once expanded.
	 */
    private void expandPlaylist() {
        // The template playlist carries the id, source type, shuffle and repeat modes, and detail
        // activity that the expanded list should use, and it is placed in the manager's shared
        // slot before the service starts.
        Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1592993552_652692898f_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        
        builder.id = "Podcast_1592993552_652692898f/podcast_playlist_2";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f_Episode";
        Podcast_1592993552_652692898f_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1592993552_652692898f_track_files);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1592993552_652692898f_track_titles);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1592993552_652692898f_track_descriptions);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1592993552_652692898f_track_types);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILENAME", "Podcast_1592993552_652692898f_playlist.json");
        // Once expansion is done, the service writes the list to the same JSON file that
        // loadPlaylist reads.
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }
    
    /**
     * Gives the adapter the current playlist and cache service, restores the scroll position and
     * may start the auto-play track. Does nothing when the RecyclerView is missing.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, with the activity as context and as both
            // listeners. The cache service may still be null and arrives later through the
            // connection callback.
            TrackListAdapter adapter = new TrackListAdapter(
                    this, this, this,
                    playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1592993552_652692898f);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not passed to an existing adapter, which keeps whatever
                // reference it already holds.
                if (audioCacheService != null) {
                    adapter.setCacheManager(audioCacheService);
                }
            }
        }
        
        restoreScrollPosition();
        
        if (playlist != null && audioService != null) {
            boolean shouldPlay = autoPlayTrackIndex >= 0;
            if (shouldPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.hasSameId(servicePlaylist);
                // Starts the track only when the service is preparing, or is paused on a different
                // playlist; && binds more tightly than ||, so isSamePlaylist only qualifies the
                // paused case.
                if (audioService.isPreparing() || audioService.isPaused() && ! isSamePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is used up even when playback is not started, so it never fires twice.
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.hasSameId(servicePlaylist);
                if (audioService.isPreparing() || audioService.isPaused() && ! isSamePlaylist) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }
    
    /**
     * Walks the playlist in the background and reconciles each cache entry with the files on disk
     * and with what the service is playing, then rebinds the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }
        
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean somethingChanged = false;
            // Read once: onStop and onDestroy clear the fields on the main thread while this runs.
            AudioCacheService audioCacheService = Podcast_1592993552_652692898f.this.audioCacheService;
            AudioService audioService = Podcast_1592993552_652692898f.this.audioService;
            if (playlist != null && audioCacheService != null) {
                // With downloads not allowed, every file counts as missing, so pinned entries lose
                // their cached mark and downloaded ones go back to NONE.
                boolean useCachedFiles = NetworkPrefs.isDownloadAllowed();
                boolean autoDownloadEnabled = NetworkPrefs.autoDownloadEnabled();
                AudioItem serviceItem = null;
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    // When the service plays a list with another id, the empty item is used for
                    // comparison, and every playback update below also requires
                    // playingThisPlaylist.
                    playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                    serviceItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Checked before each item, so a cancel from onStop stops the walk within
                        // one item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isPlaying = item.isSameTrack(serviceItem);
                            
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A pinned entry loses its cached mark only when its file is gone;
                                // an entry whose file is present is left unchanged.
                                if (cacheItem.pinned) {
                                    boolean fileExists = useCachedFiles && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
                                    if (! fileExists) {
                                        audioCacheService.setCached(uri, false);
                                        somethingChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is marked cached when its file exists and
                                    // goes back to NONE otherwise; either outcome counts as a
                                    // change.
                                    boolean fileExists = useCachedFiles && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
                                    if (fileExists) {
                                        audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto download is on
                                // and the track is downloadable and not a live stream.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.trackType.isLiveStream()) {
                                        audioCacheService.download(item.url, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that the service is
                                    // not playing on this playlist is set to STOPPED.
                                    if (! playingThisPlaylist || ! isPlaying) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }
                            // The service's current track becomes STREAMING or PLAYING while it
                            // plays and PAUSED while paused; other service states leave it
                            // unchanged.
                            if (playingThisPlaylist && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    somethingChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run, and playback states are
                    // left as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = useCachedFiles && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
                                    if (! fileExists) {
                                        audioCacheService.setCached(uri, false);
                                        somethingChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = useCachedFiles && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
                                    if (fileExists) {
                                        audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
                
            }
            else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
            }
            return(somethingChanged);
        }
        
        @Override
        protected void onPostExecute(Boolean somethingChanged) {
            // A cancelled task leaves the adapter untouched, even when it found changes.
            if (! isCancelled()) {
                if (somethingChanged) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        
        @Override
        protected void onCancelled() {
        }
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return(shuffleMode);
    }

    
    /**
     * Reads the listIndex that savePlaybackState wrote, with 0 when none is stored, and scrolls
     * the list to it.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index in the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
        
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * True only when the service is connected, a playlist exists and the service's playlist has
     * the same id.
     */
    private boolean isPlayingThisPlaylist() {
        return
                audioService != null &&
                playlist != null &&
                playlist.hasSameId(audioService.getPlaylist());
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Gives this playlist to the service and starts it at the playlist's current index, or
            // at 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, it changes the track itself; otherwise
                // only the local current index moves and the list is rebound.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as prev: the service skips tracks when it owns this playlist,
                // otherwise the local index moves as a manual skip.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.SkipDirection.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new mode; for
                // example ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs text.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    
                    default :
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu, with the track position as every item's id so
     * onContextItemSelected knows the row. Tracks that can still be cached get download, stream
     * and transport entries; the rest get play controls and delete.
     */
    @Override
    public void onTrackMenuCreate(ContextMenu menu, int trackPosition) {
        // An invalid position adds no items at all, not even track info.
        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            AudioItem item = playlist.getItem(trackPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without the cache service no transport entries are added, only share and track info.
            if (audioCacheService != null) {
                // Cacheable means downloadable, not local and not yet cached; the item is also
                // checked for null here.
                boolean canCache = item != null && item.isDownloadable() && ! item.isLocal() && ! audioCacheService.isCached(item.url);
                if (canCache) {
                    String fromUri;
                    if (downloadEnabled) {
                        // Download and play
                        boolean download = false;
                        fromUri = item.url;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(fromUri);
                            boolean queued = state == CacheItem.CacheState.QUEUED;
                            boolean downloading = state == CacheItem.CacheState.DOWNLOADING;
                            boolean downloaded = state == CacheItem.CacheState.DOWNLOADED;
                            boolean playing = state == CacheItem.CacheState.PLAYING;
                            // Download entries are hidden while the track is queued, downloading,
                            // downloaded or playing; download-and-play is also hidden while it
                            // streams.
                            download = ! queued && ! downloading && ! downloaded && ! playing;
                        }
                        if (download) {
                            if (audioCacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY, trackPosition, 0, R.string.audio_context_menu_download_and_play);
                            }

                            // Download only
                            menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD, trackPosition, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel download
                    fromUri = item.url;
                    boolean possibleDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(fromUri);
                        // Cancel is offered only while a download is running.
                        possibleDownload = state == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (possibleDownload) {
                        menu.add(CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, trackPosition, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream only
                    boolean stream = false;
                    fromUri = item.url;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(fromUri);
                        boolean streaming = state == CacheItem.CacheState.STREAMING;
                        boolean downloading = state == CacheItem.CacheState.DOWNLOADING;
                        boolean downloaded = state == CacheItem.CacheState.DOWNLOADED;
                        boolean playing = state == CacheItem.CacheState.PLAYING;
                        // Stream is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        stream = ! streaming && ! downloading && ! downloaded && ! playing;
                    }
                    if (stream) {
                        menu.add(CONTEXT_MENU_GROUP_ID_STREAM, trackPosition, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause
                    boolean isPlayingThisPlaylist = audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackPosition);
                    // Pause needs this row to be the service's current track and the service to be
                    // actively playing.
                    if (isPlayingThisPlaylist && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_GROUP_ID_PAUSE, trackPosition, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop
                    if (isPlayingThisPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        // Stop needs the row to be playing or paused in the service; the rewind
                        // inside this branch also needs a position past 0.
                        menu.add(CONTEXT_MENU_GROUP_ID_STOP, trackPosition, 0, R.string.audio_context_menu_stop);

                        // Rewind
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_ID_REWIND_TO_START, trackPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // Rewind
                        if (audioCacheService.getProgress(item.url) > 0) {
                            // For rows not under playback, rewind is offered when the cache
                            // service holds progress above 0 for the URL.
                            menu.add(CONTEXT_MENU_GROUP_ID_REWIND_TO_START, trackPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                
                else {
                    // Play
                    boolean isPlayingThisPlaylist = audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackPosition);
                    // The playlist's own playbackState, not a fresh query to the service, decides
                    // the entries below.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is current in the service and the state is
                    // Playing.
                    boolean play = ! (isPlayingThisPlaylist && playbackState == AudioService.PlaybackState.Playing);
                    if (play) {
                        menu.add(CONTEXT_MENU_GROUP_ID_PLAY, trackPosition, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlayingThisPlaylist) {
                        // Pause
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_GROUP_ID_PAUSE, trackPosition, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            // Stop is offered in every state other than Stopped.
                            menu.add(CONTEXT_MENU_GROUP_ID_STOP, trackPosition, 0, R.string.audio_context_menu_stop);
                        }

                        // Rewind
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_ID_REWIND_TO_START, trackPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // Rewind
                        if (audioCacheService.getProgress(item.url) > 0) {
                            menu.add(CONTEXT_MENU_GROUP_ID_REWIND_TO_START, trackPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    
                    boolean canDelete = false;
                    if (item != null) {
                        // Delete is offered only for tracks whose file is cached.
                        canDelete = audioCacheService.isCached(item.url);
                    }
                    if (canDelete) {
                        menu.add(CONTEXT_MENU_GROUP_ID_DELETE, trackPosition, 0, R.string.audio_context_menu_delete);
                    }

                }
            }

            if (canShare) {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, trackPosition, 0, R.string.audio_context_menu_share);
            }
            // Track info is always offered for a valid position, in the ALL group that
            // onContextItemSelected handles first.
            menu.add(CONTEXT_MENU_GROUP_ID_ALL, trackPosition, 0, R.string.track_info_dialog_title);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions return true without
     * checking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return(Settings.System.canWrite(this));
        }
        return(true);
    }
    
    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts as mounted, so read-only or removed storage fails the check.
        String state = Environment.getExternalStorageState();
        return(Environment.MEDIA_MOUNTED.equals(state));
    }
    
    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request so onCreateOptionsMenu can start the spinner after inflation.
     */
    private void showRefreshSpinner() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }
    
    /**
     * Always clears the pending request, even when there is no menu item to collapse.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Places the current playlist in the manager's shared slot, then starts the SAVE action for
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.action.SAVE", null, this, Podcast_1592993552_652692898f_PlaylistManager.class);
        intent.putExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.FILENAME", "Podcast_1592993552_652692898f_playlist.json");
        Podcast_1592993552_652692898f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the playlist's current index first, so the adapter and the service agree on the track,
     * then sends PLAY with a SEEK_TO from the saved progress. For example, progress 42000 for the
     * URL adds SEEK_TO 42000, while a negative progress adds no SEEK_TO.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, so with no adapter nothing plays.
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(item.url);
                if (seekPosition >= 0) {
                    intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Makes setTrackTitle look the view up again on its next call.
            titleView = null;
            // Binds with the same PLAY intent when the connection is not up, so the service is
            // reachable for later calls.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * The item id is the track index set in onTrackMenuCreate; -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int trackIndex = item.getItemId();
        boolean valid = trackIndex != -1;
        if (!valid) {
            return(super.onContextItemSelected(item));
        }
        
        int group = item.getGroupId();
        // Track info stores the item and shows the progress dialog, whose onPrepareDialog starts
        // the loader that fits the track.
        if (group == CONTEXT_MENU_GROUP_ID_ALL) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return(true);
        }
        
        switch (group) {
            // The write-settings permission is checked first, and only then the storage permission
            // inside applyRingtoneWithPermission; the notification and alarm groups follow the
            // same order.
            case CONTEXT_MENU_GROUP_ID_RINGTONE :
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            
            case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND :
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            
            case CONTEXT_MENU_GROUP_ID_ALARM_SOUND :
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_CODE_SET_ALARM_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_SHARE :
                if (canShare) {
                    String text = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            text = describeTrack(audioItem);
                            // When the text is empty, the app name is shared in its place.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            
            // With the cache bound, the track downloads directly with the play pending intent;
            // otherwise the cache service is started with a DOWNLOAD intent that carries the same
            // pending intent as AUTOPLAY_INTENT.
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.trackType.isLiveStream()) {
                        // A fresh request code keeps this play pending intent from merging with
                        // earlier ones made for other tracks.
                        int requestCode = RequestCodes.next();
                        String intentTitle = audioItem.title;
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex, intentTitle, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithAutoplay(audioItem.url, false, true, playIntent);
                            }
                            else {
                                intent = new Intent("net.rendavo.cheikhabdelhamidkichk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI", audioItem.url);
                                intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.AUTOPLAY", true);
                                intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);

                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.trackType.isLiveStream()) {
                        // Without a bound cache, the DOWNLOAD intent with AUTOPLAY false does the
                        // same work through a service start.
                        if (audioCacheService == null) {
                            intent = new Intent("net.rendavo.cheikhabdelhamidkichk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI", audioItem.url);
                            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem.url, false);
                        }
                    }
                }
                break;
            
            case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD :
                // Cancel needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            
            case CONTEXT_MENU_GROUP_ID_PLAY :
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            
            case CONTEXT_MENU_GROUP_ID_PAUSE :
                if (audioService != null && playlist != null) {
                    // Acts only when this row is the service's current track on a playlist with
                    // this id; stop uses the same test.
                    boolean control = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (control) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            
            case CONTEXT_MENU_GROUP_ID_STOP :
                if (audioService != null && playlist != null) {
                    boolean control = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (control) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            
            // Seeks the live player to 0 when the row is current, and resets the saved progress
            // for the row's URI whenever the cache service is bound; the list is rebound only
            // after a rewind.
            case CONTEXT_MENU_GROUP_ID_REWIND_TO_START :
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    boolean control = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (control) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            
            case CONTEXT_MENU_GROUP_ID_STREAM :
                // Streaming goes through the same playTrack path as play.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            
            case CONTEXT_MENU_GROUP_ID_DELETE :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Without a bound cache, the deletion goes to the cache service as a
                        // DELETE intent; the DELETED broadcast then raises the toast.
                        if (audioCacheService == null) {
                            intent = new Intent("net.rendavo.cheikhabdelhamidkichk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.cheikhabdelhamidkichk.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                                
                    }
                }
                break;
            
            default :
                return(super.onContextItemSelected(item));
        }
        
        return(true);
    }
    
    // Carries the playback position and state over from the service's copy of the playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Playlist.beginComparison is called before matches, and this method only acts when the
        // service and the new list both exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // When the service's list differs from the current one, the new list must share
                // the service's id, or nothing is changed. The index is kept if it still points at
                // the service's current item; otherwise the item is looked up in the new list by
                // identity and then by URI.
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // For example, service index 3 still holding the playing item keeps 3; if
                    // index 3 now holds another item, the playing item is searched for in
                    // newPlaylist.
                    if (position == -1 || ! AudioItem.isSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                // Fall back to matching on the URI.
                                position = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The playback state is copied from the service whenever it holds a playlist, even
                // when the lists match.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // From here on the service uses the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    
		    if ("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.RINGTONE_SET".equals(action)) {
		    }
		    else if ("net.rendavo.cheikhabdelhamidkichk.SetRingtoneService.ERROR".equals(action)) {
		    }
		}
	}

	/**
	 * Reacts to the playlist manager service. A loaded or expanded list replaces the field, a list
	 * that could not be loaded triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: true when the service has no playlist or
                // holds one with the old list's id.
                boolean doPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                
                // Each load resets repeat to OFF and shuffle to the value from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1592993552_652692898f_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // The sync runs before the adapter update, so the service's current index is
                    // in place when the rows bind.
                    syncPlaylistWithService(playlist);
                    
                    updateRecyclerAdapter();
                    // A loaded list is saved straight back to file; the expanded path relies on
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved copy could not be loaded, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean doPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1592993552_652692898f_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylistWithService(playlist);
                    
                    updateRecyclerAdapter();
                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager delivered no playlist.
                hideRefreshSpinner();
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.rendavo.cheikhabdelhamidkichk.Podcast_1592993552_652692898f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("net.rendavo.cheikhabdelhamidkichk.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING : {
                            hideRefreshSpinner();
                        }
                        break;
                        
                        default :
                            break;
                    }
                }
            }
        }
    }

}
