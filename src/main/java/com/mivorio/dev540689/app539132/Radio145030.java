/*
 * Runs a radio playlist screen: a RecyclerView of stations with play, pause and stop buttons that
 * drive a bound AudioService through action intents and follow it through local broadcasts. The
 * playlist is either built from resource arrays in onCreate or loaded, expanded and saved by
 * Radio145030_PlaylistManager, which answers through PlaylistManagerReceiver. onCreate prepares
 * views and playlist, onStart binds and registers three receivers, onServiceConnected reconciles
 * playlists and may auto-play, and onStop saves, unbinds and unregisters. Context-menu actions set
 * ringtones through a settings-then-storage permission chain, share text, manage cached downloads,
 * and show track info through dialogs 3 (progress) and 2 (details).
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
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the music control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why updateAdapter passes this three times
 * when it builds the adapter.
 */
public class Radio145030 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    static {
        // The helper is created once per class load and shared by every instance;
        // isParentReachable is the only shown code that uses it.
        initialized = true;
        parentChecker = new ActivityHelper();
    }

    private static boolean initialized;
    private static ActivityHelper parentChecker;
    /**
     * Holds the last swatch colour other than -1 handed to onToolbarSwatchReady; it is painted as
     * the background of the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found yet, so it can
     * be saved under "StatusText" and compared with the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * Filled in by onServiceConnected and cleared only in onDestroy, so after onStop it still
     * points at the last connected service until the next connection replaces it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Both cache fields are written only by cacheConnection, and every use of cacheService in this
     * class checks it for null first or falls back to sending an intent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * -1 means not yet known; onCreate fills it from AppConfig, and the share actions use it to
     * build the fallback "listening to" text from the app name.
     */
    int stationId;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when the field is null, and onStop unregisters it and nulls the field.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private Playlist playlist;

    /**
     * True when the track resources need expanding by the playlist manager; then the playlist is
     * loaded from and saved to Radio145030_playlist.json instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the options menu keeps the refresh item; when false, onCreateOptionsMenu
     * removes it and refreshItem stays null, so spinner requests are only remembered.
     */
    private boolean refreshNeeded;

    // Permission request remembered until the user has answered
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode; -1 in either means no pending request. Codes 1, 2 and 3
     * stand for ringtone, notification sound and alarm, and the index is the playlist position
     * chosen in the context menu.
     */
    private int pendingTrackIndex = -1;
    private PlaybackMode playerType;
    /**
     * True only for a fresh launch that did not come from the notification; onServiceConnected or
     * updateAdapter then starts track 0 and clears it, so rotation or a return from the
     * notification never restarts playback.
     */
    private boolean autoPlayPending;

    /**
     * Created lazily by showToast and reused, so a new message replaces the one on screen.
     */
    private Toast toast = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private CacheRefreshTask cacheTask;
    /**
     * serviceBound is set by the connection callbacks, while bindRequested marks a bindService
     * call not yet answered; onStop unbinds when either is true so a bind still in flight is also
     * released.
     */
    private boolean serviceBound;
    private MetadataLoader pendingLoader;

    // State data
    AudioItem pendingTrack;
    /**
     * The running track-info lookup; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it once the result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URL compared by canFetchStatus, so a live stream whose status page failed last time is shown
     * without a new fetch; it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and applied
     * after layout in onPrepareDialog; showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog only
     * fills the dialog while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Set when the activity is being recreated for a configuration change and reset on every
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it finds this true, and it is saved across
     * recreation.
     */
    private boolean spinnerPending;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick of the timer flips the time view between visible and invisible, which is how a
     * paused track is shown; stopBlinking forces it back to visible.
     */
    private BlinkTimer blinker;
    private boolean bindRequested;
    /**
     * Together these gate the context menu: with ringtone, notification and alarm off and sharing
     * on, onCreateContextMenu adds only the info and share entries, and onContextItemSelected
     * rechecks the same flags.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity;
     * showTrackInfo and the asset-error path use it to run UI work there.
     */
    private final Handler handler;
    private boolean blinkVisible;
    /**
     * Both theme colours start at the same value and are replaced by applyThemeColors as soon as
     * onCreate calls it.
     */
    private int themeColor = -536870913;
    private int themeColorDark = -536870913;
    /**
     * Current display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track position from the launch intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It takes precedence over autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayIndex = -1;

    // List view
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState and restoreListScroll can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    // Menu items
    private MenuItem refreshItem;

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent activity can be reached, passing the fixed
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio145030_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the defaults before onCreate runs; stationId starts at -1 so onCreate fetches it, and
     * the blink timer is built here so it exists for the whole life of the activity.
     */
    public Radio145030() {
        stationId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlaybackMode.STREAM;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = true;
        handler = new Handler();
        blinkVisible = false;
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until setTimeText has found the time view. Starting from
                // blinkVisible false, the first tick hides the view and the next shows it,
                // alternating for as long as the timer runs.
                if (timeView != null) {
                    if (blinkVisible == true) {
                        timeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        timeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
        );
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate is expected to have set the content view, since every findViewById
        // below relies on the audio_main layout.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Radio145030.this);

        // Override the base class
        setToolbarTitle(R.string.Radio145030_activity_title);

        // Inflate the proper music controls layout
        ViewStub stub = findViewById(R.id.music_controls);
        // Swaps the stub for the radio_controls layout; with the inflated id set to NO_ID the
        // inflated root keeps the id from its own layout instead of taking the stub's id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);

            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and wired to onClick only when the
        // layout has it, so a layout without one of the buttons still works.
        if (playButton == null) {
            playButton = (ImageButton) Radio145030.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) Radio145030.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) Radio145030.this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The adapter swaps whole playlists instead of resizing rows, which is why a fixed size
        // can be declared.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fills the station id when the constructor default is still in place.
        if (stationId == -1) {
            stationId = AppConfig.getStationId(Radio145030.this);
        }

        // showingInfo ends up true when the saved state had the info dialog open or a lookup in
        // progress; it shortens the accepted playlist age to zero further down.
        boolean showingInfo = false;
        int trackInfoScrollY = 0;
        if (savedInstanceState != null) {
            // Restore track info state
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The local copy is only used here; the field gets the same saved value, defaulting to
            // 0 when the dialog was closed at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.trackInfoScrollY = trackInfoScrollY;
            // Restore the status text and state fields
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            spinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only when there is no saved state, so a rotation does not auto-play the
            // requested track again; for example a fresh launch with AutoPlayTrack 4 gives 4, a
            // recreation gives -1.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a fresh launch from the notification gives false, so opening the screen
        // from the playing notification never starts track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle this decides now whether to load, expand or build; when it is
        // already busy the screen waits for its broadcast and only restores the flags.
        if (!Radio145030_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio145030_track_types, R.array.Radio145030_track_files);
            if (this.playlistExpandable) {
                refreshNeeded = true;
                // Accept a saved playlist up to one day old, unless track info is being shown
                long adDelay = 24*60*60*1000L;
                if (showingTrackInfo || showingInfo) {
                    adDelay = 0L;
                }
                loadPlaylist(adDelay);
            }
            else {
                // Build the playlist right now from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio145030/radio_playlist_27";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio145030_track_files, R.array.Radio145030_track_titles, R.array.Radio145030_track_descriptions, R.array.Radio145030_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = this.getClass().getName();

                this.playlist = expander.build();

                // audioService is still null at this point because binding only starts in onStart,
                // so the auto-play part of updateAdapter is left for onServiceConnected.
                updateAdapter();
            }
        }
        else {
            // On a recreation the flags come from the bundle, so they are only computed here for a
            // fresh start while the manager is busy.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio145030_track_types, R.array.Radio145030_track_files);
            }

            // If the manager is expanding, the spinner is requested; before the menu exists this
            // only sets spinnerPending, which onCreateOptionsMenu turns into a running spinner.
            if (Radio145030_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set volume prompts to use music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary colour from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * A defaultColor of -1 means read the primary colour from the theme named by
     * R.attr.toolbar_theme; any other value is used as is. The dark colour starts equal to it and
     * is replaced by the theme's text colour when the attribute resolves. Play, pause and stop
     * icons are tinted with SRC_IN and the title and time texts get the same colour.
     */
    private void applyThemeColors(int defaultColor) {
        int resId;
        if (defaultColor == -1) {
            resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            themeColor = defaultColor;
        }

        // If the theme attribute does not resolve (resource id 0), the dark colour stays equal to
        // themeColor.
        themeColorDark = themeColor;
        resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeColorDark = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        ImageView v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(themeColor);
        }
        t = findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(themeColor);
        }

        v = findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
        // A swatch of -1 leaves the controls background as it was; the fallback colour is still
        // applied through applyThemeColors, and a fallback of -1 re-reads the theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(fallbackColor);
    }

    private static String getAnalyticsEventName() {
        // Lowercases the prefix, giving "radio_event".
        String prefix = "Radio";
        return prefix.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a change made in the preferences while stopped takes effect.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Start and bind to the audio service, and register the broadcast receivers
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService so a second onStart or playTrack before the
            // connection arrives does not bind twice. The PLAYER_TYPE extra 3 matches the
            // playerType value assigned to the service everywhere else in this class.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service; the receiver ignores all of them unless the service is playing this playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Registered for the ringtone service's RINGTONE_SET and ERROR actions.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Collects the playlist manager's load, not-loaded, saved, expanded and error broadcasts,
        // which drive the asynchronous playlist path started in onCreate and onRestart.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Check for expanded or saved playlist
        if (playlistExpandable) {
            // Coming back after onStop, an EXPANDED status runs a fresh expansion, while SAVED
            // reloads the JSON file with a one-day limit; any other status leaves the current
            // playlist untouched.
            AdManager.refresh();
            CacheState status = Radio145030_PlaylistManager.readStatus(this);
            if (status == CacheState.EXPANDED) {
                expandPlaylist();
            }
            else if (status == CacheState.SAVED) {
                loadPlaylist(24*60*60*1000L);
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
        // Saves the first visible row and the playlist's current track, which restoreListScroll
        // reads back.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load delayed ad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so two writes of the same JSON
        // file are not started at once.
        if (playlistExpandable) {
            if (!Radio145030_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption stops the reconciliation loop, which checks isCancelled on
        // each row, and onPostExecute then returns without touching the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only unbind if we are bound or a bind is still held
        if (serviceBound || bindRequested) {
            // Flags are cleared right away so the next onStart binds again; audioService keeps its
            // value until a new connection or onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Widgets have to be found again after a restart
        titleView = null;
        // The seek bar is looked up again only by resetPosition; until then the progress updater
        // and position broadcasts update just the time text.
        seekBar = null;

        // Both start again from onServiceConnected once onStart has bound again, the blinking
        // only if still paused.
        stopBlinking();
        // Removes the pending one-second position updates that updatePlaybackUi posted on the time
        // view.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        // Also clears spinnerPending, so the spinner is not replayed when the menu is rebuilt
        // after a restart.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled before the activity goes away so its listener does not post
        // a dialog into a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the reads in onCreate. The scroll offset is stored only when the info dialog
        // is open and its view exists; otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", spinnerPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the cast requires
            // AudioService to return a ServiceBinder from onBind.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            hasTimeDisplay();
            // Refreshes title, time and button state now that the service can be asked.
            updatePlaybackUi();

            // A track of this playlist that was left paused starts blinking again, since onStop
            // stopped the blink timer.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty playlist with the same identity, the activity
            // adopts the service's object so current track and player state agree. If the service
            // holds nothing or an empty list, it is given this playlist. A different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist) == true) {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isAudioCacheEnabled());
                        isAudioCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();

                // Auto-play may only start when the service is stopped, or paused on some other
                // playlist; for example, paused on this playlist gives false so the user's paused
                // position is kept.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the launch intent wins; returning here also clears
                // autoPlayPending so track 0 is not started afterwards.
                if (autoPlayIndex >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending == true) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old service until the
            // next connection.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Selects the shared cache file first and then merges this screen's own cache file
            // into it; the order matters because the merge targets the selected cache.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio145030_cache.dat");

            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;

            isAudioCacheEnabled();
        }
    };

    /**
     * Reconciles cache records with files on disk and with the player in the background, returning
     * a Boolean that tells onPostExecute whether to redraw the list. The activity field must be
     * set before execute, since every step reads through it.
     */
    final class CacheRefreshTask extends AsyncTask {

        Radio145030 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // With no playlist or no bound cache service nothing is reconciled and the result is
            // false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean fillCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the placeholder item is used so no row of
                    // this playlist counts as the playing track.
                    AudioItem playingTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String filename = track.uri;
                            boolean sameTrack = track.isSameAs(playingTrack);

                            // Only tracks with a cache record are reconciled; rows without one can
                            // still receive a playing status further down.
                            if (activity.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                // Drop the cached flag when the cached file can't be used
                                if (cacheItem.cached) {
                                    // A record still flagged cached loses the flag when caching is
                                    // off or its file is gone.
                                    if (!(allowCaching && activity.isCachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(filename, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record that is not flagged becomes cached if
                                    // its file exists with caching on, or falls back to NONE;
                                    // either way the list needs a redraw.
                                    if (allowCaching && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(filename, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are only fetched when auto-download is enabled.
                                if (fillCache && state == CacheItem.CacheState.QUEUED) {
                                    // Live streams are never downloaded
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !sameTrack)) {
                                    // This track is no longer the one being played
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingThisPlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    // The track is neither playing nor paused, so the record is
                                    // left as is and changed is not set.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; continue skips rows that need no
                    // change so they do not set changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String filename = track.uri;

                            if (activity.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                // Drop the cached flag when the cached file can't be used
                                if (cacheItem.cached) {
                                    if (allowCaching && activity.isCachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(filename, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(filename, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task leaves the list as it is.
            Boolean changed = (Boolean) result;
            if (isCancelled() == true) {
                return;
            }

            // The adapter is redrawn only when at least one record changed.
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position from the service and shows it on the seek bar, if found, and on
            // the time text; -1 shows "0:00". While the service is playing the runnable reposts
            // itself every 1000 ms on whichever view exists, so updates stop by themselves once
            // playback stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Every second, we'll post another delayed event.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // Without a seek bar the repost goes through timeView, which setTimeText has
                    // just looked up; if that lookup failed the repost has no view to go through.
                    hasTimeDisplay();
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(formatTime(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Every second, we'll post another delayed event.
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Created and registered in onStart.
         */
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the system write-settings screen opened by
        // requestSettingsThenSet.
        switch (requestCode) {
            case 50:
                // If the user granted the right, the remembered request moves on to the
                // storage-permission step; if not, the request is dropped.
                if (canWriteSettings() == true) {
                    // Retry the pending request now that settings may be written
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the pending type values 1 to 3, mapped to ringtone service types 1, 2
        // and 4; for example a granted code 3 sets the track as alarm sound (type 4). Denied or
        // empty results do nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted so let's write the ringtone
                    startSetRingtoneService(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every result, granted or not, including codes handled
        // by the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void playTrack(int position) {
        // The playlist's current index is set first so the service, which receives this playlist
        // object, starts from the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, so nothing plays while no adapter is attached or the
        // position has no item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Auto-start is turned off before the explicit play intent carrying the track
                // index is sent.
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio145030.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);

                startService(intent);

                // The title view might be hidden, so clear it so we have to find it again.
                titleView = null;

                // If the connection was lost the same play intent is used to bind again; otherwise
                // the UI is refreshed right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Stores the shuffle and repeat modes, shared under one preferences name.
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    private void expandPlaylist() {
        // The manager expands from resource ids, so an empty playlist with the wanted settings is
        // passed through the manager's static slot first and the track arrays follow as extras.
        Intent pmIntent = new Intent("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145030_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145030/radio_playlist_27";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = this.getClass().getName();

        Playlist plist = expander.build();

        Radio145030_PlaylistManager.setCurrentPlaylist(plist);

        // Expand from res
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145030_track_files);
        // The expanded playlist is saved to Radio145030_playlist.json and the result arrives as
        // PLAYLIST_EXPANDED, which replaces the playlist and stops the spinner started below.
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145030_track_titles);
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145030_track_descriptions);
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145030_track_types);

        String filename = "Radio145030_playlist.json";
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        startRefreshSpinner();
    }

    private void updateAdapter() {
        // Nothing to do before onCreate has found the list.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later playlists are swapped into the same adapter so the
        // list keeps its layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145030));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListState.
        restoreListScroll();

        // Start the requested track, or the first one when autoplay is pending
        if (playlist != null && audioService != null) {
            // Same auto-play rules as onServiceConnected: a requested index wins over the pending
            // track 0, and playback starts only when the service is stopped or paused on another
            // playlist. autoPlayPending is cleared in every case except when nothing was pending.
            int position = autoPlayIndex;
            if (position >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(position);
                }
                autoPlayIndex = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the audio service's broadcasts by updating title, buttons, time and
            // blinking.
            String action = intent.getAction();

            // Don't want to mess with the UI if it isn't for this playlist
            Radio145030 monitor = Radio145030.this;
            if (!monitor.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of an AudioService.PlayerState constant;
                // Enum.valueOf throws for a missing or unknown name.
                AudioService.PlayerState enumState = AudioService.PlayerState.valueOf(state);
                switch(enumState) {
                    case Preparing:
                        // A new track is being prepared: title from the service, pause button
                        // shown, blinking stopped and time reset.
                        if (audioService != null) {
                            monitor.setTrackTitle(audioService.getNowPlayingText());
                        }
                        monitor.updatePlayPauseButtons(true);
                        monitor.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        monitor.setTimeText("0:00");
                        break;
                    // After a stop the title is blanked unless it already shows the no_track text,
                    // so the "no track" message stays visible.
                    case Stopped:
                        monitor.resetPosition();
                        monitor.updatePlayPauseButtons(false);
                        monitor.stopBlinking();
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            monitor.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // The playing case refreshes the UI, which also restarts the one-second
                        // position updater.
                        hasSeekBar();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        monitor.updatePlayPauseButtons(true);
                        monitor.stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the time.
                        monitor.updatePlayPauseButtons(false);
                        monitor.startBlinking();
                        break;
                    default:
                        break;
                }

                // Rebuild list completely, even if we don't change the status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, and the time text is updated even
                // when there is no seek bar.
                if (monitor.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    monitor.seekBar.setProgress(seekPosition);
                    monitor.setTimeText(formatTime(seekPosition));
                }
                else {
                    hasTimeDisplay();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    monitor.setTimeText(formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; with the service stopped and the
                // title not already no_track, the text is blanked instead. For example, a text
                // arriving after a stop does not bring the old title back.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                    nowPlaying = "";
                }
                monitor.setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; without one the title is left as is.
                String msg = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (msg != null) {
                    monitor.setTrackTitle(msg);
                }
            }
        }
    }

    // Showing track info
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Called with the lookup result; clearing the pending fields first means a later
        // onSaveInstanceState does not save a finished lookup. The rest is posted through the
        // handler so dialogs are removed and shown on its thread.
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 // Closes the progress dialog 3 and opens the details dialog 2
                                 // with the fields filled here.
                                 Radio145030.this.removeDialog(3);
                                 // Without stream info only the item title is shown and the stream
                                 // section is hidden, since onPrepareDialog hides empty fields.
                                 if (info == null || info == ShoutcastInfo.empty()) {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 }
                                 else {
                                     String lineSeparator = System.getProperty("line.separator");
                                     String stream = info.getSongTitle();
                                     // A non-empty song title goes after a blank line; for example
                                     // title "Station" and song "Song" give "Station", an empty
                                     // line, then "Song".
                                     if (stream.length() > 0) {
                                         trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                                     }
                                     else {
                                         trackInfoTitle = item.title;
                                     }

                                     String statusPrefix;
                                     // A status of 0 is reported as offline, any other value as
                                     // online.
                                     if (info.status == 0) {
                                         statusPrefix = Radio145030.this.getString(R.string.metadata_status_offline);
                                     }
                                     else {
                                         statusPrefix = Radio145030.this.getString(R.string.metadata_status_online);
                                     }
                                     // Five lines: status, current and unique listeners, peak
                                     // listeners, maximum listeners and bitrate.
                                     trackInfoShoutcast = statusPrefix + lineSeparator + Radio145030.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator + Radio145030.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator + Radio145030.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator + Radio145030.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                                 }

                                 // Artist, album and year are blanked so their sections are hidden
                                 // for stations.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";

                                 trackInfoDescription = item.description;

                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;

                                 Radio145030.this.showDialog(2);
                                 Radio145030.this.canFetchStatus(item.uri);
                             }
                         }
            );
        }
    }

    // A status page URL is only fetched when it isn't the last one that failed
    private boolean canFetchStatus(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileExists(String fileName) {
        // The file path comes from the cache service, so without a bound service, or with a null
        // or empty name, the answer is false.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
    }

    private void stopBlinking() {
        // Only acts once the time view is found, and ends with the view visible so a stop in
        // mid-blink never leaves it hidden.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetPosition() {
        // The seek bar is looked up again here after onStop cleared it.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static String formatTime(int position) {
        // Converts a service position into text through TimeFormatter; used by the position
        // broadcast and the progress updater.
        return TimeFormatter.format(position);
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Repeat is fixed OFF for playlists that arrive from the playlist manager.
        return Playlist.RepeatMode.OFF;
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At the call sites playlist already holds newPlaylist. If the service's playlist has the
        // same identity without matching, the service's current track is carried into the new
        // list: its index is kept when it still points at the service's current item, otherwise
        // the item is searched by object, then by URI. A service playing another playlist keeps
        // it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, service index 3 whose row no longer matches the current item,
                    // found at position 5 in the new list, gives 5; an index not valid for the new
                    // list leaves its current index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem foundTrack = audioService.getCurrentItem();
                        if (foundTrack != null) {
                            index = newPlaylist.indexOf(foundTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(foundTrack.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state so the new list shows the same playing or
                // paused status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    // Services
    private boolean canWriteSettings() {
        // Writing system settings needs an explicit grant from API 23; earlier versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return android.provider.Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as a device
        // without a phone.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Compares with Environment.MEDIA_MOUNTED's value, so read-only or absent storage gives
        // false.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the title with any of album, artist and year in brackets, then the URI when it is
     * shareable. With no title, only the URI is used. For example, title "Song", artist "Band" and
     * year "1999" give "Song (Band, 1999)". A non-empty result is wrapped in the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = trackText + " (";
                    // With album "A" and artist "B" the text is "Song (A, B)"; the artist and year
                    // follow the album, then the artist alone, then the year alone.
                    if (hasAlbum) {
                        trackText = trackText + album;
                        if (hasArtist) {
                            trackText = trackText + ", " + artist;
                        }
                        if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackText = trackText + artist;
                        if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            trackText = trackText + year;
                        }
                    }
                    trackText = trackText + ")";
                }
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText+= " ";
                    }
                    trackText = trackText + item.uri;
                }
            }
            else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return trackText.length() > 0 ? getString(R.string.listening_to, new Object[] { trackText }) : trackText;
    }

    // Handle buttons
    @Override
    public void onClick(View view) {
        // Play, pause and stop always go to the service; previous and next go to the service only
        // when it is playing this playlist, otherwise they move this list's own cursor.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over this playlist and starts at its current index, or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio145030.this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    // Logs the event "Radio", "Play", "Radio145030".
                    Analytics.logEvent("Radio", "Play", "Radio145030");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop send only the action; nothing happens before the service is
                    // connected.
                    startService(new Intent(audioService.getPauseAction(), null, Radio145030.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio145030.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist() == true) {
                    startService(new Intent(audioService.getPreviousAction(), null, Radio145030.this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        // Without the service the cursor is moved locally and the list redrawn so
                        // the highlighted row follows.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist() == true) {
                    startService(new Intent(audioService.getNextAction(), null, Radio145030.this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE and shows which one is now on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                if (mode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }

    // List view item callbacks
    @Override
    public final void onItemClick(int position) {
        // A negative position, as when the adapter has no valid row, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145030");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the playlist position and the group id carries the action,
        // which onContextItemSelected decodes. An invalid position gives an empty menu.
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens track info; it is added only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // If we don't have a phone, we can't set the ringtone to be a phone ringtone.
        if (ringtoneEnabled && hasTelephony()) {
            // Group 1 ringtone, 2 notification sound, 3 alarm and 4 share, each added only while
            // its flag is on.
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads back the position from the item id and dispatches on the group; every listed group
     * reports handled even when its checks skip the action, and unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem tmpItem) {
        boolean handled = false;
        int position = -1;
        position = tmpItem.getItemId();
        if (position == -1) {
            // Could not identify context menu position
            return super.onContextItemSelected(tmpItem);
        }
        else {
            int group = tmpItem.getGroupId();
            switch(group) {
                case 1:
                    // Groups 1 to 3 first make sure system settings can be written, then go
                    // through the storage permission; when settings are not writable,
                    // onActivityResult resumes the chain after the settings screen.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, position);
                        }
                        else {
                            requestSettingsThenSet(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, position);
                        }
                        else {
                            requestSettingsThenSet(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings() == true) {
                            requestStorageThenSet(3, position);
                        }
                        else {
                            requestSettingsThenSet(3, position);
                        }
                    }
                    break;
                // Shares the track's now-playing text as plain text, or the app's "listening to"
                // text when the track yields none.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String shareText = getNowPlayingText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppConfig.getAppName(Radio145030.this, stationId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Only stores the track and shows the progress dialog; onPrepareDialog for
                    // dialog 3 starts the actual lookup.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play for non-live tracks: the play intent is wrapped in a
                // PendingIntent for the service to fire after the download, and carries the
                // playlist id, manager action prefix, title and a second PendingIntent that
                // reloads the saved playlist JSON. Each PendingIntent gets a fresh request code so
                // it does not replace an earlier one.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodes.nextRequestCode();
                            Playlist plist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                            if (plist != null) {
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", plist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145030_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio145030_PlaylistManager.createLoadIntent(this, "Radio145030_playlist.json");
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true is sent.
                            if (service != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(item.uri, false, true, service);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio145030");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only, with AUTOPLAY false when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the chosen row and log it.
                case 14: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145030");
                    break;
                }
                case 15: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145030");
                    break;
                }
                case 16:
                    // Pause and stop from the menu act only when the row is the service's current
                    // track of this playlist.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Resets the cached size to 0; if the row is the one playing, playback is
                    // stopped first. The list is redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(position), 0);
                            }
                            reset = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file directly, or through a DELETE intent when the cache
                    // service is not bound.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(tmpItem);
            }
            handled = true;
        }
        return handled;
    }

    private void requestStorageThenSet(final int type, final int track) {
        // Stores the request first so the dialog callbacks and onRequestPermissionsResult can
        // finish it. Without the storage permission it either shows the rationale, whose OK button
        // requests with pendingRequestCode, or requests directly with type as request code; either
        // way the answer arrives in onRequestPermissionsResult.
        pendingRequestCode = type;
        pendingTrackIndex = track;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.requestPermissions(Radio145030.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                // Answering OK passes the pending type as request code, so
                                // onRequestPermissionsResult can map it.
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                // Cancel, back or any other button drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(message, listener, cancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }

        // Permission granted already
        switch (type) {
            // With permission already held the service starts at once: type 1 to 1, 2 to 2 and 3
            // to 4, then the pending request is cleared.
            case 1:
                startSetRingtoneService(track, 1);
                break;
            case 2:
                startSetRingtoneService(track, 2);
                break;
            case 3:
                startSetRingtoneService(track, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestSettingsThenSet(final int type, final int track) {
        // Keeps the request pending while the user visits the system settings screen;
        // onActivityResult with code 50 resumes it.
        pendingRequestCode = type;
        pendingTrackIndex = track;

        // Ask for the permission to write the system settings
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings page for this package with request code 50.
                        Intent k = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        k.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                        startActivityForResult(k, 50);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        // Declining in any way clears the pending request, so onActivityResult
                        // finds nothing to resume.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(message, listener, cancelListener);
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Only OK and Cancel buttons exist, both routed to the same listener, which tells them
        // apart by the button value; back or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void startSetRingtoneService(int track, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for type 1 a device with telephony. Types are 1 ringtone, 2 notification and
        // 4 alarm, as expected by getRingtoneTypeName.
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            }
            if (item != null) {
                // Live streams cannot become ringtones; the toast names the requested sound type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony()) {
                    if (type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The service receives the item, the playlist's asset folder and the type, and
                // reports back through RINGTONE_SET or ERROR broadcasts.
                Intent svcIntent = new Intent(Radio145030.this, SetRingtoneService.class);
                svcIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                svcIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                svcIntent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);

                startService(svcIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        String typeName = "";
        // Only the service types 1, 2 and 4 are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeName;
    }

    // Menu callbacks
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar with its icon, or removed when sharing is
        // off; the refresh item is kept only when refreshNeeded and replays a pending spinner.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // refreshItem is stored so the spinner methods can swap its action view.
            refreshItem = menu.findItem(R.id.refresh);
            if (spinnerPending == true) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handled items stop here; unhandled ones go to the base class.
        switch (item.getItemId()) {

            // This screen has no current-track navigation and only shows the no_current_track
            // message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before a refresh so the expanded list can scroll back
                // to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145030");
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }

            // Both shuffle items leave handled false, so the base class still receives them after
            // the mode has been set.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio145030.this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.share: {
                String listenText = "";

                // While the service is active the text is "listening to" plus its title, unless
                // that is the no_track text, followed by the current item's URI when remote;
                // otherwise the local current track is described, and as a last resort the app
                // name is used.
                if (audioService != null && audioService.isActive() == true) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                        listenText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote() == true) {
                        if (listenText.length() > 0) {
                            listenText+= " ";
                        }
                        listenText+= currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listenText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (listenText.length() == 0) {
                    listenText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listenText);
                startActivity(intent);
                handled = true;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is connected, this activity has a playlist and the service's
        // playlist has the same identity; whether it is actually playing is not checked.
        boolean isThisPlaylist = true;

        if (audioService == null || this.playlist == null || this.playlist.isSamePlaylist(audioService.getPlaylist()) == false) {
            isThisPlaylist = false;
        }

        return isThisPlaylist;
    }

    private void startRefreshSpinner() {
        // Before the menu item exists the request is only remembered; onCreateOptionsMenu starts
        // the spinner later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            spinnerPending = false;
        }
        else {
            spinnerPending = true;
        }
    }

    private void stopRefreshSpinner() {
        // Putting the normal item view back ends the spinner; the pending request is cleared
        // either way.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        spinnerPending = false;
    }

    private void updatePlaybackUi() {
        // Update playback UI if service is connected and we are playing
        if (audioService != null && isPlayingThisPlaylist()) {
            // Only acts for this playlist. The title is set only while titleView is null, after
            // onStop or playTrack cleared it, so broadcasts keep ownership of the title otherwise.
            // After a restart, the still-held audioService lets onStart refresh at once.
            if (audioService.isActive()) {
                if (titleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                int seekPosition = audioService.getPosition();
                // -1 means no position and shows "0:00".
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeView != null) {
                    // Every second, we'll post another delayed event to update the time.
                    timeView.removeCallbacks(progressUpdater);
                    // Removing before posting keeps exactly one pending update, so repeated calls
                    // do not speed up the one-second refresh.
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            // Sets the play and pause buttons from the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void loadPlaylist(long delay) {
        // Asks the manager to read the JSON file if it is no older than delay milliseconds; the
        // answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
        Intent pmIntent = new Intent("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.action.LOAD", null, this, Radio145030_PlaylistManager.class);

        String filename = "Radio145030_playlist.json";
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
        startService(pmIntent);
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static slot, so it is set before the SAVE intent
        // is sent.
        Intent pmIntent = new Intent("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.action.SAVE", null, this, Radio145030_PlaylistManager.class);
        String filename = "Radio145030_playlist.json";
        pmIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", filename);

        Radio145030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The loaded and expanded cases read the new playlist from the manager's static slot.
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only if it has none or is playing this one
                boolean svcUpdated = true;
                // Worked out before playlist is replaced, so it compares the service with the old
                // playlist: the service is updated when it has no playlist or is on this one, and
                // not when it is playing another playlist or not connected.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    svcUpdated = false;
                }

                // Repeat and shuffle come from this activity and override whatever the loaded file
                // held. Here repeat is always OFF and shuffle is the current mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Replaces whatever modes the loaded file held.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio145030_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // A loaded playlist is saved again right away.
                    savePlaylist();

                    if (svcUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    updatePlaybackUi();
                    // As in onServiceConnected, a track of this playlist that is paused resumes
                    // blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    isAudioCacheEnabled();
                }
            }
            else if ("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean svcUpdated = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    svcUpdated = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio145030_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (svcUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAudioCacheEnabled();
                }
                // The spinner stops even when the manager's slot was empty.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev540689.app539132.Radio145030.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a CacheState constant; only an expansion error needs
                // action, stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (status != null) {
                    CacheState enumStatus = CacheState.valueOf(status);
                    switch (enumStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean battleFordom = false;

        // Pause is shown only while playing this playlist; in every other case play is shown, so
        // exactly one of the two is visible. For example, the service playing another playlist
        // still shows play.
        if (isPlaying && isPlayingThisPlaylist()) {
            battleFordom = true;
        }

        // Music controls
        if (playButton == null) {
            // Buttons missing from onCreate's lookup are tried again here.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (battleFordom) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (battleFordom == false) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // If service is running, immediately set service
        if (audioService != null) {
            // The service is updated first so the running track follows the new mode right away.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Also persist the mode as the new default
        SharedPreferences settings = this.getPlayerPreferences();
        // commit writes synchronously, so the new default is stored before the toast appears.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        // Give the service playlist the same mode
        Playlist servicePlaylist = null;
        // The service's playlist object gets the same mode, since it may differ from this
        // activity's copy.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Also persist the mode as the new default
        SharedPreferences settings = this.getPlayerPreferences();
        // Saved under "PLAYLIST_MODE" in the shared player preferences.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            // The mode comes from this playlist first, then from the service, and is SEQUENTIAL
            // when neither exists.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreListScroll() {
        // The activity's own preferences hold "listIndex", defaulting to row 0.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // When no row is completely visible the result is -1, stored as 0. The playlist's
            // player state and current index are saved alongside.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            // Reuse one toast object
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeText(String timeText) {
        // The time view is looked up lazily, so calls before the layout is ready are ignored.
        if (timeView == null) {
            timeView = findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    private void setTrackTitle(String statusText) {
        // The text is stored even when the view is missing, so saved state and later lookups still
        // have it.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details, dialog 3 is the progress dialog during a lookup; other ids
        // go to the base class.
        Dialog dialog = null;

        switch (id) {

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both end the info display, so it is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                String msg = getString(R.string.getting_track_info);
                pd.setMessage(msg);
                pd.setIndeterminate(true);

                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // creates a new one and onPrepareDialog starts a new lookup.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;

                            Radio145030.this.removeDialog(3);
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

    /**
     * Runs each time a dialog is shown: for dialog 2 it fills the fields, for dialog 3 it starts
     * the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:
                // A details dialog restored after recreation but no longer active is left
                // unfilled.
                if (showingTrackInfo == false || trackInfoView == null) {
                    break;
                }

                // Title
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title text.
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) shows its heading,
                // separator and text only when its value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the text has its
                            // height; it is restored only when there is a description.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio145030.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
                break;

            case 3:
                // Live streams fetch their status page unless that URL failed last time, in which
                // case details are shown without stream info. Assets are read through an asset
                // file descriptor, and other tracks through StreamInfoTask.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (canFetchStatus(item.uri) == true) {
                            pendingTrack = item;
                            MetadataFetchTask downloader = new MetadataFetchTask(new Radio145030ResolveTrackListener(this, item));
                            pendingTask = downloader;

                            String[] urls = new String[1];
                            urls[0] = item.uri;
                            downloader.execute(urls);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrack = item;
                        TrackInfoListener loader = new TrackInfoReadyListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(loader);
                            pendingTask = task;
                            try {
                                String audioItemUrl = item.uri;
                                String path = this.playlist != null ? this.playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    // The playlist folder prefixes the asset name; for example
                                    // folder "Radio145030/radio_playlist_27" and uri "a.mp3" give
                                    // "Radio145030/radio_playlist_27/a.mp3".
                                    audioItemUrl = path + '/' + audioItemUrl;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(audioItemUrl);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the lookup is abandoned, the
                                // progress dialog is closed and the toast names both the uri and
                                // the title.
                                e.printStackTrace();
                                // The pending fields are cleared here since no listener will call
                                // showTrackInfo.
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            if (item != null) {
                                                String fileDescription = getString(R.string.track_file_error, new Object[]{item.uri, item.title});
                                                Toast toast = Toast.makeText(Radio145030.this, fileDescription, Toast.LENGTH_LONG);
                                                if (toast != null) {
                                                    toast.show();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(loader);
                            pendingTask = task;
                            String[] urls = new String[1];
                            urls[0] = item.uri;
                            task.execute(urls);
                        }
                    }
                }
                else
                {
                    // With no track pending the progress dialog is removed and the
                    // getting_track_info text is shown as a toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                String msg = Radio145030.this.getString(R.string.getting_track_info);
                                Radio145030.this.removeDialog(3);

                                Toast.makeText(Radio145030.this, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Same "Radio" category that the Analytics.logEvent calls in this class use.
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
}
