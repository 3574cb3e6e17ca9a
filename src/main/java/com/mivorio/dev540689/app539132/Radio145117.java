/*
 * Shows one radio station's playlist in a RecyclerView and controls playback by binding to
 * AudioService and sending it play, pause, stop, previous and next intents. The playlist is built
 * straight from resource arrays, unless those arrays mark it as expandable. In that case
 * Radio145117_PlaylistManager loads, expands and saves it as Radio145117_playlist.json and reports
 * back through local broadcasts handled by PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them. The
 * service connection reconciles this screen's playlist with the one the service already holds, so
 * both sides share one object when they match. A per-track context menu offers a track-info
 * dialog, sharing, and setting the track as a ringtone, notification or alarm sound after asking
 * for the needed permissions.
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
 * context-menu listener. PlaylistAdapter therefore calls back into onItemClick and
 * onCreateContextMenu with a row position, which is used directly as a playlist index.
 */
public class Radio145117 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One helper shared by every instance of this screen; isParentReachable below passes it this
     * activity and the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
    // Reads the names from the activity_000_classes string array resource on every call; nothing
    // is cached between calls.
    String[]parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio145117_activity_title);
    }

    /**
     * Last text passed to setTrackTitle. It is saved in onSaveInstanceState, restored in onCreate,
     * and compared against the no_track string when the player stops or reports new text while
     * stopped.
     */
    private String statusText;
    private MetadataLoader cacheSession;

    /**
     * -1 means not yet known. onCreate fills it from AppConfig, and both share actions use it to
     * name the station when no track text can be built.
     */
    int stationId = -1;

    /**
     * Ringtone type waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the playlist
     * row it applies to. Both are -1 when nothing is pending, and every path that completes,
     * denies or cancels a request sets them back to -1.
     */
    private int pendingPermission = -1;
    private int pendingTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called by the base activity to install the layout. onCreate dereferences R.id.recycler from
     * it without a null check, so audio_main must provide that view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop, so a null field means that receiver is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Filled by cacheConnection when the cache service connects. Every cache action in the context
     * menu checks it and, when it is null, falls back to starting AudioCacheService with an intent
     * instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * onStop cancels this task with interruption allowed and drops the reference, so its pass over
     * the playlist does not keep running while the screen is hidden.
     */
    private CacheSyncTask cacheTask;

    /**
     * Taken from the binder in audioConnection. It is null before the first connection and again
     * after onDestroy, which is why every use in this class is null-checked.
     */
    private AudioService audioService;
    /**
     * The playlist this screen shows. It is replaced when the playlist manager broadcasts a loaded
     * or expanded list, or by the service's own instance when the two match on connection.
     */
    private Playlist playlist;

    /**
     * Views here are looked up lazily and then cached. onStop sets titleView and seekBar to null
     * so they are looked up again, and playTrack clears titleView so the next UI update rewrites
     * the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track-type and file arrays describe a playlist that the playlist manager must
     * expand instead of one built directly. It decides whether onRestart reloads and onStop saves,
     * and it survives recreation through the bundle.
     */
    private boolean playlistExpandable;

    /**
     * initialLoad is true only for a fresh launch that did not come from a notification. It lets
     * the first service connection or playlist refresh start track 0 when nothing of this playlist
     * is playing. retained is set when a non-configuration instance is handed over and cleared in
     * onPause.
     */
    private boolean initialLoad;
    private boolean retained;

    /**
     * needRefreshAction keeps the refresh menu item, which only expandable playlists get.
     * startProgressWhenReady remembers a spinner request made before the options menu, and so
     * refreshItem, existed.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM default only holds before the
     * first onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * The toast is created once by showToast and then reused, so a new message replaces the text
     * of the toast on screen instead of queueing another one.
     */
    private int swatchColor;
    private Toast toast = null;

    @Override
    protected void onToolbarSwatchReady(int swatch, int resolved) {
        // A swatch of -1 means none was found, so the control bar keeps its background. The
        // resolved colour is passed on in every case, and there -1 again means fall back to the
        // theme.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(resolved);
    }

    /**
     * Starting colours used until applyToolbarColor runs. onCreate calls it with -1 at its end,
     * which replaces toolbarColor from the theme only when a toolbar_theme attribute resolves to a
     * non-zero resource.
     */
    private int toolbarColor = -536870913;
    private int resolvedColor = -536870913;

    /**
     * Picks the tint for the play, pause and stop icons and the colour of the title and time text.
     * An argument of -1 takes the primary colour of the toolbar_theme, and any other value is used
     * as given. resolvedColor then becomes that theme's text colour for the chosen background, or
     * stays equal to toolbarColor when no toolbar theme is set.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarColor = color;
        }
        resolvedColor = toolbarColor;
        // The theme is looked up again here because the first lookup only runs on the -1 path, and
        // resolvedColor needs it for any argument.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            resolvedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
        }
        // SRC_IN keeps each icon's shape and alpha while painting it entirely in the new colour.
        // Each view may be absent from the inflated controls, hence the null checks.
        ImageView v = findViewById(R.id.play);
        if (v != null) v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        v = findViewById(R.id.pause);
        if (v != null) v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(toolbarColor);

        tv = findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(toolbarColor);

        v = findViewById(R.id.stop);
        if (v != null) v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before anything else because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio145117_activity_title);

        // The control bar is a ViewStub filled with radio_controls. With NO_ID as the inflated id,
        // the inflated root keeps the id it has in radio_controls instead of taking one from the
        // stub. If inflation yields no view, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and its clicks go to onClick in this activity. Any of them
        // may be missing from the layout, so each is null-checked separately.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip requesting a new layout of its parent on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the -1 default triggers the lookup; an id already set is kept.
        if (stationId == -1) stationId = AppConfig.getStationId(this);

        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote, under the same keys. A saved pendingItem means
        // a track-info fetch was running, and that counts as pending track info just like an open
        // info dialog.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoPending = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The title view is updated right away so the restored status text appears before the
            // service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        int autoPlay = -1;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
            // restart the track chosen by the launching intent.
            if (savedInstanceState == null) autoPlay = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayIndex = autoPlay;
        // Example: a launch with no saved state and no fromNotification extra gives initialLoad
        // true. A launch from the playback notification, or a recreation after rotation, gives
        // false, and nothing starts on its own.
        initialLoad = savedInstanceState == null && !fromNotification;

        // When the playlist manager is already loading or expanding, its result broadcast will
        // arrive later. So the activity neither loads nor builds a playlist here and only restores
        // the flags and the spinner.
        if (!Radio145117_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio145117_track_types, R.array.Radio145117_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as the maximum age of the saved playlist file. 0
                // is passed instead when track info was showing or being fetched before
                // recreation. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // repeat off and the current shuffle mode, and shown immediately. The class name
                // serves as its playlist id.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Radio145117/radio_playlist_32";
                pe = pe.addTracks(this, R.array.Radio145117_track_files, R.array.Radio145117_track_titles, R.array.Radio145117_track_descriptions, R.array.Radio145117_track_types);
                pe.loadMode = Playlist.LoadMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.playlistId = getClass().getName();
                playlist = pe.build();
                refreshPlaylist();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the flags
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio145117_track_types, R.array.Radio145117_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner if an expansion is in flight. If the menu is not built
            // yet, the request is parked in startProgressWhenReady and picked up by
            // onCreateOptionsMenu.
            if (Radio145117_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            lastRotation = display.getRotation();
        }

        // -1 selects the theme colours; a later onToolbarSwatchReady call can replace them with
        // the extracted swatch.
        applyToolbarColor(-1);
    }   // end of onCreate()

    /**
     * Binding callbacks for AudioService. On connect they refresh the controls and restart the
     * blinking time display if this playlist is paused. They then reconcile playlists, and last of
     * all handle any pending auto-play.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            Radio145117.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            // An empty or missing service playlist means nothing else is queued, so this one is
            // handed over with player type 3 and auto-start off. A matching non-empty playlist is
            // adopted from the service instead, and the adapter is switched to it, so rows reflect
            // what the service is really playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An AutoPlayTrack index from the launching intent takes priority over
                // initialLoad. Both are consumed here, so a later reconnect does not start
                // playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    initialLoad = false;
                } else if (initialLoad) {
                    // Example: on first launch with the service stopped, or paused on a different
                    // playlist, track 0 starts. If the service is already playing, or paused on
                    // this same playlist, nothing is started.
                    if (audioService.isStopped()
                            || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset here; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Selects the shared audio_cache.dat first and then calls loadAndMerge with this
            // screen's own cache file name, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio145117" + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Clears the session along with the bound flag when the cache service goes away.
            cacheSession = null;
        }
    };

    // A pause is stopping the audio from playing but the
    // position does not reset to the beginning. A stop is
    // when the audio stops and the position is reset to
    // the beginning.

    private static boolean startupFlag = true;

    @Override
    public void onStart() {

        super.onStart();

        // Playback mode is read again on every start, so a change made in preferences elsewhere
        // takes effect when the user returns.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // If neither audioBound nor bindingRequested are true, then we
        // know that we never bound to the service, so we can
        // bind from the Activity.
        if (!audioBound && !bindingRequested) {
            // bind to the audio service
            bindingRequested = true;
            // The START action and player type 3 travel with the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running. bindingRequested, set above, stops a
            // second bind while this one is still pending.
            Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so they only hear broadcasts
        // sent inside this app's process. The null check avoids a second registration when onStart
        // runs twice without onStop in between.
        if (audioReceiver == null) {
            // Covers the five AudioService broadcasts. AudioServiceReceiver ignores every one of
            // them unless the service is playing this screen's playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // The five playlist-manager results. LOADED, NOT_LOADED, EXPANDED and ERROR change
            // this screen, while SAVED is received but has no effect.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Updates the controls if the service is already bound. On the first start audioService is
        // still null, and the connection callback does this work instead.
        updatePlaybackUi();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, the manager's saved status decides what happens on return.
        // EXPANDED re-expands from resources, SAVED reloads the file with a 24-hour maximum age,
        // and any other status leaves the current list alone.
        if (playlistExpandable) {
            AdManager.refresh();
            CacheState state = Radio145117_PlaylistManager.readStatus(this);
            if (state == CacheState.EXPANDED) {
                expandPlaylist();
            } else if (state == CacheState.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onPause() {

        super.onPause();

        // The scroll position and current track are written to preferences here, before the screen
        // can be stopped or destroyed.
        saveListPosition();

        retained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding. An expansion started by
            // expandPlaylist carries SAVE_AFTER_EXPANDING set to true.
            if (!Radio145117_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // Passing true lets the running task be interrupted, and dropping the reference means
            // a new task is needed next time.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also when only a bind was requested releases a connection that is still in
        // progress. Both flags are then cleared, so the next onStart binds again.
        if (audioBound || bindingRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindingRequested = false;    // In case a bind is ongoing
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

        // Dropping these cached views forces a fresh lookup next time. Removing progressUpdater
        // stops the once-a-second time refresh, and stopping the blinker halts the paused-state
        // blink while the screen is hidden.
        titleView = null;
        seekBar = null;
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (blinker != null) blinker.stop();

        // Also clears startProgressWhenReady, so a spinner request does not carry over into the
        // next start.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {

        // A running track-info fetch is cancelled and the pending item dropped, so no callback
        // posts a dialog for a destroyed screen.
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
        // Marks that a non-configuration instance is being handed over; onPause clears the flag
        // again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending track is stored only while a fetch runs; onCreate treats its presence as
        // pending track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open. Otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // All track-info strings are saved even when no dialog is open, so a dialog managed by the
        // activity can be refilled after recreation.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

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
     * Builds a playlist with folder, modes and id but no tracks, and hands it to the manager
     * through setCurrentPlaylist. It then starts the EXPAND action with the four resource array
     * ids, the file name and SAVE_AFTER_EXPANDING. The finished list comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145117_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Radio145117/radio_playlist_32";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.playlistId = getClass().getName();
        Playlist builtPlaylist = pe.build();
        Radio145117_PlaylistManager.setCurrentPlaylist(builtPlaylist);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145117_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145117_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145117_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145117_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145117_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or defers it until the options menu exists.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls back to the
     * saved row. With a bound service it may also start playback. A pending autoPlayIndex plays if
     * the service is stopped or paused on another playlist. Otherwise track 0 plays under the same
     * condition, but only on initialLoad.
     */
    private void refreshPlaylist() {
        // Does nothing before onCreate has found the recycler view.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145117);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !alreadyPlaying) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without initialLoad there is nothing to auto-start, so the method stops here.
                if (!initialLoad) return;
                boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !alreadyPlaying) {
                    playTrack(0);
                }
            }
            // Reached only with both a playlist and a bound service, so each auto-start path runs
            // at most once.
            initialLoad = false;
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored before anything is
        // played or logged.
        if (position < 0) return;
        playTrack(position);

        String category = "Radio";
        String action = "Play";
        String label = "Radio145117";
        Analytics.logEvent(category, action, label);
    }

    /**
     * Moves the playlist's current index even when nothing can be played. The track is read
     * through the adapter, so a missing adapter, item or service means no playback starts.
     * Otherwise the service gets the playlist, player type 3 and auto-start off, followed by a
     * play intent that carries TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes updatePlaybackUi write the new now-playing text,
                // because it only sets the title while titleView is null.
                titleView = null;

                // When the service is not bound, the same play intent is used to bind, and the
                // connection callback updates the UI afterwards.
                if (!audioBound) {
                    bindingRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Repeat and shuffle modes are stored here under REPEAT_MODE and PLAYLIST_MODE. The list
     * position uses this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        // The file name is shared with the other audio screens.
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to this playlist, stores the enum name with a
     * synchronous commit, and shows toastText only when it is non-empty. The menu actions pass
     * null and so stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's playlist is updated separately because it may be a different object from
        // this screen's playlist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Order of preference: this screen's playlist, then the service's mode, then SEQUENTIAL when
     * neither exists. Example: in onCreate of a new instance, both fields are still null, so a
     * freshly built playlist starts SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist == null) {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else {
                shuffleMode = playlist.shuffleMode;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved, and scrolls there without animation.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible. The
            // playlist's player state name and current index are written in the same commit.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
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

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its own icon when enabled, and removed
        // from the menu when not.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started here, now that refreshItem is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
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

        switch (item.getItemId()) {

            // Share text, in order of preference: the service's now-playing text, plus the URL for
            // a remote track, when the service is active. Otherwise text built from this
            // playlist's current track. Failing both, listening_to with the station name. Example:
            // an active service with no text and a local track leaves the message empty, so the
            // station name is used.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    AudioService service = audioService;
                    String nowPlaying = service.getNowPlayingText();
                    // The no_track placeholder counts as empty and is replaced by an empty string.
                    if (nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    } else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = service.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        message = nowPlaying + track.uri;
                    } else {
                        message = nowPlaying;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        message = buildNowPlayingText(track);
                    }
                }
                if (message.length() == 0) {
                    String stationName = AppConfig.getAppName(this, stationId);
                    message = getString(R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.goto_current_track:
                // Only shows the no_current_track message; no scrolling happens.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle choices leave handled false, so the base class also receives these items
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Each repeat choice is handled only when a playlist exists; without one the item goes
            // to the base class.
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

            case R.id.refresh: {
                // Saves the scroll position first so the rebuilt list can return to it, then
                // re-expands the playlist from resources and logs the refresh.
                saveListPosition();
                expandPlaylist();
                String category = "Radio";
                String action = "Refresh";
                String label = "Radio145117";
                Analytics.logEvent(category, action, label);

                handled = true;
                break;
            }

            case R.id.stop:
                // Stopping is sent as an intent to the service; without a bound service the item
                // is still reported as handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist, and matches() reports the
     * service's playlist as the same list. Much of the UI updating, and the whole of
     * AudioServiceReceiver, depends on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        // Invalid positions add nothing. Each item's id carries the row position and its group
        // carries the action: 6 info (only when the row has a track), 1 ringtone (only on devices
        // with a phone radio), 2 notification, 3 alarm and 4 share, each gated by its enabled
        // flag.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;

        // The item id is the row position placed there by onCreateContextMenu, and the group id
        // selects the action.
        int position = item.getItemId();
        // An id equal to RecyclerView.NO_ID, which is -1, means no row, so the base class handles
        // the item.
        if (position != RecyclerView.NO_ID) {

            switch (item.getGroupId()) {

                // Groups 1 to 3 share one path. With write-settings already granted they go on to
                // the storage permission stage, otherwise the system write-settings screen is
                // offered first.
                case 1:     // Set as Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }

                // Builds the share text from the chosen row rather than the playing track, falling
                // back to the station name when the text is empty.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String message = buildNowPlayingText(track);
                                if (message.length() == 0) {
                                    String stationName = AppConfig.getAppName(this, stationId);
                                    message = getString(R.string.listening_to, stationName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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

                // Requests a download of the row's track. Only tracks that are downloadable and
                // not live streams qualify.
                case 12: {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                AudioCacheService service = cacheService;
                                if (service != null) {
                                    service.download(track.uri);
                                } else {
                                    // Without a bound cache service the download is requested by
                                    // intent, with AUTOPLAY false.
                                    String url = track.uri;
                                    Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", url);
                                    intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioCacheService service = cacheService;
                        if (service != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String url = track.uri;
                                service.cancelDownload(url);
                            }
                        }
                    }
                    break;
                }

                // Queues a download whose completion starts playback. A PLAY intent for this row
                // and playlist, which also carries a pending intent that reloads the playlist
                // file, is wrapped in a PendingIntent and handed to the cache.
                case 11: {
                    final Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                final int actionID = RequestCodes.nextRequestCode();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = track.title;
                                Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145117_PlaylistManager.getActionPrefix());
                                String currentTrackTitle = trackTitle;
                                if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", currentTrackTitle);
                                }
                                Intent loadIntent = Radio145117_PlaylistManager.createLoadIntent(this, "Radio145117_playlist.json");
                                // PendingIntent.getService returns an existing pending intent when
                                // the intent and request code are equal, so both wrappers take
                                // fresh codes from RequestCodes.
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, actionID, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(track.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
                                        cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(cacheIntent);
                                    }

                                    String category = "Radio";
                                    String action = "Play";
                                    String label = "Radio145117";
                                    Analytics.logEvent(category, action, label);
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                case 14: {
                    playTrack(position);
                    String category = "Radio";
                    String action = "Play";
                    String label = "Radio145117";
                    Analytics.logEvent(category, action, label);
                    break;
                }

                case 15: {
                    playTrack(position);
                    String category = "Radio";
                    String action = "Play";
                    String label = "Radio145117";
                    Analytics.logEvent(category, action, label);
                    break;
                }

                // Stops playback only if the service is playing this playlist and this row is its
                // current track.
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean matchesServicePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean matchesServicePlaylistAndPosition = matchesServicePlaylist && playlist.isCurrentIndex(position);
                        if (matchesServicePlaylistAndPosition) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Stops the row's track directly if it is current. In either case its cached size
                // is reset to 0 when the cache service is bound. The list is redrawn only if
                // something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean matchesServicePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean matchesServicePlaylistAndPosition = matchesServicePlaylist && playlist.isCurrentIndex(position);
                        if (matchesServicePlaylistAndPosition) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                String filename = playlist.getUri(position);
                                cacheService.setSize(filename, 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                String filename = playlist.getUri(position);
                                cacheService.setSize(filename, 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Pauses only if the service is playing this playlist and this row is its current
                // track.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean matchesServicePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean matchesServicePlaylistAndPosition = matchesServicePlaylist && playlist.isCurrentIndex(position);
                        if (matchesServicePlaylistAndPosition) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                String url = track.uri;
                                cacheService.deleteCache(url);
                            } else {
                                String fromUri = track.uri;
                                Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", fromUri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 6:     // Song Info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {

                            // onPrepareDialog for dialog 3 reads pendingItem and starts the fetch
                            // while the progress dialog is shown.
                            pendingItem = track;

                            showDialog(3);

                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Storage stage of the ringtone flow. The ringtone type doubles as the permission request
     * code, so onRequestPermissionsResult can map codes 1 to 3 back to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM. With storage already granted, the ringtone service is
     * started at once and the pending pair cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        pendingPermission = ringtoneType;
        pendingTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request waits until the user accepts
            // the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:       // Cancel
                                pendingPermission = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:       // Request
                                // pendingPermission holds the ringtone type here, so the request
                                // code is the same as in the direct request below.
                                ActivityCompat.requestPermissions(Radio145117.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermission);
                                break;
                            default:
                                pendingPermission = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermission = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by the which argument. Back
     * presses and outside touches go to cancelListener.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes. Denial or an empty result
        // array does nothing, and in every case the pending pair is cleared afterwards.
        switch (requestCode) {

            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermission = -1;
        pendingTrack = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult then resumes with the stored type and row.
     */
    private void requestWriteSettings(final int ringtoneType, final int position) {
        pendingPermission = ringtoneType;
        pendingTrack = position;
        showRationaleDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:       // Cancel
                        pendingPermission = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:       // Request
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                        // Request code 50 is the one onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermission = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermission = -1;
                pendingTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * pendingTask is the running info fetch and pendingItem the track it is for; a result, an
     * error or a cancel clears both. hasNewHtml compares a stream URI with lastBadHtml, which is
     * also saved and restored with the instance state.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    volatile String lastBadHtml;

    /**
     * Called with the metadata for a live stream. The pending pair is cleared at once, and the
     * dialog work is posted to the main-thread handler, so the caller's thread does not matter.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastData) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by identity and is also the value passed
                    // when no new fetch is started.
                    if (shoutcastData != null && shoutcastData != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (shoutcastData.getSongTitle().length() > 0) {
                            // Example: track "Station" with song title "News" gives "Station", two
                            // line separators, then "News". An empty song title leaves the plain
                            // track title.
                            trackTitle = track.title + lineSeparator + lineSeparator + shoutcastData.getSongTitle();
                        } else {
                            trackTitle = track.title;
                        }

                        // A status of 0 is shown as offline and any other value as online. The
                        // statistics lines are joined with the platform line separator.
                        trackShoutcast = getString(shoutcastData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, shoutcastData.currentListeners, shoutcastData.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, shoutcastData.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, shoutcastData.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, shoutcastData.bitrate);
                    } else {
                        trackTitle = track.title;
                        trackShoutcast = "";
                    }
                    // Streams carry no artist, album or year here, so those sections are blanked
                    // and onPrepareDialog hides them.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * A null URI gives false, so no fetch starts. Any other URI different from lastBadHtml gives
     * true, including when lastBadHtml is null.
     */
    private boolean hasNewHtml(String baseHtml7Page) {
        if (baseHtml7Page != null) {
            return !baseHtml7Page.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog. The
     * track strings below are its content and are saved across recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // Dialogs managed by the activity: 2 is the track-info dialog and 3 the indeterminate
        // progress dialog shown while fetching. Dialog 3 is removed rather than dismissed, so it
        // is created afresh, with a new cancel listener, for each fetch.
        switch (id) {

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null, false);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog ad = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears showingTrackInfo, so
                        // onPrepareDialog stops filling it and the flag saved in the bundle is
                        // false.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                dialog = ad;
                break;
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a fetch is running: it stops the task,
                        // forgets the item and removes the dialog.
                        if (Radio145117.this.pendingTask != null) {
                            Radio145117.this.pendingTask.cancel(true);
                            Radio145117.this.pendingTask = null;
                            Radio145117.this.pendingItem = null;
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

        // Dialog 2 is filled only while showingTrackInfo is set. Each of the artist, album, year,
        // shoutcast and description sections is shown with its heading and divider line when its
        // text is non-empty, and hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistGroupLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistGroupView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistGroupLabel != null) {
                            artistGroupLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistGroupView != null) {
                            artistGroupView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistGroupLabel != null) {
                            artistGroupLabel.setVisibility(View.GONE);
                        }
                        if (artistGroupView != null) {
                            artistGroupView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumGroupLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumGroupView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumGroupLabel != null) {
                            albumGroupLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumGroupView != null) {
                            albumGroupView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumGroupLabel != null) {
                            albumGroupLabel.setVisibility(View.GONE);
                        }
                        if (albumGroupView != null) {
                            albumGroupView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearGroupLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearGroupView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearGroupLabel != null) {
                            yearGroupLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearGroupView != null) {
                            yearGroupView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearGroupLabel != null) {
                            yearGroupLabel.setVisibility(View.GONE);
                        }
                        if (yearGroupView != null) {
                            yearGroupView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastGroupLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastGroupView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastGroupLabel != null) {
                            shoutcastGroupLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastGroupView != null) {
                            shoutcastGroupView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastGroupLabel != null) {
                            shoutcastGroupLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastGroupView != null) {
                            shoutcastGroupView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionGroupLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionGroupView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionGroupLabel != null) {
                            descriptionGroupLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionGroupView != null) {
                            descriptionGroupView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after layout has measured the new
                            // description. It restores trackInfoScrollY, which is 0 for a fresh
                            // fetch or the saved offset after recreation.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionGroupLabel != null) {
                            descriptionGroupLabel.setVisibility(View.GONE);
                        }
                        if (descriptionGroupView != null) {
                            descriptionGroupView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }

            }

        } else if (id == 3) {

            // Preparing the progress dialog starts the fetch for pendingItem. Live streams get
            // shoutcast metadata, and other tracks get tag info through a TrackInfoListener. With
            // no pending item, the dialog is removed and an error toast is shown.
            if (pendingItem != null) {

                final AudioItem track = pendingItem;

                if (track.type.isLiveStream()) {

                    // A stream URI equal to lastBadHtml gets the empty result at once instead of
                    // another request.
                    boolean canGetNewInfo = hasNewHtml(track.uri);

                    if (canGetNewInfo) {
                        pendingItem = track;

                        MetadataFetchTask.DownloadListener callback = new Radio145117$15(this, track);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        pendingTask = metadataFetchTask;
                        metadataFetchTask.execute(track.uri);

                    } else {

                        showTrackInfo(track, ShoutcastInfo.empty());
                    }

                } else {


                    pendingItem = track;

                    // Both outcomes clear the pending pair first and then post the UI work to the
                    // main handler, where the progress dialog is removed before the info dialog or
                    // the toast appears.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        if (info != null) {
                                            // A blank tag title falls back to the playlist title.
                                            // Artist, album and year are taken as returned, and
                                            // null values simply hide their sections.
                                            trackTitle = info.title != null && info.title.length() > 0 ? info.title : track.title;
                                            trackArtist = info.artist;
                                            trackAlbum = info.album;
                                            trackYear = info.year;
                                        } else {
                                            trackTitle = track.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                        }
                                        trackShoutcast = "";
                                        trackDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public final void exceptionThrown(Exception e) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_unable_to_get_track_info));
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as an AssetFileDescriptor under the playlist folder, or
                    // under radio_playlist_32 when there is no playlist. Example: folder
                    // "Radio145117/radio_playlist_32" and uri "a.mp3" open
                    // "Radio145117/radio_playlist_32/a.mp3"; an empty folder leaves the uri
                    // unchanged.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String filePath = track.uri;
                            String folder = playlist != null ? playlist.folder : "Radio145117/radio_playlist_32";
                            if (!(("".equals(folder)) || (folder == null))) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_unable_to_get_track_info));
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks have their tags read from the URI by a StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(track.uri);
                    }

                }

            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showToast(getString(R.string.error_track_has_no_info));
                        }
                    });
                }
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. If the permission is now granted and a
        // request is pending, the storage stage runs with the stored pair; otherwise the pair is
        // dropped. The base class is called for every code.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermission != -1) && (pendingTrack != -1)) {
                        setRingtoneWithPermission(pendingPermission, pendingTrack);
                    }
                } else {
                    pendingPermission = -1;
                    pendingTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // having no phone service.
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    /**
     * Final stage of the ringtone flow. It needs mounted external storage, a playlist and a valid
     * row. Live streams are refused with a toast, and so is the ringtone type on a device without
     * a phone radio. Otherwise SetRingtoneService receives the track, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetRingtone(int position, int type) {
    boolean available = isStorageMounted();
        if (available) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {

                    if (track.type.isLiveStream()) {
    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
    String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        boolean mExternalStorageAvailable = false;
        // Only MEDIA_MOUNTED counts as available; read-only media and every other state give
        // false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) mExternalStorageAvailable = true;
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) mExternalStorageAvailable = false;
        else mExternalStorageAvailable = false;
        return mExternalStorageAvailable;
    }

    /**
     * Example: title "Song", author "A" and year "1999" give "Song (A, 1999)" inside listening_to.
     * A link item also gets its URL after a space. With no title the URL alone is used, and a null
     * track, or one with neither title nor URL, yields "".
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            nowPlaying = track.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                nowPlaying = track.uri;
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    nowPlaying = track.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Separators depend on which parts exist. Example: no artist, album "B" and year
                // "2001" give "Song (B, 2001)"; a year alone gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }
                if (track.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += track.uri;
                }
            }
        }
        // A non-empty result is wrapped in listening_to, while an empty one stays empty so callers
        // can fall back to the station name.
        if (nowPlaying.length() > 0) nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play sends the play action for the playlist's current index, or 0 without a playlist. It
        // sets player type 3 but leaves auto-start as the service has it.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                startService(intent);
                String category = "Radio";
                String action = "Play";
                String label = "Radio145117";
                Analytics.logEvent(category, action, label);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service is playing this playlist, the command goes to the service. Otherwise
            // only the local index moves and the rows are redrawn, so the next play starts from
            // the new track.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the change
            // with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a
            // playlist it starts from OFF.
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
            }
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. Before the menu exists, the
     * request is deferred through startProgressWhenReady, which onCreateOptionsMenu checks.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. For an active service it sets the
     * title when no title view is cached and shows the position, or 0:00 when the position is -1.
     * While playing, it restarts the one-second progressUpdater.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {

                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first leaves a single pending update even when this method runs
                    // many times.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved file if it is no older than maxAge milliseconds; the
        // outcome arrives as a broadcast.
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.action.LOAD", null, this, Radio145117_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145117_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.action.SAVE", null, this, Radio145117_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145117_playlist.json");
        // The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent,
        // because the intent carries only the file name.
        Radio145117_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Checks whether the cached copy of a track still exists on disk
    private boolean cacheFileExists(String name) {
        // A null service and a null or empty name give false before any path is built.
        return cacheService != null && name != null && name.length() > 0 && new File(cacheService.getPath(name)).exists();
    }

    // Brings the given playlist in line with the one the service is playing and hands it to the service
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds this screen's playlist, nothing is re-indexed. If
                // the service holds a different list, the method returns without handing anything
                // over. For the same list in another instance, the service's current track is
                // located in the new list, first by item and then by URI, and the new list's index
                // is set to it.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // Example: if service index 3 still holds the item the service reports as
                    // current, 3 is used. If that item moved to row 5 in the rebuilt list, indexOf
                    // finds 5.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            serviceIndex = playlist.indexOf(serviceTrack);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOf(serviceTrack.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }
                // The player state is copied in every case where the service has a playlist, so
                // rows can show playing or paused.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with playback. radio
     * must be set before execute, because doInBackground dereferences it without a check.
     * onPostExecute redraws the list only if some record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio145117 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = radio.playlist;
            boolean changed = false;
            if (playlist != null && radio.cacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean playlistIsActive = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When another list is active, the empty item is used, so isSameAs marks no
                    // row as current.
                    AudioItem currentTrack = playlistIsActive ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation from onStop is checked once per track. A cancelled pass
                        // stops early, and onCancelled runs instead of onPostExecute, so no redraw
                        // happens.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String filename = track.uri;
                            boolean isCurrent = track.isSameAs(currentTrack);
                            if (radio.cacheService.hasItem(filename)) {
                                CacheItem item = radio.cacheService.getItem(filename);
                                // A cached flag is cleared when caching is disabled or the file is
                                // gone. A DOWNLOADED record becomes cached when its file exists,
                                // and is set back to NONE otherwise.
                                if (item.cached) {
                                    if (!(cacheAvailable && radio.cacheFileExists(item.fileName))) {
                                        radio.cacheService.setFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && radio.cacheFileExists(item.fileName)) {
                                        radio.cacheService.setFlag(filename, true);
                                    } else {
                                        radio.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // QUEUED records restart only when auto-download is on. A PLAYING
                                // or STREAMING record that is not the active current track is set
                                // to STOPPED.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        radio.cacheService.download(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsActive || !isCurrent) {
                                        radio.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active current track is then marked STREAMING, PLAYING or PAUSED
                            // from the service state, even when it had no cache record before.
                            if (playlistIsActive && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        radio.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (radio.audioService.isPaused()) {
                                        radio.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and playback states
                    // are left as they are.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String filename = track.uri;
                            if (radio.cacheService.hasItem(filename)) {
                                CacheItem item = radio.cacheService.getItem(filename);
                                if (item.cached) {
                                    if (!(cacheAvailable && radio.cacheFileExists(item.fileName))) {
                                        radio.cacheService.setFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && radio.cacheFileExists(item.fileName)) {
                                        radio.cacheService.setFlag(filename, true);
                                    } else {
                                        radio.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean in every case, so this cast is safe for the task's
            // own result.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this screen's playlist; play and pause are never
        // visible together.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created when the activity is constructed on the main thread; the fetch callbacks post their
     * UI work here.
     */
    private final Handler handler = new Handler();
    /**
     * Re-posts itself every 1000 ms while the service plays and stops once it is no longer
     * playing. Without a seek bar it updates only the time text; with one it also moves the bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posted on currentTimeView, the view whose callbacks onStop and
                    // updatePlaybackUi remove.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void showToast(String message) {
        // Null or empty messages are ignored, and a single Toast instance is reused for every
        // message.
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

    private void setCurrentTime(String timeString) {
        // The time view is looked up once and cached; a missing view makes this a no-op.
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeString);
    }

    private void setTrackTitle(String title) {
        // The text is stored in statusText before the view is touched, so the saved state keeps it
        // even when the title view is missing.
        statusText = title;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Each tick flips blinkState and toggles the time text between visible and invisible, which
     * makes a paused track's time blink. The receiver's non-paused states stop it and make the
     * text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    private boolean audioBound = false;
    private boolean bindingRequested = false;
    /**
     * Feature switches read by the context menu and context actions: the ringtone, notification
     * and alarm items start disabled, while both share actions start enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkState = false;

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. The first service
     * connection or playlist refresh that acts on it resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Updates the controls from AudioService broadcasts, and only while the service is playing
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {

                    // Stopped resets the bar and the time, shows play, stops the blink, and clears
                    // the title unless it already shows the no_track text.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing already shows the pause button and the new now-playing text, and
                    // resets the bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change so their playing markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is shown as formatted time, and also moves the bar when
                    // one is cached.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the player is stopped, new text is blanked
                // unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
                // no-op
            } else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves it unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for both ringtone results; neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no-op
            } else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
                // no-op
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's playlist, keep the current shuffle mode but
     * reset repeat to OFF, align it with the service and show it. LOADED also saves it and
     * refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // isActive is computed against the old playlist before it is replaced: the service
                // counts as active for it when it has no playlist or a matching one.
                boolean isActive = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        isActive = true;
                    }
                }
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new list keeps the old list's shuffle mode.
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist playlist = Radio145117_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio145117.this.playlist = playlist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(Radio145117.this.playlist);
                    refreshPlaylist();
                    savePlaylist();
                    if (isActive) {
                        audioService.setPlaylist(Radio145117.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isActive = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        isActive = true;
                    }
                }
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist playlist = Radio145117_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio145117.this.playlist = playlist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(Radio145117.this.playlist);
                    refreshPlaylist();
                    if (isActive) {
                        audioService.setPlaylist(Radio145117.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();

            } else if ("com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev540689.app539132.Radio145117.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws for an unknown status name. Of the known errors, only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    CacheState loadStatus = CacheState.valueOf(errorStatus);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
}
