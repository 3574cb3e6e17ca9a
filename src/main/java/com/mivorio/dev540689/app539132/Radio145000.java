/*
 * Runs a radio playlist screen: it builds or loads a list of tracks, shows it in a RecyclerView
 * and drives playback through a bound AudioService by sending it intents. Loading, expanding from
 * resource arrays and saving are handed to Radio145000_PlaylistManager through service intents,
 * with the list passed through that manager's static setPlaylist and results coming back as local
 * broadcasts to PlaylistManagerReceiver. AudioServiceReceiver mirrors player state, position and
 * now-playing text into the control strip, but only while the service holds this screen's list.
 * Row context menus lead to a track-info dialog filled by background tasks, and to a ringtone,
 * notification or alarm flow gated by the system write-settings and storage permissions. The
 * service binding and the receivers live between onStart and onStop.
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
 * Acts as its own click, row-click and row-context-menu listener: refreshPlaylistView passes this
 * instance three times into PlaylistAdapter, and onClick, onItemClick and onCreateContextMenu
 * receive those callbacks.
 */
public class Radio145000 extends MivorioActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener {
    /**
     * File name used by every load, save and expand request and by the reload intent built in the
     * play-from-cache path, so all of them read and write the same file.
     */
    private static final String PLAYLIST_FILE = "Radio145000_playlist.json";
    /**
     * Cache selected in cacheConnection before the per-screen cache file named there is merged
     * into it.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private static boolean firstLaunch = true;

    /**
     * Static, so it is shared by every instance of this screen; isParentReachable is its only
     * reader here.
     */
    private static MivorioActivity.ActivityHelper playlistHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return playlistHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio145000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set only by onToolbarSwatchReady from a swatch colour other than -1 and used as the control
     * strip background; the parameter of applyToolbarColor has the same name and hides this field
     * inside that method.
     */
    private int toolbarColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: stationId, restored state, autoPlayTrack and autoPlayOnStart
        // are all set before the playlist is built, because the non-expandable branch calls
        // refreshPlaylistView, which reads those flags, though it returns before auto-play while
        // audioService is still null.
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers the three receivers on it; onStop unregisters
        // them from the same instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145000_activity_title);

