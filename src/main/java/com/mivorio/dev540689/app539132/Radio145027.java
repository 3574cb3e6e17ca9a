/*
 * Drives a radio screen: a RecyclerView list of tracks, play/pause/stop controls and a track-info
 * dialog, all backed by an AudioService that the activity binds to in onStart and unbinds from in
 * onStop. The playlist is either built at once from resource arrays or, when expandable, loaded
 * and expanded by Radio145027_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns service broadcasts into title, time and
 * button updates. Fields such as playlist, audioService, titleView and the pending-request pair
 * are shared state that most methods read or write. Context-menu actions carry the action in the
 * menu group and the track index in the item id.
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
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and onCreateContextMenu
 * with adapter positions that are used directly as playlist indexes.
 */
public class Radio145027 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Obtained in onCreate; every receiver below is registered and unregistered through this same
     * manager, so only broadcasts sent through the local broadcast mechanism reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each of the three receivers is non-null exactly while it is registered: onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null, so a
     * start/stop pair never registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * -1 means not yet resolved; onCreate replaces it with AppConfig.getStationId, and the share
     * actions pass it to AppConfig.getAppName for the fallback text.
     */
    int stationId = -1;

    private static boolean firstRun = true;

    /**
     * Static, so one helper is shared by every instance of this activity and survives recreation
     * on rotation.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper with the "material"
        // key, not by this instance's state.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The superclass gets the candidate parent activity class names from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio145027_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        // Called by the superclass in place of a direct setContentView, so audio_main is the
        // layout every later findViewById searches, including the music_controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145027_activity_title);

        // The music_controls stub is swapped for the radio_controls layout before inflating;
        // passing View.NO_ID leaves the inflated root with whatever id its own layout gives it.
        final ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);

            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set and wired only if found, so a layout
        // without one of them leaves that control silently absent instead of failing.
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

        // The recycler is required: setHasFixedSize is called without a null check, and playTrack,
        // onClick and the receivers read its adapter later.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = AppConfig.getStationId(this);

        // True when a saved pendingItem shows a track-info fetch was in progress; with
        // showingTrackInfo it forces a max age of 0 further down.
        boolean gettingTrackInfo = false;

        // Every key read here is written by onSaveInstanceState under the same spelling, including
        // "LastBad7Html" and "GettingTrackInfo"; renaming one side alone silently restores null or
        // false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the last status text puts the previous title back in the controls before
            // the service has reconnected.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent callingIntent = getIntent();

        if (callingIntent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; on recreation it stays -1, so a
            // rotation does not start the same track again.
            autoPlayTrack = (savedInstanceState == null ? callingIntent.getIntExtra("AutoPlayTrack", -1) : -1);

            fromNotification = callingIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is armed only for a fresh launch not opened from a
        // notification; onServiceConnected or refreshAdapter, whichever has both playlist and
        // service first, consumes it.
        boolean ignore = false;
        if (savedInstanceState != null || fromNotification)
            ignore = true;
        autoPlayPending = !ignore;

        // While the manager is already loading or expanding, no new request is sent and the result
        // is left to PlaylistManagerReceiver; otherwise the playlist is either requested from the
        // manager or built right here.
        if (!Radio145027_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio145027_track_types, R.array.Radio145027_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, small enough for int
                // arithmetic before it widens to long.
                long maxAge = 1000 * 60 * 60 * 24;

                // When the track-info dialog was open or being filled before recreation, a max age
                // of 0 is passed instead of a day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with repeat off and shuffle taken from getShuffleMode, which at this point falls
                // back to the service's mode or SEQUENTIAL because playlist is still null.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.artwork = "Radio145027/radio_playlist_24";

                expander = expander.addTracks(this, R.array.Radio145027_track_files, R.array.Radio145027_track_titles, R.array.Radio145027_track_descriptions, R.array.Radio145027_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();

                expander.repeatMode = Playlist.RepeatMode.OFF;

                // The class name is the playlist id; isSamePlaylist comparisons elsewhere rely on
                // this id being stable across instances of the activity.
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // With a saved state the flags were already restored above, so they are only
            // recomputed on a fresh create.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio145027_track_types, R.array.Radio145027_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is requested now; if the menu does not exist yet, showRefreshAnimation
            // records it in startProgressWhenReady for onCreateOptionsMenu to apply.
            if (Radio145027_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // Color.WHITE is the value applyToolbarColors treats as "use the theme's primary colour",
        // so this applies the theme colours before any swatch is known.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Picks primaryColor from the toolbar theme when given white, otherwise uses the given colour,
     * then derives secondaryColor as the theme's text colour for that primary. If the theme
     * attribute resolves to 0, primaryColor keeps its previous value, which at first is
     * 0xDFFFFFFF, and secondaryColor equals primaryColor.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == Color.WHITE) {
            int defaultTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (defaultTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, defaultTheme));
            }
        }
        else {
            primaryColor = swatchColor;
        }

        int accentColor = primaryColor;

        int defaultTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (defaultTheme != 0) {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultTheme), primaryColor);
        }

        secondaryColor = accentColor;

        // The play, pause and stop icons are tinted with SRC_IN, so only their shape is kept and
        // their own colours are replaced by primaryColor.
        ImageView imageView = findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Holds the last non-white swatch colour reported by the toolbar; a white swatch leaves it
     * unchanged.
     */
    private int swatchColor;

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int bodyTextColor) {
        final int defaultColor = 0xFFFFFFFF;

        if (swatchColor != defaultColor) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.swatchColor);
        }

        applyToolbarColors(bodyTextColor);
    }

    private static String getEventName() {
        // Always returns "radio_event"; the lowercase call turns "Radio" into "radio".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // bindRequested blocks a second bindService between this call and onServiceConnected, when
        // serviceBound is still false.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and the player type extra, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            final Intent bindIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);

            bindIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);

            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The filter matches the five service broadcasts AudioServiceReceiver handles, plus the
        // default category.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            // These five actions are the manager results that PlaylistManagerReceiver switches on;
            // an action missing here would never reach it.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // audioService is not cleared in onStop, so on a restart this refreshes the controls from
        // the previous service reference before the new binding completes; before the first
        // binding it does nothing.
        syncPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            CacheState state = Radio145027_PlaylistManager.readStatus(this);

            if (state == CacheState.EXPANDED) {
                expandPlaylist();
            } else if (state == CacheState.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        savePlayerState();

        // Reset here because onRetainCustomNonConfigurationInstance sets it only during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();

        boolean shouldSave = playlistExpandable && !Radio145027_PlaylistManager.isSavingOrExpanding(this);

        if (shouldSave) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds when a bind was only requested as well, since bindService was called in that
        // case too; both flags are cleared so onStart binds again.
        if (serviceBound || bindRequested) {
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

        // Clearing titleView makes the next syncPlaybackUi write the service's now-playing text,
        // because it only sets the title while titleView is null.
        titleView = null;
        seekBar = null;

        // Both start again from onServiceConnected once onStart has bound again, the blinking
        // only if still paused.
        stopTimeBlink();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunner);
        }

        // Also clears startProgressWhenReady, so a spinner requested before the stop is not shown
        // when the menu is rebuilt.
        hideRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from its ScrollView at save time, so onPrepareDialog
        // can scroll back to the same place after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

    }

    /**
     * On connection, the service is taken from the binder, the controls are synced, and the
     * playlist is reconciled: the service gets ours if it has none, or we adopt its instance if it
     * is the same playlist. A pending autoplay is then run at most once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference whose get result may be null,
            // which is why audioService is null-checked below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null) {
                // A paused service playing this playlist starts the blinking elapsed time that
                // onStop stopped.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or absent service playlist is replaced by ours with autostart off, so
                // the service holds this list without starting playback.
                if (servicePlaylist == null || (servicePlaylist != null && servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When the service already plays the same playlist, its instance replaces ours
                    // so the list shows the service's current index and state.
                    playlist = servicePlaylist;

                    audioService.playerType = 3;

                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Autoplay is allowed only if nothing is playing: a stopped service, or a paused
                // one that holds another playlist. For example, a service paused on this same
                // playlist gives false, so reopening the screen does not restart it.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

                // An explicit track index wins over the generic first-track autoplay; both are
                // cleared whether or not playback started, so a later reconnection never autoplays
                // again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is told to use audio_cache.dat and to merge the records in
     * Radio145027_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");

            cacheService.loadAndMerge("Radio145027_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingTask is dropped along with the binding.
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible; infoToggle remembers
     * which of the two comes next.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (infoToggle)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                infoToggle = !infoToggle;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service and posts itself again after one
     * second only while the service is playing, so the chain ends on its own at pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    // Without a seek bar the chain is reposted on currentTimeView, which is also
                    // where onStop removes it.
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunner, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Hands the manager a playlist template with the usual artwork, modes and id but no tracks,
     * plus the resource ids of the four track arrays, and asks it to expand and then save under
     * Radio145027_playlist.json. The static setPlaylist must happen before startService so the
     * manager finds the template.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio145027_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.artwork = "Radio145027/radio_playlist_24";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();

        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.playlistId = getClass().getName();

        Radio145027_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145027_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145027_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145027_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145027_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145027_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        showRefreshAnimation();
    }

    /**
     * True only for the fully mounted state; read-only media and other states count as not
     * mounted, which setRingtone reports as no external storage.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Scrolls the list to the index savePlayerState stored under "listIndex" in this activity's
     * own preferences, or to 0 if none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int DEFAULT_INDEX = 0;
            int trackIndex = prefs.getInt("listIndex", DEFAULT_INDEX);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * while one tall row is cut off, and that is saved as 0.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int currentTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentTrackIndex == -1)
                currentTrackIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", currentTrackIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's records with the files
     * on disk and with what the audio service is playing, returning true when any row's cache
     * state changed. It reads the activity through the radio field and needs both a playlist and a
     * cache service.
     */
    final class RadioSyncTask extends AsyncTask {
        Radio145027 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needUpdate = false;

            Playlist playlist = radio.playlist;

            if (playlist != null && radio.cacheService != null) {
                final boolean checkCache = CacheSettings.isCacheEnabled();
                final boolean download = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    // When the service plays another playlist, nowPlaying is an empty item, so
                    // isSameAs below is false for every row and no row is treated as current.
                    boolean isMine = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem nowPlaying = (isMine ? radio.audioService.getCurrentItem() : AudioItem.empty());

                    final int size = radio.playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            boolean isPlaying = item.isSameAs(nowPlaying);

                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);

                                // A record flagged as cached keeps the flag only if a non-empty
                                // file name resolves to an existing file; since exists also
                                // requires checkCache, disabling cache checks clears the flag
                                // here.
                                if (cacheItem.cached) {
                                    boolean exists = (checkCache && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.cacheService.getPath(cacheItem.fileName))).exists());

                                    if (!exists) {
                                        radio.cacheService.setFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (checkCache && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.cacheService.getPath(cacheItem.fileName))).exists());

                                    if (exists) {
                                        radio.cacheService.setFlag(uri, true);
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only with auto-download on, and
                                // never for live streams or items that are not downloadable.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isMine || !isPlaying) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The current item takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. In any other state
                            // continue skips the needUpdate assignment.
                            if (isMine && isPlaying) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run: a cached item with its
                    // file present, or any item neither cached nor DOWNLOADED, is skipped by
                    // continue and does not mark the list changed.
                    final int size = radio.playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean exists = (checkCache && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.cacheService.getPath(cacheItem.fileName))).exists());

                                    if (exists) {
                                        continue;
                                    }

                                    radio.cacheService.setFlag(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (checkCache && radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.cacheService.getPath(cacheItem.fileName))).exists());

                                    if (exists) {
                                        radio.cacheService.setFlag(uri, true);
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                } else {
                                    continue;
                                }

                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }

            // Boxed because the task is untyped; onPostExecute casts it back to Boolean.
            return Boolean.valueOf(needUpdate);
        } //end doInBackground

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;

            if (!isCancelled() && needUpdate) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        } //end onPostExecute
    } //end RadioSyncTask

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. If both playlist and service are ready it runs the same one-shot autoplay rule
     * as onServiceConnected, so whichever of the two sees both first consumes autoPlayTrack or
     * autoPlayPending.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed for the context and for both listener roles, with the
            // radio-specific row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145027));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScroll();

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();

            boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);

            // Same rule as canAutoPlay in onServiceConnected: start only if the service is
            // stopped, or paused on a different playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            Playlist servicePlaylist = audioService.getPlaylist();

            boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145027");
    }

    /**
     * Sets the local current index, then, if the adapter has an item there and the service is
     * known, hands the whole playlist to the service and starts it with the play action and that
     * index. Nothing is sent when the service is not yet known.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = adapter.getItem(trackIndex);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;

            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Cleared so the following syncPlaybackUi writes the new now-playing text instead of
            // keeping the old title.
            titleView = null;

            // When not bound, the play intent itself is used to bind, and the UI is synced later
            // from onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * A shared preferences file separate from getPreferences; it holds REPEAT_MODE and
     * PLAYLIST_MODE, while the list position and player state go to the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Applies the mode to the service and the local playlist, persists its name under REPEAT_MODE,
     * and shows the message only when it is non-empty; a null message changes the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode
                                       repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and, through the local variable declared below that
     * shadows the field, on the service's playlist, then persists the name under PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Priority order: the local playlist's mode, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        if (result == null)
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;

        return result;
    }

    /**
     * The trackInfo values hold the contents of the track-info dialog (id 2) and are saved and
     * restored so the dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the progress dialog (id 3) is fetching; non-null means a fetch is in
     * progress, and it is saved under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * A live-stream URI equal to this value skips the metadata fetch in onPrepareDialog; it is
     * restored from "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when that item is
     * removed; showRefreshAnimation defers through startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * The refresh item is kept in the menu only when true; it is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataLoader pendingTask;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private RadioSyncTask syncTask;
    /**
     * -1 means no request; otherwise the type (1 ringtone, 2 notification, 3 alarm) and track
     * index carried through the write-settings and storage permission steps.
     */
    private int pendingRequestType = -1;
    private int pendingRequestValue = -1;
    private AudioCacheService cacheService;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private boolean cacheBound;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The context menu adds, and onContextItemSelected acts on, the ringtone, notification, alarm
     * and share entries only while the matching flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean infoToggle = false;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it; the
     * track-info callbacks use it to change dialogs from there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * A track index from the launch intent to play once the service and playlist are ready; -1
     * means none.
     */
    private int autoPlayTrack = -1;
    /**
     * The last text shown as title, kept even when the title view is absent and saved with the
     * instance state.
     */
    private String statusText;
    private View trackInfoView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAnimation();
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
            case R.id.refresh:
                handled = true;

                savePlayerState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145027");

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

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            // Builds the share text from the service when it is active: the formatted listening_to
            // string for a real title, then the item URI for a remote item. For a remote item with
            // title "News" the text is the formatted string, a space, then the URI.
            case R.id.share:
                handled = true;

                String listeningTo = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeTrack(playlist.getCurrentItem());
                }

                // An empty text falls back to listening_to with the app name for this station.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                break;

            // Always reports that there is no current track; no scrolling is done.
            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when both are known and the service holds the same playlist by id; most UI updates
     * are skipped while another playlist is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track-info entry is added only when the item exists; otherwise only a generic
            // header is set.
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony.
        if (ringtoneAllowed && isPhone())
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        final int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 need write-settings first: if already allowed, the storage permission
            // step follows directly; otherwise the settings screen is requested and
            // onActivityResult resumes the chain.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }

                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }

                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }

                break;
            case 4:
                if (shareAllowed) {
                    // Sharing a row describes that track, or falls back to the app name; missing
                    // playlist or item shows an error toast and sends nothing.
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            String positionDetails = describeTrack(track);
                            String listeningTo = "";

                            listeningTo += positionDetails;

                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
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
            // Only stores the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog for id 3.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        pendingItem = audioItem;

                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: a PendingIntent to the play action is built with the track
            // index, playlist id, manager prefix, title and a nested PendingIntent that loads the
            // saved playlist, then handed to the cache service or sent with a DOWNLOAD intent.
            // Each PendingIntent gets its own request code from RequestCodes so they do not
            // replace one another.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145027_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio145027_PlaylistManager.createLoadIntent(this, "Radio145027_playlist.json");
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio145027");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, never for live streams or non-downloadable items, through the bound
            // cache service if present, otherwise with a DOWNLOAD intent with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145027");
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so they never touch another playlist's playback.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the cached size to 0, stopping playback first when the row is the service's
            // current track; without a cache service and for a non-current row nothing changes and
            // no redraw happens.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or with a DELETE intent when none
            // is bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Stores the pending type and index, then either sets the sound at once when storage access is
     * granted, asks after a rationale dialog, or asks directly. The type doubles as the permission
     * request code, and type 3 maps to ringtone type 4, the value getRingtoneTypeName reads as
     * alarm.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingRequestValue = trackIndex;

        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (pendingRequestType) {
                case 1:
                    setRingtone(pendingRequestValue, 1);
                    break;
                case 2:
                    setRingtone(pendingRequestValue, 2);
                    break;
                case 3:
                    setRingtone(pendingRequestValue, 4);
                    break;
            }

            // Cleared after a direct grant; in the other two paths onRequestPermissionsResult
            // clears them.
            pendingRequestType = -1;
            pendingRequestValue = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio145027.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingRequestValue = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestValue = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; cancelling
     * with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    /**
     * Explains and then opens the system write-settings screen for this package under request code
     * 50; the pending pair is kept for onActivityResult, and cleared if the user declines or
     * cancels.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequestType = type;
        pendingRequestValue = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * Before Android M the write-settings permission is granted at install, so only M and later
     * ask the system.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    /**
     * Callback from the metadata path: it clears the in-progress state at once, then on the
     * handler's thread closes the progress dialog, builds the dialog text and shows the track-info
     * dialog. onPrepareDialog also calls it directly with empty info.
     */
    void onMetadataFetched(final AudioItem item, final ShoutcastInfo info) {
        loadTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Compared by reference against ShoutcastInfo.empty(), then the song title is
                    // appended after a blank line: item title "Station" and song "Song" give
                    // "Station", two line separators, "Song".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines of server stats; a status of 0 reads as offline, any other
                        // value as online.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Empty strings hide the artist, album and year sections in onPrepareDialog;
                    // only title, stats and description are shown for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewHtml(final String url) {
        return ((url != null && !url.equals(lastBadHtml)));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // treated as open when state is saved.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog
                        // only when a task is running.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo && trackInfoView != null) {

            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable so it runs after the
                    // dialog has laid out its content; it is applied only when a description is
                    // shown.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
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
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // After recreation pendingItem comes from "GettingTrackInfo", so the fetch restarts
            // from here when the progress dialog is prepared again.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams fetch station metadata unless their URI equals lastBadHtml, in
                // which case the info dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    String uri = item.uri;

                    if (isNewHtml(uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Radio145027$15(this, item));

                        loadTask = task;

                        task.execute(new String[]{uri});
                    } else
                        onMetadataFetched(item, ShoutcastInfo.empty());
                } else {
                    pendingItem = item;

                    TrackInfoListener listener = new Radio145027$16(this, item);

                    // Non-live items read their info either from a packaged asset or from the
                    // stream URI; both tasks report to the same listener.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        loadTask = task;

                        try {
                            String assetFilename = item.uri;

                            final String assetFolder = (playlist != null ? playlist.folder : null);

                            // An asset URI is relative to the playlist folder when there is one:
                            // folder "radio" and URI "a.mp3" open "radio/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            // The removal is posted rather than done here, so it runs after
                            // showDialog has finished showing the dialog being prepared and
                            // dismisses it.
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);

                        loadTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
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
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestValue != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestValue);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * No telephony service counts as a phone; a manager reporting PHONE_TYPE_NONE does not.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();

            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
     * type 1 a telephony device. Only then starts SetRingtoneService with the item, playlist
     * folder and type; every failed check shows its own toast.
     */
    private void setRingtone(int trackIndex, int type) {
        final boolean mounted = isStorageMounted();

        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhone() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException, so setRingtone
     * must be called with the mapped value, not the menu group 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 1:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    @Override
    public void onClick(final View v) {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145027");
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, and
            // announces the new state in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
            // starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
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
     * Shows the spinner when the refresh item exists; otherwise remembers the request so
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist: writes the now-playing text if titleView is
     * not set yet, shows the position or "0:00", restarts the one-second progress chain while
     * playing and switches play/pause. The chain is removed before posting so repeated calls never
     * run two chains.
     */
    private void syncPlaybackUi() {
        if (audioService != null) {
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            if (isPlayingThisPlaylist) {
                if (audioService.isActive()) {
                    if (titleView == null) {
                        String nowPlaying = audioService.getNowPlayingText();

                        setTitleText(nowPlaying);
                    }

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressRunner);
                            currentTimeView.postDelayed(progressRunner, 1000L);
                        }
                    }
                } else {
                    // An inactive service on this playlist shows "0:00" and leaves the title as it
                    // was.
                    setTimeText("0:00");
                }

                boolean playing = audioService.isPlaying();

                updatePlayButtons(playing);
            }
        }
    }

    /**
     * Asks the manager to load Radio145027_playlist.json, passing maxAge so it can compare the
     * file's age; the result arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.action.LOAD", null, this, Radio145027_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145027_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.action.SAVE", null, this, Radio145027_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145027_playlist.json");
        // The playlist is put on the manager's static slot before the intent is sent, so the
        // manager has it when it handles SAVE.
        Radio145027_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only while playing this playlist; exactly one of play and pause is
        // visible whenever both buttons exist.
        boolean showPause = (playing && isPlayingThisPlaylist());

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

    private void setTimeText(final String timeText) {
        // The view is looked up lazily and cached; onStop does not clear it, so it keeps the same
        // view across stops.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTitleText(final String text) {
        // statusText is updated even if the title view is missing, so the text survives into the
        // saved state.
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Stops blinking the elapsed time and leaves it visible.
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the elapsed time while playback is paused.
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        // seekBar is looked up only here, so until a stop resets the progress, the runner and
        // position updates take their branches without a seek bar.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    // Keeps the position and state of the service's current track in a reloaded playlist.
    private void setPlaylistState(Playlist newPlaylist) {
        // With no service playlist, newPlaylist is simply handed to the service. Otherwise, if the
        // service's playlist does not match the current one but is the same playlist by id, the
        // service's current item is found in newPlaylist by item and then by URI, and becomes its
        // current index. A service playlist with another id stops here and the service keeps it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if the item there is the one the
                    // service is playing; otherwise the lookup runs, and -1 results when the item
                    // is in neither form. For example, a current item at index 4 of the old list
                    // and index 6 of the reloaded one gives 6.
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so the list shows playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the present parts, then a space and the URI
     * for remote items, and wraps it in listening_to. Title "Blue", artist "A" and year "1999"
     * give "Blue (A, 1999)". An item without a title falls back to its URI, and no text at all
     * returns "" unformatted.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                {
                    String artist = item.artist;
                    String album = item.album;
                    String year = item.year;

                    boolean haveArtist = artist != null && artist.length() > 0;
                    boolean haveAlbum = album != null && album.length() > 0;
                    boolean haveYear = year != null && year.length() > 0;

                    if (haveArtist || haveAlbum || haveYear) {
                        text += " (";

                        if (haveArtist) {
                            text += artist;

                            if (haveAlbum)
                                text += (", " + album);

                            if (haveYear)
                                text += (", " + year);
                        } else if (haveAlbum) {
                            text += album;

                            if (haveYear)
                                text += (", " + year);
                        } else if (haveYear) {
                            text += year;
                        }

                        text += ")";
                    }
                }

                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                text = "";

                String filename = item.uri;

                if (filename != null && filename.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    } //end describeTrack

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this playlist, so another screen's
         * playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not an exact PlayerState name,
                // so the service must send the constant name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title, the pause button and a reset position before
                    // any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();

                            setTitleText(nowPlaying);
                        }

                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the position but starts the blinking elapsed time; Playing and
                    // Stopped stop it.
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // A stopped player blanks the title unless it already reads "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the whole list so row indicators follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes "no track"; while stopped, a real text is replaced by ""
                // unless the title already reads "no track".
                String nowPlaying = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    } //end AudioServiceReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results: a loaded or expanded playlist replaces ours with repeat
         * off and the previous shuffle mode, is reconciled with the service and shown. A missing
         * saved copy triggers an expansion, and an expansion error only hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the same one as before, meaning the service should take the reloaded copy.
                boolean playChanges = (audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // getShuffleMode still sees the old playlist here, so the reloaded one keeps the
                // user's shuffle choice.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist managerPlaylist = Radio145027_PlaylistManager.getPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    setPlaylistState(playlist);

                    refreshAdapter();

                    // The loaded playlist is saved back through the manager after being shown.
                    savePlaylist();

                    if (playChanges) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null) {
                        // A paused service on this playlist starts the blinking time, as
                        // onServiceConnected does.
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                            startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without savePlaylist or syncPlaybackUi;
                // expandPlaylist already asked the manager to save after expanding.
                boolean playChanges = (audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist managerPlaylist = Radio145027_PlaylistManager.getPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    setPlaylistState(playlist);

                    refreshAdapter();

                    if (playChanges) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }
                }

                hideRefreshAnimation();
            } else if ("com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.Radio145027.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws on a name that is not a CacheState, so the STATUS extra
                    // must carry an exact constant name.
                    CacheState state = CacheState.valueOf(status);

                    // Only an expansion error changes the UI, by hiding the spinner; load and save
                    // errors are taken in without any visible effect.
                    switch (state) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                    }
                }
            }
        }
    } //end PlaylistManagerReceiver
}
