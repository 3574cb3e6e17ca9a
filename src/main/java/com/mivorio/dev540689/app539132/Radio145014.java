/*
 * Runs a radio station screen: a RecyclerView of playlist tracks, play, pause and stop controls, a
 * title and elapsed-time line, and track info dialogs. Playback goes through a bound AudioService,
 * driven by intents carrying its play, pause, stop, previous and next actions, while
 * AudioServiceReceiver turns its local broadcasts into title, time, seek bar and button updates.
 * Expandable playlists are loaded, expanded and saved by Radio145014_PlaylistManager, whose
 * broadcasts swap in the result and resync the service; other playlists are built in memory in
 * onCreate. onStart binds the service and registers receivers, and onStop undoes each of those
 * steps.
 */
package com.mivorio.dev540689.app539132;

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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own control buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so taps on rows reach onItemClick and long presses reach
 * onCreateContextMenu with the row's playlist index.
 */
public class Radio145014
    extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; here only
     * isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * File name the playlist manager loads from and saves to. The same constant goes into load,
     * save and expand requests and into the pending load intent built for download-then-play, so
     * all of them refer to one file.
     */
    private static final String PLAYLIST_FILENAME = "Radio145014_playlist.json";

    /**
     * Background color of the control bar, taken from a vibrant toolbar swatch; a white swatch
     * leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * -1 marks a station id not yet read; onCreate fills it from AppConfig, and the share actions
     * use it to name the app in their fallback text.
     */
    int stationId = -1;   // use AppConfig.getStationId at start

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * pendingType and pendingItemIndex hold the sound type (1 ringtone, 2 notification, 3 alarm)
     * and the playlist index waiting on a permission step. pendingType doubles as the permission
     * request code, and both return to -1 once a request is granted, refused or cancelled.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    // views
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeText; onStop keeps the reference but removes its pending progress
     * callbacks.
     */
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Alternates on each BlinkTimer tick to flash the elapsed time while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Non-null only when the menu was created with needRefreshAction set; showRefreshAction and
     * hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;

    // variables for controlling the dialog box with track info
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched. Non-null means a fetch was started or is about to
     * be, and it is saved as a parcelable so a recreated activity can restart the fetch in
     * onPrepareDialog.
     */
    AudioItem infoItem;
    /**
     * Running info task; cleared when its result arrives, when the progress dialog is cancelled,
     * and in onDestroy, where it is also cancelled.
     */
    TrackInfoTask infoTask;

    /**
     * URL compared in isNotLastBadUrl: a live stream whose URL equals it skips the network fetch
     * and shows empty info at once. volatile makes every read see the latest write from any
     * thread, and the value is kept across recreation in the instance state.
     */
    volatile String lastBadUrl;

    // variables used to save track info dialog
    private View trackInfoView;
    /**
     * Copies of the track info dialog's content, kept apart from the views so onSaveInstanceState
     * can store them and onPrepareDialog can refill a recreated dialog from them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView; captured only while the dialog shows, restored
     * by a posted scrollTo, and reset to 0 for each newly loaded track.
     */
    int trackInfoScrollY;

    // runtime state
    private boolean bindRequested = false;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; together with
     * bindRequested it keeps onStart from binding a second time.
     */
    private boolean serviceConnected = false;
    /**
     * Local broadcasts stay inside the app process; this instance registers receivers in onStart
     * and unregisters them in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; every use checks for
     * null because it stays null until the first connection.
     */
    private AudioService audioService;
    /**
     * Feature switches for the context menu: an entry is added, and its selection acted on, only
     * when its flag is true. As initialised, only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item stays in the options menu as an always-shown action or is
     * removed.
     */
    private boolean showShareAction = true;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper; track
     * info results are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Replaced in applyToolbarColors during onCreate before any view is tinted; highlightColor
     * follows accentColor and then the toolbar theme's text color.
     */
    private int accentColor = -536870913;
    private int highlightColor = -536870913;

    // handles loading, expanding, and saving playlists
    private PlaylistManagerReceiver playlistReceiver;

    // handles downloading, caching and managing cached files
    private boolean cacheBound;
    /**
     * Set by cacheConnection; when null, cache commands fall back to intents sent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a reconciliation pass does not run on after the screen is
     * stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The playlist shown in the list. It is replaced when the playlist manager delivers a loaded
     * or expanded playlist, and when the bound service already holds the same playlist, in which
     * case the service's object is adopted.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader pendingTrack;
    /**
     * True only for a fresh launch that did not come from the notification; cleared after the
     * first auto-play decision in refreshAdapter or onServiceConnected.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state, so a rotation never replays it; -1 means none, and it wins over
     * autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * shows it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that needs expanding; decides whether the
     * manager loads, saves and expands it.
     */
    private boolean playlistExpandable;

    /**
     * Read from PodcastPreferences at each onStart.
     */
    PlaybackMode playbackMode = PlaybackMode.STREAM;

    // views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;

    // internal constants
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for the managed dialogs; onCreateDialog builds each one and onPrepareDialog fills it on
     * every showDialog.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached, passing a fixed key.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * This returns the list of parents as stored in the arrays resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClasses =
                getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio145014_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the radio controls into the audio_main layout and prepares the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the superclass setup first; the rest wires the controls and list, restores saved
        // state, settles auto-play, and loads or builds the playlist before the service is bound
        // in onStart.
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers receivers through it and onStop unregisters
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145014_activity_title);

        // The controls are swapped into the stub at run time; inflating replaces the stub in the
        // hierarchy, so it can be inflated only once.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);

            // NO_ID keeps the id that radio_controls gives its own root instead of giving it an id
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            // A null result leaves the stub hidden so it reserves no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet held and is wired to this activity; onClick
        // then tells them apart by view id. A layout without a button simply leaves it null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView must be present; setHasFixedSize tells RecyclerView that adapter changes do
        // not resize the list view itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 default is replaced, so a station id set before onCreate is kept.
        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

        // restore state from saved instance
        boolean gettingMetadata = false;
        // Keys here must match those written in onSaveInstanceState. gettingMetadata records that
        // a track info fetch was under way, which later picks a zero maximum age for the playlist
        // load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingMetadata = (infoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Putting the saved status text back in the title line also stores it in statusText
            // again through setTrackTitle.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags are restored only with saved state; the branch for a busy playlist
            // manager relies on them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle autoplay of full playlist
        boolean fromNotification = false;
        // autoPlayTrack is read only on a fresh start, and fromNotification turns off
        // whole-playlist auto-play. Example: a fresh launch with AutoPlayTrack 3 later plays index
        // 3; a fresh launch from the notification with no such extra plays nothing on its own.
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // load the saved playlist or build a new one
        if (!Radio145014_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio145014_track_types, R.array.Radio145014_track_files);
            if (playlistExpandable) {
                // Expandable playlists are loaded and saved by the playlist manager.
                needRefreshAction = true;
                // Passes a maximum age of 0 instead of 86400000 ms (24 hours) when a track info
                // dialog was showing or being fetched; the result comes back as a PLAYLIST_LOADED
                // or PLAYLIST_NOT_LOADED broadcast.
                requestPlaylistLoad((showingTrackInfo || gettingMetadata) ? 0L : 86400000L);
            } else {
                // Otherwise, the Playlist can be prepared in memory
                // without doing any asynchronous processing.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // folder is the asset prefix used later to open track files for track info, and it
                // is sent to the ringtone service.
                expander.folder = "Radio145014/radio_playlist_11";

                // addTracks reads the four parallel resource arrays of file names, titles,
                // descriptions and types.
                Playlist.PlaylistExpander resourceExpander = expander
                        .addTracks(this, R.array.Radio145014_track_files, R.array.Radio145014_track_titles, R.array.Radio145014_track_descriptions, R.array.Radio145014_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // getShuffleMode returns SEQUENTIAL here, since neither a playlist nor a service
                // is held yet in a new instance; repeat always starts OFF.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, the same id expandPlaylist gives, so
                // playlists built either way carry one id.
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                // Attaches the list now; auto-play waits for the service connection because
                // audioService is still null here.
                refreshAdapter();
            }
        } else {
            // A fresh instance recomputes the flags; a recreated one already restored them from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio145014_track_types, R.array.Radio145014_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner only for an expansion; a plain load finishes without one.
            if (Radio145014_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Records the display's current rotation in lastRotation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White stands for no swatch yet, so the first tint comes from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Chooses the control tint: a white swatch means the toolbar theme's primary color, when the
     * theme attribute resolves to a non-zero resource; any other swatch is used as is.
     * highlightColor starts as that accent and becomes the theme's text color for it when the
     * theme is found. Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape
     * and replaces its color, and the title and time text take the accent. Example: a white muted
     * swatch from onToolbarSwatchReady keeps the theme color.
     */
    private void applyToolbarColors(@ColorInt int swatchColor) {

        if (swatchColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = swatchColor;
        }
        highlightColor = accentColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        ImageView stopImage = findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(@ColorInt int vibrantColor, @ColorInt int mutedColor) {
        // A white vibrant swatch leaves the bar background as it was; the muted swatch then picks
        // the control tint, with white again meaning the theme color.
        if (vibrantColor != Color.WHITE) {
            toolbarColor = vibrantColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(mutedColor);
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the type name and adds a suffix, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Connect to the audio service and register the broadcast receivers
     */
    @Override
    public void onStart() {
        super.onStart();

        // Playback mode is read again on every start.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Binds once per start: the guard skips binding while a connection exists or a request is
        // pending, and onStop clears both flags so the next start binds again.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 3, the type every playback
            // request from this screen uses; BIND_AUTO_CREATE creates the service if it is not
            // running, and playerConnection receives it.
            Intent bindIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so every registration has exactly one matching
        // unregistration.
        if (audioReceiver == null) {
            // Audio receiver: state, now-playing text, position, track change and error broadcasts
            // from the service.
            IntentFilter filterAudio = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            filterAudio.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterAudio.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            filterAudio.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            filterAudio.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            filterAudio.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filterAudio);
            }
        }

        if (ringtoneReceiver == null) {
            // Ringtone receiver: success and error results from SetRingtoneService.
            IntentFilter filterRingtone = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            filterRingtone.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            filterRingtone.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filterRingtone);
            }
        }

        if (playlistReceiver == null) {
            // Playlist receiver: loaded, not loaded, saved, expanded and error results from the
            // playlist manager.
            IntentFilter filterPlaylist = new IntentFilter("com.mivorio.dev540689.app539132.Radio145014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylist.addAction("com.mivorio.dev540689.app539132.Radio145014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylist.addAction("com.mivorio.dev540689.app539132.Radio145014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylist.addAction("com.mivorio.dev540689.app539132.Radio145014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylist.addAction("com.mivorio.dev540689.app539132.Radio145014.PlaylistManager.broadcast.ERROR");
            filterPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filterPlaylist);
            }
        }

        // Refreshes the controls at once if the service is already bound; before the first
        // connection it returns early and onServiceConnected does the update.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs only for expandable playlists, and refreshes the ad only then. Manager statuses
        // other than EXPANDED and SAVED start no request; SAVED loads with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            // An expanded playlist is expanded again, a saved one is loaded.
            CacheState status = Radio145014_PlaylistManager.readStatus(this);
            if (status == CacheState.EXPANDED) {
                expandPlaylist();
            } else if (status == CacheState.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row and the player state so refreshAdapter can scroll
        // back later.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same container as onCreate once the base class signals a delayed
        // load.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Disconnect from the audio service
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save hands the current playlist to the manager before the player is unbound; it is
        // skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio145014_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread; onCancelled then runs instead of
            // onPostExecute, so the list is not redrawn.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The unbind happens after a connection or a pending bind request. Resetting
        // bindRequested lets onStart bind again.
        if (serviceConnected || bindRequested) {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            // Unregistering here pairs with the registration in onStart; nulling the field lets
            // onStart register a fresh receiver.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinking and the progress updates start again when the service connects.
        timerTick.stop();
        // The time view is forced visible because a blink may have left it hidden.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Nulling trackTitleView makes the next updatePlaybackUi fetch the now-playing text again;
        // seekBar is found again lazily. hideRefreshAction also drops any spinner request still
        // pending for the menu.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished track info fetch and drops the item and service references before
        // the superclass tears down the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; the returned value
        // comes from the superclass.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Empty body: leaving through the home key does nothing here, and the superclass version is
     * not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The dialog copies are always written, even
        // when no dialog is showing.
        super.onSaveInstanceState(outState);

        // Only a pending fetch writes GettingTrackInfo; its absence tells onCreate that no fetch
        // was under way.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the dialog is showing; otherwise the key is
        // absent and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // State is restored in onCreate; nothing is added here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Get a PlaylistManager intent and start it
     */
    private void expandPlaylist() {
        // Asks the playlist manager to build the full playlist. The playlist built here gets the
        // folder, modes and id but no tracks from this code, and is published through the
        // manager's static setter before startService so the manager finds it. The four resource
        // array ids tell the manager where the file names, titles, descriptions and types are, and
        // FILENAME with SAVE_AFTER_EXPANDING makes it write the result.
        Intent managerIntent = new Intent("com.mivorio.dev540689.app539132.Radio145014.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145014_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145014/radio_playlist_11";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();

        Playlist playlist = expander.build();
        Radio145014_PlaylistManager.setCurrentPlaylist(playlist);

        managerIntent.putExtra(
                "com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio145014_track_files);
        managerIntent.putExtra(
                "com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio145014_track_titles);
        managerIntent.putExtra(
                "com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio145014_track_descriptions);
        managerIntent.putExtra(
                "com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio145014_track_types);

        // Save the expanded Playlist to a file
        managerIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, passing this activity as context, item-click and
     * context-menu listener, or points the existing adapter at the current playlist. It scrolls
     * back to the saved row and then makes the auto-play decision, which needs both a playlist and
     * a connected service; without the service the flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio145014));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit track wins over whole-playlist auto-play. Either plays only if the
            // player is stopped, or paused on a different playlist. Example: autoPlayTrack 3 while
            // the service is paused on this same playlist plays nothing, yet the 3 is still
            // cleared.
            if (autoPlayTrack >= 0) {
                boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched)) {
                    playTrackAt(0);
                }
            } else {
                // With no auto-play pending, leaves without touching the flags.
                return;
            }
            // Cleared after either branch, so later refreshes, such as after a PLAYLIST_LOADED
            // broadcast, never auto-play again.
            autoPlayOnStart = false;
        }
    }

    /**
     * Callback from the RecyclerView adapter to start playing the selected item.
     * @param position index of the track in the playlist.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
        // Logs a play event with a fixed category, action and label.
        Analytics.logEvent("Radio", "Play", "Radio145014");
    }

    /**
     * Play the track at the specified index.
     * @param position index of the track in the playlist.
     */
    private void playTrackAt(int position) {
        // Moves the playlist's current index first, then takes the item through the adapter; if
        // the adapter has no item there the method stops with the index already moved. With a
        // service it hands over this playlist, sets player type 3 with auto-start off, and starts
        // the service's own play action with the index. Nothing is played while audioService is
        // null.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The action string and class come from the service object itself, so the request goes
            // to the same service that is bound.
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // Clearing the title view makes updatePlaybackUi read the now-playing text again.
            trackTitleView = null;
            // After onServiceDisconnected the service is bound again with the play intent and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    //----------------------------------------------------
    // SharedPreferences
    //----------------------------------------------------

    private SharedPreferences getPlayerPreferences() {
        // A named preferences file for player settings, holding REPEAT_MODE and PLAYLIST_MODE; the
        // list position goes to the activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    //----------------------------------------------------
    // Repeat and Shuffle
    //----------------------------------------------------

    /**
     * Apply the repeat mode to the player, the playlist, and the preferences.
     * @param repeatMode off, single track, or all tracks
     * @param message empty or null for no toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service, the shown playlist and the stored settings in that
        // order; each step is skipped on its own when its target is missing, so a mode picked
        // before the service binds still reaches the playlist and the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stores the enum constant's name; commit writes synchronously on the calling
                // thread.
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Apply the shuffle mode to the playlist, the player's playlist, and the preferences.
     * @param shuffleMode sequential or shuffle
     * @param message empty or null for no toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on the shown playlist and on the service's playlist, which may be one
        // object after onServiceConnected adopts the service's playlist. Unlike repeat, no service
        // method is called.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Get the shuffle mode to use next time the playlist opens.
     * @return playlist's current shuffle mode, player's
     *         current shuffle mode, or sequential.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Takes the mode from the shown playlist, then from the service, then falls back to
        // SEQUENTIAL. Example: in onCreate neither is held, so a freshly built playlist starts
        // SEQUENTIAL; after a PLAYLIST_LOADED broadcast the replaced playlist's mode carries over
        // to the new one.
        Playlist.ShuffleMode shuffleMode = null;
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

    private void restoreListPosition() {
        // Scrolls to the saved row, or to row 0 when none was stored; scrollToPosition only brings
        // that row into view.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first completely visible row; NO_POSITION, as when no row is fully visible
            // or the list is empty, is stored as 0. With a playlist, its player state name and
            // current index go into the same edit.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    //----------------------------------------------------
    // Options Menu
    //----------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the radio menu, then removes the items whose feature is off; a removed item
        // returns only when the menu is created again.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Add share option if enabled
        if (showShareAction) {
            // The share item is pinned as an always-visible action with a share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If the item is used at all, it must be added when the page loads.
        // You may hide it and show it later.
        if (needRefreshAction) {
            // refreshMenuItem is held for showRefreshAction and hideRefreshAction; a spinner
            // requested before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater as well as the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    //----------------------------------------------------
    // Options
    //----------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled go to the superclass. The shuffle entries leave handled false, so
        // they reach the superclass too; the repeat entries count as handled only when a playlist
        // exists.
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can return to it, and
                // expandPlaylist shows the spinner.
                saveListPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145014");
                handled = true;
                break;

            case R.id.stop:
                // Stop is sent as the service's stop action; without a service the item still
                // counts as handled.
                if (audioService != null) {
                    Intent audioIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;

            case R.id.share:
                // Text is chosen in order: the now-playing text of an active service, skipped when
                // empty or equal to the no-track string, plus the URI of a remote current item;
                // else the listening-to text of the playlist's current item; finally the app name.
                // Example: an active service playing News from remote item U gives the
                // listening-to text for News, a space and U.
                String text = "";

                // If a track is playing, use that track's info first.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistPlaying() {
        // True only when a service is held and its playlist is the same as the shown one.
        // Broadcast handling and button state depend on it, so events about another playlist in
        // the service leave this screen untouched.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //----------------------------------------------------
    // Context Menu
    //----------------------------------------------------

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int menuItemIndex) {

        // Menu items carry the track index as item id and the command as group id;
        // onContextItemSelected switches on the group, so both sides must use the same numbers.
        // Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
            AudioItem contextItem = playlist.getItem(menuItemIndex);
            if (contextItem != null) {
                menu.setHeaderTitle(contextItem.title);
                // The info entry appears only when the item itself exists; without it the generic
                // title is used.
                menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only set a ringtone if a phone is available.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when the item is selected on the popup context menu.
     * The item ID is the index of the selected track in the playlist.
     * The group ID identifies the command associated with the menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index; -1 has no track and goes to the superclass. Every listed
        // group returns true even when its conditions stop it from doing anything.
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(itemIndex);
                    if (playlistItem != null) {
                        // infoItem must be set before showDialog, because onPrepareDialog reads it
                        // to start the fetch.
                        infoItem = playlistItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            case 1:
                // Groups 1 to 3 differ only in the type code. When system settings may not be
                // written yet, requestWriteSettings asks first and onActivityResult resumes;
                // otherwise the storage permission step follows at once.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            case 4:
                Intent intent = null;
                if (shareEnabled) {
                    // Sharing one row uses its listening-to text, falling back to the app name; a
                    // missing playlist or item gives an error toast and no share.
                    if (playlist != null) {
                        AudioItem album = playlist.getItem(itemIndex);
                        if (album != null) {
                            String text = getListeningToText(album);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Downloads a remote, non-live item and plays it when done. The play intent names
                // the track, player type 3, playlist id, the manager's action prefix, the title
                // when present, and a pending load intent for the saved playlist file.
                if (playlist != null) {
                    AudioItem cacheSongItem = playlist.getItem(itemIndex);
                    if (cacheSongItem != null) {
                        boolean isRemote = cacheSongItem.isRemote();
                        boolean playable = !cacheSongItem.type.isLiveStream();
                        if (isRemote && playable) {
                            final Playlist playlistCopy = playlist;
                            final String playlistTitle = cacheSongItem.title;

                            // When the download is completed, this intent
                            // will start playing the uri from its source
                            // or from its cached file.
                            int playIntentCode = RequestCodes.nextRequestCode();
                            final Intent playIntent = new Intent(
                                    "com.mivorio.dev540689.app539132.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);

                            playIntent.putExtra(
                                    "com.mivorio.dev540689.app539132.extra.TRACK_INDEX",
                                    itemIndex);
                            playIntent.putExtra(
                                    "com.mivorio.dev540689.app539132.extra.PLAYER_TYPE",
                                    3);
                            if (playlistCopy != null) {
                                playIntent.putExtra(
                                        "com.mivorio.dev540689.app539132.extra.PLAYLIST_ID",
                                        playlistCopy.id);
                            }
                            playIntent.putExtra(
                                    "com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio145014_PlaylistManager.getActionPrefix());
                            if (playlistTitle != null && !playlistTitle.isEmpty()) {
                                playIntent.putExtra(
                                        "com.mivorio.dev540689.app539132.extra.TITLE",
                                        playlistTitle);
                            }

                            // The load intent asks the manager to load the saved playlist file; it
                            // is wrapped with its own request code and carried inside the play
                            // intent.
                            Intent playlistIntent = Radio145014_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent playlistPendingIntent = PendingIntent.getService(
                                    this,
                                    RequestCodes.nextRequestCode(),
                                    playlistIntent,
                                    0);
                            playIntent.putExtra(
                                    "com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
                                    playlistPendingIntent);

                            // Create the pending intent.
                            final PendingIntent playPendingIntent = PendingIntent.getService(
                                    this,
                                    playIntentCode,
                                    playIntent,
                                    0);
                            if (playPendingIntent != null) {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD intent carries the same URI and autoplay pending intent
                                // to AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(
                                            cacheSongItem.uri,
                                            false,
                                            true,
                                            playPendingIntent);
                                } else {
                                    // Without a bound cache service, the download is requested by intent.
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    cacheIntent.putExtra(
                                            "com.mivorio.dev540689.app539132.extra.FROM_URI",
                                            cacheSongItem.uri);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev540689.app539132.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);

                                    startService(cacheIntent);
                                }

                                String eventName = getAnalyticsEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio145014");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                // Downloads a remote, non-live item without playing it, through the bound service
                // or a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem cacheSongItem = playlist.getItem(itemIndex);
                    if (cacheSongItem != null) {
                        boolean isRemote = cacheSongItem.isRemote();
                        boolean playable = !cacheSongItem.type.isLiveStream();
                        if (isRemote && playable) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheSongItem.uri);
                            } else {
                                Intent orphanIntent = new Intent(
                                        "com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                orphanIntent.putExtra(
                                        "com.mivorio.dev540689.app539132.extra.FROM_URI",
                                        cacheSongItem.uri);
                                orphanIntent.putExtra(
                                        "com.mivorio.dev540689.app539132.extra.AUTOPLAY",
                                        false);

                                startService(orphanIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if (audioCacheService != null) {
                        AudioItem cachedItem = playlist.getItem(itemIndex);
                        if (cachedItem != null) {
                            audioCacheService.cancelDownload(cachedItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                {
                    // Groups 14 and 15 both play the row.
                    playTrackAt(itemIndex);

                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145014");
                }
                break;
            case 16:
                // Pause here and stop in group 17 act only when the row is the current track of
                // the playlist the service is playing.
                if (audioService != null && playlist != null) {
                    boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatched && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatched && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Stops playback if the row is the current track, and resets the cached size of
                // its URI to 0 when a cache service is bound; the list is redrawn only if either
                // happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatched && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(itemIndex);
                    if (cachedItem != null) {

                        // Deletes the cached file through the bound service or, without it, with a
                        // DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(cachedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra(
                                    "com.mivorio.dev540689.app539132.extra.FROM_URI",
                                    cachedItem.uri);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void setRingtoneWithPermission(int type, int index) {
        // Records the pending type and index, then makes sure external storage may be written.
        // Missing permission either shows an explanation dialog first or requests at once, with
        // the type as request code so onRequestPermissionsResult can map it back. With permission
        // granted, type 1, 2 or 3 becomes the matching RingtoneManager type and the pending values
        // are cleared.
        pendingType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingType rather than type, since this runs later
                                    // from the dialog.
                                    ActivityCompat.requestPermissions(
                                            Radio145014.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Refusing, or any other button, clears the pending request.
                                    pendingType = -1;
                                    pendingItemIndex = -1;
                                    return;
                                default:
                                    pendingType = -1;
                                    pendingItemIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it tells them apart by the which argument; the
        // cancel listener covers back presses and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types set in setRingtoneWithPermission. An empty
        // grantResults array, as from an interrupted request, counts as refused. The pending
        // values are cleared after every code, including ones passed on to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettings(int type, int index) {
        // Records the request, then explains and, on OK, opens the system screen for this
        // package's write-settings permission. Request code 50 is the one onActivityResult checks
        // to resume.
        pendingType = type;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                return;
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a separate user grant, checked with
        // Settings.System.canWrite; earlier versions grant it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        // Receives fetched info for an item. It clears infoTask and infoItem first, so the
        // progress dialog's cancel listener finds nothing to cancel, then posts the dialog work to
        // handler.
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next fetch
                    // builds a fresh one.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String endline = System.getProperty("line.separator");
                    // With Shoutcast data the song title goes under the item title after a blank
                    // line, and a status block lists online state, listeners, peak, maximum and
                    // bitrate; a status of 0 reads as offline. Example: item Station with song
                    // Tune gives Station, two line separators, then Tune.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endline + endline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + endline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + endline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    private boolean isNotLastBadUrl(String url) {
        // False for a null URL and for the stored lastBadUrl. Example: with lastBadUrl null, any
        // non-null URL gives true.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Define the dialogs that can be called from this activity
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the first showDialog for an id builds it here, and later calls reuse it
        // until removeDialog discards it. Unknown ids go to the superclass.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater trackFactory = LayoutInflater.from(this);
                // trackInfoView is replaced each time the dialog is built, so onPrepareDialog and
                // onSaveInstanceState read the view of the current dialog.
                trackInfoView = trackFactory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or by cancel clears showingTrackInfo, so a later
                                // recreation does not bring the dialog back.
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
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, forgets the item and removes the dialog; when
                        // no task is held nothing happens.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fill in the track info dialog, or start fetching the track info
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, after onCreateDialog for a new dialog.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Each section (artist, album, year, Shoutcast, description) shows its heading,
                // rule and text when its saved string is non-empty and hides all three otherwise;
                // the title falls back to a no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the text's height
                            // is known; it is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // A live stream fetches metadata with MetadataFetchTask unless its URL equals
                // lastBadUrl, in which case the empty result is delivered at once. Other items
                // read info from an asset or from a stream URL, with a listener built around this
                // activity and the item.
                final AudioItem item = infoItem;
                if (item != null) {
                    final String url = item.uri;
                    if (item.type.isLiveStream()) {
                        if (isNotLastBadUrl(url)) {
                            infoItem = item;
                            MetadataFetchTask.DownloadListener listener = new Radio145014$15(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            infoTask = task;
                            task.execute(new String[] { url });
                        } else {
                            onTrackInfoLoaded(item, ShoutcastInfo.empty());
                        }
                    } else {
                        infoItem = item;
                        TrackInfoListener callback = new Radio145014$16(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String path = url;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty. Example: folder Radio145014/radio_playlist_11 and URI
                                // a.mp3 open Radio145014/radio_playlist_11/a.mp3.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // A failed open drops the task and item and posts the item back
                                // through handler.
                                e.printStackTrace();

                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio145014$17(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[] { url });
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, a runnable built with this activity is posted
                    // instead.
                    handler.post(new NoTrackRunnable(this));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Return true if the current device supports telephony.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Set the indicated ringtone on the device and notify the user.
     * @param index of the track in the playlist
     * @param type of sound (ringtone, notification, or alarm)
     */
    private void setRingtone(int index, int type) {
        // Checks in order: external storage mounted, playlist present, valid index and item, not a
        // live stream, and for ringtones a phone. Each failed check ends with its own toast.
        // SetRingtoneService does the work, given the item, the playlist folder and the
        // RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Can't set the ringtone if there's no phone service.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Return a user-oriented name for the type of sound specified by the type argument.
     * @param type of sound
     * @return the name of the type of sound
     */
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types have names; any other value throws, and the callers
        // here pass only those three.
        String typeName;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means the storage is present with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //
    // Text
    //

    /**
     * Build the "listening to" text for an item: its title with artist, album and year,
     * and its URL where the item shows it.
     */
    private String getListeningToText(AudioItem item) {
        // Appends artist, album and year in brackets, joined by a comma and space, when any is
        // present, and adds the URI after a space for remote items. Without a title only the URI
        // is used. Example: title Morning, artist Ann, year 1999 gives Morning (Ann, 1999). An
        // empty result is returned unwrapped so callers can test its length; otherwise it is
        // wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Update the track display and status
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every broadcast unless the service is playing this screen's playlist.
            String action = intent.getAction();
            final boolean playlistMatched = isPlaylistPlaying();
            if (!playlistMatched) {
                return;
            }
            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and stop the blink; Paused shows
                // play and starts blinking the time; Stopped resets the seek bar and time and
                // shows play. The state extra is turned into an enum with valueOf, so it must be
                // one of the PlayerState names.
                switch (AudioService.PlayerState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    if (timerTick != null && timeCurrentView != null) {
                        timerTick.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayButtons(true);
                    if (timerTick != null && timeCurrentView != null) {
                        timerTick.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayButtons(false);
                    if (timerTick != null) {
                        timerTick.start();
                    }
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayButtons(false);
                    if (timerTick != null && timeCurrentView != null) {
                        timerTick.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // Stopped blanks the title only if it shows something other than the no-track
                    // string.
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        break;
                    }
                    setTrackTitle("");
                    break;
                default:
                    break;
                }

                // The list is redrawn after each state change so rows show the new state.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                // Show the position received from the service.
                if (seekBar != null) {
                    // A missing position reads as 0 and is shown as the time text; the seek bar is
                    // moved only when it has been found.
                    int newPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. While stopped, incoming text is blanked
                // when the title shows something other than no-track. Example: stopped with title
                // Song and incoming Song 2 leaves an empty title.
                String text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tells the two SetRingtoneService results apart but takes no action for either.
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Delivered playlists come from the manager's static current playlist. playlistMatched
            // is computed before playlist is replaced, since afterwards the comparison would test
            // the new playlist against itself.
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service follows the new playlist only if it had none or had this activity's playlist
                boolean playlistMatched = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A delivered playlist restarts repeat at OFF and keeps the current shuffle mode,
                // read before the replacement.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio145014_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the service first, then refreshes the adapter, which may auto-play,
                    // then saves the loaded playlist.
                    syncServicePlaylist(playlist);

                    // Use the playlist to update the adapter.
                    refreshAdapter();
                    savePlaylist();

                    if (playlistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Blinking resumes if the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (timerTick != null) {
                            timerTick.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loaded, the playlist is built by expanding instead.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatched = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same as the loaded case but without a save, since expandPlaylist asked the
                // manager to save after expanding.
                Playlist expandedPlaylist = Radio145014_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Use the playlist to update the adapter.
                    refreshAdapter();

                    if (playlistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist was delivered.
                hideRefreshAction();
            } else if ("com.mivorio.dev540689.app539132.Radio145014.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs a CacheState name. Save and load errors leave the screen as it
                    // is; only an expansion error stops the spinner.
                    CacheState cacheState = CacheState.valueOf(status);
                    switch (cacheState) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand a new playlist to the audio service, keeping the current track
     * when the service was playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. Both callers set playlist to
        // newPlaylist first, so the matches test compares the service's playlist with the new one;
        // when it differs and is not the same playlist either, the service is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new playlist: the service's index
                    // is kept if it still points at the playing item, else the item is searched by
                    // object, then by URI. Example: service index 4 now holds another item and the
                    // playing item sits at 2 in the new playlist, so 2 becomes current. An invalid
                    // result leaves the index as it was.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the player state, then the service is given it with
                // player type 3.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Brings the cache status of the playlist's items in line with the cached files
     * and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles each playlist item's cache entry with files and the player. A cached flag is
         * cleared when caching is off or the file is missing; a DOWNLOADED entry gets the flag if
         * its file exists, else goes to NONE. With a service, queued remote non-live items start
         * downloading when auto-download is on, PLAYING or STREAMING entries that are not the
         * current item become STOPPED, and the current item is marked STREAMING, PLAYING or
         * PAUSED.
         */
        Radio145014 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            int count = 0;
            int i = 0;

            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean playlistMatched = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistMatched) {
                        currentItem = radio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    count = radio.playlist.size();
                    // isCancelled is checked before each item, so cancelling in onStop ends the
                    // loop early.
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (radio.audioCacheService.hasItem(url)) {
                                boolean exists;
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    exists =
                                            (cacheEnabled &&
                                                    radio.audioCacheService != null &&
                                                    cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(radio.audioCacheService.getPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        radio.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists =
                                            (cacheEnabled &&
                                                    radio.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0
                                                    && new File(radio.audioCacheService.getPath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        radio.audioCacheService.setFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            radio.audioCacheService.download(playlistItem.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistMatched || !isCurrentItem) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (playlistMatched) {
                                if (isCurrentItem) {
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (radio.audioService.isPaused()) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    count = radio.playlist.size();
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (radio.audioCacheService.hasItem(url)) {
                                boolean exists;
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    exists =
                                            (cacheEnabled &&
                                                    radio.audioCacheService != null &&
                                                    cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(radio.audioCacheService.getPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        radio.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists =
                                            (cacheEnabled &&
                                                    radio.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0
                                                    && new File(radio.audioCacheService.getPath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        radio.audioCacheService.setFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            // The changed flag goes to onPostExecute. Example: one entry flagged cached whose file
            // is gone gets its flag cleared and true is returned, so the list is redrawn.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object resultObj) {
            // Runs on the UI thread; the list is redrawn only if something changed and the task
            // was not cancelled.
            boolean changed = (Boolean)resultObj;
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter recyclerAdapter = radio.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void showRefreshAction() {
        // With the menu item present, the indeterminate progress layout replaces its icon;
        // otherwise the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Removing the action view brings back the icon; the pending request is dropped either
        // way.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the view and maintain UI state
     */
    private void updatePlaybackUi () {
        // Works only when the service plays this playlist.
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }
        if (audioService.isActive()) {
            // The title is read only when trackTitleView is null, as after onStop or playTrackAt
            // cleared it; after that, NOW_PLAYING_TEXT_CHANGED broadcasts keep it current.
            if (trackTitleView == null) {
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
            }
            int position = audioService.getPosition();
            // A position of -1 shows 0:00.
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    // Removing before posting keeps a single progress chain on the time view,
                    // ticking every 1000 ms while playing.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        // Shows pause while playing and play otherwise.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Each tick flips the time view's visibility, so the time blinks while paused; every place
     * that stops the timer makes the view visible again where the view is held.
     */
    private BlinkTimer timerTick = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    //----------------------------------------------------
    // Playlist manager requests
    //----------------------------------------------------

    private void requestPlaylistLoad(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age in
        // milliseconds goes along with the file name.
        Intent managerIntent = new Intent("com.mivorio.dev540689.app539132.Radio145014.PlaylistManager.action.LOAD", null, this, Radio145014_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev540689.app539132.Radio145014.PlaylistManager.action.SAVE", null, this, Radio145014_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is published before startService so the manager finds it when it handles
        // SAVE.
        Radio145014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    //----------------------------------------------------
    // Service connections
    //----------------------------------------------------

    private ServiceConnection playerConnection = new ServiceConnection()  {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Takes the service from the binder's reference, marks the connection, refreshes the
            // UI and resumes blinking if paused on this playlist. It then reconciles playlists: an
            // empty service gets this one, a service on the same playlist has its object adopted
            // here and in the adapter, keeping its index and state, and a different playlist is
            // left untouched. The null checks below cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceConnected = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (timerTick != null) {
                        timerTick.start();
                    }
                }
            }

            // Load the default playlist or the current service playlist, whichever is not missing.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Auto-play runs here too when the playlist was ready before the service
                // connected. As in refreshAdapter, it starts only if the player is stopped, or is
                // paused on a different playlist. Both flags are cleared first, so refreshAdapter
                // cannot start it a second time.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    int track = autoPlayTrack;
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    if (mayStart) {
                        playTrackAt(track);
                    }
                } else if (autoPlayOnStart) {
                    autoPlayOnStart = false;
                    if (mayStart) {
                        playTrackAt(0);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag drops; audioService is kept, so playTrackAt can bind again.
            serviceConnected = false;
        }
    };

    /**
     * On connect it selects audio_cache.dat and then merges Radio145014_cache.dat into the
     * service. On disconnect it clears cacheBound and pendingTrack, while audioCacheService keeps
     * its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()  {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio145014_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            pendingTrack = null;
        }
    };

    //----------------------------------------------------
    // UI updates
    //----------------------------------------------------

    /**
     * Update the play and pause buttons
     *
     * @param playing boolean: whether, at the time of an update, the player is playing
     */
    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // service holds this playlist. Example: playing true while the service plays another
        // playlist shows play.
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Report an action at the Toast instance used for the activity.
     * @param msg to be displayed at the bottom of the activity
     */
    private void showToast(String msg) {
        // Null or empty messages show nothing. The single Toast is created once with empty text
        // and reused.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Manage the time text display
     *
     * @param text to display
     */
    private void setTimeText(String text) {
        // Finds the time view lazily and drops the text when the layout has none.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows the service position and reposts itself every 1000 ms while playing, so the chain ends
     * once playback stops. It reposts on the seek bar when one is found, otherwise on the time
     * view. A position of -1 shows 0:00 and is passed to setProgress, which clamps it to the bar's
     * minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The last title given to setTrackTitle, kept while the view is gone; it is saved in the
     * instance state and compared with the no-track string.
     */
    private String statusText;

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so it survives onStop nulling the view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    //----------------------------------------------------
    // OnClick
    //----------------------------------------------------

    /**
     * Handle clicks to the UI element.
     */
    @Override
    public void onClick(View v) {
        // Dispatches on view id; clicks on other views do nothing.
        if (v == null) return;

        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the shown playlist to the service and starts at its current index, or
                // 0 without a playlist, with player type 3.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent audioIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                audioIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
                audioIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);

                startService(audioIntent);

                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145014");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist; otherwise they only
            // move the local selection and redraw the list, without starting playback.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time;
            // without a playlist it counts as OFF and moves to ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Set in onCreate from the display's rotation; -1 until then.
     */
    private int lastRotation = -1;

}
