/*
 * Runs a radio playlist screen: it gets a track list from string-array resources, shows it in a
 * RecyclerView and drives playback through AudioService, which it binds in onStart and unbinds in
 * onStop. Row taps, the control buttons and both the options and row menus become intents started
 * on that service. Local broadcasts from the service and from Radio145029_PlaylistManager come
 * back through inner receivers that update the title, time text, buttons and rows. An expandable
 * playlist is loaded, expanded and saved by the manager service, and each result is read from its
 * getLastPlaylist. Rows also offer a track-info dialog filled by background tasks and, when
 * enabled, setting a track as a ringtone, notification or alarm sound after permission checks.
 * Dialog fields, status text, refresh flags and a pending info fetch survive recreation in the
 * saved-instance bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so every user action on the list or the controls lands in a method of
 * this class.
 */
public class Radio145029
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance through a static field; isParentReachable is its only caller here,
     * and it always passes the key material.
     */
    private static MivorioActivity.ActivityHelper activityChecker = new MivorioActivity.ActivityHelper();
    /**
     * Background color for the controls bar, taken from the primary swatch color in
     * onToolbarSwatchReady unless that color is opaque white.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved under StatusText and shown again on
     * recreation, and the Stopped and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop unbinds or after a disconnect; code below tests it for
     * null before each use.
     */
    private AudioService audioService;
    /**
     * Null means not registered: onStart registers a new receiver only while this is null, and
     * onStop unregisters it and sets it back to null, so each start after a stop registers exactly
     * once again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * Set and flagged by cacheServiceConnection. When it is null, the download and delete menu
     * actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Follows the same rule as audioServiceReceiver: registered in onStart while null,
     * unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched once in onCreate; all three receivers register with it, so they only see broadcasts
     * sent through LocalBroadcastManager inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop, so a cache sync does not run on after the
     * screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog layout, inflated each time dialog 2 is created;
     * onPrepareDialog fills it and onSaveInstanceState reads the scroll position from its
     * scrollview.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is captured on save only while the dialog
     * shows, restored from the bundle with a default of 0, reapplied by a posted scrollTo in
     * onPrepareDialog and reset to 0 when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * This and the following trackInfo strings hold the info dialog text; onTrackInfoLoaded fills
     * them, onPrepareDialog hides any section whose string is null or empty, and all of them
     * travel through the bundle across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The row menu sets it before showDialog(3), onPrepareDialog
     * reads it to start the task, and it is cleared when info arrives, the fetch fails or the
     * progress dialog is cancelled. Saved under GettingTrackInfo; on recreation its presence
     * counts as a fetch in progress.
     */
    AudioItem pendingTrack;
    /**
     * Background info fetch now running, or null. The progress dialog's cancel listener and
     * onDestroy cancel it, and onTrackInfoLoaded clears it when a result comes in.
     */
    TrackInfoTask metadataTask;
    /**
     * A uri for which stream info is not fetched: isNewHtml returns false for it, and
     * onPrepareDialog then shows empty info at once. It is volatile because it can be read off the
     * main thread, and it travels in the bundle under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays call for the playlist manager path. It decides whether
     * onRestart reloads or re-expands and whether onStop saves, and it is saved under
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. refreshPlaylistView or
     * onServiceConnected, whichever first runs with both a playlist and a service reference, uses
     * it to try track 0 once and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the last menu creation, or null when the menu is not built yet or
     * the item was removed; startRefreshProgress falls back to the startProgressWhenReady flag
     * while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable and is
     * saved under NeedRefreshAction, so recreation keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to show; its OK button and cancel clear it, and onCreate
     * uses the saved value to pass a maximum age of 0 instead of one day when loading.
     */
    boolean showingTrackInfo;
    /**
     * List shown on screen and handed to the service. It is built from resources, replaced by the
     * playlist manager's result on load or expand, or swapped for the service's own equal playlist
     * in onServiceConnected.
     */
    private Playlist playlist;
    private MetadataLoader cacheObserver;
    /**
     * -1 means not read yet; onCreate fills it from AppConfig, and both share fallbacks use it to
     * name the app.
     */
    int stationId = -1;
    /**
     * Playback mode read from PodcastPreferences on every onStart, so a change made elsewhere is
     * picked up when the screen returns.
     */
    private PlaybackMode audioSourceType = PlaybackMode.STREAM;
    /**
     * Rotation of the default display, read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio145029_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up controls and list, restores saved state, then gets a playlist in one of three ways:
     * start a load through Radio145029_PlaylistManager when the resources are expandable, build it
     * at once from resources otherwise, or, when the manager is already busy, wait for its
     * broadcast. Auto-play inputs are read here but acted on later, once a playlist and the
     * service both exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio145029_activity_title);
        // The radio control row lives in a stub; -1 is View.NO_ID, so the inflated root keeps the
        // id from its own layout instead of taking one from the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View root = stub.inflate();
            if (root == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub is inflated, since they come from
        // radio_controls; each one routes its clicks to onClick.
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
        // setHasFixedSize tells RecyclerView that adapter changes never alter the size of the list
        // view itself, so it can skip relayout of the view on each change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the -1 value triggers the lookup, so a stationId already set is kept.
        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }
        // These locals shadow the fields; they record whether the info dialog was open or a fetch
        // was running, which later picks the load age.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null restored item means the activity was recreated while an info fetch was
            // running.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean launchedFromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honored only on a fresh start; on recreation the index is
            // -1, so a rotation does not restart the chosen track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start without extras gives autoPlayTrackIndex -1 and autoPlayPending
        // true, so track 0 is tried once the service binds; a start from the notification sets
        // autoPlayPending false and plays nothing by itself.
        autoPlayPending = (savedInstanceState == null) && !launchedFromNotification;
        // When the manager is idle this screen decides the source itself; otherwise a load or
        // expand is already under way and its result arrives through PlaylistManagerReceiver.
        if (!Radio145029_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio145029_track_types, R.array.Radio145029_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 24*60*60*1000 = 86,400,000 ms, one day, unless the info
                // dialog was open or being fetched before recreation, in which case 0 is passed.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 24*60*60*1000L : 0L);
            } else {
                // Non-expandable path: the four parallel resource arrays give files, titles,
                // descriptions and types, and the playlist is ready right away, so the list is
                // shown without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio145029/radio_playlist_26";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Radio145029_track_files,
                        R.array.Radio145029_track_titles,
                        R.array.Radio145029_track_descriptions,
                        R.array.Radio145029_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, the same id expandPlaylist gives its
                // seed playlist.
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the restored flags stand; only a fresh start recomputes expandability
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio145029_track_types, R.array.Radio145029_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner again when an expand survived recreation; if the menu is not built
            // yet, startRefreshProgress only records the request.
            if (Radio145029_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // 0xffffffff is the value applyToolbarColors treats as no explicit color, so the icon
        // color comes from the toolbar theme.
        applyToolbarColors(0xffffffff);
    }

    /**
     * Picks the icon color, then the text color, and tints the controls. Opaque white as input
     * means read the primary color of the toolbar_theme attribute; with no such theme the icon
     * color keeps its previous value, initially 0xdfffffff. Any other input is used as given. The
     * text color is the theme's text color for that icon color, or the icon color itself without a
     * theme. The play, pause and stop icons, the title and the time text all get the icon color.
     */
    private void applyToolbarColors(int color) {
        if (color == 0xffffffff) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarIconColor = color;
        }
        toolbarTextColor = toolbarIconColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme), toolbarIconColor);
        }
        ImageView v;
        v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        TextView tv2 = findViewById(R.id.time_current);
        if (tv2 != null) {
            tv2.setTextColor(toolbarIconColor);
        }

        v = findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Opaque white as primary leaves the controls background alone; the secondary color always
     * goes on to applyToolbarColors, where white again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != 0xffffffff) {
            toolbarColor = primary;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(secondary);
    }

    /**
     * Returns radio_event: the literal Radio lowercased, followed by _event.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Binds the audio service and registers the three local receivers, each step guarded so a
     * repeated onStart does nothing twice; onStop undoes all of it. The UI refresh at the end only
     * has effect when audioService is still held from an earlier binding.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        audioSourceType = PodcastPreferences.getPlaybackMode(this);
        // bindRequested stops a second bindService while the first connection is still pending,
        // since serviceBound only turns true in onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with PLAYER_TYPE 3 goes in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, Radio145029.this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the audio service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Outcome broadcasts from SetRingtoneService for requests made in setRingtone.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Results of the load, expand and save requests this screen sends to
            // Radio145029_PlaylistManager, plus its error report.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * saved status: EXPANDED expands again, SAVED loads with the one-day age of 86,400,000 ms, and
     * any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            CacheState status = Radio145029_PlaylistManager.readStatus(this);
            if (status == CacheState.EXPANDED) {
                expandPlaylist();
            } else if (status == CacheState.SAVED) {
                long maxAge = 24*60*60*1000L;
                loadPlaylist(maxAge);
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
     * Every pause stores the list row and player state, so restoreListPosition can return the list
     * to the same row later.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up. The playlist is saved first, except while the manager is
     * already saving or expanding; then the cache sync is cancelled, the service unbound and the
     * receivers removed. unbindService also runs when only a bind was requested, since bindService
     * registered the connection even if it never connected.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio145029_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached title view makes updatePlaybackUi set the title from the service
        // again after the next connection, since it only does so while this is null.
        trackTitleView = null;
        seekBar = null;
        // Both start again from onServiceConnected once onStart has bound again, the blinking
        // only if still paused.
        stopTimeBlinking();
        if (timeCurrentView != null) {
            // Stops the position refresh, which reposts itself every second while playing.
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        stopProgressRefresh();
    }

    /**
     * Cancels any running info fetch before the activity goes away, and drops the pending item and
     * the service reference held by this instance.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Save UI state on device flip.

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. pendingTrack is written only while a fetch is pending,
     * and the scroll offset only while the info dialog shows, so onCreate then falls back to null
     * and 0 for them.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html",lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Playlist and ListView.

    private void expandPlaylist() {
        // Starts an EXPAND on Radio145029_PlaylistManager. A seed playlist with folder, modes and
        // id but no tracks is set as the manager's last playlist first, and the intent carries the
        // four resource array ids, the file name and SAVE_AFTER_EXPANDING true.
        // PlaylistManagerReceiver handles the PLAYLIST_EXPANDED and ERROR broadcasts it listens
        // for, and stops the spinner started here.
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145029_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145029/radio_playlist_26";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Playlist pl = expander.build();
        Radio145029_PlaylistManager.setLastPlaylist(pl);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145029_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145029_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145029_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145029_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145029_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, restores the saved row, then makes at most one
     * auto-start attempt. That needs a service reference; without one the auto-play flags are left
     * for onServiceConnected. The explicit index wins over autoPlayPending, and either starts a
     * track only when the service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so the row layout and
        // listeners stay with the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145029));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays and the index is reset to -1; launched while the service is playing
                // anything, nothing starts but the index is still reset.
                if (autoPlayTrackIndex >= 0) {
                    boolean wasPlayingSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrackIndex);
                    } else if (audioService.isPaused() && !wasPlayingSameTrack) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (autoPlayPending) {
                    boolean wasPlayingSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !wasPlayingSameTrack) {
                        playTrack(0);
                    }
                } else {
                    // Neither request is pending, so nothing more is done.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are dropped before anything changes.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Analytics
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145029");
    }

    /**
     * Makes selection current in the playlist, then, if the adapter has an item there and a
     * service reference exists, hands the playlist to the service and starts its play action with
     * TRACK_INDEX. The playlist index moves even when nothing is sent to the service.
     */
    private void playTrack(int selection) {
        if (playlist != null) {
            playlist.setCurrentIndex(selection);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(selection) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The action and target class come from the service object, so the command reaches
            // that same service class through startService.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio145029.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", selection);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;
            // serviceBound can be false while audioService is still set, after a disconnect or
            // after onStop, so the same intent is used to bind again; otherwise the UI is
            // refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Connects the activity to AudioService. On connect it caches the service, refreshes the
     * controls, merges playlists and then serves any pending auto-play; on disconnect only the
     * bound flag drops.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceReference; the null checks below allow
            // for get returning nothing.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            isRadioPlayer();
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                // Resumes the blinking time for a paused track on this playlist, which onStop had
                // stopped.
                startTimeBlinking();
            }
            if (playlist != null && audioService != null) {
                // Adopt the service's playlist if it holds the same tracks, otherwise hand ours to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on both sides hold one Playlist object, so index and state
                        // changes made by the service are seen by the list.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (myAdapter != null) {
                            myAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // isCacheEnabled always returns false, so service auto-start is switched off
                    // here.
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // The explicit index wins over the plain auto-play flag; both are cleared once
                // handled from here. As in refreshPlaylistView, a track starts only when the
                // service is stopped, or paused on another playlist.
                boolean mayStart = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // audioService is kept, so later code may still call it; only serviceBound records the
            // loss.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it selects audio_cache.dat and then loads and
     * merges Radio145029_cache.dat, in that order; on disconnect it drops the bound flag and
     * cacheObserver.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio145029_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            cacheObserver = null;
            isCacheEnabled();
        }
    };

    /**
     * Created during construction on the main thread, so posting through it moves work from
     * background callbacks, such as onTrackInfoLoaded, back onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles the cache service's per-uri records with the playlist in the background and
     * returns whether any record changed, so onPostExecute redraws the list only then. The
     * activity field must be set before execute, since each step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio145029 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist pl = activity.playlist;
            boolean changed = false;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if (pl != null && activity.audioCacheService != null) {
                boolean saveEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the audio service present the loop also writes the live state of the
                // current item; the branch below only reconciles cached and downloaded flags.
                if (activity.audioService != null) {
                    boolean playingLastPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, and since both uses of isCurrent also test playingLastPlaylist, no
                    // row is treated as current then.
                    AudioItem currentItem = playingLastPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each step, so the cancel in onStop ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem song = activity.playlist.getItem(i);
                        if (song != null) {
                            String uri = song.uri;
                            boolean isCurrent = song.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Streamed only: drop it unless saving is enabled and the file still exists.
                                    if (!(saveEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (saveEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the record fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With prefetch on, a queued item is downloaded, but only when it
                                // is downloadable and not a live stream.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED){
                                    if (song.isDownloadable() && !song.type.isLiveStream()) {
                                        activity.audioCacheService.download(song.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingLastPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, chosen by
                            // isStreaming, or PAUSED while paused; in any other state it is
                            // skipped without counting as a change.
                            if (playingLastPlaylist && isCurrent) {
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
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved-file flags are reconciled. Example:
                    // a cached row with saving off is unflagged and counts as a change; a
                    // downloaded row whose file is gone is reset to NONE.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem song = activity.playlist.getItem(i);
                        if (song != null) {
                            String uri = song.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (saveEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (saveEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE as enum names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * PlaylistManagerReceiver gives every loaded or expanded playlist this mode.
     */
    private static Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the repeat mode to the service and to this playlist, stores its name with a
     * synchronous commit, and shows toast only when it is non-empty; the menu items pass null and
     * show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, which may be the same
     * object after onServiceConnected, then stores its name and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist other = audioService != null ? audioService.getPlaylist() : null;
        if (other != null) {
            other.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reads the mode from this playlist first, then from the service, and falls back to SEQUENTIAL
     * when neither exists, as on the first build in onCreate.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Remembers a spinner request made before the refresh item existed; onCreateOptionsMenu honors
     * it, and the bundle keeps it across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Track index from the AutoPlayTrack extra, or -1 for none; reset to -1 after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * getPreferences uses a file private to this activity class; the saved row defaults to 0, the
     * top of the list.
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
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Share is shown as an always-visible action with its icon when allowed and removed otherwise;
     * refresh is kept only when needRefreshAction holds, and a spinner requested earlier starts
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuAllowed) {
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
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu actions; anything left unhandled goes to the superclass. Repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track:
                // This screen never jumps to a track; it only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                handled = true;
                // The row is saved before expanding, so the list can return to it once the new
                // playlist is shown.
                saveListPosition();
                expandPlaylist();

                // Analytics.
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145029");
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,  null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Class svcClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getStopAction(), null, this, svcClass);
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Share text: with an active service, listening_to around the now-playing text unless
            // it is empty or equals no_track, followed by the uri of a remote current item;
            // otherwise the playlist's current item through buildShareText; if still empty,
            // listening_to with the app name. Example: now playing Song X on a remote item gives
            // the listening_to text for Song X, a space, then its uri.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service's playlist is the same list as this one; the
     * broadcast handlers and UI updates act only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the row menu. The group id names the action and the item id carries the row index,
     * which onContextItemSelected reads back. With the allow flags as initialized, only track info
     * and share appear.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int selection) {
        if (playlist != null && playlist.isValidIndex(selection)) {
            AudioItem item = playlist.getItem(selection);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, selection, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs a phone radio, as reported by hasTelephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, selection, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, selection, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, selection, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, selection, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the row index; an item id of -1 goes
     * straight to the superclass. Groups 1 to 3 first need the write-settings permission, after
     * which setRingtoneWithPermission checks storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        pendingTrack = selected;
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
                        // pendingTrack.
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: { // Ringtone
                if (ringtoneAllowed) {
                    if (hasWriteSettingsPermission()) {
                        setRingtoneWithPermission(groupId, itemId);
                    } else {
                        requestWriteSettingsPermission(groupId, itemId);
                    }
                }
                break;
            }
            case 2: { // Notification sound
                if (notificationAllowed) {
                    if (hasWriteSettingsPermission()) {
                        setRingtoneWithPermission(groupId, itemId);
                    } else {
                        requestWriteSettingsPermission(groupId, itemId);
                    }
                }
                break;
            }
            case 3: { // Alarm sound
                if (alarmAllowed) {
                    if (hasWriteSettingsPermission()) {
                        setRingtoneWithPermission(groupId, itemId);
                    } else {
                        requestWriteSettingsPermission(groupId, itemId);
                     }
                }
                break;
            }
            case 4: { // Share
                if (shareAllowed) {
                    AudioItem currentItem = null;
                    Intent shareIntent = null;
                    String shareText = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            shareText = buildShareText(currentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Start download on the service, then play.
                        int playRequestCode = RequestCodes.nextRequestCode();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        // The play intent carries the row index, player type, playlist id, manager
                        // prefix and title, and is then wrapped in a PendingIntent given to the
                        // download request.
                        Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145029_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
                        }
                        // The load intent for Radio145029_playlist.json is embedded as a
                        // PendingIntent extra in the play intent.
                        Intent loadScript = Radio145029_PlaylistManager.createLoadIntent(this, "Radio145029_playlist.json");
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadScript, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // With a cache service reference the download is queued directly;
                            // otherwise AudioCacheService is started with DOWNLOAD, AUTOPLAY true
                            // and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selected.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio145029");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // Download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Start download on the service without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri);
                        } else {
                            // Same fallback as the download-and-play case, but with AUTOPLAY false
                            // and no play intent.
                            Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Acts only with a cache service reference; there is no intent fallback in this
                // case.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.download(selected.uri);
                    }
                }
                break;
            }
            case 14: {
                playTrack(itemId);

                // Analytics.
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145029");
                break;
            }
            case 15: {
                playTrack(itemId);

                // Analytics.
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145029");
                break;
            }
            case 16: { // Pause
                // Pause applies only when that row is the service's current track on this
                // playlist; for other rows nothing happens.
                boolean playingTheList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (playingTheList && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: { // Stop
                boolean playingTheList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (playingTheList && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Stops playback if the row is the current track of this playlist, and in either case
            // sets the cached size for its uri to 0 when a cache service is present; the list
            // redraws only if one of these happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // Delete cached file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Deletes through the service reference when present, else through a
                        // DELETE intent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selected.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Feature switches for the row menu and share action; with these values the ringtone,
     * notification and alarm entries never appear, while share does.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    ///////////////////////////////////////////////////////////////////////////////////
    // Set alarm, notification, ringtone
    private int pendingPermissionGroup = -1;
    /**
     * Menu group and row of a sound request waiting on a permission answer; -1 means none. Both
     * are reset to -1 once a request is carried out, refused or cancelled.
     */
    private int pendingPermissionItem = -1;
    /**
     * playlistResId carries the menu group, 1 ringtone, 2 notification or 3 alarm, which doubles
     * as the permission request code so onRequestPermissionsResult maps the answer back to a type.
     * With storage permission already granted the sound is set at once; otherwise a rationale
     * dialog or a direct request comes first.
     */
    private void setRingtoneWithPermission(int playlistResId, int itemId) {
        pendingPermissionGroup = playlistResId;
        pendingPermissionItem = itemId;
        // Check if we have WRITE_EXTERNAL_STORAGE permission and proceed if we do.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio145029.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                // WRITE_EXTERNAL_STORAGE permission has not been granted yet. Request it.
                ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, playlistResId);

            }
        } else {
            // We already have it.
            switch (playlistResId) {
                case 1: {
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Pending state is cleared whether or not the group matched a type.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups passed in setRingtoneWithPermission, mapped to
     * ringtone, notification and alarm, with the row taken from pendingPermissionItem. A denial,
     * or an empty result array when the request is interrupted, sets nothing, and the pending
     * state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }
    ///////////////////////////////////////////////////////////////////////////////////
    // Ringtone, alarms, etc.

    private void requestWriteSettingsPermission(int groupId, int itemId) {
        // Remembers the request and offers to open the system write-settings screen for this
        // package; the answer comes back to onActivityResult under request code 50.
        pendingPermissionGroup = groupId;
        pendingPermissionItem = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 there is no runtime write-settings check, so this returns true.
     */
    private boolean hasWriteSettingsPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the task references at once, then updates the UI through handler, which was created
     * on the main thread, so callers on any thread are fine. A trackInfo that is null or the same
     * object as ShoutcastInfo.empty() shows only the playlist title and description.
     */
    void onTrackInfoLoaded(final AudioItem song, final ShoutcastInfo trackInfo) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        // Example: song title Station and stream title Song give Station, a blank
                        // line, then Song, joined with the platform line separator.
                        String sep = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = song.title + sep + sep + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = song.title;
                        }
                        StringBuilder sbInfo = new StringBuilder();
                        // A non-zero status reads as online; the listener, peak, max and bitrate
                        // lines follow, each ending with a separator except the last.
                        sbInfo.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep);
                        sbInfo.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(sep);
                        sbInfo.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(sep);
                        sbInfo.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(sep);
                        sbInfo.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackInfoShoutcast = sbInfo.toString();
                    } else {
                        trackInfoTitle = song.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = song.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shows the info dialog after the fields are set, so onPrepareDialog fills it
                    // from them.
                    showDialog(2);
                    isNewHtml(song.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or the remembered lastBadHtml, true otherwise; onPrepareDialog uses it
     * to skip a stream fetch.
     */
    private boolean isNewHtml(String url) {
        if (url == null || url.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Dialog 2 is the info view, whose OK and cancel only clear showingTrackInfo; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch. Callers remove dialog 3 once
     * done, so the next show creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling tears down only while a fetch is running; otherwise the
                        // dialog just closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts the
     * fetch. Each of the five info sections has a heading, a line and a text; all three are hidden
     * when the field is null or empty, and shown with the text otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the current content, so an immediate
                            // call could land short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) { // Track Info.
            // Starts the lookup for pendingTrack. A stream uses MetadataFetchTask unless its uri
            // is known to give no info, and a known one shows at once with empty info. An asset is
            // opened from the APK, and anything else goes to StreamInfoTask. With no pending
            // track, the dialog is closed with an error toast.
            final AudioItem song = pendingTrack;
            if (song != null) {
                if (song.type.isLiveStream()) {
                    if (isNewHtml(song.uri)) {
                        pendingTrack = song;
                        MetadataFetchTask streamTask = new MetadataFetchTask(new ResolveTrackListener(this, song));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{song.uri});
                        return;
                    }
                    // Shows the dialog with the playlist's title and description only, without a
                    // network request.
                    onTrackInfoLoaded(song, ShoutcastInfo.empty());
                    return;
                }
                pendingTrack = song;
                TrackInfoListener listener = new TrackInfoLoadListener(this, song);
                if (song.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String uri = song.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder Radio145029/radio_playlist_26 and uri a.mp3 open
                        // Radio145029/radio_playlist_26/a.mp3; with a null or empty folder the uri
                        // is opened as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            // The dismissal is posted so it runs after onPrepareDialog returns
                            // rather than while the dialog is still being shown.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio145029.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is read by StreamInfoTask
                // from its uri.
                StreamInfoTask fileTask = new StreamInfoTask(listener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{song.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio145029.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen. If the permission is now granted and a request
     * is pending, it resumes with the storage check; without the permission the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (hasWriteSettingsPermission()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise PHONE_TYPE_NONE, as on a
     * device without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            int type = mgr.getPhoneType();
            hasTelephony = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio when the type is ringtone; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int selection, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(selection) ? playlist.getItem(selection) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
     * Only the three RingtoneManager types passed in this class are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String format;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                format = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                format = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                format = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return format;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
     * three are empty. A shareable uri follows after a space, and with no title just the uri is
     * used. For example, "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". A
     * non-empty result is wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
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
                    // Append the details as "title (artist, album, year)".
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
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Receives RINGTONE_SET and ERROR from SetRingtoneService while registered between onStart and
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////
    // Button events.

    @Override
    public void onClick(View view) {
        // Dispatches the control buttons by view id. Play, pause and stop go to the service when a
        // reference exists; previous and next go to the service only while it plays this playlist,
        // and otherwise just move this playlist's current index and redraw the list.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Class svcClass = audioService.getClass();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, svcClass);
                // The playlist's current index is sent, or 0 without a playlist.
                intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Analytics.
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145029");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Class svcClass = audioService.getClass();
                Intent intent = new Intent(audioService.getPauseAction(), null, this, svcClass);
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Class svcClass = audioService.getClass();
                Intent intent = new Intent(audioService.getStopAction(), null, this, svcClass);
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Class svcClass = audioService.getClass();
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, svcClass);
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Class svcClass = audioService.getClass();
                Intent intent = new Intent(audioService.getNextAction(), null, this, svcClass);
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, confirming with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it starts
            // from OFF, so the first tap picks ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeOff();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     * Swaps the refresh item for an indeterminate progress view, or, before the menu exists, sets
     * startProgressWhenReady so onCreateOptionsMenu can do it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void stopProgressRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Class members for UI elements, handling service activity broadcasts.

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound holds from onServiceConnected until a disconnect or onStop; bindRequested holds
     * from bindService until onStop. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Refreshes title, time and buttons, but only while the service plays this playlist. When
     * active it shows the position, or 0:00 for a stream's -1, and while playing schedules
     * positionUpdater one second out; the earlier callback is removed first so only one stays
     * queued.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else { // Stream
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load Radio145029_playlist.json with the given maximum age in
     * milliseconds; PlaylistManagerReceiver adopts the result on PLAYLIST_LOADED and expands on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.action.LOAD", null, this, Radio145029_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145029_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current playlist over through setLastPlaylist before starting the SAVE action for
     * the same file name that loads read.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.action.SAVE", null, this, Radio145029_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145029_playlist.json");
        Radio145029_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only with a cache service, a non-empty name and a file at the path the service resolves
     * for it.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Leaves the time text visible, so stopping mid-blink cannot strand it hidden; does nothing
     * without both the blinker and the view.
     */
    private void stopTimeBlinking() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar on demand, then zeroes it and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startTimeBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // Keeps the track position of the service's playlist when it is replaced by an equal one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist already matches this one, no index is carried over;
                // when it is a different list from newPlaylist, nothing is handed over at all.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // playing; otherwise that item is looked up in the new list, first as an item
                    // and then by uri. Example: the service plays X but its playlist index is -1;
                    // if X sits at index 6 in newPlaylist, 6 becomes current there.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new list before the hand-over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fixed answers for this screen. Since isCacheEnabled returns false, onServiceConnected always
     * turns service auto-start off.
     */
    private static boolean isPodcastPlayer() {
        return false;
    }

    private static boolean isRadioPlayer() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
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
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * showButton means the pause button shows, which happens only while playing this playlist;
     * otherwise play shows. The buttons are looked up again if they were not found earlier.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showButton = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so repeated taps replace its text instead of queueing new toasts.
     */
    private Toast toast = null;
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

    /**
     * Default icon and text color is white with alpha 0xdf until applyToolbarColors runs.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Both views are looked up on first use; onStop clears trackTitleView so the next title update
     * finds it again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Also records the text in statusText, which is saved for recreation and compared in the
     * Stopped handler.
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

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; stopTimeBlinking forces it
     * visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    } );

    private boolean titleBlinkOn = false;
    /**
     * Refreshes the position once per second while the service plays. With a seek bar its progress
     * follows the position, -1 for a stream, which ProgressBar clamps to 0; without one only the
     * time text changes. It reposts itself while playing and stops once playback stops.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else { // Stream
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    isRadioPlayer();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else { // Stream
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };



    /**
     * Found only by resetSeekBar and cleared in onStop; while null, position updates change only
     * the time text.
     */
    private SeekBar seekBar;

    /**
     * Handles audio service broadcasts only while the service plays this playlist, so playback of
     * another playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If broadcast is not for this activity's playlist, ignore.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    // Playing refreshes the UI and shows pause; Paused shows play and blinks the
                    // time; Stopped resets the time and blanks the title; Preparing shows the new
                    // now-playing text and zeroes the time. The rows redraw after any state.
                    switch (state) {
                        case Playing: {
                            isPodcastPlayer();
                            isRadioPlayer();
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startTimeBlinking();
                            break;
                        }
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlinking();
                            // A title equal to no_track is left as is; any other title is cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                       adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION defaults to 0 when missing; the seek bar moves only when it
                    // has been found.
                    if (seekBar == null) {
                        isRadioPlayer();
                        int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows no_track; a new text arriving while the service
                    // is stopped and the title is something other than no_track blanks the title
                    // instead.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                    if (error != null) {
                        // The error message replaces the title; a missing message changes nothing.
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Applies results from Radio145029_PlaylistManager. LOADED and EXPANDED take the manager's
     * last playlist, force repeat OFF, keep the current shuffle mode, sync it with the service and
     * redraw; LOADED also saves it again and refreshes the controls. NOT_LOADED falls back to
     * expanding, and among the errors only an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Radio145029 activity = Radio145029.this;
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean changedService = false;
                // Decided before the playlist is replaced: the service gets the new list only if
                // it had none or held the list this screen showed.
                if (activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                    changedService = true;
                }
                Playlist.RepeatMode repeat = getRepeatModeOff();
                // Read while activity.playlist is still the old list, so its shuffle mode carries
                // over to the new one.
                Playlist.ShuffleMode shuffle = activity.getShuffleMode();
                Playlist pl = Radio145029_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    activity.playlist = pl;
                    activity.playlist.repeatMode = repeat;
                    activity.playlist.shuffleMode = shuffle;
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshPlaylistView();
                    activity.savePlaylist();
                    if (changedService) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.playerType = 3;
                    }
                    isPodcastPlayer();
                    isRadioPlayer();
                    activity.updatePlaybackUi();
                    if (activity.audioService != null && activity.isPlayingCurrentPlaylist() &&
                            activity.audioService.getState() == AudioService.PlayerState.Paused) {
                        activity.startTimeBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                activity.expandPlaylist();

            } else if ("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changedService = false;
                if (activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                    changedService = true;
                }
                Playlist.RepeatMode repeat = getRepeatModeOff();
                Playlist.ShuffleMode shuffle = activity.getShuffleMode();
                Playlist pl = Radio145029_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    activity.playlist = pl;
                    activity.playlist.repeatMode = repeat;
                    activity.playlist.shuffleMode = shuffle;
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshPlaylistView();
                    if (changedService) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The spinner stops after every PLAYLIST_EXPANDED, even when no playlist came
                // back.
                activity.stopProgressRefresh();
            } else if ("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.Radio145029.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS is parsed as a CacheState name; only ERROR_EXPANDING ends the
                    // spinner, while load and save errors change nothing here.
                    CacheState status = CacheState.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            activity.stopProgressRefresh();
                            break;
                    }
                }
            }
        }
    }

}
