/*
 * Plays the tracks of the playlist the screens hand over, one MediaPlayer at a time, all on the
 * main thread. Each command reaches onStartCommand, which calls play, pause, stop or a skip.
 * playItem loads a track and prepares it asynchronously, and onPlayerPrepared starts it. Every
 * state change goes through changeState, which updates the playlist, the cache, the notification
 * and the screens in that order. A PLAY for a playlist the service does not hold sends the
 * manager's load intent, keeps the request in the waiting fields, and resumes in onPlaylistLoaded.
 * That callback reaches the service through the static instance and is posted to the main handler.
 */
package net.rendavo.cheikhabdelhamidkichk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The one audio player shared by every podcast screen. Screens bind to it, hand it their playlist
 * and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT commands with startService; a finished download
 * can start it through a PendingIntent. It plays one MediaPlayer track at a time, runs in the
 * foreground while playing, reports its state with local broadcasts and, while active, writes the
 * track's state and position to AudioCacheService.
 */
public class AudioService extends Service {
    /**
     * Preparing and Playing both count as running for the notification and the cache. Paused can
     * be reached before the player is prepared. name() of a value is the STATE_CHANGED payload.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * onStartCommand compares these actions, and the get...Action methods return the same strings.
     */
    public static final String ACTION_PLAY = "net.rendavo.cheikhabdelhamidkichk.audio.action.PLAY";
    public static final String ACTION_PAUSE = "net.rendavo.cheikhabdelhamidkichk.audio.action.PAUSE";
    public static final String ACTION_STOP = "net.rendavo.cheikhabdelhamidkichk.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "net.rendavo.cheikhabdelhamidkichk.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "net.rendavo.cheikhabdelhamidkichk.audio.action.NEXT";

    /**
     * Missing or out of range, the index falls back to the playlist's current index in play.
     */
    public static final String EXTRA_TRACK_INDEX = "net.rendavo.cheikhabdelhamidkichk.extra.TRACK_INDEX";
    /**
     * In milliseconds. The default of -1 means no position is given.
     */
    public static final String EXTRA_SEEK_TO = "net.rendavo.cheikhabdelhamidkichk.extra.SEEK_TO";
    public static final String EXTRA_PLAYER_TYPE = "net.rendavo.cheikhabdelhamidkichk.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "net.rendavo.cheikhabdelhamidkichk.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.rendavo.cheikhabdelhamidkichk.extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * A PendingIntent that onPlayCommand sends when the PLAYLIST_ID extra names a list other than
     * the one held.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.rendavo.cheikhabdelhamidkichk.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "net.rendavo.cheikhabdelhamidkichk.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "net.rendavo.cheikhabdelhamidkichk.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "net.rendavo.cheikhabdelhamidkichk.extra.ERROR_MESSAGE";

    /**
     * Every broadcast is built by newBroadcast, so each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATE_CHANGED = "net.rendavo.cheikhabdelhamidkichk.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "net.rendavo.cheikhabdelhamidkichk.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.rendavo.cheikhabdelhamidkichk.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "net.rendavo.cheikhabdelhamidkichk.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "net.rendavo.cheikhabdelhamidkichk.broadcast.ERROR";

    /**
     * The same id names the channel created in onCreate and the channel each notification builder
     * uses.
     */
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * startForeground and notify share this id, so the paused notification replaces the foreground
     * one in place.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the static hooks the playlist managers call from their worker
     * threads.
     */
    private static volatile AudioService instance;

    /**
     * Written by the screens; sent back in STATE_CHANGED.
     */
    public int playerType;

    // Read by the screens' AsyncTasks, hence volatile.
    private volatile Playlist playlist;
    /**
     * Assigned only in changeState, so the playlist, cache, notification and broadcasts stay in
     * step with it.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    /**
     * Set again by each setDataSource. It chooses STREAMING over PLAYING when the state is written
     * to the cache.
     */
    private volatile boolean streaming;

    /**
     * Bound to the main looper, so onPlaylistLoaded touches the waiting fields on the same thread
     * as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. While it is false, positions go to
     * startPosition instead of the player.
     */
    private boolean prepared;
    /** Where the loaded track starts, or stands while it is not prepared. */
    private int startPosition;
    /**
     * Gates every writeCache call. It is false until a screen calls setActive(true).
     */
    private boolean active;
    /**
     * Kept from the last PLAY that carried a prefix. It names the wait broadcasts and the screen
     * opened from the notification.
     */
    private String managerPrefix;

