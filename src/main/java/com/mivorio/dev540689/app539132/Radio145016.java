/*
 * Shows a radio playlist in a scrolling list and controls its playback through a bound audio
 * service, with a second bound service that tracks cached audio files. The playlist is either
 * built directly from resource arrays or, when it is expandable, loaded, expanded and saved as a
 * JSON file by a separate playlist manager service, which reports back through local broadcasts.
 * Playback commands go to the audio service as intents. Its state, position and title broadcasts
 * update the time display, the play/pause buttons and the list. Binding and receiver registration
 * start in onStart and end in onStop, so broadcasts reach the screen only between those calls.
 * Option and context menus cover sharing, repeat and shuffle, cache downloads and deletes, track
 * info dialogs and setting a track as a ringtone through permission prompts.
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
 * The class is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so taps on rows, buttons and long-press menus all arrive at onClick,
 * onItemClick and onCreateContextMenu here.
 */
public class Radio145016 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable passes it this
     * activity and the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private static boolean startupFlag = true;

    /**
     * A value of -1 means the station has not been looked up yet; onCreate fills it from
     * AppConfig, and the share actions pass it to AppConfig.getAppName to build the fallback share
     * text.
     */
    int stationId = -1;

    /**
     * The context menu group and track index carried through the asynchronous permission and
     * settings prompts. -1 in both means nothing is pending, and each path that finishes or
     * abandons a request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;

    /**
     * Obtained in onCreate, before onStart uses it to register the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed from the podcast playback preferences on every onStart.
     */
    private PlaybackMode streamType;

    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1, and painted as the
     * background of the control bar.
     */
    private int toolbarColor;

    /**
     * Tint for the play, pause and stop icons and text color for the title and elapsed time;
     * applyToolbarColors replaces it with the theme's primary color or with a swatch title color.
     */
    private int controlColor;

    /**
     * Starts equal to controlColor, then is replaced by the theme's text color computed against
     * controlColor when a toolbar theme is defined.
     */
    private int controlTint;

    /**
     * serviceBound becomes true only in onServiceConnected. bindingPending marks a bindService
     * call that has been issued, so onStart does not bind twice and onStop unbinds even a
     * connection that never completed.
     */
    private boolean serviceBound;
    private AudioService audioService;
    private boolean bindingPending;
    private ServiceConnection playerConnection;

    /**
     * Set when the cache service connects; most cache actions use it directly when present and
     * fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader loader;

    /**
     * A non-null receiver means it is registered; onStart creates and registers each one only when
     * null, and onStop unregisters and nulls it, so registration never doubles.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Flags that decide which context menu entries appear and whether their handlers act.
     * Ringtone, notification and alarm start false, so those entries stay off unless these fields
     * change.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Flipped on every blink tick; the tick applies the current value first and then inverts it.
     */
    private boolean blinkVisible;
    /**
     * Created when the activity is constructed, so it posts to the looper of the thread that built
     * the activity; track info results are moved onto it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the elapsed-time text between visible and invisible, producing a blinking
     * clock. Started by the Playing, Preparing and Stopped state broadcasts and stopped on pause
     * and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is found lazily elsewhere, so ticks before the first lookup do nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the playback position once a second; built in the constructor because
     * it reposts itself by reference.
     */
    private Runnable progressUpdater;

    /**
     * The last text given to setTrackTitle. It is saved in the instance state, restored into the
     * title view in onCreate, and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The playlist shown in the list. It is replaced by playlists the manager loads or expands,
     * and by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 for none. It is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and a service.
     */
    private int autoPlayTrack;
    /**
     * True on a fresh launch that did not come from a notification; asks for track 0 to start once
     * the playlist and service are both available.
     */
    private boolean autoPlayPending;

    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist comes from the playlist manager. It decides whether the playlist is
     * saved in onStop, reloaded in onRestart and refreshable from the menu.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever refresh is not
     * offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made while refreshMenuItem was still null; onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept; it is true exactly when the playlist is expandable,
     * and saved across recreation.
     */
    private boolean refreshAvailable;

    /**
     * The content view of track info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Track info shown in dialog 2. These fields are written to the instance state so the dialog
     * can be refilled after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info text, captured at save time and reapplied after the dialog
     * lays out.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched; non-null while progress dialog 3 is up. It is saved
     * under GettingTrackInfo so a fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info fetch, cancelled in onDestroy or when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri compared against track uris by isNewTrackHtml; a live stream whose uri equals
     * it skips the metadata fetch. Volatile, so a write from a background thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Views looked up lazily and cached. onStop nulls seekBar and trackTitleView so the next
     * lookup finds them in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Reused so each new message replaces the one on screen instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Sets defaults and builds the two service connections and the progress poller. Their bodies
     * read fields only when run, so they see whatever state the activity has at connection time.
     */
    public Radio145016() {
        streamType = PlaybackMode.STREAM;
        toolbarColor = 0;
        controlColor = 0xdfffffff;
        controlTint = 0xdfffffff;

        serviceBound = false;
        bindingPending = false;
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Later code still tests audioService for null, covering a binder whose reference
                // yields nothing.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

                serviceBound = true;

                // Refreshes title, time and buttons as soon as the service is known, before the
                // playlist handoff below.
                updatePlaybackState();

                // A service already paused on this playlist should show a steady clock, so the
                // blink timer is stopped.
                if (audioService != null && isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }

                // Reconciles playlists: a service with no playlist receives ours without
                // auto-start; a service already holding the same playlist keeps its instance,
                // which becomes ours and is given to the adapter so the current index and state
                // shown match the service.
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist activePlaylist = audioService.getPlaylist();
                        if (activePlaylist == null || activePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                        } else if (playlist.isSamePlaylist(activePlaylist)) {
                            playlist = activePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(activePlaylist);
                            }
                        }

                        // Decides whether a requested autoplay may start. Worked cases: service
                        // stopped gives true; paused on a different playlist gives true; paused on
                        // this playlist gives false, so its resume point is kept; playing gives
                        // false.
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
                        if (autoPlayTrack >= 0) {
                            if (canAutoPlay) {
                                playTrack(autoPlayTrack);
                            }
                            // Both requests are cleared whether or not playback started, so
                            // autoplay is tried at most once per launch.
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            if (canAutoPlay) {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                        }

                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference, and the null
                // checks elsewhere do not catch a disconnected service.
                serviceBound = false;
            }
        };

        cacheBound = false;
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Same binder pattern as the player connection, here yielding the cache service.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

                cacheBound = true;

                // The shared cache file is selected first, then this screen's own cache file is
                // merged into it; merging before selecting would merge into whatever cache was
                // selected before.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Radio145016_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // Dropped together with the cache binding.
                loader = null;
            }
        };

        blinkVisible = false;

        autoPlayTrack = -1;

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // With no service the poller stops without reposting, which ends the once-a-second
                // chain.
                if (audioService != null) {
                    if (seekBar == null) {
                        // After onStop nulls the cached seek bar, the poller finds it again here.
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none; the clock then shows 0:00
                        // and the -1 is passed straight to the seek bar.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Reposts itself only while the service reports playing, so pausing or
                            // stopping ends the chain; updatePlaybackState restarts it.
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        // Same update without a seek bar, timing the next run from the time text
                        // view instead.
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Reachability of the parent screen is decided by the shared static helper, keyed with
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
     * Analytics category; the same literal is passed to Analytics.logEvent in the play and refresh
     * handlers.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio145016_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body, so the base class's handling of this callback never runs for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the views, restores saved state, decides autoplay and starts loading or building the
     * playlist. Binding to the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Needed by onStart, which registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145016_activity_title);

        // The stub's content is chosen at runtime; an inflated id of -1 leaves the inflated root
        // with the id declared in radio_controls, which onToolbarSwatchReady later looks up as
        // music_controls.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Button lookups are cached in fields; setPlayButtonsVisible repeats the same lookup if
        // one is still null.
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

        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
        // so it skips a relayout of itself on each change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance.
        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

        // True when the track info dialog was showing or a fetch was in progress before
        // recreation; a playlist load then gets a max age of 0 instead of a day.
        boolean restoringState = false;
        if (state != null) {
            restoringState = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringState;

            // The key must match the one written in onSaveInstanceState, or the value is lost
            // across recreation.
            lastBadHtml = state.getString("LastBad7Html");

            // A restored pending item means a fetch was interrupted; onPrepareDialog(3) restarts
            // it when the dialog is shown again.
            pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringState = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // Puts the last status text back into the title view before the service reconnects.
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh spinner state and playlist kind come back from the bundle so the menu
            // matches the screen before any manager broadcast arrives.
            refreshPending = state.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            restoringState = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a rotation does not replay the requested track.
            if (state == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the home screen gives true; a launch from a notification or any
        // recreation gives false.
        autoPlayPending = state == null && !fromNotification;

        // When the playlist manager is idle, the playlist is either requested from it or built
        // here; when it is busy, the reply is awaited through the receiver registered in onStart.
        if (!Radio145016_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio145016_track_types,
                    R.array.Radio145016_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // 86400000 ms is 24 hours, passed as the maximum age of the saved playlist file on
                // a normal start. While track info was on screen or being fetched, 0 is passed.
                long maxAge = 0;
                if (!showingTrackInfo && !restoringState) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist synchronously from four parallel resource arrays under the
                // given asset folder. expandPlaylist uses the same folder and sets playlistId to
                // the class name as well.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio145016/radio_playlist_13";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio145016_track_files,
                        R.array.Radio145016_track_titles,
                        R.array.Radio145016_track_descriptions,
                        R.array.Radio145016_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                // Attaches the list now; autoplay inside refreshPlaylistView only happens if a
                // service reference already exists.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they were restored from
            // the bundle above.
            if (state == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio145016_track_types,
                        R.array.Radio145016_track_files);
            }

            // Shows the spinner for an expansion already running in the manager service.
            if (Radio145016_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager's default display supplies the rotation stored in the field.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme's primary color for the controls.
        applyToolbarColors(-1);
    }

    /**
     * Colors the control bar: -1 takes the primary color of the toolbar theme, any other value is
     * used as given. The result is applied as an SRC_IN filter to the play, pause and stop icons
     * and as text color for the title and time.
     */
    private void applyToolbarColors(int swatchRgb) {
        if (swatchRgb == -1) {
            int themeId = ThemeUtils.getThemeResId(Radio145016.this, R.attr.toolbar_theme);
            if (themeId != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio145016.this, themeId));
            }
        } else {
            controlColor = swatchRgb;
        }
        // controlTint starts equal to the chosen color and is replaced only when a toolbar theme
        // exists.
        controlTint = controlColor;

        int themeId = ThemeUtils.getThemeResId(Radio145016.this, R.attr.toolbar_theme);
        if (themeId != 0) {
            controlTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio145016.this, themeId), controlColor);
        }

        // Each view is looked up fresh, so colors apply to whatever controls are currently in the
        // layout.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called with colors taken from the toolbar image. rgb of -1 leaves the control bar background
     * alone; titleRgb is forwarded, where -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleRgb) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleRgb);
    }

    /**
     * Lower-cases "Radio" and appends a suffix, so it returns "radio_event".
     */
    private static String buildEventName() {
        String buf = "Radio";
        String eventName = buf.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Binds the audio service once, registers the service, ringtone and playlist manager
     * receivers, and refreshes the playback display.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reread on each start so a change made in settings is picked up.
        streamType = PodcastPreferences.getPlaybackMode(this);

        // bindingPending stops a second bindService while the first has not connected yet. It is
        // cleared in onStop.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent bindIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // All three filters are registered with LocalBroadcastManager, so only broadcasts sent
            // inside this app's process reach them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results come from SetRingtoneService after setAsRingtone starts it.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Answers to the LOAD, EXPAND and SAVE intents this activity sends to its playlist
        // manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // After a restart audioService may still hold the previous reference, so the display is
        // brought up to date at once.
        updatePlaybackState();
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed from the manager's
     * recorded status: EXPANDED runs a new expansion, SAVED reloads the file with a 24-hour max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            CacheState status = Radio145016_PlaylistManager.readStatus(this);
            if (status == CacheState.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == CacheState.SAVED) {
                loadPlaylist(86400000L);
                return;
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

    /**
     * Saves the list scroll position and the current track every time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down in reverse of onStart: saves the playlist, cancels the cache sync, unbinds,
     * unregisters receivers and stops the clock updater and spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it comes from the manager and the manager is not already
        // busy.
        if (playlistExpandable && !Radio145016_PlaylistManager.isWorking(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind a completed or a pending connection. The bind flags are reset together.
        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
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

        // Dropping the cached views forces fresh lookups, and a null trackTitleView makes
        // updatePlaybackState set the title again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Removes a pending poll posted through the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Also clears refreshPending.
        stopRefreshProgress();
    }

    /**
     * Cancels an outstanding info fetch and drops the service reference before the base class
     * finishes destruction; the blink timer is stopped so it no longer touches the view.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Only marks that a configuration change is retaining the instance; the base class supplies
     * the returned object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll position is captured only while the
     * track info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
     * carrying folder, modes and id is handed over through a static setter before the service
     * starts, followed by the EXPAND intent with the array ids, the JSON file name and a request
     * to save afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio145016_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145016/radio_playlist_13";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Radio145016_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio145016_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio145016_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio145016_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio145016_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145016_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // arrives.
        startRefreshProgress();
    }

    /**
     * Points the list at the current playlist, creating the adapter the first time, then restores
     * the saved scroll position and runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity three times: as context, as item-click listener and
            // as context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145016));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // Same autoplay rule as onServiceConnected. An explicit track clears both requests; a
        // plain pending request plays track 0 and is then cleared; with neither, the method
        // returns before the clearing line.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Row taps arrive here; a negative index is ignored, anything else starts that track and logs
     * a play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String event = buildEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145016");
    }

    /**
     * Moves the playlist to index, then, when the adapter has that item and a service exists,
     * hands the playlist to the service and sends a play intent carrying the index. Without an
     * item or a service only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Nulling the cached title view makes updatePlaybackState take the title from the
            // service again.
            trackTitleView = null;
            // If the service is not bound yet, the play intent itself is used to bind;
            // onServiceConnected then refreshes the display.
            if (!serviceBound) {
                bindingPending = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            } else {
                updatePlaybackState();
                return;
            }
        }
    }

    /**
     * A named preferences file kept apart from the per-activity preferences used for list
     * position; repeat and shuffle choices are written here.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist and stores its enum name under
     * REPEAT_MODE. commit writes synchronously. The menu passes a null message so no toast shows;
     * the repeat button passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode setting, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(setting);
        }
        if (playlist != null) {
            playlist.repeatMode = setting;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", setting.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Unlike repeat, shuffle is set on the service's playlist object rather than through a service
     * setter, then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode setting, String message) {
        if (playlist != null) {
            playlist.shuffleMode = setting;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = setting;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", setting.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Current shuffle mode, taken first from the local playlist, then from the service, and
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Scrolls to the saved first visible row; 0 when nothing has been saved yet.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * an empty list, which is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current track are written alongside the scroll index when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu. Share is forced into the action bar with an icon when allowed and
     * removed otherwise; refresh is kept only for an expandable playlist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuAllowed) {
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
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that the refresh item is
            // known.
            if (refreshPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Handled items set result to true; anything left false, including both shuffle items, is
     * passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always just reports that there is no current track.
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                result = true;
                // The scroll position is saved before expansion so the rebuilt list can return to
                // it.
                saveListPosition();
                expandPlaylist();
                String event = buildEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145016");
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                result = true;
                // Share text: with an active service, "listening to" plus the now-playing text,
                // then the uri of a remote item. Example: text "Evening Mix" and a remote item
                // give that phrase, a space and its uri. An empty text or the no_track string
                // leaves only the uri.
                String label = null;
                if (audioService != null && audioService.isActive()) {
                    label = audioService.getNowPlayingText();
                    if (label == null || label.length() == 0 || label.equals(getString(R.string.no_track))) {
                        label = "";
                    } else {
                        label = getString(R.string.listening_to, label);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selected = playlist.getCurrentItem();
                    label = describeTrack(selected);
                } else {
                    label = "";
                }
                // An empty label falls back to "listening to" with the app name for this station.
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                // False sends the click on to the base class after the mode is changed.
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * True only when the service exists and holds a playlist that isSamePlaylist calls the same as
     * the one shown; broadcasts and buttons use it to decide whether service state concerns this
     * screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Context menu group ids. Groups 1, 2 and 3 also serve as permission request codes in
     * ensureStoragePermission and onRequestPermissionsResult. onCreateContextMenu adds only groups
     * 1, 2, 3, 4 and 6, while onContextItemSelected handles every group listed here.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ADD_TO_QUEUE = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_QUEUE = 13;
    private static final int CONTEXT_MENU_GROUP_COMMAND_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_COMMAND_PLAY_LIST = 15;
    private static final int CONTEXT_MENU_GROUP_COMMAND_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_COMMAND_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_COMMAND_DELETE = 18;
    private static final int CONTEXT_MENU_GROUP_COMMAND_DELETE_CACHE = 19;

    /**
     * Builds a long-press menu for one row. Each entry's item id is the track index, which
     * onContextItemSelected reads back. An index the playlist rejects leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item keeps the remaining entries but omits track info.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a device with telephony.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context menu choice. The item id is the track index; an id of -1 or an unknown
     * group goes to the base class, and every listed group returns true even when its checks
     * prevented any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        final int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            int contextMenuGroup = menuItem.getGroupId();
            switch (contextMenuGroup) {
                case CONTEXT_MENU_GROUP_COMMAND_PLAY:
                    playTrack(trackIndex);
                    String event = buildEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145016");
                    break;
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track.
                case CONTEXT_MENU_GROUP_COMMAND_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_GROUP_COMMAND_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Deleting the current track first stops playback; in both cases the cache size
                // for its uri is reset to 0 when the cache service is bound, and the list is
                // redrawn.
                case CONTEXT_MENU_GROUP_COMMAND_DELETE:
                    if (audioService != null && playlist != null) {
                        result = true;
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = isSame && playlist.isCurrentIndex(trackIndex);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                            }
                        } else {
                            result = false;
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                                result = true;
                            }
                        }
                        if (result) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // With the cache service bound the delete is direct; otherwise a DELETE intent
                // carrying the uri starts the service to do it.
                case CONTEXT_MENU_GROUP_COMMAND_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(contextItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", contextItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_COMMAND_PLAY_LIST:
                    playTrack(trackIndex);
                    event = buildEventName();
                    activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145016");
                    break;
                // Downloads only items marked downloadable that are not live streams. The intent
                // fallback sets AUTOPLAY to false.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(contextItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", contextItem.uri);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Queues a download that plays the track once finished. Two PendingIntents are
                // built with separate request codes: one asking the audio service to play this
                // index of this playlist, and one loading the saved playlist JSON that travels
                // inside it.
                case CONTEXT_MENU_GROUP_ADD_TO_QUEUE:
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as the same,
                            // so each gets a fresh request code to keep earlier ones from being
                            // reused.
                            int requestCode = RequestCodes.nextRequestCode();

                            Playlist queuePlaylist = playlist;
                            String queueTitle = contextItem.title;

                            Intent autoplayServiceIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoplayServiceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX",
                                    trackIndex);
                            autoplayServiceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                            if (queuePlaylist != null) {
                                autoplayServiceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID",
                                        queuePlaylist.id);
                            }
                            autoplayServiceIntent.putExtra(
                                    "com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio145016_PlaylistManager.getActionPrefix());

                            if (queueTitle != null && !queueTitle.isEmpty()) {
                                autoplayServiceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE",
                                        queueTitle);
                            }

                            Intent loadIntent = Radio145016_PlaylistManager.createLoadIntent(this,
                                    "Radio145016_playlist.json");
                            autoplayServiceIntent.putExtra(
                                    "com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    autoplayServiceIntent, 0);

                            // When no PendingIntent is returned, the user sees an error instead of
                            // a queued download.
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(contextItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI",
                                            contextItem.uri);
                                    intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }
                                event = buildEventName();
                                activityTitle = getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio145016");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_REMOVE_FROM_QUEUE:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null) {
                            audioCacheService.cancelDownload(contextItem.uri);
                        }
                    }
                    break;
                // Ringtone, notification and alarm choices first ensure the write-settings grant
                // and then storage permission; ensureStoragePermission performs the change once
                // both are held.
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                        } else {
                            ensureWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            ensureWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
                        } else {
                            ensureWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                // Shares the described track; an empty description falls back to the app name
                // text, and missing data shows a toast with no share.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            Playlist selectedFolder = playlist;
                            AudioItem selected = selectedFolder.getItem(trackIndex);
                            if (selected != null) {
                                String label = describeTrack(selected);
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to,
                                            AppConfig.getAppName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, label);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Remembers the item and shows the progress dialog; onPrepareDialog(3) starts the
                // actual fetch.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null) {
                            pendingTrackItem = contextItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Runs the ringtone action for a track once WRITE_EXTERNAL_STORAGE is granted. The group and
     * track are stored first, because the dialog and permission callbacks arrive later and read
     * them back.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog is shown first; OK
            // requests the permission with the stored group as request code, any other button or
            // cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio145016.this, new String[]{Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the group is mapped to a RingtoneManager type, applied at once and
            // the pending pair cleared.
            switch (requestCode) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Completes a storage request. The request code is the context menu group, and the track comes
     * from pendingRequestExtra. Only an actual grant sets the sound, and the pending pair is
     * cleared for every request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Kept apart from the context menu group ids 1 to 19, so onActivityResult can tell the
     * settings screen's return from other results.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Explains why system settings access is needed; OK opens the write-settings screen for this
     * package, and the flow continues in onActivityResult.
     */
    private void ensureWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Below API 23 no runtime grant exists, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Called when an info fetch finishes. Task fields are cleared at once; the dialog work is
     * posted to handler so it runs on that looper.
     */
    void onTrackInfoFetched(final AudioItem track, final ShoutcastInfo html) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing discards progress dialog 3, so the next
                    // showDialog(3) builds it again.
                    Radio145016.this.removeDialog(3);
                    if (html == null || html == ShoutcastInfo.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // Example: track "City FM" with song title "Night Drive" gives "City FM",
                        // a blank line and then "Night Drive".
                        if (html.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + nl + nl + html.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate; a non-zero status counts as online.
                        trackInfoShoutcast =
                                getString(html.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners,
                                                html.currentListeners, html.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, html.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, html.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, html.bitrate);
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections after a fetch.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio145016.this.showDialog(2);
                    isNewTrackHtml(track.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: 2 shows track info, 3 is the indeterminate progress shown while fetching.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // Clearing the flag on OK or cancel keeps a later recreation
                                   // from reopening the info.
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .create();
                break;
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, but only while a task exists.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2 that is copying the saved info
     * into views; for dialog 3 it is starting the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the info is marked as showing and the view was
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // An empty section hides its heading, divider and text together; the same
                    // pattern repeats for album, year, stream info and description.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out, when the
                            // text has a height to scroll within.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                // A restored pendingTrackItem also lands here, so an interrupted fetch restarts
                // when the dialog comes back after recreation.
                if (pendingTrackItem != null) {
                    final AudioItem track = pendingTrackItem;
                    if (track.type.isLiveStream()) {
                        // Live streams fetch stream metadata unless their uri equals lastBadHtml;
                        // in that case the info dialog opens straight away with empty stream info.
                        if (isNewTrackHtml(track.uri)) {
                            pendingTrackItem = track;
                            ItemLoadListener listener = new ItemLoadListener(this, track);
                            MetadataFetchTask downloader = new MetadataFetchTask(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{track.uri});
                        } else {
                            onTrackInfoFetched(track, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = track;
                        ItemInfoListener listener = new ItemInfoListener(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                AssetFileDescriptor assetFD;
                                String fileName = track.uri;
                                // Asset paths are joined with the playlist folder. Example: folder
                                // "Radio145016/radio_playlist_13" and uri "intro.mp3" open
                                // "Radio145016/radio_playlist_13/intro.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                assetFD = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFD});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowItemRunnable(this, track));
                                }
                            }
                        } else {
                            // Other non-live items are examined over the network using their uri.
                            StreamInfoTask networkInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = networkInfoTask;
                            networkInfoTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // No pending item: an error runnable is posted rather than starting a fetch.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * On return from the write-settings screen, a granted permission continues to the storage step
     * with the stored group and track; a refusal clears them. Every result is also passed to the
     * base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestExtra);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null telephony manager counts as a phone; only an explicit PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and
     * telephony for a ringtone. Only when all pass is SetRingtoneService started with the item,
     * folder and type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for the toast messages; any type other than alarm, ringtone or notification throws.
     */
    private String getRingtoneLabel(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts. Example: title "Song", album
     * "A", year "1999", no artist gives "Song (A, 1999)". Without a title it falls back to the
     * URL. A non-empty result is wrapped in the "listening to" string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean show_album = album != null && album.length() > 0;
                boolean show_artist = artist != null && artist.length() > 0;
                boolean show_year = year != null && year.length() > 0;
                if (show_album || show_artist || show_year) {
                    itemTitle += " (";
                    if (show_album) {
                        itemTitle += album;
                        if (show_artist) {
                            itemTitle += ", " + artist;
                        }
                        if (show_year) {
                            itemTitle += ", " + year;
                        }
                    } else if (show_artist) {
                        itemTitle += artist;
                        if (show_year) {
                            itemTitle += ", " + year;
                        }
                    } else if (show_year) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // Remote items also get their uri after a space, so listeners can open the stream
                // from the shared text.
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                result = itemTitle;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Empty input stays empty, so callers can test for length 0 and supply their own fallback.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Handles the control buttons. Next and previous go to the service when it is playing this
     * playlist, and otherwise only move the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, showing a
                    // toast each time; with no playlist it starts from OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, so any mode other than SEQUENTIAL
                    // switches to SEQUENTIAL.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // Play hands our playlist to the service and starts its current index, or
                        // index 0 with no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ?
                                playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);
                        String event = buildEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio145016");
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Swaps the refresh item for a progress spinner, or, when the menu has not been built yet,
     * records the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Restores the refresh item and clears any recorded request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * Syncs the controls with the service, but only while the service is on this playlist. The
     * title is taken from the service only when the cached title view is null, which is the case
     * after onStop or playTrack.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single once-a-second chain running
                        // instead of stacking one per call.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            setPlayButtonsVisible(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxTTL milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxTTL) {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.action.LOAD", null, this,
                Radio145016_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145016_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTTL);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.action.SAVE", null, this,
                Radio145016_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145016_playlist.json");
        Radio145016_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when play is true and the service
     * is on this playlist.
     */
    private void setPlayButtonsVisible(boolean play) {
        boolean showPause = false;
        if (play && isPlayingPlaylist()) {
            showPause = true;
        }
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
     * Reuses one Toast, replacing its text, so quick repeated messages do not queue up.
     */
    private void showMessage(String message) {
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

    /**
     * Looks the view up on first use; also caches the view that the blink timer and progress
     * poller use.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still carries the
     * latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * True only with the cache service bound and a non-empty name whose path, as resolved by that
     * service, exists on disk.
     */
    private boolean cacheFileExists(String cacheName) {
        return audioCacheService != null && cacheName != null && cacheName.length() > 0
                && new File(audioCacheService.getPath(cacheName)).exists();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track it is currently on.
    private void syncWithService(Playlist loaded) {
        // If the service has no playlist yet, the loaded one is simply handed over.
        if (audioService != null && loaded != null) {
            Playlist currentFolder = audioService.getPlaylist();
            if (currentFolder != null) {
                Playlist.ensureInitialized();
                // When the service's playlist does not match ours, the loaded list must be the
                // same playlist or nothing is handed over.
                if (!currentFolder.matches(playlist)) {
                    if (!currentFolder.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise the item is searched in the loaded list, first as an item
                    // and then by uri. Example: the item moved from row 4 to row 6 gives index 6.
                    int index = currentFolder.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentFolder.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the service's player state, so list rows reflect what
                // is actually playing.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with files on disk and
     * with the service's playback state, returning whether the list needs redrawing. activity must
     * be assigned before execute, because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio145016 activity;

        @Override
        protected Object doInBackground(Object[] Params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateAllItems = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean autocache = CacheSettings.isCacheEnabled();
                boolean usequeue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // Each pass checks isCancelled, so cancelling from onStop ends the loop early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem existingItem = activity.audioCacheService.getItem(url);
                                // A record marked cached keeps that flag only while caching is
                                // enabled and its file exists.
                                if (existingItem.cached) {
                                    boolean cacheExists = autocache && activity.cacheFileExists(existingItem.fileName);
                                    if (!cacheExists) {
                                        activity.audioCacheService.setFlag(url, false);
                                        updateAllItems = true;
                                    }
                                } else {
                                    // A DOWNLOADED record whose file exists is marked cached;
                                    // without a file it falls back to NONE.
                                    if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = autocache
                                                && activity.cacheFileExists(existingItem.fileName);
                                        if (cacheExists) {
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updateAllItems = true;
                                    }
                                }
                                CacheItem.CacheState state = existingItem.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading.
                                if (usequeue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!matches || !isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updateAllItems = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (matches && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateAllItems = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateAllItems = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service only the file reconciliation runs; playback states are left
                    // alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem existingItem = activity.audioCacheService.getItem(url);
                                if (existingItem.cached) {
                                    boolean cacheExists = autocache && activity.cacheFileExists(existingItem.fileName);
                                    if (!cacheExists) {
                                        activity.audioCacheService.setFlag(url, false);
                                        updateAllItems = true;
                                    }
                                } else {
                                    if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = autocache
                                                && activity.cacheFileExists(existingItem.fileName);
                                        if (cacheExists) {
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updateAllItems = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return updateAllItems;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and a record changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updateAdapterAfterDeleting = (Boolean) result;
            if (!isCancelled() && updateAdapterAfterDeleting) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Recognizes the two ringtone service results but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Broadcast ringtone was set.
            } else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
                // Error broadcast.
            }
        }
    }

    /**
     * Applies manager results. A loaded or expanded playlist replaces the shown one; a failed load
     * falls back to a full expansion; saves are ignored; errors only stop the spinner when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Success loading broadcast.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat always resets to OFF on a loaded playlist, while the shuffle mode is
                // carried over from the previous one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // wasPlaying is computed above before playlist is replaced, so it refers to the
                // previous playlist: true when the service had none or held the one shown.
                Playlist loadedFolder = Radio145016_PlaylistManager.getCurrentPlaylist();
                if (loadedFolder != null) {
                    playlist = loadedFolder;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back at once, so the manager's file reflects
                    // the synced index and modes.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // A service paused on this playlist gets a steady clock, as in
                    // onServiceConnected.
                    updatePlaybackState();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() ==
                            AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Error loading broadcast.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion broadcast.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same sequence as a load, without the save; the spinner is stopped even when no
                // playlist came back.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedFolder = Radio145016_PlaylistManager.getCurrentPlaylist();
                if (expandedFolder != null) {
                    playlist = expandedFolder;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Save broadcast.
            }
            else if ("com.mivorio.dev540689.app539132.Radio145016.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error broadcast.
                String statusName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                // A missing status ends handling; only ERROR_EXPANDING changes anything on screen.
                if (statusName == null) {
                    return;
                }
                CacheState status = CacheState.valueOf(statusName);
                switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts, dropping every one while the service is not on this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            } else if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                // State changed.
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                // The player type is read but does not affect handling.
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // Paused shows play and freezes the clock; Playing and Preparing show pause and
                // start the blink; Stopped resets time and buttons. The list is redrawn after
                // every state change.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    case Playing:
                        updatePlaybackState();
                        setPlayButtonsVisible(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up here if still uncached, unlike Preparing,
                        // which resets it only when already cached.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Stopping clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed.
                if (seekBar != null) {
                    // The position comes from the broadcast, 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing title changed.
                String title = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no_track text. A real title arriving while stopped is
                // blanked, unless the current status is no_track. Example: stopped with status
                // "Morning Show" and new text "News" gives an empty title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed.
            } else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // Error broadcast.
                String message = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                // Error messages take the place of the title; a broadcast without a message leaves
                // it unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * onReceive has an empty body, so any broadcast it gets has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
