/*
 * An Android activity for one radio playlist: it shows the tracks in a RecyclerView, binds to
 * AudioService to drive playback, and keeps the play/pause buttons, the current time and the track
 * title in step with the service. The playlist is built at once from resource arrays, or, when it
 * is expandable, requested from Radio145031_PlaylistManager, which answers through local
 * broadcasts that PlaylistManagerReceiver turns into a new adapter dataset. Lifecycle order
 * matters: onCreate builds the views and chooses the playlist source, onStart binds the service
 * and registers three local receivers, and onServiceConnected decides whether to start playback.
 * onStop saves the playlist, unbinds and unregisters again. A long-press menu opens a track info
 * dialog fetched by background tasks, sharing, and a ringtone path that first asks for the
 * write-settings permission and then the storage permission.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so every user action on the list or the controls arrives in one of the
 * handler methods below.
 */
public class Radio145031 extends com.mivorio.dev540689.app539132.MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Keeps this initial value until applyToolbarColor replaces it; onCreate calls that with -1,
     * which swaps in the toolbar theme's primary color only when the theme attribute resolves to a
     * non-zero resource.
     */
    private int accentColor = -536870913;
    private int accentTint = -536870913;
    /**
     * The last text passed to setTrackTitle, even when no title view was found. It is saved with
     * the instance state, shown again in onCreate, and compared with the no_track string when the
     * player stops.
     */
    private String statusText;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its
            // serviceReference, so audioService can still be null here; every later use is guarded
            // by a null check.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // bindPending is left as it is; onStop clears both flags together when it unbinds.
            serviceBound = true;

            isLiveRadio();
            updatePlaybackUi();

            // When the service is paused on this same playlist, the blinker starts at once, so a
            // paused track keeps blinking its time after the activity reconnects.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Check if the service is currently playing a playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that isSamePlaylist judges equal replaces our copy,
                // so the activity and the service share one object with its current index and
                // state; the adapter is pointed at that object as well.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no playlist, or an empty one, in the service, ours is handed over so
                    // the service has something to play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }

                isCacheEnabled();

                // Playback may start only when the service is stopped, or paused on another
                // playlist. Example: reopening the activity while the service is paused on this
                // list gives mayStart false, so the paused track is kept.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A track index from the launching intent takes priority over the plain
                // start-at-zero request. Both flags are cleared whether or not playback started,
                // so a later reconnect does not start it again.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnReady = false;
                } else if (startPlaybackOnReady) {
                    if (mayStart) {
                        playTrackAt(0);
                    }
                    startPlaybackOnReady = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service reference is taken the same way as in serviceConnection, through
            // the binder's serviceReference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first and the per-activity file is then loaded and
            // merged, in that order.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio145031_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The handle is dropped on disconnect so nothing keeps using it without a connected
            // cache service.
            cacheHandle = null;
            isCacheEnabled();
        }
    };

    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    private AudioServiceReceiver audioServiceReceiver = null;

    protected LinearLayoutManager layoutManager;
    /**
     * True only on a fresh launch that did not come from the notification; refreshPlaylistAdapter
     * or onServiceConnected clears it after one attempt to start track 0.
     */
    private boolean startPlaybackOnReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu can start it then; it is saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;

    /**
     * Set true when the activity hands on a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    private AudioService audioService;
    private Playlist playlist;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private MetadataLoader cacheHandle;
    /**
     * Cancelled and dropped in onStop so a cache sync does not outlive the started activity.
     */
    private CacheSyncTask cacheTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with the next field this carries a ringtone request across the permission dialogs
     * and the settings screen: type 1 is ringtone, 2 notification, 3 alarm, and -1 in both means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * -1 means not read yet; onCreate fills it from AppConfig, and it is then used for the app
     * name in share texts.
     */
    int stationId = -1;
    private PlaybackMode sourceType = PlaybackMode.STREAM;

    private Toast toast = null;
    /**
     * serviceBound is set only by onServiceConnected; bindPending is set as soon as bindService is
     * called, so onStart and playTrackAt do not bind twice while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These private flags choose the entries of the track context menu. Only share starts as true
     * and this class never assigns any of them, so the menu offers track info and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareOption = true;

    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread; the
     * track info callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Each tick flips the time view between visible and invisible, which makes the time blink
     * while paused. Every state other than Paused stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows the service position and posts itself again after 1000 ms as long as the service
     * reports playing, so the chain ends on its own when playback stops. It is posted on the seek
     * bar when one exists and otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();

                    // A position of -1 means the service has none, so the time reads 0:00.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Radio controls have no seek bar, so only the time text is updated on this
                    // branch.
                    isLiveRadio();
                    int current = audioService.getPosition();

                    if (current != -1) {
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent activity is answered by the shared static helper with the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string-array resource.
        return getResources().getStringArray(com.mivorio.dev540689.app539132.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {return getString(com.mivorio.dev540689.app539132.R.string.Radio145031_activity_title);}

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio";}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set the layout, so the music_controls stub and the recycler
        // exist before onCreate looks them up.
        setContentView(com.mivorio.dev540689.app539132.R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager is fetched first because onStart and onStop register and
        // unregister every receiver through it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev540689.app539132.R.string.Radio145031_activity_title);

        // Whether the activity was opened from the playback notification.
        boolean fromNotification = false;

        // The stub is pointed at the radio controls layout before it is inflated, so the play,
        // pause and stop buttons found next exist. setInflatedId(-1) leaves the inflated view with
        // the id from its own layout.
        final ViewStub stub = findViewById(com.mivorio.dev540689.app539132.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev540689.app539132.R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(com.mivorio.dev540689.app539132.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(com.mivorio.dev540689.app539132.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(com.mivorio.dev540689.app539132.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // get the recycler view
        recyclerView = findViewById(com.mivorio.dev540689.app539132.R.id.recycler);
        // The adapter content does not change the recycler's size, so layout can skip size
        // measurement on data changes.
        recyclerView.setHasFixedSize(true);
        // give it a layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = com.mivorio.dev540689.app539132.AppConfig.getStationId(this);
        }

        // True while track info is shown or still being fetched
        boolean trackInfoPending = false;
        // Everything read here is written under the same keys in onSaveInstanceState, so renaming
        // a key must happen in both places.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means a track info fetch was running when the state was
            // saved; it counts as pending so the playlist reload below uses a max age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent gotIntent = getIntent();
        if (gotIntent != null) {
            // The AutoPlayTrack extra is read only on a first creation, so a rotation does not
            // start the same track again; -1 means no track was requested.
            autoPlayTrack = savedInstanceState == null ? gotIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = gotIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: after a rotation savedInstanceState is not null, so this is false and playback
        // is not restarted; launching from the notification also gives false.
        startPlaybackOnReady = (savedInstanceState == null && !fromNotification);

        // While the playlist manager is still loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made.
        if (!Radio145031_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev540689.app539132.R.array.Radio145031_track_types, com.mivorio.dev540689.app539132.R.array.Radio145031_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = 86400000;         // milliseconds = 24 hours

                // While track info is shown or being fetched always reload the playlist
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }

                // The load runs in the manager service; the answer arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED and is handled by PlaylistManagerReceiver.
                requestPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built at once from the files, titles, descriptions
                // and types arrays under the asset folder, with automatic loading, the current
                // shuffle mode and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio145031/radio_playlist_28";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, com.mivorio.dev540689.app539132.R.array.Radio145031_track_files, com.mivorio.dev540689.app539132.R.array.Radio145031_track_titles, com.mivorio.dev540689.app539132.R.array.Radio145031_track_descriptions, com.mivorio.dev540689.app539132.R.array.Radio145031_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.playlistId = getClass().getName();    // The activity that needs to know when loading completed
                playlist = resourceExpander.build();

                // The playlist exists now, so the adapter is filled at once instead of waiting for
                // a manager broadcast.
                refreshPlaylistAdapter();
            }
        } else {
            // On a first creation the flags are computed from the resources; on recreation the
            // values restored above are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev540689.app539132.R.array.Radio145031_track_types, com.mivorio.dev540689.app539132.R.array.Radio145031_track_files);
            }

            // The menu does not exist yet in onCreate, so startRefreshAnimation only sets
            // progressWhenReady and onCreateOptionsMenu starts the spinner later.
            if (Radio145031_PlaylistManager.isExpanding(this)) {
                // Show the user that refreshing is in progress
                startRefreshAnimation();
            }
        }

        // Causes volume buttons to control media volume by default.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create the adView
        com.mivorio.dev540689.app539132.AdManager.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev540689.app539132.R.id.contentAdLayout));

        // The display rotation at creation time is kept in rotation; it stays -1 if no display is
        // returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's primary color, which tints the controls until
        // onToolbarSwatchReady supplies colors.
        applyToolbarColor(-1);
    }

    /**
     * A palette of -1 takes the color from the toolbar theme; any other value is used as the
     * accent color directly. The buttons are looked up again on each call, into locals that shadow
     * the fields.
     */
    private void applyToolbarColor(int palette) {
        // -1 means the color is taken from the toolbar theme.
        if (palette == -1) {
            int resId = com.mivorio.dev540689.app539132.ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                accentColor = com.mivorio.dev540689.app539132.ThemeUtils.getPrimaryColor(com.mivorio.dev540689.app539132.ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            accentColor = palette;
        }

        // The tint defaults to the accent color and is replaced by the themed text color that
        // ThemeUtils.getTextColor derives from the accent color when the toolbar theme resolves.
        accentTint = accentColor;

        int resId = com.mivorio.dev540689.app539132.ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentTint = com.mivorio.dev540689.app539132.ThemeUtils.getTextColor(com.mivorio.dev540689.app539132.ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView playButton = findViewById(com.mivorio.dev540689.app539132.R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and paints it entirely in the accent color.
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(com.mivorio.dev540689.app539132.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(com.mivorio.dev540689.app539132.R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        TextView timeCurrentView = findViewById(com.mivorio.dev540689.app539132.R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }

        ImageView stopButton = findViewById(com.mivorio.dev540689.app539132.R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTitleTextColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;

            LinearLayout linearLayout = findViewById(com.mivorio.dev540689.app539132.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(toolbarTitleTextColor);
    }

    /**
     * Gives "radio_event": the lower-cased "Radio" plus the suffix.
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode is read again on each start, so a change made while the activity was
        // stopped applies on return.
        sourceType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindPending) {
            bindPending = true; // Prevent binding multiple times.
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running, and onServiceConnected then finishes the setup.
            Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so a start/stop cycle never registers a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntents = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            audioIntents.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntents.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            audioIntents.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            audioIntents.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            audioIntents.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntents);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntents = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntents.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            setRingtoneIntents.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntents);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntents = new IntentFilter("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntents.addAction("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntents.addAction("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntents.addAction("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntents.addAction("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.broadcast.ERROR");
            playlistManagerIntents.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntents);
            }
        }

        // Right after binding audioService may still be null, so this refreshes the controls only
        // when a service reference survived from an earlier start.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked again: EXPANDED starts a new expansion, SAVED
        // requests a load that expires files older than 24 hours, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            CacheState status = Radio145031_PlaylistManager.getStatus(this);

            if (status == CacheState.EXPANDED) {
                expandPlaylist();
            } else if (status == CacheState.SAVED) {
                // Expire anything older than 24 hours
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

        // The list position and playlist state are written on every pause, so restoreListPosition
        // can scroll back after a recreation.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev540689.app539132.R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, because
        // an expansion saves on its own.
        if (playlistExpandable && !Radio145031_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is unbound even when only a bind is pending, because bindService has already
        // registered the connection.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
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

        // Dropping the cached title view makes the next updatePlaybackUi fetch the now-playing
        // text again, since it sets the title only when this view is null.
        trackTitleView = null;
        seekBar = null;

        // Started again from onServiceConnected once onStart has bound again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running track info task is cancelled before the activity goes away so its callback has
        // no pending item to use.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        // The service reference is dropped before the base class finishes destruction, so late
        // callbacks that check audioService see null.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is handing state to the next one across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is running; onCreate treats its presence
        // as a pending track info request.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is shown; otherwise
        // the last stored value is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollEl = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.scrollview);
            if (scrollEl != null) {
                trackInfoScrollY = scrollEl.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Starts an expansion in the manager service. The playlist handed over statically carries
        // no tracks, only the folder, load, shuffle and repeat settings; the tracks come from the
        // four array resource ids in the intent. The result comes back as PLAYLIST_EXPANDED, and
        // because SAVE_AFTER_EXPANDING is set the receiver does not save again.
        Intent expandIntent = new Intent("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145031_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145031/radio_playlist_28";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();    // The activity that needs to know when loading completed
        Radio145031_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev540689.app539132.R.array.Radio145031_track_files);
        expandIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev540689.app539132.R.array.Radio145031_track_titles);
        expandIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev540689.app539132.R.array.Radio145031_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev540689.app539132.R.array.Radio145031_track_types);
        expandIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145031_playlist.json");
        expandIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // stopRefreshAnimation.
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and otherwise
     * swapping its playlist, and then scrolls back to the saved position.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // create our adapter and pass our dataset
            com.mivorio.dev540689.app539132.PlaylistAdapter adapter = new com.mivorio.dev540689.app539132.PlaylistAdapter(this, this, this, playlist, com.mivorio.dev540689.app539132.R.layout.audio_list_row_radio145031);
            recyclerView.setAdapter(adapter);
        } else {
            com.mivorio.dev540689.app539132.PlaylistAdapter adapter = (com.mivorio.dev540689.app539132.PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Same start rule as onServiceConnected: the requested track, or track 0, plays only when
        // the service is stopped or paused on another playlist. Without a service both flags stay
        // set, so onServiceConnected acts on them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingTheList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!isPlayingTheList) {
                        playTrackAt(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
            } else if (startPlaybackOnReady) {
                boolean isPlayingTheList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!isPlayingTheList) {
                        playTrackAt(0);
                    }
                }
            } else {
                return;
            }

            // Reached only after one of the two start requests was handled, so
            // startPlaybackOnReady is cleared in both cases.
            startPlaybackOnReady = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions come from views no longer bound to an item and are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145031");
    }

    private void playTrackAt(int position) {

        if (playlist != null) {
            // The local playlist index moves before the adapter check, so it changes even when the
            // method returns early without playing.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = ((com.mivorio.dev540689.app539132.PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            return;
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {

            // The service gets this playlist and autoStart false before the play intent, so
            // TRACK_INDEX refers to this list's positions.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Dropping the cached title view makes the next updatePlaybackUi show the new track's
            // now-playing text.
            trackTitleView = null;

            // When the connection was lost, the play intent is also used to bind again, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                bindPending = true; // Prevent binding multiple times.
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A private preferences file shared by name, holding the repeat and shuffle modes as enum
        // constant names. The list position lives separately in the activity's own getPreferences
        // file.
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The mode goes to the service, the local playlist and the preferences, in that order;
        // commit writes synchronously. A null or empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Both the local playlist and the service's playlist are updated because they can be
        // different objects when the service is playing another list.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Looks first at the local playlist, then at the service, and falls back to SEQUENTIAL when
     * neither exists, as in onCreate before anything is loaded.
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

    private void restoreListPosition() {
        // Restore the original position
        int listIndex = 0;

        // Reads the index that savePlaybackState stored, 0 when none was stored, and scrolls so
        // that item is shown.
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            listIndex = state.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        // Save the position of the first visible item in the list and also the
        // state of the playlist.
        if (layoutManager != null) {
            // Uses the first fully visible row, so the restored scroll shows that row whole.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                // Couldn't find a fully visible item so just use the first one
                listIndex = 0;
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor e = state.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The player state is stored by enum name, next to the playlist's current
                        // index.
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.mivorio.dev540689.app539132.R.menu.radio_list_options_menu, menu);

        // When sharing is on, the share item is always shown in the action bar with the share
        // icon; otherwise it is removed from the menu.
        if (showShareOption) {
            MenuItem shareMenuItem = menu.findItem(com.mivorio.dev540689.app539132.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.mivorio.dev540689.app539132.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev540689.app539132.R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts here, and the item reference is cleared when the item is removed so
        // the animation helpers skip it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev540689.app539132.R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev540689.app539132.R.id.refresh);
        }

        // The result comes from the base class's three-argument overload, which receives the
        // inflater as well.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // handled decides whether the base class also sees the item. The repeat entries count as
        // handled only when a playlist exists, and the shuffle entries never set it, so the base
        // class also receives those.
        switch (item.getItemId()) {
            case com.mivorio.dev540689.app539132.R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, com.mivorio.dev540689.app539132.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.mivorio.dev540689.app539132.R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145031");
                handled = true;
                break;
            case com.mivorio.dev540689.app539132.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev540689.app539132.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev540689.app539132.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev540689.app539132.R.id.share:
                String nowPlayingText = "";
                // Share text from an active service: the now-playing text, unless empty or the
                // no_track string, goes into listening_to, and a remote item's URI is appended
                // after a space. Example: text "Evening Show" with a remote item gives the
                // listening_to text for "Evening Show", a space, then the URI.
                if (audioService != null && audioService.isActive()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(com.mivorio.dev540689.app539132.R.string.no_track))) {
                        nowPlayingText = getString(com.mivorio.dev540689.app539132.R.string.listening_to, serviceText);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // If nothing is playing share the current track of the playlist
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Nothing to share falls back to listening_to formatted with the app name for this
                // station.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.mivorio.dev540689.app539132.R.string.listening_to, com.mivorio.dev540689.app539132.AppConfig.getAppName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            case com.mivorio.dev540689.app539132.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.dev540689.app539132.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev540689.app539132.R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            // Compares the local playlist with the service's playlist through isSamePlaylist;
            // false when either side is missing.
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return false;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, com.mivorio.dev540689.app539132.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.mivorio.dev540689.app539132.R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // The ringtone entry is offered when no telephony manager is returned or the
                    // device reports a phone type.
                    if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                        menu.add(1, index, 0, com.mivorio.dev540689.app539132.R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, index, 0, com.mivorio.dev540689.app539132.R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, 0, com.mivorio.dev540689.app539132.R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, 0, com.mivorio.dev540689.app539132.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index chosen in onCreateContextMenu; -1 means no track and
        // goes to the base class.
        int menuInfoPosition = item.getItemId();
        if (menuInfoPosition != -1) {
            boolean needRefresh = false;

            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Without the write-settings permission the user is first sent to the
                        // system settings screen; onActivityResult then continues with the storage
                        // permission through requestPermissionThenSet.
                        if (canWriteSettings()) {
                            requestPermissionThenSet(1, menuInfoPosition);
                        } else {
                            requestWriteSettingsThenSet(1, menuInfoPosition);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(2, menuInfoPosition);
                        } else {
                            requestWriteSettingsThenSet(2, menuInfoPosition);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(3, menuInfoPosition);
                        } else {
                            requestWriteSettingsThenSet(3, menuInfoPosition);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuInfoPosition);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(com.mivorio.dev540689.app539132.R.string.listening_to, com.mivorio.dev540689.app539132.AppConfig.getAppName(Radio145031.this, stationId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Radio145031.this, com.mivorio.dev540689.app539132.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio145031.this, com.mivorio.dev540689.app539132.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Show the track info dialog for the selected item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuInfoPosition);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 queues a download that plays the track when done: the play intent for
                // this index and playlist is wrapped in a PendingIntent and passed to the cache,
                // directly or through a DOWNLOAD intent. Only downloadable, non-live items
                // qualify.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuInfoPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.nextRequestCode();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", menuInfoPosition);
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145031_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio145031_PlaylistManager.createLoadIntent(this, "Radio145031_playlist.json");
                            // Each of the two PendingIntents gets its own request code from
                            // RequestCodes.nextRequestCode. The playlist load intent travels
                            // inside the play intent as PLAYLIST_LOAD_INTENT.
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio145031");
                            } else {
                                Toast.makeText(Radio145031.this, com.mivorio.dev540689.app539132.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 downloads without autoplay, through the bound cache service when there
                // is one and otherwise through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuInfoPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuInfoPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    {
                        playTrackAt(menuInfoPosition);

                        getEventKey();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio145031");
                    }
                    break;
                case 15:
                    {
                        playTrackAt(menuInfoPosition);

                        getEventKey();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio145031");
                    }
                    break;
                // Groups 16 and 17 act only when the service is playing this playlist and the
                // chosen track is its current one; any other track is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(menuInfoPosition)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(menuInfoPosition)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Group 18: for the track being played, playback is stopped before its
                        // cache size is set to 0; for any other track only the size is reset, and
                        // only when a cache service is bound. The list is redrawn only if
                        // something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuInfoPosition)) {
                            // The selected track is the one being played, so reset the player first.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(menuInfoPosition), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(menuInfoPosition), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuInfoPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Returning true keeps the click from reaching the list.
            return true;        // Handled
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The request is stored first so the dialog callbacks and onRequestPermissionsResult can find
     * it. The permission request code is the type itself (1, 2 or 3), which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void requestPermissionThenSet(final int type, int trackMenuPosition) {

        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackMenuPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType equals type here, so the request code
                                // matches the direct request below.
                                ActivityCompat.requestPermissions(Radio145031.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio145031.this.pendingPermissionType);
                                break;
                            // Any button other than positive, including negative, drops the
                            // pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio145031.this.pendingPermissionType = -1;
                                Radio145031.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio145031.this.pendingPermissionType = -1;
                        Radio145031.this.pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(com.mivorio.dev540689.app539132.R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                // After the user completes this dialog onRequestPermissionsResult will be notified.
            }
        } else {
            // We already have permission to use external storage so we can immediately set the ringtone
            switch (type) {
                // With storage permission already granted the sound is set at once and the pending
                // request is cleared, since no callback will follow.
                case 1:
                    setAsRingtone(trackMenuPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackMenuPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackMenuPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener that switches on the button; the cancel listener
        // covers back presses and taps outside, so every way out of the dialog either continues or
        // clears the pending request.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ringtone types sent by requestPermissionThenSet. pendingTrackIndex
        // still holds the track because it is cleared only after this switch, and it is cleared
        // for every result, including those passed to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and asks the user to allow system settings changes. A positive answer
     * opens the manage-write-settings screen for this package with request code 50, which
     * onActivityResult handles.
     */
    private void requestWriteSettingsThenSet(final int type, int trackMenuPosition) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackMenuPosition;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app's package, so the settings screen opens
                        // on this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio145031.this.pendingPermissionType = -1;
                        Radio145031.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio145031.this.pendingPermissionType = -1;
                Radio145031.this.pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(com.mivorio.dev540689.app539132.R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 the system has no per-app switch for writing settings, so true is
        // returned.
        boolean hasWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            hasWriteSettings = Settings.System.canWrite(this);
        }

        return hasWriteSettings;
    }

    /**
     * Text shown in the track info dialog (id 2). These fields are saved and restored with the
     * instance state, so the dialog shows the same content after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * The track whose info is being fetched; non-null while the progress dialog (id 3) has work
     * running, and cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares stream URIs with this value; a live stream whose URI equals it skips the
     * metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * A track index from the launching intent to play once the playlist and service are ready; -1
     * means none.
     */
    private int autoPlayTrack = -1;

    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        // The task and pending item are cleared at once, before the dialog work is posted to the
        // handler, so a save in between does not restore a finished fetch.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            // Null, or the very object ShoutcastInfo.empty() returns (this is a
                            // reference comparison), gives only the item title and no stream
                            // section.
                            if (info == null || info == ShoutcastInfo.empty()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else {
                                String newLine = System.getProperty("line.separator");

                                if (info.getSongTitle().length() > 0) {
                                    // Example: item title "Station" and song title "Song" give
                                    // "Station", a blank line, then "Song", using the system line
                                    // separator.
                                    trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                StringBuilder builder = new StringBuilder();

                                int status = info.status;
                                String statusKey;
                                // A non-zero status counts as online. The listener, peak, maximum
                                // and bitrate lines follow, each formatted from its string
                                // resource and separated by line breaks.
                                if (status != 0) {
                                    statusKey = getString(com.mivorio.dev540689.app539132.R.string.metadata_status_online);
                                } else {
                                    statusKey = getString(com.mivorio.dev540689.app539132.R.string.metadata_status_offline);
                                }
                                builder.append(statusKey);
                                builder.append(newLine);

                                String currentListenersKey = getString(com.mivorio.dev540689.app539132.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                                builder.append(currentListenersKey);
                                builder.append(newLine);

                                String peakListenersKey = getString(com.mivorio.dev540689.app539132.R.string.metadata_peak_listeners, info.peakListeners);
                                builder.append(peakListenersKey);
                                builder.append(newLine);

                                String maxListenersKey = getString(com.mivorio.dev540689.app539132.R.string.metadata_max_listeners, info.maxListeners);
                                builder.append(maxListenersKey);
                                builder.append(newLine);

                                String bitRateKey = getString(com.mivorio.dev540689.app539132.R.string.metadata_bitrate, info.bitrate);
                                builder.append(bitRateKey);

                                trackInfoShoutcast = builder.toString();
                            }

                            // Artist, album and year are always blank for this path, so
                            // onPrepareDialog hides those sections; the scroll restarts at the
                            // top.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);

                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewHtml(String testItem) {
        boolean result = false;

        if (testItem != null && !testItem.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Inflated when dialog 2 is created and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev540689.app539132.R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a closed dialog is not restored
                // after recreation.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                result = builder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(com.mivorio.dev540689.app539132.R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a new one and onPrepareDialog starts a fresh fetch.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                result = pd;

                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each optional section (artist, album, year, stream info, description) shows its
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(com.mivorio.dev540689.app539132.R.string.track_has_no_title));
                        }
                    }

                    View trackInfoArtistHeading = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.artist_line);
                    TextView trackInfoArtistText = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setText(trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.album_line);
                    TextView trackInfoAlbumText = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setText(trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.year_line);
                    TextView trackInfoYearText = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setText(trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.shoutcast_line);
                    TextView trackInfoShoutcastText = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setText(trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.description_line);
                    TextView trackInfoDescriptionText = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setText(trackInfoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev540689.app539132.R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Preparing the progress dialog is what starts the fetch: live streams use
                // MetadataFetchTask unless the URI equals lastBadHtml, assets use AssetInfoTask,
                // and other items use StreamInfoTask.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            MetadataFetchTask.DownloadListener callbacks = new Radio145031_DownloadCallback(this, item);

                            trackInfoTask = new MetadataFetchTask(callbacks);
                            trackInfoTask.execute(item.uri);
                        } else {
                            onTrackInfoLoaded(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoListener callbacks = new Radio145031_TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callbacks);

                            try {
                                String path = item.uri;
                                // Asset paths get the playlist folder as prefix. Example: URI
                                // "a.mp3" with folder "Radio145031/radio_playlist_28" opens
                                // "Radio145031/radio_playlist_28/a.mp3".
                                String folder = playlist != null ? playlist.folder : "Radio145031/radio_playlist_28";

                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                trackInfoTask.execute(assetFd);

                            } catch (IOException e) {
                                // When the asset cannot be opened, the dialog falls back to the
                                // item's own title and description with all other sections empty.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);

                                                    trackInfoTitle = item.title;
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;

                                                    pendingItem = null;
                                                    showingTrackInfo = true;

                                                    showDialog(2);
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            trackInfoTask = new StreamInfoTask(callbacks);
                            trackInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing to fetch the progress dialog is removed by a posted runnable,
                    // which runs after onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                }
                        );
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Back from the settings screen: if writing settings is now allowed and a request
                // is pending, the flow continues with the storage permission; otherwise the
                // pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestPermissionThenSet(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    Radio145031.this.pendingPermissionType = -1;
                    Radio145031.this.pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and a
     * phone-capable device for the ringtone type only. Only then does SetRingtoneService receive
     * the item, the playlist folder and the type; each failure shows a toast instead.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted() == true) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream() == true) {
                        String ringtoneType = getRingtoneTypeName(type);
                        Toast.makeText(Radio145031.this, getString(com.mivorio.dev540689.app539132.R.string.unable_to_set_live_stream, ringtoneType), Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio145031.this, com.mivorio.dev540689.app539132.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }

                } else {
                    Toast.makeText(Radio145031.this, com.mivorio.dev540689.app539132.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio145031.this, com.mivorio.dev540689.app539132.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneType = getRingtoneTypeName(type);
            Toast.makeText(Radio145031.this, getString(com.mivorio.dev540689.app539132.R.string.unable_to_set_no_external_storage, ringtoneType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(com.mivorio.dev540689.app539132.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(com.mivorio.dev540689.app539132.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(com.mivorio.dev540689.app539132.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only and every other state give false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            } else {
                return false;
            }
        } else {
            // Without a telephony manager assume ringtones can be set.
            return true;
        }
    }

    /**
     * Example: title "Song", artist "Artist", album "Album" gives "Song (Artist, Album)". For a
     * remote item, " " and the URI are appended. An item without a title falls back to its URI.
     * A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts present go inside the parentheses, comma-separated. Example: no
                // artist, album "Album", year "1999" gives "Song (Album, 1999)"; a year alone
                // gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    title = text + ")";
                }

                if (item.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                // With no title the URI is used, for local items as well.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // An empty text stays empty, so callers can test its length and fall back to the app name.
        return nowPlayingText.length() > 0 ? getString(com.mivorio.dev540689.app539132.R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.mivorio.dev540689.app539132.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes from the playlist's current index, or 0 without a playlist; the
                    // service first gets this playlist so the index refers to it.
                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145031");
                }
            } else if (id == com.mivorio.dev540689.app539132.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.mivorio.dev540689.app539132.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.mivorio.dev540689.app539132.R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they just move the local current index and redraw the list without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev540689.app539132.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev540689.app539132.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev540689.app539132.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev540689.app539132.R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev540689.app539132.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev540689.app539132.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev540689.app539132.R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                // playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev540689.app539132.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev540689.app539132.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev540689.app539132.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Puts the indeterminate progress layout in place of the refresh item's icon when the menu
     * exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
            return;
        }
        // The menu isn't ready yet, start once it is created
        progressWhenReady = true;
    }

    /**
     * Clearing the action view brings the refresh icon back, and clearing the flag stops a later
     * onCreateOptionsMenu from starting the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Only a service playing this playlist updates the controls. The title is set only when no
        // title view is cached, which onStop and playTrackAt arrange by dropping the field.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int current = audioService.getPosition();
                if (current != -1) {
                    setCurrentTime(TimeFormatter.format(current));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing the pending updater first keeps a single one-second chain running;
                    // without it every call would add another chain and the time would update more
                    // often.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }

            // With a service on another playlist this is never reached, so the buttons keep their
            // last state.
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    private void requestPlaylistLoad(long maxAge) {
        // The manager reads the playlist file and treats anything older than maxAge milliseconds
        // as expired; 0 forces a fresh load.
        Intent loadIntent = new Intent("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.action.LOAD", null, this, Radio145031_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145031_playlist.json");
        loadIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void requestPlaylistSave() {
        Intent saveIntent = new Intent("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.action.SAVE", null, this, Radio145031_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145031_playlist.json");
        // The playlist is handed over statically before the service starts, because the save
        // intent carries only the file name.
        Radio145031_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayPauseVisible(boolean playing) {
        // Pause shows only while playing this playlist, and in each case exactly one of play and
        // pause is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(com.mivorio.dev540689.app539132.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(com.mivorio.dev540689.app539132.R.id.pause);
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
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String msg) {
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

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(com.mivorio.dev540689.app539132.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view is found, so the saved state still holds
        // the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(com.mivorio.dev540689.app539132.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when a cache service is bound, the file name is non-empty and a file exists at
        // the cache service's path for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if it is still in it.
    private void setPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist no longer matches the local one, its track position
                // is carried over: a different playlist leaves the service untouched, and
                // otherwise the service's item is searched in the new list by item, then by URI.
                // Example: the service plays URI X and the new list has X at index 2, so index 2
                // becomes current.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Fixed feature flags of the radio activity.
    private static boolean isPodcast() {
        return false;
    }

    private static boolean isLiveRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Returns false, so onServiceConnected passes false to setAutoStart.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Registered for the ringtone-set and error broadcasts of SetRingtoneService; both are
     * accepted and neither changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service with
                // the old playlist; true also when the service has no playlist.
                boolean currentPlaylistIsServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        currentPlaylistIsServicePlaylist = true;
                    }
                }

                // Each loaded playlist gets repeat OFF and the shuffle mode currently in effect,
                // not values from the preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist intentPlaylist = Radio145031_PlaylistManager.getCurrentPlaylist();

                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylist(playlist);

                    refreshPlaylistAdapter();

                    // A loaded playlist is saved back at once through the manager.
                    requestPlaylistSave();

                    if (currentPlaylistIsServicePlaylist) {
                        // currentPlaylistIsServicePlaylist can only be true when audioService was
                        // non-null, so it is safe to use here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isPodcast();
                    isLiveRadio();
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                    isCacheEnabled();
                }

            } else if ("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the tracks are expanded from the
                // resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylistIsServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        currentPlaylistIsServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist intentPlaylist = Radio145031_PlaylistManager.getCurrentPlaylist();

                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Same handover as for a loaded playlist, but without a save, because the
                    // expansion was started with SAVE_AFTER_EXPANDING.
                    if (currentPlaylistIsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev540689.app539132.Radio145031.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must be the exact name of a CacheState constant,
                    // because valueOf throws IllegalArgumentException for any other string.
                    CacheState status = CacheState.valueOf(statusText);

                    // Saving and loading errors end here with no UI change; only an expansion
                    // error stops the refresh spinner.
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another playlist never changes these controls.
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant; any other value makes valueOf
                // throw, and a missing extra fails the same way.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, ends blinking with the
                    // time visible, and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(com.mivorio.dev540689.app539132.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        setPlayPauseVisible(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked unless it already shows the no_track
                        // text. Example: "Artist - Song" becomes an empty title.
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev540689.app539132.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        setPlayPauseVisible(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        isPodcast();
                        isLiveRadio();
                        updatePlaybackUi();
                        setPlayPauseVisible(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, shown as 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    isLiveRadio();
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String newStatus = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");

                // An empty or missing now-playing text is shown as the no_track string.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(com.mivorio.dev540689.app539132.R.string.no_track);
                } else {
                    // While stopped, keep the title blank unless it shows "no track".
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(com.mivorio.dev540689.app539132.R.string.no_track))) {
                                newStatus = "";
                            }
                        }
                    }
                }

                setTrackTitle(newStatus);
            } else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                // The service's error message replaces the track title; a missing message leaves
                // the title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs over every playlist item in the background, bringing the cache entries in line with the
     * files on disk, the cache settings and the player state. It returns whether anything changed,
     * and onPostExecute then redraws the list. The radio field must be set before execute, since
     * doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio145031 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean modified = false;

            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean cachingEnabled = com.mivorio.dev540689.app539132.CacheSettings.isCacheEnabled();
                boolean autoDownload = com.mivorio.dev540689.app539132.CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean isUserPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // Items are matched with the service's current item only while it plays this
                    // playlist; otherwise an empty item is used, which matches no track.
                    AudioItem currentAudioItem = isUserPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int listCount = radio.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling in onStop ends the
                    // scan early.
                    for (int index = 0; index < listCount && !isCancelled(); index++) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String currentTrack = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentAudioItem);

                            if (radio.audioCacheService.hasItem(currentTrack)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(currentTrack);

                                // A cached entry loses its flag when caching is off or its file is
                                // gone. A DOWNLOADED entry without the flag gains it when the file
                                // is present and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        radio.audioCacheService.setFlag(currentTrack, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(currentTrack, true);
                                    } else {
                                        radio.audioCacheService.setStatus(currentTrack, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued entries start downloading if
                                // downloadable and not live. PLAYING or STREAMING entries that are
                                // not the active track become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isUserPlaylist || !isCurrentItem)) {
                                    // No longer the active track, so mark it stopped
                                    radio.audioCacheService.setStatus(currentTrack, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // Sync the cache state of the active track with the player
                            if (isUserPlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(currentTrack, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(currentTrack, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(currentTrack, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and DOWNLOADED state are reconciled,
                    // by the same rules; unchanged entries skip the modified flag with continue.
                    int listCount = radio.playlist.size();
                    for (int index = 0; index < listCount && !isCancelled(); index++) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String currentTrack = item.uri;

                            if (radio.audioCacheService.hasItem(currentTrack)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(currentTrack);

                                if (cacheItem.cached) {
                                    if (cachingEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setFlag(currentTrack, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(currentTrack, true);
                                    } else {
                                        radio.audioCacheService.setStatus(currentTrack, CacheItem.CacheState.NONE);
                                    }
                                }

                                modified = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return modified;
        }

        @Override
        protected void onPostExecute(Object syncResult) {
            // The task is untyped, so the Boolean from doInBackground arrives as Object and is
            // unboxed here.
            boolean modified = (Boolean) syncResult;

            // The list is redrawn only for a finished, uncancelled run that changed something, and
            // only while the recycler still exists.
            if (!isCancelled() && modified && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Nothing to do here
        }
    }
}