    /**
     * Stays null until the asynchronous bind completes. Tracks played before then skip the cached
     * file and write no progress.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type leaves cacheService null.
            if (binder instanceof ServiceBinder)
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    // A PLAY for a playlist this service does not hold waits for the manager to load it.
    private String waitingPlaylistId;
    private int waitingIndex;
    private int waitingSeekTo;
    private BroadcastReceiver waitReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hooks need this reference; onDestroy clears it only if it still points here.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O. The null check keeps a channel that is already
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        // BIND_AUTO_CREATE starts the cache service if needed. The reference arrives later, in
        // cacheConnection.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The wait receiver is unregistered and the player released before the service leaves the
        // foreground and unbinds.
        endWait();
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        cacheService = null;
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and the screens reach this instance through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check covers a start with no intent, which then matches no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayCommand(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            // Reads the volatile field once, so a concurrent setPlaylist cannot switch lists
            // between the move and the play.
            Playlist list = playlist;
            if (list != null) {
                if (ACTION_NEXT.equals(action))
                    list.moveToNext(Playlist.SkipDirection.MANUAL);
                else
                    list.moveToPrevious();
                // A skip always starts at 0. If it lands on the paused current track, that track
                // resumes from its start.
                playItem(list.getCurrentIndex(), 0);
            }
        }
        // Once killed, the service is not restarted; a screen or a new command must start it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager's worker thread with a list it has just read from its file.
     * If this service waits for that list, it takes it over and plays the waiting track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Reads the instance once. Without a running service or a list, the load is ignored.
        final AudioService service = instance;
        if (service == null || loaded == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the list this service waits for is taken. Loads of any other list are
                // dropped.
                if (service.waitingPlaylistId != null && service.waitingPlaylistId.equals(loaded.id)) {
                    int index = service.waitingIndex;
                    int seekTo = service.waitingSeekTo;
                    // Copies the waiting index and position before endWait clears the wait and
                    // unregisters its receiver.
                    service.endWait();
                    service.playlist = loaded;
                    service.play(index, seekTo);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread with a list it has expanded. The
     * screens hand the expanded list over themselves, so nothing is needed here.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * While active, every state change writes the track's state and position to the cache.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isStarted() {
        // True from the moment playItem loads a track until stop, fail or the last track end
        // clears currentItem. A paused track counts as started.
        return currentItem != null;
    }

    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item != null && item.title != null && item.title.length() > 0)
            return item.title;
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * The position in ms, or -1 when no track is loaded.
     */
    public int getPosition() {
        // Stopped returns -1 even if a player still exists. Otherwise the position comes from
        // currentPosition.
        return player == null || state == PlaybackState.Stopped ? -1 : currentPosition();
    }

    public void seekTo(int position) {
        // An unprepared track keeps the position in startPosition, and onPlayerPrepared seeks to
        // it. The broadcast goes out either way.
        if (player != null && prepared)
            player.seekTo(position);
        else
            startPosition = position;
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        localBroadcastManager.sendBroadcast(intent);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True when the loaded track comes from the network rather than a file or an asset.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // With no list or no mode, the result is SEQUENTIAL.
        return list != null && list.shuffleMode != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The mode is kept on the playlist, which is what the track end reads.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        // Without a playlist the mode is dropped.
        if (list != null)
            list.repeatMode = repeatMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void onPlayCommand(Intent intent) {
        // hasExtra keeps the previous playerType when the extra is absent, because the default
        // would otherwise be consulted.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE))
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // A PLAY without a prefix keeps the one from an earlier command.
        if (prefix != null)
            managerPrefix = prefix;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // -1: no position given, so a paused track resumes where it stands.
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist list = playlist;
        // Any new PLAY cancels an earlier wait, even one for the same list.
        endWait();
        if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
            // Started without the screen that owns the list (e.g. autoplay after a download):
            // ask its manager to load the saved list and wait for onPlaylistLoaded.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the command is dropped and nothing plays.
            if (loadIntent != null)
                waitForPlaylist(playlistId, index, seekTo, prefix, loadIntent);
            return;
        }
        play(index, seekTo);
    }

    private void play(int index, int seekTo) {
        Playlist list = playlist;
        if (list == null)
            return;
        // For example, index -1 from a PLAY without TRACK_INDEX plays the playlist's current
        // index.
        if (!list.isValidIndex(index))
            index = list.getCurrentIndex();
        playItem(index, seekTo);
    }

