/*
 * Runs one radio playlist screen: it lists the tracks in a RecyclerView, plays them through a
 * bound AudioService, and mirrors the player state in a title line, a time label and play and
 * pause buttons. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Radio145120_PlaylistManager, which hands
 * the result back through its static current playlist and a local broadcast. onCreate builds views
 * and starts the playlist, onStart binds the service and registers three local receivers, and
 * onStop saves, unbinds and unregisters. Track details go through two managed dialogs: dialog 3
 * shows progress while a background fetch runs, and dialog 2 shows the trackInfo fields, which
 * survive recreation through the saved bundle.
 */
package com.mivorio.dev540689.app539132;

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
import android.graphics.PorterDuff;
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

public class Radio145120 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Background colour from the last toolbar swatch, applied to the music controls strip in
     * onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;
    /**
     * Last text written to the track title line; it is saved as "StatusText", shown again in
     * onCreate, and compared with the no_track string when the player stops or the now-playing
     * text changes.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; it stays null until
     * the first connection, so most code checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service reference; when it is null, the download, cancel and delete paths in
     * onContextItemSelected fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and clears this field.
     */
    private CacheSyncTask syncTask;
    /**
     * View inflated for dialog 2; onPrepareDialog fills its rows and onSaveInstanceState reads the
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; saved as "TrackInfoScrollY", reapplied after
     * the dialog is prepared, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings feed the rows of dialog 2; a null or empty value hides the
     * matching heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null from the context menu choice until the result
     * arrives or the fetch is cancelled, and saved as "GettingTrackInfo" so onCreate knows a fetch
     * was under way.
     */
    AudioItem pendingItem;
    /**
     * Fetch running for pendingItem; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last stream whose status lookup gave no status. It is volatile so a write
     * from any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager to expand them; it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation that did not come from the notification; the first point that
     * can play (connection or playlist refresh) starts track 0 if the service is idle and then
     * clears it.
     */
    private boolean refreshOnStart;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK button and cancel listener clear
     * it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataLoader cacheHandle;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not read yet; onCreate fills it from AppConfig, and the share fallbacks pass it to
     * AppConfig.getAppName.
     */
    int stationId = -1;
    /**
     * Pending sound request kind (1 ringtone, 2 notification, 3 alarm) and its track index; -1 in
     * either means none, and every path that finishes or drops the request resets both together.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Both colours are replaced in applyControlColors once the theme or a toolbar swatch supplies
     * one; only primaryColor is painted on the controls.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by the connection callback, while bindingRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * With these three false, onCreateContextMenu adds no ringtone, notification or alarm entries
     * and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Which visibility the next blink tick applies to the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; onTrackInfoReady and the
     * info-fetch error path use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * creation; -1 means none, and it is reset to -1 once a play attempt consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * On connection it takes the service from the binder, syncs the title, time and buttons,
     * resumes blinking if this playlist is paused, then reconciles the activity's playlist with
     * the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateFromService();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Three cases: the service holds a non-empty playlist with the same identity, so the
            // activity adopts the service's instance and keeps its current index; the service
            // holds nothing or an empty list, so it receives ours; or it holds another non-empty
            // playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 together with setAutoStart(false) is what the activity
                        // sets each time it hands a playlist or command to the service.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A requested track wins over refreshOnStart; both are cleared so
                // refreshPlaylistView will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshOnStart = false;
                    return;
                }

                if (refreshOnStart) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads stopped OR (paused AND another
                    // playlist); a service paused on this same playlist is left paused instead of
                    // restarting at track 0.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    refreshOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * No bindService call for this connection appears in this class; when it connects, the cache
     * file is chosen before the per-station file is merged into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio145120_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The metadata loader is dropped along with the connection.
            cacheHandle = null;
        }
    };
    // Toggles the current time display to make it blink while paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    // INVISIBLE rather than GONE, so the time keeps its space and the
                    // controls do not shift while blinking.
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once per second while it plays: the runnable reposts itself on
     * the seek bar when one exists, otherwise on the time label, and stops rescheduling as soon as
     * isPlaying turns false.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }

                // No seek bar: only the time label is updated, with the same -1 rule.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the "material" parent is reachable from this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio145120_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must exist before the stub, buttons and list below can be found.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio145120_activity_title);
        // The controls live in a ViewStub; it is replaced by the radio_controls layout, and hidden
        // if inflation yields no view.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are found lazily and each gets this activity as click listener; a layout without
        // one of them is tolerated.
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

        // Items do not change the list's size, so the list is marked fixed size; a vertical
        // LinearLayoutManager is kept in a field for saving and restoring the scroll position.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

        // trackInfoPending becomes true when the info dialog was open or a fetch was in progress
        // at save time; it later forces a max age of 0 for the playlist load.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Bundle keys here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text without waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // The auto-play extra is read only on a fresh creation so a recreated activity does not
        // replay it; the notification flag suppresses refreshOnStart.
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        refreshOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is not already loading or expanding, the playlist is either requested
        // from the manager or built here from resources; if the manager is busy, its broadcast
        // will deliver the playlist later.
        if (!Radio145120_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio145120_track_types,
                    R.array.Radio145120_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 86400000 ms, one day (24 x 60 x 60 x 1000), in the normal case and 0
                // when track info is open or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built at once from the files, titles,
                // descriptions and types arrays, sequential or shuffled as getPlaylistMode says,
                // with repeat off and the class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio145120/radio_playlist_35";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio145120_track_files,
                        R.array.Radio145120_track_titles,
                        R.array.Radio145120_track_descriptions,
                        R.array.Radio145120_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                // The adapter is attached here; the service is normally not bound yet, so the
                // auto-play part of refreshPlaylistView waits for the connection.
                refreshPlaylistView();
            }
        } else {
            // On a fresh creation the flags are recomputed; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio145120_track_types, R.array.Radio145120_track_files);
            }
            // An expansion already in progress gets the refresh spinner back.
            if (Radio145120_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // STREAM_MUSIC makes the volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlColors to take the colour from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * -1 means take the primary colour from the toolbar theme; any other value is used as is. If
     * the theme resource id is 0, primaryColor keeps its previous value. The text colour derived
     * for secondaryColor is computed but only primaryColor tints the play, pause and stop icons
     * and the title and time texts.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // secondaryColor starts as the primary colour and is replaced by the theme's text colour
        // for that background when the theme resolves.
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background swatch; the foreground colour is still passed on, and -1 there
        // again falls back to the theme.
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    private static String radioEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so a preference change takes effect when the screen returns.
        playerType = PodcastPreferences.getPlaybackMode(this);
        // Binding happens once per start; the START action carries player type 3, the same value
        // set on the service elsewhere.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE makes binding also create the service if needed. Player
            // type 3 matches the playerType set on the service everywhere else.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver; the DEFAULT category is added to
            // each filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results from SetRingtoneService after a sound was requested.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Results of load, save and expand requests sent to the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When the service is still bound from before, the UI is brought up to date without
        // waiting for a broadcast.
        updateFromService();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: a finished expansion is run again, and a saved
        // playlist is reloaded with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            CacheState status = Radio145120_PlaylistManager.getStatus(this);
            if (status == CacheState.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == CacheState.SAVED) {
                loadPlaylist(86400000L);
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
        // Scroll position and current track are stored each time the screen leaves the foreground.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Saving comes before unbinding; it is skipped while the manager is already saving or
        // expanding.
        super.onStop();
        if (playlistExpandable && !Radio145120_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds when either flag is set, since a bind request may still be waiting for its
        // connection.
        if (serviceBound || bindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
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

        // Clearing trackTitleView makes the next updateFromService rewrite the title from the
        // service; the seek bar is found again on demand.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
        // Stops the once-a-second position polling and the blinking.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        stopBlinking();
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled before super.onDestroy so its callback does not touch
        // dialogs of a finished activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every value written here is read back in onCreate under the same key.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing, otherwise the last
        // stored value is written.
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
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty playlist with the same folder, modes and id, hands it to the manager through
     * setCurrentPlaylist, then starts the EXPAND action with the resource array ids and file name.
     * SAVE_AFTER_EXPANDING asks the manager to write the result, which comes back as
     * PLAYLIST_EXPANDED; the spinner stays until that or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio145120_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145120/radio_playlist_35";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Radio145120_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145120_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145120_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145120_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145120_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145120_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Attaches the adapter on first use and afterwards swaps the playlist into it, then restores
     * the scroll position. When the service is bound, it consumes a pending auto-play track or,
     * failing that, a pending refreshOnStart, starting playback only if the service is stopped or
     * paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145120));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Unlike onServiceConnected, the requested track is played here only when the
                // service is idle for this playlist; autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!refreshOnStart) {
                    return;
                }

                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            }

            refreshOnStart = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        radioEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145120");
    }

    /**
     * Sets the playlist's index first so the service picks up the right track, then sends the play
     * action with TRACK_INDEX. The adapter item only confirms that the position exists. If the
     * service is not bound yet, the same intent is also used to bind and the UI update waits for
     * the connection.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces updateFromService to rewrite the title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateFromService();
        }
    }

    private SharedPreferences getAudioPrefs() {
        // These preferences hold the repeat and shuffle modes.
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the "REPEAT_MODE" preference as the
     * enum name; commit writes synchronously. A null or empty message shows no toast, which is how
     * the menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The mode is written straight into both playlist objects, local and service, then stored as
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Priority: the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the "listIndex" saved in this activity's own preferences, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible; 0 is stored instead so restoring scrolls to the
            // top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Player state and current index are stored with the scroll position when
                        // a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the action bar with its own icon; when disabled the item is
        // removed.
        if (shareActionEnabled) {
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

        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This screen never offers a current-track jump; it only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position before re-expanding, so the new list opens at the
            // same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                radioEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145120");
                handled = true;
                break;
            // Repeat items count as handled only when a playlist exists; otherwise the base class
            // gets them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text is built from the service when it is active: "listening to" plus the
                // now-playing text unless that is empty or the no_track string, then the stream
                // uri after a space for remote items. Otherwise the current playlist item is used.
                // An empty result falls back to "listening to" plus the station's app name.
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getShareText(playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppConfig.getAppName(this, stationId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle items apply the mode but report false, so super.onOptionsItemSelected also
            // sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes through the service's stop action; without a bound service nothing happens
            // but it still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and plays a playlist with the same identity as this
        // screen's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position so onContextItemSelected can find the track
        // again; the group id picks the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share).
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, checked by isPhoneAvailable.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 item ids are not track positions and go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is stored as pendingItem and dialog 3 is shown; onPrepareDialog
        // then starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Sound groups need two permissions in order: system settings write access first, then
            // storage, each step carrying the same type and track.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            // Shares one track's text, falling back to the app name when getShareText returns
            // empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String shareText = getShareText(track);
                            String text = shareText.length() == 0
                                    ? getString(R.string.listening_to, AppConfig.getAppName(this, stationId)) : shareText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download then play. The play request is wrapped in a PendingIntent carrying the
            // index, playlist id, manager prefix and a load intent, so the service can reload the
            // playlist from its file. Each PendingIntent takes its own RequestCodes.nextRequestCode() value.
            // Flags are 0.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Only downloadable, non-live tracks can be fetched.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio145120_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio145120_PlaylistManager.createLoadIntent(this, "Radio145120_playlist.json");
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service queues the download with the play
                            // PendingIntent; otherwise the DOWNLOAD action carries it as
                            // AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            radioEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio145120");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with AUTOPLAY false and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
                playTrack(itemId);
                radioEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145120");
                break;
            case 15:
                playTrack(itemId);
                radioEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145120");
                break;
            // Pause is sent only when this playlist is the service's and the chosen row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track of this playlist, playback stops and the cached size is set to
            // 0; for any other row only the size is reset, and only with a bound cache service.
            // The list is redrawn if anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached copy, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the pending request first, because the dialog callbacks and the permission result
     * read it from the fields. When storage is not writable, the system request uses the type as
     * request code (1, 2 or 3), which onRequestPermissionsResult maps back. When it already is,
     * the sound is set at once and the request is cleared; type 3 becomes sound type 4, the alarm.
     */
    private void requestStoragePermission(int type, int track) {
        permissionRequestType = type;
        permissionRequestTrack = track;
        // If storage is already writable, the sound is set
        // at once below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says one is due; its OK button
            // makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Any answer
                                    // other than positive drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio145120.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestType);
                                        return;
                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        switch (type) {
            case 1:
                setAsSound(track, 1);
                break;
            case 2:
                setAsSound(track, 2);
                break;
            case 3:
                setAsSound(track, 4);
                break;
            default:
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the button constant.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the stored type; the track index comes from the field set before the
        // request. An empty grantResults array, as when the request is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whether or not permission was granted.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Opens the system screen for writing settings with request code 50; onActivityResult checks
     * the outcome and continues with the storage step.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        permissionRequestType = type;
        permissionRequestTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package in this uri must be the app's own package for the
                                // settings screen to show this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate grant, so this is always true there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * The fetch references are dropped at once, and the dialog work is posted to the main-thread
     * handler: close the progress dialog, fill the fields, reset the scroll and show dialog 2.
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo status) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // A stream whose status page failed last time is not queried again.
    private boolean shouldFetchStatus(String uri) {
        // A null uri is never fetched either.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the inflated info view; OK and cancel both clear showingTrackInfo so
            // rotation does not bring it back.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is an indeterminate spinner; cancelling it stops a running fetch and
            // removes the dialog so the next request gets a fresh one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the no-title string, while every
                    // other row is hidden instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional row has a heading, a divider line and a text; all three are shown
                // with the text or all three are hidden.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; otherwise scrollTo would act on an unmeasured view.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Without a pending item there is nothing to fetch, and the progress dialog is removed
            // through the handler.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get a status query unless their uri is recorded in lastBadHtml. A
                // failed lookup (ShoutcastInfo.empty()) marks the uri as bad and shows the info with
                // an empty status, so that stream is not queried again.
                if (item.type.isLiveStream()) {
                    if (shouldFetchStatus(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.DownloadListener statusListener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onResolved(ShoutcastInfo result) {
                                // Any real status is passed through; the empty marker records the
                                // uri as bad before the dialog is shown.
                                if (result != ShoutcastInfo.empty()) {
                                    onTrackInfoReady(item, result);
                                } else {
                                    lastBadHtml = item.uri;
                                    onTrackInfoReady(item, ShoutcastInfo.empty());
                                }
                            }

                            @Override
                            public void onError(String url, int code) {
                                // onResolved follows with ShoutcastInfo.empty()
                            }
                        };
                        MetadataFetchTask statusTask = new MetadataFetchTask(statusListener);
                        pendingTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Known bad streams skip the query and show the dialog at once with an empty
                    // status.
                    onTrackInfoReady(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                // File and asset fetches share this listener, which fills the fields directly: the
                // metadata title or the item title, empty strings for missing album, artist and
                // year, and the item's description.
                TrackInfoListener fileListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        TrackInfo metadata = result;
                        trackInfoTitle = metadata != null && metadata.title != null ? metadata.title : item.title;
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset path: the playlist folder and the uri are joined with "/", so folder
                // "Radio145120/radio_playlist_35" and uri "a.mp3" give
                // "Radio145120/radio_playlist_35/a.mp3"; an empty or null folder leaves the uri
                // alone. Without a playlist the default folder is used.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio145120/radio_playlist_35";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is read by uri in a StreamInfoTask.
                StreamInfoTask fileTask = new StreamInfoTask(fileListener);
                pendingTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if write access was granted the stored request moves on
        // to the storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    requestStoragePermission(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones (type 1); each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the sound type, and reports back
     * through the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        // Sound type 4 is the alarm, 1 the ringtone and 2 the notification sound; any other value
        // throws.
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share line from the title, with any of artist, album and year in parentheses
     * separated by ", ". For remote items the uri is appended after a space. For example, title
     * "Song", artist "Ann" and album "Live" give "Song (Ann, Live)". With no title, the uri alone
     * is used; with neither, the result is empty.
     */
    private String getShareText(AudioItem item) {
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
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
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
                // Here title is never empty, so remote items always get title, a space, then the
                // uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; an empty result signals callers to
        // use their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the current index, or 0 without a playlist, with player type 3 both on
            // the service field and as an extra.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    radioEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145120");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the local cursor moves and the list is redrawn, with no playback.
                if (id == R.id.prev) {
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
                    // without a playlist it starts from OFF.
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
    }

    private void showRefreshButton() {
        // With the menu item present the spinner replaces its icon now; otherwise the request is
        // kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clears any pending spinner request as well.
        startProgressWhenReady = false;
    }

    private void updateFromService() {
        // Does nothing unless the service plays this playlist.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                // The title is taken from the service only when the view reference was cleared, so
                // a title set by a broadcast is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps a single once-a-second polling chain, however often
                    // this runs.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.action.LOAD", null,
                this, Radio145120_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145120_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.action.SAVE", null,
                this, Radio145120_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145120_playlist.json");
        // The playlist travels through the manager's static slot, so it is set before the SAVE
        // intent starts.
        Radio145120_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this playlist, and play is shown otherwise; the two
        // buttons are never visible together.
        boolean showPause = playing && isPlaylistActive();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * One Toast is reused so quick taps replace its text rather than queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even if the view is missing, so the text can still be saved and
        // restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isCachedFile(String path) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service maps it to.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * ShoutcastInfo.empty() is compared by identity, so only a real status adds the song title
     * after a blank line and the status block. The status block reads online or offline
     * (status 0 means offline), current and unique listeners, peak listeners, max listeners
     * and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo status) {
        if (status != null && status != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (status.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(status.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(status.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared so values from an earlier file lookup do not show for
        // a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void stopBlinking() {
        // The label is forced visible, since stopping mid-cycle could otherwise leave the time
        // hidden.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Delegates to TimeFormatter.format with the position as given.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Hands a new playlist to the service while keeping its place. If the service's playlist
     * differs from ours but has the same identity as the new one, the position comes from the
     * service's index, or, when that index is -1 or points at a different item than the one
     * playing, from looking up the playing item and then its uri. For example, index 3 pointing at
     * X while Y plays, with Y at 5 in the new list, gives index 5. Another playlist's identity
     * returns before anything is handed over.
     */
    private void applyPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's player state is copied so row indicators show paused or playing
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results; its three main branches adopt a playlist, trigger an
     * expansion, or react to an error status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistChanged = false;
                // Checked before the field is replaced, so it compares with the old playlist: the
                // service adopts the new one only if it had none or was playing this same list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistChanged = true;
                }

                // A loaded playlist always starts with repeat off but keeps the current shuffle
                // choice.
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio145120_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistState(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written back at once after its state was synced.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateFromService();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // No saved playlist could be loaded, so it is built again by expansion.
            if ("com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same adoption as after loading, without the extra save, then the spinner is removed.
            if ("com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistChanged = true;
                }

                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio145120_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistState(playlist);
                    refreshPlaylistView();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshButton();
                return;
            }

            if (!"com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540689.app539132.Radio145120.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The status extra must be a CacheState name; valueOf throws
                    // IllegalArgumentException on any other string. Only ERROR_EXPANDING stops the
                    // refresh spinner.
                    CacheState playlistStatus = CacheState.valueOf(statusExtra);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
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
        }
    }

    /**
     * Service broadcasts are ignored entirely unless the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the STATE extra is not a PlayerState
                // name, or a NullPointerException if it is missing.
                switch (AudioService.PlayerState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // After a stop the title is blanked unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateFromService();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so their play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while the player is stopped and a real
                // title is still showing, the new text is replaced by an empty one.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }

            if (!"com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message when one is given.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with the player state, off the
     * main thread; the activity field must be set before execute. It returns whether anything
     * changed, and onPostExecute then redraws the list unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio145120 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean showUpdate = (Boolean) result;
            if (!isCancelled() && showUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a bound audio service the loop also updates play states; without one only
                // the cached flags and DOWNLOADED entries are checked.
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, the empty item stands in as the active
                    // track so no row counts as active.
                    AudioItem activeTrack = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isActiveTrack = track.isSameAs(activeTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag whose file is gone, or with caching disabled, is
                                // cleared; a DOWNLOADED entry not yet flagged gets the flag when
                                // its file exists and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only with auto-download on, and
                                // only downloadable non-live ones.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isActiveTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The active track's status is written on every pass, STREAMING,
                            // PLAYING or PAUSED, so needsUpdate is true whenever it plays or is
                            // paused; neither state skips it.
                            if (isActivePlaylist && isActiveTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Same flag checks as above without player state; entries needing no change
                    // are skipped with continue.
                    int trackCount = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return needsUpdate;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
