/*
 * Shows a radio playlist screen, keeps it in step with a bound audio playback service, and offers
 * play, pause, stop, share, track info and ringtone actions. onCreate builds the playlist from the
 * track arrays or asks Radio145123_PlaylistManager to load or expand a saved JSON copy, and the
 * manager's answers arrive as local broadcasts that swap the list into the RecyclerView adapter
 * and the service. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters, so service events reach the UI only while the activity is started. The
 * one-time auto-play of a requested track or of track 0 runs as soon as both the playlist and the
 * service are present. Track info runs a background task chosen by item type behind a progress
 * dialog, and ringtone actions pass through write-settings and storage permission steps before a
 * separate service applies them.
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

public class Radio145123 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // player type passed to the audio service for radio playback
    private static final int RADIO_PLAYER_TYPE = 3;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: this one
     * shows the filled track details, the next one the indeterminate progress while those details
     * are fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone action that was waiting on that access.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Each entry's item id carries the track index, so
     * onContextItemSelected reads the action from the group and the track from the id. The
     * ringtone, notification and alarm ids also serve as permission request codes, which lets
     * onRequestPermissionsResult route a grant back to the right ringtone type.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NEW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_DELETE_CACHE = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static boolean initialized = true;
    /**
     * Shared helper that isParentReachable asks, passing this activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Background color of the music controls, taken from a toolbar swatch only when that swatch is
     * not white.
     */
    private int toolbarSwatchColor;
    /**
     * Last text put in the track title view; onSaveInstanceState stores it and onCreate shows it
     * again, so the title survives recreation before the service reconnects.
     */
    private String statusText;
    /**
     * Playback service taken from the binder; null until onServiceConnected and again after
     * onDestroy, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache-state pass; onStop cancels it, and its onPostExecute skips the adapter
     * refresh once it has been cancelled.
     */
    private CacheSyncTask loadTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads the scroll position of its scrollview child.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, reapplied after layout by a posted scrollTo and reset
     * to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Track info texts shown by the dialog; a null or empty one hides its heading, rule and text.
     * They are saved and restored with the instance state so a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before the progress dialog is shown, read by
     * onPrepareDialog to pick a task, and cleared when showTrackInfo runs or the fetch is
     * cancelled. A non-null value after recreation makes onCreate treat track info as in use.
     */
    AudioItem pendingTrack;
    /**
     * Running track info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL stored under the LastBad7Html state key; isNewUrl compares against it, so a live
     * stream with this URL gets empty metadata without a fetch. Declared volatile, so a write from
     * any thread is visible to those checks.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist has to be built by the playlist manager from the track arrays, as
     * Playlist.isExpandable decides; it enables saving on stop, the status check in onRestart and,
     * through needRefresh, the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that did not come from the notification; cleared once the track-0
     * auto-play has been considered with both the list and the service present, so it runs at most
     * once per creation.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Holds a spinner request made before the refresh menu item exists; onCreateOptionsMenu starts
     * the spinner when it is set, and it is saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is up; its OK button or cancel clears it, and it is saved
     * so a recreated activity knows the dialog content still matters.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter; replaced wholesale when the manager delivers a loaded or
     * expanded list, or when the service already holds the same playlist.
     */
    private Playlist playlist;
    private MetadataLoader cacheTask;
    /**
     * Looked up lazily by resetProgress and cleared in onStop; while it is null, progress updates
     * write only the elapsed time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from AppConfig; used for the app name in the fallback share text.
     */
    int stationId = -1;
    /**
     * Ringtone action waiting on permissions: a ringtone, notification or alarm group id and a
     * track index. -1 means nothing is pending, and the permission flow resets both to -1 when it
     * finishes or is declined.
     */
    private int pendingMediaType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Playback mode read from PodcastPreferences at each onStart, so a changed preference applies
     * without recreating the screen.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Single reused toast for mode change messages; created on first use.
     */
    private Toast toast = null;
    /**
     * Tint for the controls, replaced by the theme's primary color or by the color passed to
     * applyToolbarColor; accentColor starts equal to it and then takes the theme's text color for
     * it.
     */
    private int toolbarColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. bindPending marks a
     * bindService call not yet undone, so onStart does not bind twice and onStop unbinds even
     * before the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the optional context menu entries: ringtone, notification and alarm start off,
     * share starts on. shareMenuAllowed decides whether the options menu keeps its share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Visibility the next blink tick applies to the elapsed time text; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Handler built with the activity on the main thread; showTrackInfo and the track info error
     * paths post to it so dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 for none; consumed by the
     * first auto-play check that has both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it takes the service from the binder,
     * refreshes the controls, resumes the blink for a paused track, reconciles the two playlists
     * and then runs the pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName component_name, IBinder service_binder)
        {
            audioService = (AudioService)((ServiceBinder)service_binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackControls();
            // A paused service on this list starts the elapsed time blinking, the same as the
            // Paused state broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startTimeBlink();
            }

            // Reconciliation needs both sides; with no playlist yet, the PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED receiver hands the list to the service later.
            if (playlist != null && audioService != null)
            {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist != null && service_playlist.size() != 0)
                {
                    // The activity adopts the service's list only when it is the same playlist, so
                    // the shown list and the playing one become one object; a different non-empty
                    // list in the service is left alone.
                    if (playlist.isSamePlaylist(service_playlist))
                    {
                        // same playlist, take over the service's copy
                        playlist = service_playlist;
                        // On each hand-over here the player type is set to radio and auto-start to
                        // isCachingEnabled(), which returns false.
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoStart(isCachingEnabled());
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(service_playlist);
                        }
                    }
                }
                else
                {
                    // no service playlist, copy ours to it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoStart(isCachingEnabled());
                }

                // autoPlayTrack comes from the AutoPlayTrack intent extra. Returning here skips
                // the track-0 auto-play. As in refreshPlaylistAdapter, playback starts only when
                // the service is stopped, or paused on a different list.
                boolean may_start = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(service_playlist);
                if (autoPlayTrack >= 0)
                {
                    if (may_start)
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Both values are cleared even when playback was not allowed, so a later
                    // reconnection does not try again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    if (may_start)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component_name)
        {
            // Only the flag drops; audioService keeps its last value, and bindPending stays set so
            // onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service. On connect it selects the shared audio_cache.dat
     * store and then merges this screen's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName component_name, IBinder service_binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service_binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio145123_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component_name)
        {
            cacheBound = false;
            // A disconnect also drops cacheTask.
            cacheTask = null;
        }
    };

    /**
     * Each tick flips the elapsed time text between visible and invisible, so a paused track's
     * time flashes; stopTimeBlink ends it with the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeText != null)
            {
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the elapsed time, and the seek bar when present, from the service, then reposts
     * itself one second later while the service is playing, so the chain ends by itself on pause
     * or stop. A position of -1 shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }
                    // if playing, update the position again in a second
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setElapsedTime(TimeFormatter.format(position));
                }
                else
                {
                    setElapsedTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeText.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent screen can be reached from here.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio145123_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved state, reads the launch extras, then gets a
     * playlist in one of three ways: from the saved JSON file through the manager when the list is
     * expandable, built directly from the track arrays otherwise, or left to a manager job already
     * running, whose broadcast delivers it later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145123_activity_title);

        // The control strip is a ViewStub switched to the radio_controls layout; NO_ID lets the
        // inflated root keep its own id, and if nothing inflates the stub is hidden.
        ViewStub sb_stub = findViewById(R.id.music_controls);
        if (sb_stub != null)
        {
            sb_stub.setLayoutResource(R.layout.radio_controls);
            sb_stub.setInflatedId(View.NO_ID);
            View sb_parent = sb_stub.inflate();
            if (sb_parent == null)
            {
                sb_stub.setVisibility(View.GONE);
            }
        }

        // The three buttons are looked up once and reused; the activity handles all their clicks
        // in onClick.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = AppConfig.getStationId(this);
        }

        boolean has_track_info;
        // Restores the state written by onSaveInstanceState key for key; a pending track info
        // fetch counts as track info in use, which later makes the accepted playlist age 0.
        if (savedInstanceState != null)
        {
            has_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = has_track_info;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                has_track_info = true;
            }
            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText           = savedInstanceState.getString("StatusText");
            // Shows the saved title at once instead of waiting for the service to report it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh          = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable   = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            has_track_info = false;
        }
        // when started from the notification, don't auto-play
        boolean from_notification = false;
        // AutoPlayTrack is read only on a fresh start, so a recreated activity does not restart
        // playback; fromNotification is read every time and blocks the track-0 auto-play.
        Intent start_intent = getIntent();
        if (start_intent != null)
        {
            if (savedInstanceState == null)
            {
                autoPlayTrack = start_intent.getIntExtra("AutoPlayTrack", -1);
            }
            from_notification = start_intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true; a launch with fromNotification
        // true, or any recreation, gives false.
        autoPlayPending = (savedInstanceState == null) && !from_notification;

        // While the manager is already loading or expanding, its pending broadcast supplies the
        // list, so no new job is started here.
        if (!Radio145123_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable lists come from the manager; otherwise the list is built right here from
            // the file, title, description and type arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio145123_track_types, R.array.Radio145123_track_files);
            if (playlistExpandable)
            {
                // needRefresh keeps the refresh menu item, which re-expands the list on demand.
                needRefresh = true;
                // accept a saved playlist up to one day old, unless track info is being shown
                loadPlaylistFromFile(!showingTrackInfo && !has_track_info ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio145123/radio_playlist_38";
                Playlist.PlaylistExpander tracks_expander = expander.addTracks(this, R.array.Radio145123_track_files,
                        R.array.Radio145123_track_titles,
                        R.array.Radio145123_track_descriptions,
                        R.array.Radio145123_track_types);
                // The built list loads automatically, keeps the current shuffle choice, starts
                // with repeat off and uses the class name as id, the same settings expandPlaylist
                // uses.
                tracks_expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks_expander.shuffleMode = getShuffleMode();
                tracks_expander.repeatMode = Playlist.RepeatMode.OFF;
                tracks_expander.playlistId = getClass().getName();
                playlist = tracks_expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes these flags; after recreation the saved values stand.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio145123_track_types, R.array.Radio145123_track_files);
            }

            // An expansion in progress gets its spinner back; if the menu is not built yet the
            // request waits in startProgressOnReady.
            if (Radio145123_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // set the colors
        applyToolbarColor(-1);
    }

    /**
     * Sets toolbarColor from the toolbar theme's primary color when newColor is -1, or to newColor
     * otherwise, derives accentColor as the theme's text color for it, and tints the play, pause
     * and stop icons and the title and time texts. Opaque white packs to the int -1, so passing
     * Color.WHITE also takes the theme path. If the theme attribute resolves to 0, toolbarColor
     * keeps its previous value.
     */
    private void applyToolbarColor(int newColor)
    {
        if (newColor == -1)
        {
            int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0)
            {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbar_theme));
            }
        }
        else
        {
            toolbarColor = newColor;
        }

        accentColor = toolbarColor;
        int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0)
        {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme), toolbarColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels' color with the toolbar color.
        ImageView iv_play = findViewById(R.id.play);
        if (iv_play != null)
        {
            iv_play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv_pause = findViewById(R.id.pause);
        if (iv_pause != null)
        {
            iv_pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = findViewById(R.id.track_title);
        if (track_title != null)
        {
            track_title.setTextColor(toolbarColor);
        }
        TextView time_current = findViewById(R.id.time_current);
        if (time_current != null)
        {
            time_current.setTextColor(toolbarColor);
        }
        ImageView iv_stop = findViewById(R.id.stop);
        if (iv_stop != null)
        {
            iv_stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A white swatch leaves the controls background unchanged; the toolbar color is applied in
     * either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        if (swatchColor != Color.WHITE)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout music_controls = findViewById(R.id.music_controls);
            if (music_controls != null)
            {
                music_controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    /**
     * Returns "radio_event": the lowercased category followed by the _event suffix.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback service once and registers the audio, ringtone and playlist manager
     * receivers with the local broadcast manager. Each receiver is created only while its field is
     * null, and onStop sets the fields back to null, so each start registers exactly one of each.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // The START action and the radio player type travel with the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Service events handled by AudioServiceReceiver: state, now playing text, position,
            // track change and error.
            IntentFilter intent_filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            intent_filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent_filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            intent_filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            intent_filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intent_filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Results of the ringtone service: success and error.
            IntentFilter intent_filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            intent_filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intent_filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Manager results handled by PlaylistManagerReceiver: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter intent_filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent_filter.addAction("com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent_filter.addAction("com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent_filter.addAction("com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent_filter.addAction("com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intent_filter);
            }
        }

        // Brings the controls up to date with a service that is already bound; before the first
        // connection audioService is null and nothing changes.
        updatePlaybackControls();
    }

    /**
     * On return from the stopped state an expandable list checks the manager's saved status:
     * EXPANDED starts a new expansion, and SAVED reloads the file if it is at most 86,400,000 ms
     * old (24 × 60 × 60 × 1000, one day). Other states leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            // check whether playlist has been updated while we weren't active
            AdManager.refresh();
            CacheState status = Radio145123_PlaylistManager.readStatus(this);
            if (status == CacheState.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == CacheState.SAVED)
            {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores the list position and player state at each pause, before the activity can be stopped
     * or killed; configRetained is reset here and set again by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaybackState();

        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding
     * it, cancels the cache pass, unbinds, unregisters the three receivers, and stops the spinner,
     * the progress updates and the blink.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio145123_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        // bindPending is included so a bind still waiting for its connection is released too.
        if (serviceBound || bindPending)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and the progress code look them up again,
        // and a null trackTitleText lets updatePlaybackControls reload the title on the next
        // start.
        trackTitleText = null;
        seekBar = null;
        stopRefreshSpinner();
        if (currentTimeText != null)
        {
            currentTimeText.removeCallbacks(progressRunnable);
        }
        stopTimeBlink();
    }

    /**
     * Cancels a running track info fetch and drops the pending track and the service reference
     * before the base class runs.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called during a configuration change; the flag stays set until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; GettingTrackInfo only while a fetch is pending, and the
     * scroll offset only while track info is showing, otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        if (pendingTrack != null)
        {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }
        state.putString("LastBad7Html", lastBadUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll_view = trackInfoView.findViewById(R.id.scrollview);
            if (scroll_view != null)
            {
                trackInfoScrollY = scroll_view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the file, title, description and type
     * arrays. The base list goes to the manager's static setPlaylist before the intent starts, and
     * SAVE_AFTER_EXPANDING asks for the result to be saved under Radio145123_playlist.json, the
     * name loadPlaylistFromFile reads. PLAYLIST_EXPANDED or an ERROR broadcast with
     * ERROR_EXPANDING stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio145123_PlaylistManager.class);
        // store the playlist, then tell the service to read it
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145123/radio_playlist_38";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Radio145123_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145123_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145123_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145123_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145123_track_types);

        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145123_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist: creates the adapter on first use, otherwise swaps the list into
     * it, then scrolls to the saved position. With the service bound it also does the one-time
     * auto-play, the AutoPlayTrack index if one was given, else track 0 while autoPlayPending
     * holds, in both cases only when the service is stopped or paused on another list. Without a
     * service the flags stay set for onServiceConnected.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as the adapter's click and context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145123));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same_playlist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // No requested track and no pending auto-play: nothing to start.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same_playlist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A negative index stands for no row and is ignored; otherwise the track plays and a Play
     * event is logged.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145123");
    }

    /**
     * Makes position the current index, hands the whole list to the service and starts it with the
     * play action and that index. Nothing starts when the adapter has no item at position or the
     * service is not bound yet. Without a connection a bind is started and onServiceConnected
     * refreshes the controls; with one they are refreshed here.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoStart(false);
            Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play_intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
            startService(play_intent);
            // Clearing the cached title view makes the next updatePlaybackControls load the new
            // now playing text.
            trackTitleText = null;
            if (!serviceBound)
            {
                bindPending = true;
                bindService(play_intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // already connected, make sure the UI got updated
            updatePlaybackControls();
        }
    }

    /**
     * Preferences file under the AudioActivity name; the repeat and shuffle choices are stored
     * here.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local list, stores its name under REPEAT_MODE and
     * shows msg when it is non-empty. commit writes synchronously, so the choice is on disk when
     * the method returns.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToastMessage(msg);
        }
    }

    /**
     * Sets the mode on the local list and on the service's list, which can be the same object once
     * onServiceConnected adopted it, then stores the name under PLAYLIST_MODE and shows msg when
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist service_playlist;
        if (audioService != null)
        {
            service_playlist = audioService.getPlaylist();
        }
        else
        {
            service_playlist = null;
        }
        if (service_playlist != null)
        {
            service_playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToastMessage(msg);
        }
    }

    /**
     * Precedence: the local playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle_mode = null;
        if (shuffle_mode == null)
        {
            if (playlist != null)
            {
                shuffle_mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle_mode = audioService.getShuffleMode();
            }
            else
            {
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_mode;
    }

    /**
     * Scrolls to the top row stored by savePlaybackState under listIndex in this activity's own
     * preferences; 0 when nothing was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int top_visible = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(top_visible);
            }
        }
    }

    // saves the list position and the playlist's player state
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list or a row taller than the screen; 0 is stored then so
            // restoreListPosition gets a usable position.
            int top_visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top_visible == -1)
            {
                top_visible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", top_visible);
                    if (playlist != null)
                    {
                        // The player state is stored by enum name next to the current index, so
                        // both read back as plain preference values.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Inflates the radio menu, pins the share item to the action bar with an icon or removes it,
     * and keeps the refresh item only while needRefresh holds. refreshItem is kept so the spinner
     * methods can swap its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menu_inflater = getMenuInflater();
        menu_inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuAllowed)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                // SHOW_AS_ACTION_ALWAYS keeps share in the action bar instead of the overflow
                // menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // start the spinner if it was requested before the menu was ready
            if (startProgressOnReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu_inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item)
    {
        boolean menu_click_handled;
        switch (menu_item.getItemId())
        {
            // This item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menu_click_handled = true;
                break;

            // The list position is saved first, so restoreListPosition returns to it once the
            // expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145123");
                menu_click_handled = true;
                break;

            // The repeat items need a playlist; without one they are not marked handled and go to
            // the base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menu_click_handled = true;
                    break;
                }
                menu_click_handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menu_click_handled = true;
                    break;
                }
                menu_click_handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menu_click_handled = true;
                    break;
                }
                menu_click_handled = false;
                break;

            // Share text is chosen in order: the service's now playing text plus the remote URI
            // while the service is active, the current list item through buildListeningText, then
            // the app name. Example: now playing text X with a remote item gives listening_to(X),
            // a space and the URI; an active service whose text is empty or the no_track string,
            // with a local item, leaves the text empty and the app name is shared.
            case R.id.share:
                {
                    String url_text = "";
                    if (audioService != null && audioService.isActive())
                    {
                        // share the current track, including metadata
                        String now_playing = audioService.getNowPlayingText();
                        // The no_track placeholder is not worth sharing.
                        if (now_playing != null && now_playing.length() > 0
                                && !now_playing.equals(getString(R.string.no_track)))
                        {
                            url_text = getString(R.string.listening_to, now_playing);
                        }
                        AudioItem cur_track = audioService.getCurrentItem();
                        if (cur_track != null && cur_track.isRemote())
                        {
                            if (url_text.length() > 0)
                            {
                                url_text = url_text + " ";
                            }
                            url_text = url_text + cur_track.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // not playing, but the current track is set, so share it
                        url_text = buildListeningText(playlist.getCurrentItem());
                    }

                    String share_text = url_text.length() == 0
                            ? getString(R.string.listening_to, AppConfig.getAppName(this, stationId)) : url_text;
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                    startActivity(sendIntent);
                    menu_click_handled = true;
                    break;
                }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menu_click_handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                menu_click_handled = false;
                break;

            // Stop is sent as an intent built from the bound service's stop action and class, so
            // it needs audioService.
            case R.id.stop:
                // stop play service
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                menu_click_handled = true;
                break;

            default:
                menu_click_handled = false;
                break;
        }
        // Items not marked handled, the shuffle ones included, reach the base class as well.
        return menu_click_handled || super.onOptionsItemSelected(menu_item);
    }

    /**
     * True when the service is bound and holds the same playlist as the shown one;
     * updatePlaybackControls, setPlayPauseVisible and all service broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for row index: a track info entry with the title as header, then
     * ringtone, notification, alarm and share entries as their switches allow. Each entry stores
     * index as its item id for onContextItemSelected. An invalid index gets no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu context_menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            // Track info needs a real item; without one the header falls back to the generic
            // title.
            if (item != null)
            {
                context_menu.setHeaderTitle(item.title);
                context_menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                context_menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // a device without telephony doesn't ring for incoming calls
            if (ringtoneAllowed && hasTelephony())
            {
                context_menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                context_menu.add(MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                context_menu.add(MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                context_menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the track index from the item id. Ringtone-type actions need
     * write-settings access and then the storage permission; downloads use the bound cache service
     * or fall back to intents to AudioCacheService; pause, stop and cache deletion act on the
     * service's current track of this list. Track info shows the progress dialog whose preparation
     * starts the fetch, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            int group_id = item.getGroupId();
            if (group_id != MENU_GROUP_TRACK_INFO)
            {
                Intent sendIntent = null;
                boolean something_changed = false;
                switch (group_id)
                {
                    case MENU_GROUP_RINGTONE:
                        if (ringtoneAllowed)
                        {
                            // With write-settings access the storage permission step runs next;
                            // without it the user is first asked to grant that access.
                            if (canWriteSettings())
                            {
                                requestStoragePermissionThen(MENU_GROUP_RINGTONE, position);
                                break;
                            }
                            requestWriteSettingsThen(MENU_GROUP_RINGTONE, position);
                        }
                        break;

                    case MENU_GROUP_NOTIFICATION:
                        if (notificationAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermissionThen(MENU_GROUP_NOTIFICATION, position);
                                break;
                            }
                            requestWriteSettingsThen(MENU_GROUP_NOTIFICATION, position);
                        }
                        break;

                    case MENU_GROUP_ALARM:
                        if (alarmAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermissionThen(MENU_GROUP_ALARM, position);
                                break;
                            }
                            requestWriteSettingsThen(MENU_GROUP_ALARM, position);
                        }
                        break;

                    case MENU_GROUP_SHARE:
                        if (shareAllowed)
                        {
                            if (playlist != null)
                            {
                                AudioItem share_item = playlist.getItem(position);
                                if (share_item != null)
                                {
                                    // buildListeningText returns empty for an item with neither
                                    // title nor URI, and the app name is shared instead.
                                    String url_text = buildListeningText(share_item);
                                    String share_text = url_text.length() == 0
                                            ? getString(R.string.listening_to, AppConfig.getAppName(this, stationId)) : url_text;
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                            }
                            if (sendIntent != null)
                            {
                                startActivity(sendIntent);
                            }
                        }
                        break;

                    // Download and play skips live streams and items that are not downloadable.
                    // The play intent carries the index, player type, list id, the manager's
                    // action prefix, the title and a PendingIntent that reloads the saved list
                    // file, and is itself wrapped in a PendingIntent for the cache service to fire
                    // after the download. Each PendingIntent gets a fresh request code from
                    // RequestCodes, which keeps it distinct from earlier ones.
                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null)
                        {
                            AudioItem selected_item = playlist.getItem(position);
                            if (selected_item != null && selected_item.isDownloadable() && !selected_item.type.isLiveStream())
                            {
                                int commandID = RequestCodes.nextRequestCode();
                                Playlist cache_playlist = playlist;
                                String title = selected_item.title;
                                Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                                if (cache_playlist != null)
                                {
                                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", cache_playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio145123_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
                                }
                                Intent load_playlist_intent = Radio145123_PlaylistManager.createLoadIntent(this, "Radio145123_playlist.json");
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.nextRequestCode(), load_playlist_intent, 0));
                                PendingIntent play_intent = PendingIntent.getService(this, commandID, playIntent, 0);
                                if (play_intent != null)
                                {
                                    // The bound cache service takes the job directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY set carries the same
                                    // PendingIntent.
                                    if (cacheService != null)
                                    {
                                        // download the file, then start playback with the pending intent
                                        cacheService.enqueueDownload(selected_item.uri, false, true, play_intent);
                                    }
                                    else
                                    {
                                        Intent download_intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        download_intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", selected_item.uri);
                                        download_intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                        download_intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", play_intent);
                                        startService(download_intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio145123");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                                }
                            }
                        }
                        break;

                    // Plain download: same item filters, with no play step afterwards.
                    case MENU_GROUP_DOWNLOAD:
                        if (playlist != null)
                        {
                            AudioItem selected_item = playlist.getItem(position);
                            if (selected_item != null && selected_item.isDownloadable() && !selected_item.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(selected_item.uri);
                                }
                                else
                                {
                                    Intent download_intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download_intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", selected_item.uri);
                                    download_intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                                    startService(download_intent);
                                }
                            }
                        }
                        break;

                    case MENU_GROUP_DOWNLOAD_CANCEL:
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem selected_item = playlist.getItem(position);
                            if (selected_item != null)
                            {
                                cacheService.cancelDownload(selected_item.uri);
                            }
                        }
                        break;

                    case MENU_GROUP_PLAY:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio145123");
                        break;

                    case MENU_GROUP_PLAY_NEW:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio145123");
                        break;

                    // Pause and stop apply only when the selected row is the current track of the
                    // list the service is playing.
                    case MENU_GROUP_PAUSE:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case MENU_GROUP_STOP:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;

                    // Cache deletion sets the recorded size to 0; for the track now playing it
                    // stops playback first. The rows are refreshed when something was reset, which
                    // for a track that is not playing needs the cache service.
                    case MENU_GROUP_DELETE_CACHE:
                        if (audioService != null && playlist != null)
                        {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                            {
                                // stop the current track before clearing its cache
                                audioService.playerType = RADIO_PLAYER_TYPE;
                                audioService.setAutoStart(false);
                                // stopPlayback is called directly on the bound service instead of
                                // through an intent.
                                audioService.stopPlayback();
                                if (cacheService != null)
                                {
                                    cacheService.setSize(playlist.getUri(position), 0);
                                }
                                something_changed = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setSize(playlist.getUri(position), 0);
                                something_changed = true;
                            }
                            if (something_changed)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Deletes the item's cached file through the bound cache service, or through a
                    // DELETE intent to AudioCacheService when it is not bound.
                    case MENU_GROUP_DELETE:
                        if (playlist != null)
                        {
                            AudioItem selected_item = playlist.getItem(position);
                            if (selected_item != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.deleteCache(selected_item.uri);
                                }
                                else
                                {
                                    Intent delete_intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    delete_intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", selected_item.uri);
                                    startService(delete_intent);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null)
            {
                // The item is parked in pendingTrack and the progress dialog is shown;
                // onPrepareDialog then starts the fetch that suits the item.
                AudioItem track_info = playlist.getItem(position);
                if (track_info != null)
                {
                    pendingTrack = track_info;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending action, then runs it at once when WRITE_EXTERNAL_STORAGE is granted, or
     * shows a rationale dialog whose OK asks for the permission, or asks directly. The request
     * code is mediaType, so onRequestPermissionsResult knows which ringtone type to set. Example:
     * MENU_GROUP_ALARM (3) for track 5 with the permission granted calls setMediaAsRingtone(5,
     * TYPE_ALARM) and resets both pending values to -1.
     */
    private void requestStoragePermissionThen(int mediaType, int trackIndex)
    {
        this.pendingMediaType = mediaType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // One listener serves both buttons, so it tells them apart by
                                // which; negative and any other outcome drop the pending action.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingMediaType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio145123.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingMediaType);
                                        return;
                                    default:
                                        // not confirmed, no longer waiting for permissions
                                        pendingMediaType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mediaType);
            return;
        }
        // permission was already granted
        switch (mediaType)
        {
            case MENU_GROUP_RINGTONE:
                setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingMediaType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds an OK/Cancel alert. Both buttons go to positiveListener, which has to switch on the
     * button, and dismissListener runs when the dialog is cancelled instead of answered.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener dismissListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, positiveListener)
        .setNegativeButton(android.R.string.cancel, positiveListener)
        .setOnCancelListener(dismissListener)
        .create()
        .show();
    }

    /**
     * Routes by request code to the ringtone type and acts only when the first result is a grant;
     * an empty result array counts as a refusal. Other codes go to the base class, and the pending
     * values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
                // if the request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingMediaType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending action and asks the user to allow write-settings access. OK opens the
     * system screen for this package under ACTIVITY_REQUEST_WRITE_SETTINGS, and onActivityResult
     * then checks the access and continues with the storage permission step.
     */
    private void requestWriteSettingsThen(int mediaType, int trackIndex)
    {
        this.pendingMediaType = mediaType;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // let the user grant the write settings permission
                                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    settingsIntent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                                    startActivityForResult(settingsIntent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                                    return;
                                }

                            default:
                                // not confirmed, no longer waiting for permissions
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * From API 23 writing system settings is a special access the user grants; below that the
     * check passes.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Ends a track info fetch: clears the task and pending track at once, then posts the dialog
     * work to the main-thread handler, which swaps the progress dialog for the details dialog
     * filled from item and metadata and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Example: a null URL, or one equal to lastBadUrl, gives false, and onPrepareDialog then shows
     * empty metadata without fetching.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Creates the two managed dialogs. The details dialog clears showingTrackInfo on OK or cancel;
     * the progress dialog's cancel stops the fetch task and removes the dialog, so the next
     * request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface di, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                {
                    ProgressDialog progress_dialog = new ProgressDialog(this);
                    dialog = progress_dialog;
                    progress_dialog.setMessage(getString(R.string.getting_track_info));
                    progress_dialog.setIndeterminate(true);
                    progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface di)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
     * Runs before each showDialog. For the details dialog it fills each section from the stored
     * strings and hides a section's heading, rule and text when its string is empty. For the
     * progress dialog it starts the fetch for pendingTrack: stream metadata for a live stream with
     * a new URL, tags from the asset file for assets, or from the URI otherwise; with no pending
     * track the progress dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title_text = trackInfoView.findViewById(R.id.title_text);
                if (title_text != null)
                {
                    // An empty title is replaced by the track_has_no_title text instead of being
                    // hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        title_text.setText(trackInfoTitle);
                    }
                    else
                    {
                        title_text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artist_heading != null)
                    {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null)
                    {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null)
                    {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artist_heading != null)
                    {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null)
                    {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist_text != null)
                    {
                        artist_text.setVisibility(View.GONE);
                    }
                }
                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (album_heading != null)
                    {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null)
                    {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (album_text != null)
                    {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (album_heading != null)
                    {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null)
                    {
                        album_line.setVisibility(View.GONE);
                    }
                    if (album_text != null)
                    {
                        album_text.setVisibility(View.GONE);
                    }
                }
                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (year_heading != null)
                    {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null)
                    {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (year_text != null)
                    {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (year_heading != null)
                    {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null)
                    {
                        year_line.setVisibility(View.GONE);
                    }
                    if (year_text != null)
                    {
                        year_text.setVisibility(View.GONE);
                    }
                }
                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcast_heading != null)
                    {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null)
                    {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_text != null)
                    {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcast_heading != null)
                    {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null)
                    {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (shoutcast_text != null)
                    {
                        shoutcast_text.setVisibility(View.GONE);
                    }
                }
                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (description_heading != null)
                    {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null)
                    {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description_text != null)
                    {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scroll_view = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll_view != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text, when the content height is known.
                            scroll_view.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll_view.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (description_heading != null)
                    {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null)
                    {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description_text != null)
                    {
                        description_text.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG_ID)
        {
            final AudioItem item = pendingTrack;
            if (item != null)
            {
                // Live streams get stream metadata; a URL already recorded as bad skips the fetch
                // and shows empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewUrl(item.uri))
                    {
                        pendingTrack = item;
                        MetadataFetchTask.DownloadListener metadata_listener = new Radio145123$15(this, item);
                        MetadataFetchTask metadata_task = new MetadataFetchTask(metadata_listener);
                        trackInfoTask = metadata_task;
                        metadata_task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrack = item;
                TrackInfoListener tags_listener = new Radio145123$16(this, item);
                // Asset tracks are opened from the playlist folder. Example: folder
                // Radio145123/radio_playlist_38 and uri a.mp3 give
                // Radio145123/radio_playlist_38/a.mp3; a null or empty folder leaves the bare file
                // name.
                if (item.isAsset())
                {
                    AssetInfoTask asset_task = new AssetInfoTask(tags_listener);
                    trackInfoTask = asset_task;
                    try
                    {
                        String file_name = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio145123/radio_playlist_38";
                        String asset_path = folder != null && !"".equals(folder) ? folder + "/" + file_name : file_name;
                        asset_task.execute(new AssetFileDescriptor[]{getAssets().openFd(asset_path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing asset still ends in the details dialog, which then shows only
                        // the title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask url_task = new StreamInfoTask(tags_listener);
                trackInfoTask = url_task;
                url_task.execute(new String[]{item.uri});
                return;
            }
            // With no pending track there is nothing to fetch, so the progress dialog is removed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * On return from the write-settings screen, granted access with an action pending continues
     * with the storage permission step; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingMediaType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionThen(pendingMediaType, pendingTrackIndex);
                }
            }
            else
            {
                pendingMediaType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device reports PHONE_TYPE_NONE when it has no phone radio; a missing TelephonyManager
     * counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony_manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephony_manager == null || telephony_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for TYPE_RINGTONE, that the device has telephony; each
     * failure shows a toast. On success SetRingtoneService gets the item, the list folder and the
     * type.
     */
    private void setMediaAsRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG)
            .show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts: TYPE_ALARM to alarm_sound,
     * TYPE_RINGTONE to ringtone, TYPE_NOTIFICATION to notification_sound; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Needs the MEDIA_MOUNTED state; a read-only mount fails the check.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; with a
     * web URL a space and the URL follow. Without a title only the URL is used. A non-empty result
     * goes through the listening_to string; with neither title nor URL, or a null item, it is
     * empty.
     */
    private String buildListeningText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Each part counts only when non-null and non-empty, and the parts present join
                // with ", " inside one pair of parentheses.
                boolean has_artist = artist != null && artist.length() > 0;
                boolean has_album = album != null && album.length() > 0;
                boolean has_year = year != null && year.length() > 0;
                if (has_artist || has_album || has_year)
                {
                    String details = title + " (";
                    if (has_artist)
                    {
                        details = details + artist;
                        if (has_album)
                        {
                            details = details + ", " + album;
                        }
                        if (has_year)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (has_album)
                    {
                        details = details + album;
                        if (has_year)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (has_year)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items get their URI after a space; local ones share the text alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Handles the control strip. Play sends the whole list and current index to the service, pause
     * and stop send their actions, prev and next go to the service when it plays this list and
     * otherwise move the local index, and the shuffle and repeat indicators cycle their modes with
     * a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist index 0 is sent.
                    play_intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    play_intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                    startService(play_intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145123");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on another list, prev only moves the shown list's current
                // index and refreshes the rows; nothing starts playing.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toast names the new shuffle state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeat_mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat_mode)
                {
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

    /**
     * Swaps the refresh item's action view for an indeterminate progress layout. Before
     * onCreateOptionsMenu has set refreshItem, the request is kept in startProgressOnReady and
     * replayed there.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressOnReady = false;
            return;
        }
        // menu not ready yet, start spinning once it is
        startProgressOnReady = true;
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressOnReady = false;
    }

    /**
     * Aligns the title, elapsed time and play/pause buttons with the service, for this playlist
     * only. While the service is active the now playing text is loaded when no title view is
     * cached and the one-second progress loop restarts if playing; when it is inactive the time
     * reads 0:00.
     */
    private void updatePlaybackControls()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                // show current song title
                if (trackTitleText == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                if (progress != -1)
                {
                    setElapsedTime(TimeFormatter.format(progress));
                }
                else
                {
                    setElapsedTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeText != null)
                {
                    // Removing before posting keeps a single progressRunnable chain even when this
                    // runs many times.
                    currentTimeText.removeCallbacks(progressRunnable);
                    currentTimeText.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setElapsedTime("0:00");
            }

            // update the ImageButtons
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to read Radio145123_playlist.json if it is no older than max_age_ms; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver turns into
     * an expansion.
     */
    private void loadPlaylistFromFile(long max_age_ms)
    {
        Intent load_intent = new Intent("com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.action.LOAD", null,
                this, Radio145123_PlaylistManager.class);
        load_intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145123_playlist.json");
        load_intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_ms);
        startService(load_intent);
    }

    /**
     * Puts the current list in the manager's static slot first, then starts the SAVE action with
     * the file name that loading uses.
     */
    private void savePlaylistToFile()
    {
        Intent save_intent = new Intent("com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.action.SAVE", null,
                this, Radio145123_PlaylistManager.class);
        save_intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145123_playlist.json");
        Radio145123_PlaylistManager.setPlaylist(playlist);
        startService(save_intent);
    }

    /**
     * The argument means playing; pause shows only when it is true and the service is on this
     * list, otherwise play shows. Example: a service playing another list gives play visible and
     * pause hidden.
     */
    private void setPlayPauseVisible(boolean visible)
    {
        boolean playing = visible && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * One Toast is created lazily and reused through setText, so a new mode message updates that
     * toast instead of building another.
     */
    private void showToastMessage(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks the time view up on first use and keeps it until onStop clears the progress views.
     */
    private void setElapsedTime(String elapsed_time)
    {
        if (currentTimeText == null)
        {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(elapsed_time);
        }
    }

    /**
     * Stores the text in statusText first, so it is saved even when the view is missing, then
     * writes it to the lazily found title view.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleText == null)
        {
            trackTitleText = findViewById(R.id.track_title);
        }
        if (trackTitleText != null)
        {
            trackTitleText.setText(title);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for that name.
     */
    private boolean hasCachedFile(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Fills the track info fields for a live stream. With metadata the title gets the current song
     * after a blank line, and the stats text lists status, current and unique listeners, peak,
     * maximum and bitrate, one per line; without it only the item title remains. Artist, album and
     * year are blanked and the description comes from the item, so the dialog shows just the
     * sections that have text.
     */
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo metadata)
    {
        if (metadata != null && metadata != ShoutcastInfo.empty())
        {
            String line_separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + line_separator + line_separator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // A non-zero status selects the online text and 0 the offline text.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(line_separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(line_separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(line_separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(line_separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // stop blinking and keep the elapsed time lit
    private void stopTimeBlink()
    {
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, finding it first if needed, and sets the time text to 0:00; used when
     * playback stops.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setElapsedTime("0:00");
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Repeat mode given to each list the manager delivers.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    // hands the loaded playlist to the audio service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist loaded_playlist)
    {
        // Nothing happens without a service or a loaded list. When called from the manager
        // receivers, playlist already refers to loaded_playlist.
        if (audioService != null && loaded_playlist != null)
        {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null)
            {
                Playlist.ensureInitialized();
                // When the service's list does not match the new one, the current track is carried
                // over only if it is the same playlist; a different playlist in the service is
                // left untouched.
                if (!service_playlist.matches((Object)playlist))
                {
                    if (!service_playlist.isSamePlaylist(loaded_playlist))
                    {
                        return;
                    }
                    int cur_index = service_playlist.getCurrentIndex();
                    // The service's current index is used only when its item is the one actually
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI, and -1 means no match.
                    if (cur_index == -1 || !AudioItem.areSame(service_playlist.getItem(cur_index), audioService.getCurrentItem()))
                    {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null)
                        {
                            cur_index = loaded_playlist.indexOf(current_item);
                            if (cur_index == -1)
                            {
                                cur_index = loaded_playlist.indexOf(current_item.uri);
                            }
                        }
                        else
                        {
                            cur_index = -1;
                        }
                    }
                    // An index of -1, or one the new list cannot hold, leaves the new list's own
                    // current index.
                    if (loaded_playlist.isValidIndex(cur_index))
                    {
                        loaded_playlist.setCurrentIndex(cur_index);
                    }
                }
                // The player state is copied so the new list reports the same playing or paused
                // state as the service.
                loaded_playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded_playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    private static boolean hasSeekBar()
    {
        // Reports that this screen's controls have no seek bar.
        return false;
    }

    /**
     * Caching is off for this radio screen, so onServiceConnected sets the service's auto-start to
     * false.
     */
    private static boolean isCachingEnabled()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * listens for events broadcast by the ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * listens for events broadcast by the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the manager's results. LOADED and EXPANDED adopt the manager's list, set
         * repeat OFF, keep the current shuffle mode, sync the list with the service and show it;
         * LOADED also saves it back and refreshes the controls, EXPANDED stops the spinner.
         * NOT_LOADED falls back to an expansion, and an ERROR with ERROR_EXPANDING stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // event: playlist loaded successfully
            if ("com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sync_service is decided against the old list: true when the service is bound and
                // has either no list or the same playlist.
                boolean sync_service = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    sync_service = false;
                }
                Playlist.RepeatMode repeat_mode = getDefaultRepeatMode();
                // The shuffle mode is read before playlist is replaced, so the current choice
                // carries over to the new list.
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist loaded_playlist = Radio145123_PlaylistManager.getPlaylist();
                if (loaded_playlist != null)
                {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Writes the adopted list, with its synced index and modes, back to the
                    // playlist file.
                    savePlaylistToFile();
                    if (sync_service)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                    hasSeekBar();
                    updatePlaybackControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startTimeBlink();
                    }
                }
                return;
            }

            // event: playlist not saved yet, expand it
            if ("com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // event: playlist expanded
            if ("com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sync_service = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    sync_service = false;
                }
                Playlist.RepeatMode repeat_mode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist loaded_playlist = Radio145123_PlaylistManager.getPlaylist();
                if (loaded_playlist != null)
                {
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (sync_service)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }
                stopRefreshSpinner();
                return;
            }

            // event: error
            if (!"com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540689.app539132.Radio145123.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be a CacheState name, because valueOf throws on
                // anything else. Only an expansion error needs UI work here: stopping the spinner
                // that expandPlaylist started.
                String status_str = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (status_str != null)
                {
                    CacheState status = CacheState.valueOf(status_str);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * listens for events broadcast by the audio caching service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * listens for events broadcast by the audio play service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Mirrors the service's broadcasts in the UI, ignoring all of them while the service plays
         * another list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                // we aren't playing the current playlist
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra has to hold a PlayerState name, because valueOf throws on null
                // or any other string.
                String state_name = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state_name))
                {
                    // Preparing shows the new now playing text, switches to the pause button and
                    // zeroes the progress ahead of playback.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;

                    // Stopped zeroes the progress, shows play and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing restarts the progress loop through updatePlaybackControls and keeps
                    // the time text steady.
                    case Playing:
                        hasSeekBar();
                        updatePlaybackControls();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        setPlayPauseVisible(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // The rows are refreshed after each state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // event: playback position changed
            if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION falls back to 0 when the extra is absent.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setElapsedTime(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                setElapsedTime(TimeFormatter.format(seekPosition));
                return;
            }

            // event: now playing text changed
            if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows the no_track string; a non-empty one is blanked
                // while the service is stopped, unless the title already reads no_track.
                String trackTitle = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                if (trackTitle != null && trackTitle.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }
                else
                {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
                return;
            }

            // event: error message
            if (!"com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action))
            {
                // Service errors appear in the title line.
                String error_message = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (error_message != null)
                {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache record with the files on disk and the
     * service's playback state, returning true when something changed; onPostExecute then
     * refreshes the rows unless the task was cancelled. activity has to be set before execute,
     * since doInBackground starts by reading it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio145123 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean something_changed = (Boolean)result;
            if (!isCancelled() && something_changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] parameters)
        {
            Playlist cur_playlist = activity.playlist;
            boolean something_changed = false;
            if (cur_playlist != null && activity.cacheService != null)
            {
                // Both cache settings are read once per pass.
                boolean cache_files_enabled = CacheSettings.isCacheEnabled();
                boolean auto_download_enabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean is_current_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list playing, AudioItem.empty() is compared instead of the
                    // service's item, and is_current_playlist keeps those tracks from being
                    // treated as current below.
                    AudioItem current_item = is_current_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int num_tracks = activity.playlist.size();
                    something_changed = false;
                    // isCancelled is checked for each track so a cancel from onStop ends the pass
                    // early.
                    for (int cur_index = 0; cur_index < num_tracks && !isCancelled(); cur_index++)
                    {
                        AudioItem cur_item = activity.playlist.getItem(cur_index);
                        if (cur_item != null)
                        {
                            String cur_url = cur_item.uri;
                            boolean is_current_track = cur_item.isSameAs(current_item);
                            if (activity.cacheService.hasItem(cur_url))
                            {
                                CacheItem cache_item = activity.cacheService.getItem(cur_url);
                                // A cached flag stays only while caching is on and the file
                                // exists; otherwise it is cleared. A DOWNLOADED record without the
                                // flag gets it when the file is there, or drops back to NONE.
                                if (cache_item.cached)
                                {
                                    // clear the flag if the local file is missing
                                    if (!(cache_files_enabled && activity.hasCachedFile(cache_item.fileName)))
                                    {
                                        activity.cacheService.setFlag(cur_url, false);
                                        something_changed = true;
                                    }
                                }
                                else if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cache_files_enabled && activity.hasCachedFile(cache_item.fileName))
                                    {
                                        activity.cacheService.setFlag(cur_url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(cur_url, CacheItem.CacheState.NONE);
                                    }
                                    something_changed = true;
                                }
                                CacheItem.CacheState cache_state = cache_item.state;
                                // With auto-download on, a QUEUED track that is downloadable and
                                // not a live stream is downloaded now.
                                if (auto_download_enabled && cache_state == CacheItem.CacheState.QUEUED)
                                {
                                    if (cur_item.isDownloadable() && !cur_item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(cur_item.uri);
                                    }
                                }
                                else if ((cache_state == CacheItem.CacheState.PLAYING || cache_state == CacheItem.CacheState.STREAMING)
                                        && (!is_current_playlist || !is_current_track))
                                {
                                    // A PLAYING or STREAMING record on a track that is not the
                                    // service's current one is set to STOPPED.
                                    activity.cacheService.setStatus(cur_url, CacheItem.CacheState.STOPPED);
                                    something_changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is and counts as no change.
                            if (is_current_playlist && is_current_track)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(cur_url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(cur_url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(cur_url, CacheItem.CacheState.PAUSED);
                                }
                                something_changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file flags are reconciled; playback states are
                    // left alone.
                    int num_tracks = activity.playlist.size();
                    something_changed = false;
                    for (int cur_index = 0; cur_index < num_tracks && !isCancelled(); cur_index++)
                    {
                        AudioItem cur_item = activity.playlist.getItem(cur_index);
                        if (cur_item != null)
                        {
                            String cur_url = cur_item.uri;
                            if (activity.cacheService.hasItem(cur_url))
                            {
                                CacheItem cache_item = activity.cacheService.getItem(cur_url);
                                if (cache_item.cached)
                                {
                                    if (cache_files_enabled && activity.hasCachedFile(cache_item.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(cur_url, false);
                                }
                                else
                                {
                                    if (cache_item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cache_files_enabled && activity.hasCachedFile(cache_item.fileName))
                                    {
                                        activity.cacheService.setFlag(cur_url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(cur_url, CacheItem.CacheState.NONE);
                                    }
                                }
                                something_changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache_service = activity.cacheService;
            }
            // The boolean is boxed to the Boolean that onPostExecute unboxes.
            return something_changed;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