    /**
     * Plays item index of the playlist from seekTo ms. The paused current track resumes instead of
     * loading again.
     */
    private void playItem(int index, int seekTo) {
        Playlist list = playlist;
        final AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null)
            return;
        // The same item on a live player is not reloaded. After a track end the player is null, so
        // the same item loads again.
        if (player != null && AudioItem.isSame(item, currentItem)) {
            list.setCurrentIndex(index);
            // Only a paused track reacts. A track that is playing or preparing is left alone,
            // apart from the current index.
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    if (seekTo >= 0)
                        player.seekTo(seekTo);
                    player.start();
                    changeState(PlaybackState.Playing);
                } else {
                    if (seekTo >= 0)
                        startPosition = seekTo;
                    changeState(PlaybackState.Preparing);
                }
            }
            return;
        }
        // The track being left keeps its position in the cache.
        AudioItem previous = currentItem;
        // Saved while the old player still holds its position, before releasePlayer discards it.
        if (previous != null && state != PlaybackState.Stopped)
            writeCache(previous, currentPosition(), CacheItem.CacheState.STOPPED);
        releasePlayer();

        list.setCurrentIndex(index);
        currentItem = item;
        // The -1 meaning "no position" becomes 0 for a freshly loaded track.
        startPosition = Math.max(seekTo, 0);
        player = new MediaPlayer();
        // STREAM_MUSIC has to be set before prepareAsync.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPlayerPrepared();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnd();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true means the error was handled, which keeps the completion listener
                // from firing and moving to the next track.
                fail(getString(R.string.unable_to_play, item.title) + " (" + what + ", " + extra + ")");
                return true;
            }
        });
        // Sent before the data source is set, so screens show the new track even if loading fails
        // at once.
        localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        try {
            setDataSource(list, item);
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.unable_to_play, item.title) + ": " + e.getMessage());
            return;
        }
        // The prepared callback runs on this main-thread looper. It therefore runs after
        // changeState below, and sees Preparing.
        player.prepareAsync();
        changeState(PlaybackState.Preparing);
    }

    /**
     * The cached download first, then the asset, the device file and finally the stream.
     */
    private void setDataSource(Playlist list, AudioItem item) throws IOException {
        String url = item.url;
        AudioCacheService cache = cacheService;
        streaming = false;
        // A cached download wins over the item's own source, even for asset and network items.
        if (cache != null && cache.isCached(url)) {
            player.setDataSource(cache.getFilePath(url));
        } else if (item.isAsset()) {
            // Assets are looked up under the playlist's folder, for example folder "a" and url
            // "b.mp3" give "a/b.mp3".
            AssetFileDescriptor fd = getAssets().openFd(list.folder + "/" + url);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // The player keeps its own reference to the descriptor, so it can be closed once
                // setDataSource returns.
                fd.close();
            }
        } else if (item.isLocal()) {
            player.setDataSource(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
        } else {
            // Marked before setDataSource, so a failure here still leaves the flag set until the
            // next load.
            streaming = true;
            player.setDataSource(url);
        }
    }

    private void onPlayerPrepared() {
        prepared = true;
        // A start position of 0 needs no seek.
        if (startPosition > 0)
            player.seekTo(startPosition);
        // A pause that came while preparing leaves the track paused at its start position.
        if (state == PlaybackState.Preparing) {
            player.start();
            changeState(PlaybackState.Playing);
        }
    }

    /**
     * ONE_TRACK plays the track again, ALL_TRACKS goes on and wraps, OFF goes on and stops after
     * the last track. The finished track is saved at position 0.
     */
    private void onTrackEnd() {
        // Releasing first makes currentPosition return startPosition. It also makes playItem's
        // same-item check fail, so ONE_TRACK reloads the track.
        releasePlayer();
        // The next playItem saves the finished track through currentPosition as STOPPED at 0, and
        // the stop branch does the same through changeState.
        startPosition = 0;
        Playlist list = playlist;
        int index = list != null ? list.getCurrentIndex() : -1;
        Playlist.RepeatMode mode = list != null ? list.repeatMode : null;
        int next = -1;
        if (list != null) {
            // Example with 3 tracks at index 2: ONE_TRACK gives 2, ALL_TRACKS gives 0, and OFF
            // gives -1, which stops.
            if (mode == Playlist.RepeatMode.ONE_TRACK)
                next = index;
            else if (index + 1 < list.size())
                next = index + 1;
            else if (mode == Playlist.RepeatMode.ALL_TRACKS)
                next = 0;
        }
        // The result is checked against the list again before playing.
        if (next >= 0 && list.isValidIndex(next)) {
            playItem(next, 0);
        } else {
            // The state changes while currentItem is still set, so the finished track is written
            // as STOPPED before the item is cleared.
            changeState(PlaybackState.Stopped);
            currentItem = null;
            stopSelf();
        }
    }

    private void pause() {
        // Pausing while preparing only changes the state, so onPlayerPrepared will not start
        // playback. Paused and Stopped ignore the command.
        if (state == PlaybackState.Playing) {
            player.pause();
            changeState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            changeState(PlaybackState.Paused);
        }
    }

    private void stop() {
        endWait();
        // The guard avoids a second Stopped broadcast and cache write.
        if (state != PlaybackState.Stopped)
            changeState(PlaybackState.Stopped);
        // Released after changeState, so the cache write reads the live position before the player
        // goes away.
        releasePlayer();
        currentItem = null;
        stopSelf();
    }

    private void fail(String message) {
        // Released first, so the cache keeps startPosition rather than a position read from the
        // failed player.
        releasePlayer();
        changeState(PlaybackState.Stopped);
        currentItem = null;
        stopSelf();
        // ERROR follows the Stopped state broadcast, so screens first see the stop and then the
        // message.
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the playlist and the cache first, then the notification, then tells the screens.
     */
    private void changeState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null)
            list.playbackState = newState;
        AudioItem item = currentItem;
        // Without a current item, nothing is written to the cache.
        if (item != null) {
            CacheItem.CacheState status;
            switch (newState) {
                case Paused:
                    status = CacheItem.CacheState.PAUSED;
                    break;
                case Stopped:
                    status = CacheItem.CacheState.STOPPED;
                    break;
                default:
                    // Both Preparing and Playing land here.
                    status = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                    break;
            }
            writeCache(item, currentPosition(), status);
        }
        updateNotification();
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeCache(AudioItem item, int position, CacheItem.CacheState status) {
        AudioCacheService cache = cacheService;
        // Writes only while active and bound to the cache. Otherwise the state is not persisted.
        if (active && cache != null)
            cache.setProgressAndStatus(item.url, position, status);
    }

    private int currentPosition() {
        // Falls back to startPosition, so a track that is still preparing reports where it will
        // start.
        return player != null && prepared ? player.getCurrentPosition() : startPosition;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so a later load starts out unprepared.
        prepared = false;
    }

    /**
     * In the foreground while preparing or playing; a paused track keeps its notification.
     */
    private void updateNotification() {
        // Stopped removes the notification along with the foreground status.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ?
                        android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(createContentIntent());
        Notification notification = builder.build();
        // Paused leaves the foreground but keeps the notification. notify then updates it with the
        // pause icon under the same id.
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Opens the screen whose manager prefix the last PLAY carried, else the app's launcher screen.
     */
    private PendingIntent createContentIntent() {
        Intent intent = null;
        if (managerPrefix != null) {
            // The manager prefix becomes an activity class name by removing ".PlaylistManager.",
            // for example "a.B.PlaylistManager." becomes "a.B".
            intent = new Intent().setClassName(this, managerPrefix.replace(".PlaylistManager.", ""));
            // A class that no activity resolves to falls back to the launcher intent.
            if (intent.resolveActivity(getPackageManager()) == null)
                intent = null;
        }
        if (intent == null)
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // With no launcher intent either, the notification gets no content intent.
        if (intent == null)
            return null;
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists only from API 23 on.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its intent
        // on each update.
        return PendingIntent.getActivity(this, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void waitForPlaylist(String playlistId, int index, int seekTo, String prefix, PendingIntent loadIntent) {
        waitingPlaylistId = playlistId;
        waitingIndex = index;
        waitingSeekTo = seekTo;
        if (prefix != null) {
            // The manager signals failure on its prefixed NOT_LOADED and ERROR actions.
            // CATEGORY_DEFAULT must be in the filter for category-carrying broadcasts to match.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            waitReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A failed load ends the wait. The service stops only if nothing else is
                    // playing.
                    endWait();
                    if (state == PlaybackState.Stopped)
                        stopSelf();
                }
            };
            // Without a prefix no receiver is registered, and only onPlaylistLoaded or a later
            // command ends the wait.
            localBroadcastManager.registerReceiver(waitReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            endWait();
        }
    }

    private void endWait() {
        // onPlaylistLoaded then finds no id and ignores any late load.
        waitingPlaylistId = null;
        if (waitReceiver != null) {
            localBroadcastManager.unregisterReceiver(waitReceiver);
            waitReceiver = null;
        }
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT to receive these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
