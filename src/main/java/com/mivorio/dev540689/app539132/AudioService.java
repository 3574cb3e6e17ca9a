package com.mivorio.dev540689.app539132;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the items of the current playlist with Android's MediaPlayer: asset files (under the
 * playlist's folder), files the audio cache has downloaded, remote files and live streams. Screens
 * bind to it (ServiceBinder) to read its state and start it with action intents; every change is
 * told to them as a local broadcast. While something plays it runs in the foreground with a
 * notification, and it holds audio focus.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state. Broadcasts carry its name in EXTRA_STATE.
     */
    public enum PlayerState {
        /** An item is being opened; it plays once prepared. */
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.mivorio.dev540689.app539132.";

    /** Starts (or binds) the service without playing anything. */
    public static final String ACTION_START = PREFIX + "audio.action.START";
    /** Plays the item at EXTRA_TRACK_INDEX, or resumes the paused item (see play(Intent)). */
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    /** Pauses; EXTRA_IGNORE_PAUSE_IF_STOPPED true leaves a stopped player alone. */
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    /** Goes back to the start of the current item. */
    public static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";

    /** int: index in the playlist of the item to play. */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /** int: the kind of screen that drives the service; see playerType. */
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    /** String: id of the playlist the play request means. */
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /** PendingIntent: the playlist manager's LOAD, sent when the service holds another playlist. */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** String: the action prefix of that playlist manager, whose failure broadcasts are heard. */
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    /** String: title of the requested item, shown while its playlist loads. */
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";

    /** Sent with EXTRA_STATE (a PlayerState name) and EXTRA_PLAYER_TYPE. */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    /** Sent with EXTRA_SEEK_POSITION (int, ms) about once a second while playing. */
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    /** Sent with EXTRA_NOW_PLAYING_TEXT. */
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    /** Sent when another item is selected for playing. */
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    /** Sent with EXTRA_ERROR_MESSAGE when an item cannot be played. */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** What AudioCacheService tells of its files (FROM_URI is the item's uri, TO_PATH the file). */
    private static final String CACHE_DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    private static final String CACHE_ALREADY_IN_CACHE = PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String CACHE_DELETED = PREFIX + "AudioCache.broadcast.DELETED";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final long POSITION_INTERVAL_MS = 1000L;
    private static final float DUCK_VOLUME = 0.2f;

    /** The running service, which the playlist managers' hooks reach. Main thread only. */
    private static AudioService running;

    /**
     * The kind of screen that drives the service (the screens use 3), as given by their
     * EXTRA_PLAYER_TYPE or set here; every state broadcast carries it back.
     */
    public int playerType;

    /** Controls the media in the player; null when no player is open. */
    PlaybackController playbackController;
    FocusListener focusListener;
    FocusState focusState = FocusState.ABANDONED;
    PlayerState playbackState = PlayerState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem;
    /** The current item plays from the network rather than from an asset or cached file. */
    private boolean fromNetwork;
    private String nowPlayingText = "";
    private boolean autoStart;
    private AudioFocusRequest focusRequest;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /** Files the audio cache holds, by item uri. */
    private final Map<String, String> cachedFiles = new HashMap<String, String>();

    /** A play request waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver playlistLoadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new FocusListener((AudioManager) getSystemService(Context.AUDIO_SERVICE));

        IntentFilter filter = new IntentFilter(CACHE_DOWNLOADED);
        filter.addAction(CACHE_ALREADY_IN_CACHE);
        filter.addAction(CACHE_DELETED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionTicker);
        clearPendingPlay();
        releasePlayer();
        playbackState = PlayerState.Stopped;
        abandonFocus();
        stopForeground(true);
        broadcastManager.unregisterReceiver(cacheReceiver);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            readPlayerType(intent);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                skip();
            } else if (ACTION_PREVIOUS.equals(action)) {
                playPrevious();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            }
        }
        return isPlaying() ? getPlayMode() : getPauseMode();
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
    }

    /** What onStartCommand returns while playing: the system restarts a killed service. */
    int getPlayMode() {
        return START_STICKY;
    }

    /** What onStartCommand returns otherwise. */
    int getPauseMode() {
        return START_NOT_STICKY;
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

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    // ---------------------------------------------------------------- playlist hooks

    /**
     * A playlist manager has read a playlist from its file (called on the manager's thread). The
     * running service adopts it when it is the playlist it plays, keeping the item that plays
     * current, or when a play request waits for it; any other playlist is ignored.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        adoptOnMainThread(loaded);
    }

    /**
     * A playlist manager has expanded a playlist; the same rule as onPlaylistLoaded applies.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        adoptOnMainThread(expanded);
    }

    private static void adoptOnMainThread(final Playlist newPlaylist) {
        Runnable adopt = new Runnable() {
            @Override
            public void run() {
                if (running != null) {
                    running.adoptPlaylist(newPlaylist);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            adopt.run();
        } else {
            new Handler(Looper.getMainLooper()).post(adopt);
        }
    }

    private void adoptPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            int index = pendingTrackIndex;
            clearPendingPlay();
            playlist = newPlaylist;
            if (!newPlaylist.isValidIndex(index)) {
                index = newPlaylist.isValidIndex(newPlaylist.getCurrentIndex()) ? newPlaylist.getCurrentIndex() : 0;
            }
            if (newPlaylist.isValidIndex(index)) {
                startItem(index);
            }
            return;
        }
        if (playlist == null || playlist == newPlaylist || !playlist.isSamePlaylist(newPlaylist)) {
            return;
        }
        int index = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        newPlaylist.setCurrentIndex(index);
        newPlaylist.playerState = playbackState;
        setPlaylist(newPlaylist);
    }

    // ---------------------------------------------------------------- state queries

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the playlist that later TRACK_INDEX extras refer to. The item that plays
     * goes on playing. With auto start on, a stopped service starts the playlist's current item.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (autoStart && newPlaylist != null && newPlaylist.size() > 0 && playbackState == PlayerState.Stopped) {
            startItem(newPlaylist.isValidIndex(newPlaylist.getCurrentIndex()) ? newPlaylist.getCurrentIndex() : 0);
        }
    }

    /**
     * Whether a stopped service starts playing by itself when it is given a playlist (setPlaylist,
     * or a playlist manager's hook). Off by default: screens start items with play intents.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getState() {
        return playbackState;
    }

    /** Playing, or preparing to play. */
    public boolean isPlaying() {
        return playbackState == PlayerState.Playing || playbackState == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlayerState.Stopped;
    }

    /** An item is preparing, playing or paused. */
    public boolean isActive() {
        return playbackState != PlayerState.Stopped;
    }

    /** The active item plays from the network (a remote file not in the cache, or a live stream). */
    public boolean isStreaming() {
        return isActive() && fromNetwork;
    }

    /** The item in the player (AudioItem.empty() before any), not necessarily the playlist's current one. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in the current item in milliseconds, or -1 when nothing is prepared. */
    public int getPosition() {
        if (playbackController != null && playbackController.isPrepared()) {
            return playbackController.getPlayer().getCurrentPosition();
        }
        return -1;
    }

    // ---------------------------------------------------------------- controls

    /**
     * Plays what the intent asks (ACTION_PLAY). EXTRA_PLAYLIST_ID naming another playlist than
     * the service's makes it send EXTRA_PLAYLIST_LOAD_INTENT and play EXTRA_TRACK_INDEX once the
     * manager has loaded it. Otherwise the item at EXTRA_TRACK_INDEX is played; when that is the
     * item in the player, a paused one resumes and a playing one goes on. Without an index the
     * item in the player resumes, or a stopped service plays the playlist's current item.
     */
    void play(Intent intent) {
        boolean indexGiven = intent != null && intent.hasExtra(EXTRA_TRACK_INDEX);
        int index = indexGiven ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        String playlistId = intent != null ? intent.getStringExtra(EXTRA_PLAYLIST_ID) : null;
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index);
            return;
        }
        clearPendingPlay();
        if (!indexGiven && currentItem != null && playbackState != PlayerState.Stopped) {
            resumeOrRestart(currentItem);
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            if (!indexGiven && currentItem != null) {
                startItem(currentItem);
            }
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == currentItem || (currentItem != null && currentItem.isSameAs(item))) {
            playlist.setCurrentIndex(index);
            resumeOrRestart(currentItem);
        } else {
            startItem(index);
        }
    }

    private void resumeOrRestart(AudioItem item) {
        switch (playbackState) {
            case Paused:
                if (playbackController == null) {
                    startItem(item);
                } else if (playbackController.isPrepared()) {
                    setPlaybackState(PlayerState.Playing);
                    updateNotification(playingText());
                    notifyPlaybackChanged();
                    onPlayStarted();
                } else {
                    // Paused while preparing: it starts once prepared.
                    playbackState = PlayerState.Preparing;
                    updateNotification(getNowPlayingText());
                    notifyPlaybackChanged();
                }
                break;
            case Stopped:
                startItem(item);
                break;
            default:
                break;
        }
    }

    /**
     * Pauses the item that plays. A pause asked of a stopped player cues the playlist's current
     * item, paused, so that play starts it; with ignoreIfStopped it does nothing.
     */
    void pause(boolean ignoreIfStopped) {
        switch (playbackState) {
            case Playing:
                setPlaybackState(PlayerState.Paused);
                break;
            case Preparing:
                playbackState = PlayerState.Paused;
                break;
            case Paused:
                return;
            case Stopped:
                if (ignoreIfStopped) {
                    return;
                }
                AudioItem cue = playlist != null && playlist.getCurrentItem() != null ? playlist.getCurrentItem() : currentItem;
                if (cue == null) {
                    return;
                }
                if (cue != currentItem) {
                    selectItem(cue);
                }
                playbackState = PlayerState.Paused;
                break;
        }
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
        notifyPlaybackChanged();
        onPlayPaused();
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /**
     * Plays the next item as the playlist's repeat and shuffle modes give it. At the end of a
     * playlist that does not repeat nothing changes.
     */
    void skip() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        alignCurrentIndex();
        if (playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            startItem(playlist.getCurrentIndex());
        }
    }

    /** Plays the item before, as the playlist's modes give it. */
    private void playPrevious() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        alignCurrentIndex();
        if (playlist.previous()) {
            startItem(playlist.getCurrentIndex());
        }
    }

    /** Goes back to the start of a playing or paused item that allows it. */
    void rewind() {
        if ((playbackState == PlayerState.Playing || playbackState == PlayerState.Paused)
                && playbackController != null && playbackController.isAvailable(PlaybackController.Capability.SEEK_TO)) {
            playbackController.seek(0);
            onPlaybackProgress(currentItem.uri, 0);
        }
    }

    /**
     * Plays the URL the intent carries as its data, outside the playlist; EXTRA_TITLE names it.
     */
    void playUrl(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null) {
            return;
        }
        String url = data.toString();
        String title = intent.getStringExtra(EXTRA_TITLE);
        startItem(new AudioItem(url, title != null ? title : "", "", AudioItem.isWebUri(url) ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET));
    }

    /**
     * Stops playing and closes the player, so that the item's file is no longer in use; the
     * service and its playlist stay.
     */
    public void stopPlayback() {
        if (playbackState == PlayerState.Stopped && playbackController == null) {
            return;
        }
        setPlaybackState(PlayerState.Stopped);
        stopForeground(true);
        notifyPlaybackChanged();
        onPlayStopped();
    }

    /** The stop action: stops playing, drops a waiting play request and lets the service end. */
    void stop() {
        clearPendingPlay();
        stopPlayback();
        stopSelf();
    }

    // ---------------------------------------------------------------- the player

    /** Makes the playlist's item at index current and starts it. */
    private void startItem(int index) {
        playlist.setCurrentIndex(index);
        startItem(playlist.getItem(index));
    }

    private void selectItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        fromNetwork = false;
        setNowPlayingText(textOf(item));
        onMediaSelected(item.uri);
    }

    private void startItem(AudioItem item) {
        selectItem(item);
        MediaPlayer player = new MediaPlayer();
        playbackController = new PlaybackController(player, item.type.isLiveStream(), this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            String cachedFile = cachedFile(item);
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(assetPath(item));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else if (cachedFile != null) {
                player.setDataSource(cachedFile);
            } else {
                player.setDataSource(item.uri);
                fromNetwork = true;
            }
            setPlaybackState(PlayerState.Preparing);
            updateNotification(getNowPlayingText());
            notifyPlaybackChanged();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_error_unable_to_play, textOf(item)));
        }
    }

    private String assetPath(AudioItem item) {
        String folder = playlist != null && playlist.indexOf(item) != -1 ? playlist.folder : null;
        return folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
    }

    /** The cached copy of a downloadable item, when the cache has told of one that exists. */
    private String cachedFile(AudioItem item) {
        if (!item.isDownloadable()) {
            return null;
        }
        String path = cachedFiles.get(item.uri);
        return path != null && new File(path).isFile() ? path : null;
    }

    private static String textOf(AudioItem item) {
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        if (item.description != null && item.description.length() > 0) {
            return item.description;
        }
        return item.uri != null ? item.uri : "";
    }

    private String playingText() {
        return getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    private void releasePlayer() {
        if (playbackController != null) {
            playbackController.getPlayer().release();
            playbackController = null;
        }
    }

    /**
     * Moves the player to a state: Playing starts a prepared player (with audio focus), Paused
     * pauses it, Stopped closes it and gives up audio focus.
     */
    void setPlaybackState(PlayerState state) {
        switch (state) {
            case Playing:
                requestFocus();
                if (playbackController != null && playbackController.isPrepared() && !playbackController.getPlayer().isPlaying()) {
                    playbackController.getPlayer().start();
                }
                break;
            case Paused:
                if (playbackController != null && playbackController.isPrepared() && playbackController.getPlayer().isPlaying()) {
                    playbackController.getPlayer().pause();
                }
                break;
            case Stopped:
                releasePlayer();
                abandonFocus();
                break;
            default:
                break;
        }
        playbackState = state;
    }

    /**
     * The player has opened the item: it starts, unless it was paused meanwhile.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        if (playbackState != PlayerState.Preparing) {
            return;
        }
        setPlaybackState(PlayerState.Playing);
        updateNotification(playingText());
        notifyPlaybackChanged();
        onPlayStarted();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (playbackController == null || playbackController.getPlayer() != player) {
            return;
        }
        onPlayCompleted();
        if (playbackController != null && playbackController.getPlayer() == player) {
            // Nothing follows this item.
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (playbackController != null && playbackController.getPlayer() == player) {
            fail(getString(R.string.audio_error_unable_to_play, getNowPlayingText()));
        }
        return true;
    }

    /** The current item cannot be played: the player stops, then ERROR tells why. */
    private void fail(String message) {
        setPlaybackState(PlayerState.Stopped);
        stopForeground(true);
        notifyPlaybackChanged();
        onPlayStopped();
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Before moving on, the playlist's current index is put back on the item that plays. */
    private void alignCurrentIndex() {
        if (currentItem != null) {
            int index = playlist.indexOf(currentItem);
            if (index != -1 && playlist.getItem(playlist.getCurrentIndex()) != currentItem) {
                playlist.setCurrentIndex(index);
            }
        }
    }

    /** An item was selected for playing. */
    protected void onMediaSelected(String identifier) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    /** Playback has (re)started: the position is told every second. */
    protected void onPlayStarted() {
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    protected void onPlayPaused() {
        handler.removeCallbacks(positionTicker);
        if (currentItem != null) {
            onPlaybackProgress(currentItem.uri, Math.max(getPosition(), 0));
        }
    }

    protected void onPlayStopped() {
        handler.removeCallbacks(positionTicker);
    }

    /**
     * The item played to its end: the playlist moves on as its modes give it (an item repeated
     * under ONE_TRACK plays again), unless it stops after each item.
     */
    protected void onPlayCompleted() {
        if (playlist != null && playlist.loadMode != Playlist.LoadMode.MANUAL && playlist.size() > 0) {
            alignCurrentIndex();
            if (playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
                startItem(playlist.getCurrentIndex());
            }
        }
    }

    /** The position of the item identified (its uri) has reached progressMS. */
    protected void onPlaybackProgress(String identifier, long progressMS) {
        if (currentItem != null && identifier != null && identifier.equals(currentItem.uri)) {
            Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, (int) progressMS);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlayerState.Playing && currentItem != null) {
                onPlaybackProgress(currentItem.uri, Math.max(getPosition(), 0));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    // ---------------------------------------------------------------- broadcasts and notification

    /** Tells the screens the player's state, which the playlist it plays also keeps. */
    void notifyPlaybackChanged() {
        if (playlist != null) {
            playlist.playerState = playbackState;
        }
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, playbackState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shows text in the service's notification. While an item prepares or plays the service runs
     * in the foreground with it; otherwise the notification stays but the service leaves the
     * foreground.
     */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(screenIntent())
                .setOngoing(isPlaying())
                .build();
        if (isPlaying()) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Opens the screen that owns the playlist (its id is the screen's class name), or the app.
     */
    private PendingIntent screenIntent() {
        Intent intent = null;
        if (playlist != null && playlist.id != null) {
            Intent screen = new Intent().setClassName(this, playlist.id);
            if (screen.resolveActivity(getPackageManager()) != null) {
                intent = screen;
            }
        }
        if (intent == null) {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent == null) {
            return null;
        }
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(this, NOTIFICATION_ID, intent, flags);
    }

    // ---------------------------------------------------------------- a play request for another playlist

    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String title = intent.getStringExtra(EXTRA_TITLE);
        clearPendingPlay();
        stopPlayback();
        if (title != null) {
            setNowPlayingText(title);
        }
        if (loadIntent == null) {
            failPendingPlay(title);
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            playlistLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    failPendingPlay(pendingTitle);
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistLoadReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            failPendingPlay(title);
        }
    }

    private void failPendingPlay(String title) {
        clearPendingPlay();
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playlist_not_loaded, title != null ? title : ""));
        broadcastManager.sendBroadcast(broadcast);
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
    }

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            if (uri == null) {
                return;
            }
            if (CACHE_DELETED.equals(intent.getAction())) {
                cachedFiles.remove(uri);
            } else if (path != null && path.length() > 0) {
                cachedFiles.put(uri, path);
            }
        }
    };

    // ---------------------------------------------------------------- audio focus

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Built once, so that focus is abandoned with the request that gained it. */
    AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus() {
        if (focusState == FocusState.FOCUSED || focusListener == null) {
            return;
        }
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(buildFocusRequest())
                : focusListener.requestFocus(AudioManager.STREAM_MUSIC);
        if (granted) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonFocus() {
        if (focusState != FocusState.FOCUSED || focusListener == null) {
            return;
        }
        boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(buildFocusRequest())
                : focusListener.abandonFocus();
        if (abandoned) {
            focusState = FocusState.ABANDONED;
        }
    }

    /**
     * Asks the AudioManager for focus and follows its changes: a lasting loss pauses, a passing
     * loss pauses until focus comes back, and a loss that allows ducking lowers the volume.
     */
    final class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager;
        private boolean resumeOnGain;

        FocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    setVolume(1.0f);
                    if (resumeOnGain) {
                        resumeOnGain = false;
                        playIfPaused(null);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    resumeOnGain = false;
                    focusState = FocusState.ABANDONED;
                    pauseIfPlaying();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying()) {
                        resumeOnGain = true;
                        pause(true);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    setVolume(DUCK_VOLUME);
                    break;
                default:
                    break;
            }
        }

        private void setVolume(float volume) {
            if (playbackController != null) {
                playbackController.getPlayer().setVolume(volume, volume);
            }
        }
    }
}