        // Inflate the controls
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // The stub is replaced by radio_controls; with NO_ID the inflated root keeps whatever id
        // its own layout declares. If inflation yields no view, the stub is hidden instead.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Setup the play controls
        if (playButton == null) {
            // Buttons are looked up only while still null, the same lazy lookup updatePlayControls
            // repeats. Clicks from all three reach onClick, which dispatches on the view id.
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

        // Setup the playlist view
        recyclerView = findViewById(R.id.recycler);
        // The vertical LinearLayoutManager kept in layoutManager is what savePlaybackPosition
        // reads and restoreScrollPosition scrolls.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station as not yet known; the id is fetched once and later feeds the app
        // name used in share text when nothing else describes the track.
        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

        // Restore state if any
        boolean trackInfoPending = false;
        // Every key read here is written under the same name in onSaveInstanceState, so renaming
        // one side silently loses that value. A saved pendingItem means a track-info fetch was in
        // progress, and trackInfoPending carries that into the load decision below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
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
            // The saved status line is pushed back into the title view; setTitleText also stores
            // it in statusText again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Extract any extras
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Extras count only on a fresh launch: with saved state autoPlayTrack is forced to -1
            // so recreation does not restart a track, and autoPlayOnStart is false after
            // recreation or when launched from the notification. Example: a fresh launch with
            // AutoPlayTrack 4 leaves autoPlayTrack 4 and autoPlayOnStart true, and the explicit
            // track wins later.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        boolean autoPlay = savedInstanceState == null && ! fromNotification;
        autoPlayOnStart = autoPlay;

        // Setup the playlist
        if (! com.mivorio.dev540689.app539132.Radio145000_PlaylistManager.isLoadingOrExpanding(this)) {
            // Manager-backed lists keep the refresh menu item through refreshNeeded and are loaded
            // with a max age of 0 while a track-info dialog is open or pending, otherwise one day
            // (86,400,000 ms), passed on as MAX_AGE_MILLISECS. Other lists are built here from the
            // four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio145000_track_types, R.array.Radio145000_track_files);
            if (playlistExpandable) {
                // Start loading
                refreshNeeded = true;
                long maxAge;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                } else {
                    maxAge = android.text.format.DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio145000/radio_playlist_1";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio145000_track_files, R.array.Radio145000_track_titles, R.array.Radio145000_track_descriptions, R.array.Radio145000_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // On recreation the restored playlistExpandable and refreshNeeded are kept; on a fresh
            // launch they are recomputed from the resource arrays. A manager still expanding gets
            // the refresh spinner, deferred through progressWhenReady if the menu is not built
            // yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio145000_track_types, R.array.Radio145000_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Is it still expanding?
            if (com.mivorio.dev540689.app539132.Radio145000_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Control volume using hardware keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ads
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * -1 means derive textColor from the primary colour of the toolbar_theme attribute; if that
     * attribute resolves to 0, textColor keeps its previous value, and any other argument is used
     * as is. tintColor starts equal to textColor and is replaced by ThemeUtils.getTextColor when a
     * theme exists. The play, pause and stop images are tinted with SRC_IN, which keeps their
     * shape and replaces their colour, and the title and time texts are recoloured.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            textColor = toolbarColor;
        }

        tintColor = textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }
        ImageView playButtonImage = findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView current = findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(textColor);
        }
        ImageView stopButtonImage = findViewById(R.id.stop);
        if (stopButtonImage != null) {
            stopButtonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A vibrant colour of -1 means no swatch, so the control strip background is left alone; the
     * text colour is still passed on, and if it is -1 applyToolbarColor falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout playControls = findViewById(R.id.music_controls);
            if (playControls != null) {
                playControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the label, so the result is radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Get the player service running
        if (! serviceBound && ! bindPending) {
            bindPending = true;
            Intent playerIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START",
                    null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so one start/stop cycle registers it once.
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Does nothing until the service is connected; onServiceConnected calls it again then.
        refreshPlaybackState();
    }

    @Override
    protected void onRestart() {
        // Runs only for manager-backed lists when the stopped screen comes back. A manager status
        // of EXPANDED reruns the expansion, which is saved afterwards; SAVED triggers a background
        // load allowed one day of age; any other status leaves the list as is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // If the playlist has been expanded since we were last here, update the playlist
            CacheState status = com.mivorio.dev540689.app539132.Radio145000_PlaylistManager.getStatus(this);
            if (status == CacheState.EXPANDED) {
                expandPlaylist();
            } else if (status == CacheState.SAVED) {
                 loadPlaylist(android.text.format.DateUtils.DAY_IN_MILLIS); // Check for a new version of playlist in the background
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
        // The list scroll row plus the playlist's player state and current index are written
        // before the screen can be stopped or killed; restoreScrollPosition reads the row back on
        // the next refresh.
        savePlaybackPosition();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it when the activity
        // is recreated for a configuration change.
        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved on stop only when the manager is neither saving nor expanding; expansions started
        // by expandPlaylist request a save of their own.
        if (playlistExpandable && ! com.mivorio.dev540689.app539132.Radio145000_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // cancel(true) interrupts the task, and its loops also check isCancelled between rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService does not deliver onServiceDisconnected, so both flags are cleared here;
        // audioService keeps its reference until onDestroy.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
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

        // Dropping the cached views makes the next setTitleText or resetProgress look them up
        // again, and a null titleText lets refreshPlaylistState rewrite the now-playing text on
        // return.
        titleText = null;
        seekBar = null;

        hideRefreshAction();

        // Blinking is started again from onServiceConnected when the screen returns paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The time is forced visible so a blink cycle cannot leave it hidden, and progress updates
        // posted on it are dropped.
        if (timeText != null) {
            timeText.setVisibility(View.VISIBLE);
            timeText.removeCallbacks(progressUpdater);
        }
    }

    @Override
    public void onDestroy() {
        // A running track-info task is cancelled and the dialog item and service references are
        // dropped before the superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean configRetained;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause resets this flag to false.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outData) {
        // Keys here must match the ones onCreate reads. pendingItem is written only while a
        // track-info fetch is running, which is how onCreate tells an interrupted fetch from none.
        super.onSaveInstanceState(outData);

        // Save dialog state if needed
        if (pendingItem != null) {
            outData.putParcelable("GettingTrackInfo", pendingItem);
        }
        outData.putString("LastBad7Html", lastBadHtml);
        outData.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get current scroll position if the dialog is being shown
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outData.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outData.putString("TrackInfoTitle", trackInfoTitle);
        outData.putString("TrackInfoAlbum", trackInfoAlbum);
        outData.putString("TrackInfoArtist", trackInfoArtist);
        outData.putString("TrackInfoYear", trackInfoYear);
        outData.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outData.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh action & status
        outData.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outData.putBoolean("NeedRefreshAction", refreshNeeded);

        outData.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outData.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    private void expandPlaylist() {
        // The manager builds the list from the four resource arrays named in the extras. A
        // playlist carrying folder, modes and id, with no tracks added here, is stored through the
        // static setPlaylist before startService is called. The result arrives as
        // PLAYLIST_EXPANDED, is written to PLAYLIST_FILE because of SAVE_AFTER_EXPANDING, and the
        // spinner shown below is hidden by that broadcast or by an ERROR_EXPANDING error.
        Intent expander = new Intent("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.mivorio.dev540689.app539132.Radio145000_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Radio145000/radio_playlist_1";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.playlistId = getClass().getName();
        com.mivorio.dev540689.app539132.Radio145000_PlaylistManager.setPlaylist(playlistBuilder.build());
        expander.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145000_track_files);
        expander.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145000_track_titles);
        expander.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145000_track_descriptions);
        expander.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145000_track_types);
        expander.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expander.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expander);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the saved row. Auto-play needs both a playlist and a connected service;
     * onServiceConnected applies the same rules, so whichever of the two arrives second starts
     * playback, and the cleared flags prevent a second start.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145000));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }
        // A requested track wins over start-from-beginning, and plays only if the service is
        // stopped or paused on a different list. Example: autoPlayTrack 2 with the service paused
        // on this same list plays nothing, yet autoPlayTrack still becomes -1, so the request is
        // used up.
        if (autoPlayTrack >= 0) {
            // Start playing from a specific point - unless a post-notify-click playlist is loaded
            boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                ((audioService.isPaused()) && ! thisPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without a start request nothing plays; otherwise track 0 starts under the same
            // stopped-or-paused-elsewhere rule, and autoPlayOnStart is cleared below after either
            // branch.
            if (! autoPlayOnStart) {
                return;
            }
            // Start playing from beginning - unless a post-notify-click playlist is loaded
            boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                ((audioService.isPaused()) && ! thisPlaylist)) {
                playTrackAt(0);
            }
        }
        autoPlayOnStart = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        // Send analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        // Each row tap is logged as a Play event under the Radio category.
        Analytics.logEvent("Radio", "Play", "Radio145000");
    }

    private void playTrackAt(int position) {
        // The current index moves first so the list handed to the service already points at the
        // track; it moves even when nothing can be played. The item comes from the adapter at the
        // same position, and without that item or a service no intent is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentTrack = listAdapter != null ? (AudioItem) listAdapter.getItem(position) : null;
        if (currentTrack != null && audioService != null) {
            // The service gets this list with auto-start off, then a play intent with TRACK_INDEX.
            // If not yet bound a bind is requested and onServiceConnected refreshes the controls;
            // otherwise they are refreshed now.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playerIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
            startService(playerIntent);
            titleText = null; // So refresh won't see and think nothing is playing
            if (! serviceBound) {
                bindPending = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy; callers check it
     * for null because it stays null until the connection arrives.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while null, the play-from-cache, download and delete menu
     * actions send intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    private MetadataLoader metadataLoader;

    private SharedPreferences getAudioPrefs() {
        // Preference file private to the app, holding REPEAT_MODE and PLAYLIST_MODE as enum names;
        // any code opening the same name shares it.
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to this screen's list, then stores its enum name
     * synchronously with commit. A null or empty message suppresses the toast, which is how the
     * options menu switches silently while the repeat indicator announces the change.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", newMode.name());
                settingsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike setRepeatMode, the service is reached through the playlist it currently holds, so a
     * service without a list gets no update. The stored PLAYLIST_MODE value is the enum name, for
     * example SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist playingList = null;
        if (audioService != null) {
            playingList = audioService.getPlaylist();
        }
        if (playingList != null) {
            playingList.shuffleMode = newMode;
        }

        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("PLAYLIST_MODE", newMode.name());
                settingsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Precedence is this screen's list, then the service, then SEQUENTIAL. Example: in onCreate
     * before any list exists and before the service connects, the expander gets SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * getPreferences gives a file private to this activity class; listIndex defaults to 0, so the
     * first visit shows the top of the list.
     */
    void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved; NO_POSITION, as on an empty list or when no row is
        // fully visible, is stored as 0. Player state and current index are added only when a
        // playlist exists, and commit writes synchronously.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareMenuAllowed starts true, so the share item is kept and pinned to the action bar
        // with its icon unless that flag changes.
        if (! shareMenuAllowed) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Setup refresh progress
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
        // Refresh saves the list position first, then re-expands from resources; the result
        // arrives as PLAYLIST_EXPANDED.
        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            // Send analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio145000");
            handled = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The shuffle items leave handled false, so after switching the mode the item is also
        // passed to super.onOptionsItemSelected and its result returned.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat items do nothing while no playlist exists and are then passed to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.share:
            // With an active service, the now-playing text goes through listening_to unless it is
            // empty or equals no_track, and a remote item's uri follows after a space. Example:
            // now playing Jazz Hour on a remote stream gives the formatted listening_to text, a
            // space, then the stream uri. Otherwise the list's current item is described, and an
            // empty result falls back to listening_to with the app name.
            String description = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentTrack.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeItem(playlist.getCurrentItem());
            }

            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
            }

            // Launch the share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.stop:
            // Sends the service's own stop action; the item counts as handled even without a
            // service.
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a connected service, a list here and isSamePlaylist agreeing; the
        // receivers and refreshPlaybackState use it so playback of a different list leaves these
        // controls alone.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the row, which
        // onContextItemSelected decodes. Example: long-pressing row 5 with ringtones allowed adds
        // an item with group 1 and id 5. Only valid indexes get entries, track info needs a
        // non-null item and the ringtone entry also needs phone service; ringtoneAllowed,
        // notificationAllowed and alarmAllowed start false, shareAllowed true.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // Item id -1 carries no row, so the item goes to super. Each listed group returns true
        // even when its checks skip the action; unknown groups go to super.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
        case 6: // Track info
            // The item is parked in the pendingItem field before showDialog because
            // onPrepareDialog reads it to start the fetch.
            if (playlist != null) {
                AudioItem pendingItem = playlist.getItem(position);
                if (pendingItem != null) {
                    this.pendingItem = pendingItem;
                    showDialog(DIALOG_TRACK_INFO);
                }
            }
            break;
        case 1: // Ringtone
            // System write-settings is checked before the storage permission; without it the
            // settings screen is offered first, and onActivityResult resumes the storage step with
            // the remembered group and row.
            if (ringtoneAllowed) {
                if (canWriteSystemSettings()) {
                    requestStoragePermission(1, position);
                } else {
                    requestWriteSettings(1, position);
                }
            }
            break;
        case 2: // Notification sound
            if (notificationAllowed) {
                if (canWriteSystemSettings()) {
                    requestStoragePermission(2, position);
                } else {
                    requestWriteSettings(2, position);
                }
            }
            break;
        case 3: // Alarm sound
            if (alarmAllowed) {
                if (canWriteSystemSettings()) {
                    requestStoragePermission(3, position);
                } else {
                    requestWriteSettings(3, position);
                }
            }
            break;
        case 4: // Share
            if (shareAllowed) {
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(position);
                    if (currentTrack != null) {
                        String description = describeItem(currentTrack);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                        }

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;
        case 11: // Play from cache
            // Play after caching: the play intent targets AudioService with the row index, player
            // type, playlist id, manager action prefix and title, and carries a second
            // PendingIntent that can reload PLAYLIST_FILE. Each PendingIntent gets its own code
            // from RequestCodes.nextRequestCode, since PendingIntents with equal intents and the
            // same code are shared. Live streams and items that are not downloadable are skipped.
            if (playlist != null) {
                final AudioItem currentTrack = playlist.getItem(position);
                if (currentTrack != null && currentTrack.isDownloadable() && ! currentTrack.type.isLiveStream()) {
                    // Setup a play intent to fire if
                    // the content is cached successfully
                    int requestCode = RequestCodes.nextRequestCode();
                    final Playlist currentPlaylist = playlist;
                    final String trackTitle = currentTrack.title;
                    Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", com.mivorio.dev540689.app539132.Radio145000_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && ! trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", trackTitle);
                    }

                    // So that this fired intent can also load the playlist if needed
                    Intent loadPlaylistIntent = com.mivorio.dev540689.app539132.Radio145000_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadPlaylistIntent, 0));

                    PendingIntent playAfterCacheIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // With the cache service bound the download is queued directly; otherwise a
                    // DOWNLOAD intent carries the same pending intent with AUTOPLAY true.
                    if (playAfterCacheIntent != null) {
                        // Download to cache - then launch the play intent
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(currentTrack.uri, false, true, playAfterCacheIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", currentTrack.uri);
                            intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", playAfterCacheIntent);
                            startService(intent);
                        }
                        // Send analytics
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio145000");
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12: // Download to cache
            // Same eligibility as play-from-cache, but the file is only downloaded, with AUTOPLAY
            // false on the intent path.
            if (playlist != null) {
                final AudioItem currentTrack = playlist.getItem(position);
                if (currentTrack != null && currentTrack.isDownloadable() && ! currentTrack.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(currentTrack.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", currentTrack.uri);
                        intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13: // Cancel download
            // Cancelling needs the bound cache service; there is no intent path for it.
            if (playlist != null && audioCacheService != null) {
                final AudioItem currentTrack = playlist.getItem(position);
                if (currentTrack != null) {
                    audioCacheService.cancelDownload(currentTrack.uri);
                }
            }
            break;
        // Groups 14 and 15 both play the row and log it the same way as a row tap.
        case 14:
            playTrackAt(position);

            // Send analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio145000");
            break;
        case 15:
            playTrackAt(position);

            // Send analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio145000");
            break;
        case 16: // Pause
            // Pause and stop act only when the row is the current track of the list the service is
            // playing, using the service's own action strings.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            break;
        case 17: // Stop
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            break;
        case 18:
            // Stops the row if it is playing from this list, then sets the cached size of its uri
            // to 0; for any other row only the size is reset, which needs the cache service. Rows
            // are redrawn when either path ran.
            if (audioService != null && playlist != null) {
                boolean updated = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(position), 0);
                    }
                    updated = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setSize(playlist.getUri(position), 0);
                    updated = true;
                }
                if (updated) {
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // Delete cached item
            // Deletes the row's cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            if (playlist != null) {
                final AudioItem currentTrack = playlist.getItem(position);
                if (currentTrack != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(currentTrack.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", currentTrack.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item); // Unhandled
        }
        return true;
    }

    /**
     * Which ringtone action (group 1, 2 or 3) and row are waiting on a permission dialog, the
     * settings screen or the permission callback; -1 means nothing pending, and the outcomes below
     * reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * With storage permission already granted the action runs at once and the pending values are
     * cleared. Otherwise the system request uses the group number as request code, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and alarm; when
     * a rationale should be shown, the request is made only after the user accepts the dialog.
     */
    private void requestStoragePermission(int requestType, int position) {
        pendingRequestCode = requestType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                        case Dialog.BUTTON_NEGATIVE:
                                            pendingRequestCode = -1;
                                            pendingPosition = -1;
                                            break;
                                        case Dialog.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Radio145000.this,
                                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingRequestCode);
                                            break;
                                        default:
                                            pendingRequestCode = -1;
                                            pendingPosition = -1;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                    }
                                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            switch (requestType) {
            case 1: // Ringtone
                applyRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // Notification sound
                applyRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // Alarm sound
                applyRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside touch reaches the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: // Ringtone
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                applyRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2: // Notification sound
            if (grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                applyRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3: // Alarm sound
            if (grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                applyRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Opens the system write-settings screen for this package; the pending group and row survive
     * the trip and onActivityResult continues with them under ACTIVITY_WRITE_SETTINGS. Declining
     * clears them.
     */
    private void requestWriteSettings(int requestType, int position) {
        pendingRequestCode = requestType;
        pendingPosition = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case Dialog.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                case Dialog.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                                    startActivityForResult(intent, ACTIVITY_WRITE_SETTINGS);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
    }

    /**
     * Settings.System.canWrite exists only from API 23, and the || keeps it from being called on
     * older versions.
     */
    private boolean canWriteSystemSettings() {
        // pre level 23, the permission is automatically granted when you install the app.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    private int displayRotation = -1;

    /**
     * Last text given to setTitleText, kept even when the title view is missing; saved across
     * recreation and compared with no_track to decide whether a stop or a late name clears the
     * title.
     */
    private String statusText;

    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Background fetch behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    private TrackInfoTask pendingTask;
    private AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * volatile makes writes to it visible across threads; isNewStatus compares stream uris against
     * it.
     */
    volatile String lastBadHtml;

    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // Clears the pending fetch state at once, then posts the dialog work to handler, which
        // belongs to the main thread the activity was constructed on, so the views are touched
        // only there.
        pendingTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_TRACK_INFO);

                // ShoutcastInfo.empty() is compared by identity; a null result is treated the same
                // and gives title-only info.
                if (result == null || result == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    final String newline = System.getProperty("line.separator");
                    // With a song title the dialog title is the item title, two line separators,
                    // then the song; example: Station A and Song B show as Station A, a blank
                    // line, Song B. The five status lines read online when result.status is not 0.
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                }
                // Artist, album and year are blanked, so onPrepareDialog hides those sections
                // after this call, and the dialog opens scrolled to the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_FILEINFO);

                isNewStatus(item.uri);
            }
        });
    }

    private boolean isNewStatus(String url) {
        // True when the uri is non-null and differs from lastBadHtml; example: with lastBadHtml
        // null any non-null uri counts as new, while a uri equal to it skips the metadata fetch in
        // onPrepareDialog.
        return url != null && ! url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // fills them on each showDialog.
        Dialog dialog;
        switch (id) {
        case DIALOG_FILEINFO:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset. OK and cancel both clear showingTrackInfo, so a later save
            // records the dialog as closed.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner also cancels a running fetch and discards the dialog; with no
            // task running, the cancel only dismisses it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider line and text are shown together only when its text is
        // non-empty and hidden together otherwise; an empty title falls back to
        // track_has_no_title.
        if (id == DIALOG_FILEINFO) {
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
                        // Restore the previous scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Posting defers the scroll to the view's message queue, after the new
                        // text is laid out; it is reached only when a description exists.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == DIALOG_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch for pendingItem. Live streams
            // get a metadata fetch only for a new uri; otherwise the dialog is filled at once with
            // empty stream info.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewStatus(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.DownloadListener streamListener = new Radio145000$15(this, item);
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener fileListener = new Radio145000$16(this, item);
                // Bundled assets are read from the playlist folder. Example: folder
                // Radio145000/radio_playlist_1 and uri a.mp3 open
                // Radio145000/radio_playlist_1/a.mp3, while a null or empty folder opens the uri
                // alone; without a playlist that same folder is assumed.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio145000/radio_playlist_1";
                        String path = folder != null && ! "".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio145000$17(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by uri with
                // StreamInfoTask.
                StreamInfoTask urlTask = new StreamInfoTask(fileListener);
                pendingTask = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item there is nothing to fetch, and the spinner's removal is posted
            // to the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome of the settings screen is judged by canWriteSystemSettings, not resultCode.
        // If writing is now allowed and a ringtone action is pending, the storage step runs next
        // and may apply the sound straight away; otherwise the pending action is dropped.
        if (requestCode == ACTIVITY_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
     * device without a phone radio, counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order, each with its own toast: external storage mounted, a playlist
     * present, a valid row with an item, not a live stream, and for ringtones a phone service.
     * Only then does SetRingtoneService get the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void applyRingtone(int position, int ringtoneType) {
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
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Alarm is handled outside the switch, ringtone and notification inside it; any other
     * RingtoneManager type, such as TYPE_ALL, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Only the exact MEDIA_MOUNTED state matches, so read-only media counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Dialog content kept in fields: showTrackInfo writes them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog copies them into trackInfoView.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Null or empty text shows nothing. One Toast is created lazily and reused, so a new message
     * replaces the text of the previous one.
     */
    private void showToast(String status) {
        if (status == null || status.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(status);
            toast.show();
        }
    }

    private Toast toast = null;

    /**
     * -1 until onCreate fills it from AppConfig.
     */
    int stationId = -1;
    private int textColor = -536870913;
    private int tintColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private ImageButton stopButton;

    private static final int DIALOG_FILEINFO = 2;

    private static final int DIALOG_TRACK_INFO = 3;

    /**
     * Start-from-the-top request for a fresh launch that did not come from the notification;
     * cleared after the first auto-play attempt.
     */
    private boolean autoPlayOnStart;

    /**
     * Row to start once the service and the list are both ready; -1 means none, and it returns to
     * -1 after the first attempt whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the list comes from the playlist manager; it decides loading in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    // Provide handler to send runnables which can update the UI
    private final Handler handler = new Handler();

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the controls are brought up to date and a service paused on this
            // list starts the time blinking.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            hasTimeDisplay();

            // Bring the UI up to date
            refreshPlaybackState();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Also take the cue to refresh our copy of the playlist.
            if (playlist != null && audioService != null) {
                // Pick up any new playlist
                Playlist newList = audioService.getPlaylist();
                // A non-empty service list that isSamePlaylist with ours replaces our object, so
                // the adapter shows the service's copy; a non-empty different list is left alone.
                // A null or empty service list is replaced by ours, with auto-start off because
                // shouldAutoStart is false here.
                if (newList != null && newList.size() != 0) {
                    if (playlist.isSamePlaylist(newList)) {
                        playlist = newList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(shouldAutoStart());
                        shouldAutoStart();
                        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(newList);
                        }
                    }
                } else {
                    // The service has no playlist, send it our current list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(shouldAutoStart());
                }
                shouldAutoStart();

                // Playback starts only if the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && ! isPlayingThisPlaylist());
                // Have we been waiting for the connection to start playing a track?
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // These rules mirror refreshPlaylistView; clearing autoPlayTrack and
                // autoPlayOnStart here keeps a later refreshPlaylistView from starting a second
                // playback.
                if (autoPlayOnStart) {
                    // Start playing from the beginning
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference and
            // bindPending is left as is.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache named by CACHE_FILE is selected first and the screen's own cache file is
            // merged into it after that.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache(CACHE_FILE);
            audioCacheService.loadAndMerge("Radio145000_cache.dat");
            shouldAutoStart();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only cacheBound and metadataLoader are reset; audioCacheService keeps its reference.
            cacheBound = false;
            metadataLoader = null;
            shouldAutoStart();
        }
    };

    /**
     * True when a spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu shows it; saved across recreation like refreshNeeded.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true for manager-backed lists.
     */
    private boolean refreshNeeded;

    /**
     * Repeats every 1000 ms while the service is playing, removing any pending copy before
     * reposting so one stays queued, and stops rescheduling once playback stops. A position of -1
     * shows 0:00. Without a seek bar the time view carries the schedule.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            int position;
            if (seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                hasTimeDisplay();
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Refresh item of the current options menu, or null before the menu exists or when refresh was
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set on connection and cleared on disconnect or onStop; onStart checks it together with
     * bindPending so no second bind starts while one is active or requested.
     */
    private boolean serviceBound = false;

    private boolean bindPending = false;

    private static final int ACTIVITY_WRITE_SETTINGS = 50;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    private Playlist playlist;

    private boolean blinkVisible = false;

    /**
     * Each tick flips the time view between visible and invisible; started while paused on this
     * list and stopped, with the time made visible, by other states. The tick interval is set
     * inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    private CacheUpdateTask cacheTask;

    /**
     * False without a bound cache service or a file name; otherwise checks for the file at the
     * path the service resolves.
     */
    private boolean isCachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Reconciles cache records with files on disk and with the player's state for each playlist
     * row in the background, then redraws the list if a record changed. radio must be set before
     * execute, since doInBackground dereferences it; the worker thread reads the activity's
     * playlist and services directly.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio145000 radio;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (! isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter listAdapter = radio.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = radio.playlist;
            boolean changed = false;
            if (currentList != null && radio.audioCacheService != null) {
                // The cache setting decides whether cached files stay marked as cached; the
                // auto-download setting decides whether QUEUED rows are resumed.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean isActivePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When this list is not the one the service plays, the current item is
                    // AudioItem.empty(), and isCurrentItem is decided by isSameAs against it.
                    AudioItem currentItem = isActivePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (radio.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                            // A cached record keeps its flag only while caching is enabled and its
                            // file exists. A DOWNLOADED record without the flag is promoted to
                            // cached when both hold, or reset to NONE. Example: caching disabled
                            // and a DOWNLOADED record with its file present becomes NONE.
                            if (cacheItem.cached) {
                                // Forget the saved flag if the cached file is gone
                                if (! (keepCached && radio.isCachedFileExists(cacheItem.fileName))) {
                                    radio.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && radio.isCachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED rows are downloaded again when auto-download is on, without
                            // counting as a change; PLAYING or STREAMING rows that are no longer
                            // the current item of the active list become STOPPED.
                            if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    radio.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                     (! isActivePlaylist || ! isCurrentItem)) {
                                // Not the playing item any more
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row of the active list becomes STREAMING or PLAYING while
                        // playing and PAUSED while paused; in any other player state it is left
                        // unchanged.
                        if (isActivePlaylist && isCurrentItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (! radio.audioService.isPaused()) {
                                    continue;
                                }
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a player service only the cached-flag cleanup runs, with the same
                    // rules as above; playing states are not touched.
                    int size = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (radio.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                            if (cacheItem.cached) {
                                if (keepCached && radio.isCachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && radio.isCachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio145000.shouldAutoStart();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless isPlayingThisPlaylist, so playback of a different list
            // leaves these controls alone.
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be exactly a PlayerState constant name; null or
                // any other string throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                // Preparing shows the now-playing text and the pause button and resets progress;
                // Stopped resets progress, shows play and clears the title unless it shows
                // no_track; Playing refreshes everything; Paused shows play and starts the blink.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayControls(false);
                    stopBlinking();
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                case Playing:
                    hasSeekBar();
                    hasTimeDisplay();
                    refreshPlaybackState();
                    updatePlayControls(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayControls(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Rows are redrawn after any STATE_CHANGED broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    int pos = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatTime(pos));
                } else {
                    hasTimeDisplay();
                    int pos = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(pos));
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A name arriving while stopped is blanked unless the
                // title shows no_track; example: stopped with title Song A and a late Song B gives
                // an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    // If we're stopped, ignore a late track name broadcast
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTitleText(nowPlaying);
            } else if (! "com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED passes through without effect; an ERROR with a message replaces
                // the title text.
                String error = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get current state
                boolean thisPlaylist = true;
                // Computed against the previous list before it is replaced: false without a
                // service or when the service holds a different list, true when it holds none or
                // the same one.
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    thisPlaylist = false;
                }

                // The loaded list's own modes are overwritten: repeat always comes back as OFF and
                // shuffle as the current mode from these getters.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is read from the manager's static slot; a null list leaves
                // everything as is. Otherwise it is synced to the service keeping its current
                // track, shown, and written back to PLAYLIST_FILE.
                Playlist newList = com.mivorio.dev540689.app539132.Radio145000_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistToFile();

                    // When the service held this list or none, it is given the new list again
                    // after the sync.
                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist); // So it knows the new list
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    refreshPlaybackState();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    shouldAutoStart();
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was found, so the list is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get current state
                boolean thisPlaylist = true;
                // Same handling as a load but without the save, since the expansion request
                // already asked the manager to save; the spinner is hidden even when no list came
                // back.
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    thisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = com.mivorio.dev540689.app539132.Radio145000_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist); // So it knows the new list
                        audioService.playerType = 3;
                    }
                    shouldAutoStart();
                }
                hideRefreshAction();
            } else if (! "com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a CacheState name, which valueOf must recognise; only
                // ERROR_EXPANDING hides the spinner, and loading or saving errors change nothing
                // here. PLAYLIST_SAVED is ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    CacheState state = CacheState.valueOf(statusString);
                    switch (state) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioReceiver;

    private void savePlaylistToFile() {
        // The list goes through the manager's static setPlaylist before startService; the intent
        // carries only the file name.
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.action.SAVE",
                null, this, com.mivorio.dev540689.app539132.Radio145000_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        com.mivorio.dev540689.app539132.Radio145000_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        // maxAge in milliseconds goes to the manager with the file name; the answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145000.PlaylistManager.action.LOAD",
                null, this, com.mivorio.dev540689.app539132.Radio145000_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Hand the new playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newList) {
        // A service without a list just receives the new one. Both callers set playlist to newList
        // beforehand, so matches compares the service's list with the new one; when it does not
        // match, a list that isSamePlaylist with newList gets its index remapped, and a different
        // list returns without handing anything over.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.ensureInitialized();
                if (! currentList.matches((Object) playlist)) {
                    if (! currentList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service list's index is kept when its item is the service's current
                    // item; otherwise that item is looked up in newList, first as an item and then
                    // by uri. Example: the service playing b.mp3 that newList holds at row 5 gives
                    // index 5; not found gives -1 and newList's index is left alone.
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list records what the service is doing.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private void showRefreshAction() {
        // With the menu built the refresh item shows an indeterminate spinner; before that,
        // progressWhenReady records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Clears the spinner and any deferred request.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    void refreshPlaybackState() {
        // Returns unless the service plays this list. When active, the title is rewritten only if
        // titleText is null, as after onStop or playTrackAt; the time shows the position, or 0:00
        // for -1, and the progress updater is queued while playing. Inactive shows 0:00, and the
        // buttons follow isPlaying.
        if (audioService == null || ! isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.isActive()) {
            if (titleText == null) {
                String title = audioService.getNowPlayingText();
                setTitleText(title);
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying() && timeText != null) {
                timeText.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayControls(audioService.isPlaying());
    }

    // Control visibility of the play and pause buttons
    private void updatePlayControls(boolean playing) {
        // Pause shows only when playing and the list is this screen's; example: playing true while
        // the service holds a different list leaves play visible here.
        boolean visible = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTitleText(String status) {
        // statusText is stored even when the view cannot be found, so it is still saved and
        // restored.
        statusText = status;
        if (titleText == null) {
            titleText = findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(status);
        }
    }

    private void setTimeText(String status) {
        if (timeText == null) {
            timeText = findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(status);
        }
    }

    private void stopBlinking() {
        // Runs only when the time view is known, and leaves it visible so a stop mid-blink cannot
        // hide it.
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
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

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Fixed player features of this screen
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * false makes onServiceConnected hand the list to the service with auto-start off.
     */
    private static boolean shouldAutoStart() {
        return false;
    }

    // Get an item's description
    private String describeItem(AudioItem item) {
        // Example: title "Morning", artist "X", album "Y" gives "Morning (X, Y)", then a space and
        // the uri when it can be shared. With no title only the uri is used; a non-empty result
        // goes through the listening_to string, an empty one is returned as "".
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: with only a year, Morning and 1999 give Morning (1999); artist X and
                // year 1999 without album give Morning (X, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                info = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    info = item.uri;
                }
            }
        }
        return info.length() > 0 ? getString(R.string.listening_to, info) : "";
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int clickedView = view.getId();
        // Play hands this screen's list to the service and starts at its current index, or 0
        // without a list, so play after browsing with prev or next starts the row they moved to.
        if (clickedView == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playerIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playerIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playerIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                startService(playerIntent);

                // Send analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145000");
            }
        } else if (clickedView == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (clickedView == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (clickedView == R.id.prev) {
            // While the service plays this list its own previous action is sent; with a different
            // list playing or none, this screen's pointer moves instead.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Move play pointer without starting playback
                playlist.previous();

                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (clickedView == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Move play pointer without starting playback
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (clickedView == R.id.indicator_shuffle) {
            // Tap to toggle shuffle
            Playlist.ShuffleMode newMode = getShuffleMode();
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, and the toast announces the
            // new state.
            if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (clickedView == R.id.indicator_repeat) {
            // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list the cycle
            // starts from OFF and only the service and preferences change.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Empty and without a super call, so no leave-hint handling runs for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
