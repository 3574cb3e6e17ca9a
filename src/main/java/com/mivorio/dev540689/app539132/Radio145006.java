/*
 * Drives a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, a share
 * and refresh menu, a per-track context menu and track-info dialogs. Playback runs in
 * AudioService, which is bound in onStart, unbound in onStop, and reports state, position and
 * titles back through local broadcasts; the activity keeps its own Playlist and hands it to the
 * service. When the resource arrays mark the playlist as expandable, Radio145006_PlaylistManager
 * loads, expands and saves it in the background and answers with broadcasts that replace the
 * playlist. Autoplay from the launching intent runs once, after both the playlist and the bound
 * service exist.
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
import android.text.format.DateUtils;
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
 * Acts in three roles: click listener for the control buttons, and item-click and context-menu
 * listener for PlaylistAdapter, which is why refreshAdapter passes this activity to the adapter
 * three times.
 */
public class Radio145006 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Lowercases the fixed word and appends a suffix, so it returns "radio_event" every time.
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and applied there as the background of
     * the controls bar.
     */
    private int controlsBackgroundColor;

    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether a stop or a new title blanks the label.
     */
    private String statusText;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy; it is null until the first
     * connection, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection; when it is null, the download and delete actions fall back to
     * intents sent to AudioCacheService, and cancelling is skipped.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null only while registered, from onStart to onStop, so the null
     * checks in onStart stop a second registration of the same receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; its doInBackground reads this activity's fields through its
     * own activity field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track-info dialog state: the text of each section, whether the dialog is open, and its
     * scroll offset. All of it is saved in onSaveInstanceState and read back in onCreate so the
     * dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running fetch behind the progress dialog; it is cancelled when that dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * Parcelable so that after recreation onPrepareDialog can start the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Compared with a stream URI in hasNewHtml; a live stream whose URI equals this value skips
     * the metadata fetch and shows empty info instead.
     */
    volatile String lastBadHtml;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio145006_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Empty and without a super call, so no superclass handling runs when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True when the track arrays mark the playlist as expandable; then the playlist comes from
     * Radio145006_PlaylistManager, is saved in onStop and reloaded in onRestart, and the refresh
     * menu item is kept.
     */
    private boolean playlistIsExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; it is cleared once
     * consumed, so automatic playback of track 0 starts at most once per launch.
     */
    private boolean autoStart;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set when the framework asks for a retained instance during a configuration change, and reset
     * in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item, or null while the menu is not built yet or after needRefreshAction removed
     * it; startRefreshSpin and stopRefreshSpin swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can start the spinner once the item exists; it is saved across recreation too.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    private MetadataLoader metadataLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppConfig, and it supplies the app name
     * used in fallback share text.
     */
    int stationId = -1;

    /**
     * When both values are -1, no sound request is pending. Otherwise the code is the sound kind
     * (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex holds the chosen track.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    private int accentColor = -536870913;
    private int darkAccentColor = -536870913;
    /**
     * audioServiceBinding is true from bindService until the connection arrives, audioServiceBound
     * after it; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Gates for the context menu entries and for their handlers; with these starting values only
     * sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item is pinned in the toolbar or removed from the options menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the time-label blink, flipped on each progressBlinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the field initializers, so it posts to the looper of the thread that constructs
     * the activity, which is the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh creation;
     * -1 means none, and it goes back to -1 once used.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int titleTextSwatch) {
        // -1 means no swatch was found; the controls background then keeps its current color,
        // while applyThemeColors still runs and, when titleTextSwatch is also -1, derives the
        // accent from the toolbar theme.
        if(primarySwatch != -1) {
            controlsBackgroundColor = primarySwatch;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(titleTextSwatch);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers the three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145006_activity_title);

        // The controls bar is a ViewStub swapped for radio_controls here; this has to happen
        // before the button lookups below, because those buttons live in the inflated layout. With
        // View.NO_ID the inflated root keeps its own id instead of taking the stub's.
        ViewStub v = findViewById(R.id.music_controls);
        if(v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(View.NO_ID);
            if (v.inflate() == null) {
                v.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held, and a missing one is skipped rather
        // than wired.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler: later methods such as playTrackAt call
        // recyclerView.getAdapter() without checking recyclerView first.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

        // true while track info is shown or still being fetched
        boolean trackInfoPending = false;
        // After recreation, restore the dialog and spinner state written by onSaveInstanceState;
        // each key string must match the one used there. A saved GettingTrackInfo item also counts
        // as pending track info, since its fetch restarts when the dialog is prepared.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // lastBadHtml restored here keeps hasNewHtml giving the same answer after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A spinner requested before the recreation is requested again when the new menu is
            // built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown right away, before any service broadcast arrives.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // Autoplay is taken only when there is no saved state, so a rotation does not restart
            // the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher gives autoStart true; a launch from the
        // notification, or any recreation, gives false.
        autoStart = (savedInstanceState == null) && !fromNotification;

        // A load or expansion left running by an earlier instance is not started again; its result
        // arrives through PlaylistManagerReceiver once onStart registers it. The flags are
        // recomputed only on a fresh start, since after recreation they were restored above.
        if(Radio145006_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio145006_track_types, R.array.Radio145006_track_files);
            }
            // Only a running expansion shows the spinner; a plain load does not.
            if(Radio145006_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        } else {
            // Create playlist and load tracks
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio145006_track_types, R.array.Radio145006_track_files);
            if(playlistIsExpandable) {
                needRefreshAction = true;
                // The playlist comes from the manager's saved file. The max age passed is
                // DAY_IN_MILLIS, 86,400,000 ms, unless track info is showing or pending, in which
                // case 0 is passed.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Non-expandable playlist: built at once from the four resource arrays. At this
                // point playlist and audioService are both still null, so resolveShuffleMode
                // yields SEQUENTIAL.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio145006/radio_playlist_3";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this, R.array.Radio145006_track_files, R.array.Radio145006_track_titles, R.array.Radio145006_track_descriptions, R.array.Radio145006_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = resolveShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the playlist id here and in expandPlaylist, so both
                // paths tag the playlist the same way.
                tracksExpander.playlistId = this.getClass().getName();
                playlist = tracksExpander.build();
                // audioService is still null during onCreate, so refreshAdapter only sets up the
                // list; any autoplay waits for onServiceConnected.
                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad goes into contentAdLayout; onDelayedAdLoad loads into the same container again.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Picks the accent color and tints the controls. With swatchColor -1 the accent is the primary
     * color of the toolbar theme; if that theme attribute resolves to 0, accentColor keeps its
     * previous value. darkAccentColor then becomes the theme's text color for that accent, or the
     * accent itself without a theme.
     */
    private void applyThemeColors(int swatchColor) {
        if(swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = swatchColor;
        }
        darkAccentColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            darkAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView img;

        // SRC_IN keeps each icon's alpha shape but paints it entirely in the accent color; play,
        // pause and stop get the same tint, and the title and time labels the same text color.
        img = findViewById(R.id.play);
        if(img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if(img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView rv = findViewById(R.id.track_title);
        if(rv != null) {
            rv.setTextColor(accentColor);
        }

        rv = findViewById(R.id.time_current);
        if(rv != null) {
            rv.setTextColor(accentColor);
        }

        img = findViewById(R.id.stop);
        if(img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reloads the ad into the same container used in onCreate, after the superclass's delayed-load
     * handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start, so a changed preference takes effect after returning to the screen.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // audioServiceBinding is set before bindService so that another onStart before the
        // connection arrives cannot bind a second time. BIND_AUTO_CREATE creates the service if it
        // is not running; the START action and player type 3 travel with the bind intent.
        if(!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers take local broadcasts, delivered only within this process; each filter
        // lists exactly the actions its receiver's onReceive compares against.
        if(audioServiceReceiver == null) {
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
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio145006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio145006.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On the first start audioService is still null and this does nothing; after a stop and
        // restart it still holds the earlier reference, since onStop does not clear it.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's stored status decides the next step: EXPANDED
        // triggers a new expansion, SAVED reloads the file with a one-day max age, and any other
        // status leaves the playlist as it is.
        if(playlistIsExpandable) {
            AdManager.refresh();

            CacheState status = Radio145006_PlaylistManager.loadStatus(this);
            if (status == CacheState.EXPANDED) {
                expandPlaylist();
            } else if (status == CacheState.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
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

        // The scroll position and playback cursor are written on every pause, so
        // restoreListPosition finds them on the next adapter refresh.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding; an expansion started by expandPlaylist
        // saves its result on its own through SAVE_AFTER_EXPANDING.
        if(playlistIsExpandable) {
            if(!Radio145006_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress; both flags are cleared so the next
        // onStart binds again. audioService itself is kept.
        if(audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Receivers are unregistered and nulled so the next onStart registers fresh ones; while
        // stopped, no broadcast reaches this activity.
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next update looks them up again; a null trackTitleView
        // also makes updatePlaybackUi rewrite the title. Pending progressUpdater posts on
        // currentTimeView are removed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running track-info fetch, drops the pending item and the service reference,
        // and stops the blinker before the superclass finishes teardown.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        if(progressBlinker != null) {
            progressBlinker.stop();
        }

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

        // Only a pending fetch item is written; after recreation its presence marks track info as
        // pending.
        if(trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate reads the default 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewLayout != null) {
                trackInfoScrollY = scrollViewLayout.getScrollY();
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
        savedState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Radio145006_PlaylistManager to build the playlist in the background. The expander here
     * gets settings but no tracks; the tracks come from the four resource array ids passed as
     * extras, and the manager is told to save the result to the JSON file when done. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145006.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio145006_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145006/radio_playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = this.getClass().getName();

        // Let PlaylistManager do the expanding
        Playlist tempPlaylist = expander.build();
        // The template travels through a static setter rather than the intent, and is set before
        // startService.
        Radio145006_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio145006_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio145006_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio145006_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio145006_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145006_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpin();
    }

    private void refreshAdapter() {
        // Nothing happens before onCreate has found the list.
        if (recyclerView == null)
            return;
        // The first call creates the adapter; later calls only swap its playlist, keeping the
        // existing adapter and its view holders.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145006));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the index saved by saveListPosition before any autoplay starts.
        restoreListPosition();
        // Autoplay needs both the playlist and the bound service; until then the flags stay set
        // and onServiceConnected consumes them instead. Example: with the service paused on this
        // same playlist nothing starts, yet both flags are cleared, so later refreshes do not try
        // again.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStart = false;
            } else if (autoStart) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(0);
                }
                autoStart = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored so they are never set as the current index.
        if(position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145006");
    }

    private void playTrackAt(int index) {
        // The local cursor moves even without a connected service, so a later press of the play
        // button starts from this index.
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is looked up through the adapter; without an adapter or a service nothing is
        // sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        // The service gets this playlist, player type 3 and autostart off before the play intent,
        // which carries the track index.
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes the next updatePlaybackUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;

            // If the service is not bound, the same play intent is used to bind again; otherwise
            // the controls refresh at once.
            if(!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Repeat and shuffle choices live in this fixed-name file, separate from the per-activity file
     * that getPreferences uses for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores its enum name under
     * REPEAT_MODE with a synchronous commit. A null or empty toastText shows nothing, which is how
     * the menu paths stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist object, which may be the
     * same object once onServiceConnected has adopted it, then stores the name under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if(audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Precedence: the local playlist's mode, else the service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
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
     * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls there;
     * nothing happens before the layout manager exists.
     */
    void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * on an empty list, and that is stored as 0. The player state and current index are written
     * alongside when a playlist exists.
     */
    void saveListPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if(prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item always sits in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if(shareMenuEnabled) {
            MenuItem m = menu.findItem(R.id.share);
            if(m != null) {
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (m != null) {
                    m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    m.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. A spinner requested
        // earlier, for instance by expandPlaylist during onCreate before the menu existed, starts
        // here through startProgressWhenReady.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshSpin();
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
        switch (item.getItemId()) {

            // Share text priority: while the service is active, its now-playing title wrapped in
            // listening_to (unless it is the no_track text) plus the current item's URI for remote
            // items; else the local playlist's current item through buildNowPlayingText; else
            // listening_to with the app name. Example: an active service with title Morning Show
            // on a remote item gives the formatted title, a space, then that item's URI.
            case R.id.share:
                String nowPlayingText = "";
                if(audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem shareModeItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(shareModeItem);
                }
                if(nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;

            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the method returns whatever
            // super.onOptionsItemSelected gives.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices apply only with a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before expansion, since the expanded playlist replaces
            // the adapter's data and refreshAdapter then restores that position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145006");
                handled = true;
                break;
            // Stop goes to the service as an intent carrying the service's own stop action.
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service exists and its playlist is the same as the local one by
        // isSamePlaylist; the receivers and controls use it to ignore playback of other playlists.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // An invalid index builds no menu at all.
        if(playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // Each entry carries its action in the group id and the track index in the item id, which
        // onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4
        // share. Without an item the generic header is used and no info entry is added.
        AudioItem selectedItem = playlist.getItem(index);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a phone radio.
        if(ringtoneEnabled) {
            if(isCellularDevice()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if(notificationSoundEnabled) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if(alarmSoundEnabled) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if(shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set in onCreateContextMenu; -1 goes straight to the
        // superclass.
        int index = item.getItemId();
        if(index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Sound groups 1 to 3 first need write-settings access, then storage permission;
                // the group number doubles as pendingRequestCode and as the permission request
                // code, so every later callback can tell which sound to set.
                case 1:
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            checkRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if(notificationSoundEnabled) {
                        if(canWriteSettings()) {
                            checkRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if(alarmSoundEnabled) {
                        if(canWriteSettings()) {
                            checkRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares the chosen item's text built by buildNowPlayingText, falling back to the
                // app name when that is empty; a missing playlist or item shows an error toast
                // instead.
                case 4:
                    if(shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if(selectedItem != null) {
                                String nowPlayingText = buildNowPlayingText(selectedItem);
                                if(nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item for onPrepareDialog, which starts the fetch when showDialog(3)
                // displays the progress dialog.
                case 6:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download then play, only for downloadable items that are not live streams.
                    // The play intent names the track index, player type, playlist id, the
                    // manager's action prefix and a non-empty title, and carries a PendingIntent
                    // that reloads the saved playlist JSON.
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.nextRequestCode(), so the play and load intents stay distinct from
                            // earlier ones of the same kind.
                            int requestCode = RequestCodes.nextRequestCode();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio145006_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
                            }
                            // The load intent gets its own fresh request code, separate from the
                            // play intent's.
                            Intent loadIntent = Radio145006_PlaylistManager.createLoadIntent(this, "Radio145006_playlist.json");
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(playPendingIntent != null) {
                                // A bound cache service queues the download directly with the play
                                // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true
                                // and the same PendingIntent starts the service.
                                if(audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio145006");
                            } else {
                                // Reached when PendingIntent.getService returns null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: same item checks as above, but with AUTOPLAY false and no play
                // intent.
                case 12:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if(playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track and log a play event.
                case 14:
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145006");
                    break;
                case 15:
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145006");
                    break;
                case 16:
                    // Pause and stop apply only when the index is the current track of the
                    // playlist the service holds.
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Resets the cached size to 0, stopping playback first if this track is the
                    // one playing. Without a bound cache service only that stop happens, and the
                    // list redraws whenever something changed.
                    if(audioService != null && playlist != null) {
                        boolean changed = false;
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if(audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file for the item, directly or by a DELETE intent when
                    // the cache service is not bound.
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteCache(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Any other group is left to the superclass; handled groups return true even when
                // their checks skipped the action.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private void checkRingtonePermission(int pendingRequestCode, int pendingTrackIndex) {
        // Stores the request first so whichever path finishes it, the dialog, the permission
        // result or the direct branch below, knows the sound and track. Example: notification
        // sound for track 5 stores 2 and 5, and later calls setAsSound(5, TYPE_NOTIFICATION).
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user confirms before the system prompt; declining or
            // cancelling resets both pending values to -1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter, since the
                                        // click comes later; the code comes back in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio145006.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio145006.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Radio145006.this.pendingRequestCode = -1;
                                        Radio145006.this.pendingTrackIndex = -1;
                                        break;
                                    default:
                                        Radio145006.this.pendingRequestCode = -1;
                                        Radio145006.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio145006.this.pendingRequestCode = -1;
                                Radio145006.this.pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The request code is the sound group, 1 to 3, which onRequestPermissionsResult
                // maps back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
            }
        } else {
            // go head and set ringtone
            switch (pendingRequestCode) {
                // Permission already held: set the sound now and clear the pending request.
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing by
     * back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the sound groups from checkRingtonePermission; an empty grant array, as
        // on a cancelled request, sets nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes passed to the superclass, so the next
        // request starts from -1.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        // Stores the request, then asks the user whether to open the system screen that grants
        // write-settings access.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the write-settings page for this package; its result comes
                                // back as request code 50 in onActivityResult, which continues
                                // with checkRingtonePermission.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                                Radio145006.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio145006.this.pendingRequestCode = -1;
                                Radio145006.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Radio145006.this.pendingRequestCode = -1;
                                Radio145006.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio145006.this.pendingRequestCode = -1;
                        Radio145006.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings right comes with installation, so there is no runtime
        // check.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        // The task and item are cleared at once, outside the posted runnable, so a configuration
        // change from here on saves no pending fetch.
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null) {
            // The dialog work is posted to the handler so removeDialog and showDialog run on the
            // main thread whichever thread called in.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog so a later showDialog(3) creates it afresh.
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference and means no metadata. In that
                    // case only the title is shown and the Shoutcast section stays empty.
                    if(info != null && info != ShoutcastInfo.empty()) {
                        // Lines are joined with the platform line separator.
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title Station A with song title Song B gives Station A, a
                        // blank line, then Song B; an empty song title leaves just Station A.
                        if(info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines of metadata: online when status is non-zero, offline
                        // otherwise, then current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info carries no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new info dialog starts at the top; showingTrackInfo must be true before
                    // showDialog(2), because onPrepareDialog fills the views only then.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String html) {
        // True for a non-null value other than lastBadHtml; while lastBadHtml is null, every
        // non-null URI counts as new.
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs: the activity creates each id once and reuses it until removeDialog,
        // while onPrepareDialog runs on every show.
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the next
                                // save records the dialog as closed.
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
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and removes the dialog, so the
                // next showDialog(3) builds a new one and starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

        // Dialog 2 is refilled from the trackInfo fields on every show, which also covers
        // recreation. Each optional section, artist, album, year, stream metadata and description,
        // is shown with its heading and divider only when its text is non-empty; otherwise all
        // three views are GONE.
        if (id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if(albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if(albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if(yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if(yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutCastHeadingView != null) {
                        shoutCastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(shoutCastLineView != null) {
                        shoutCastLineView.setVisibility(View.VISIBLE);
                    }
                    if(shoutCastTextView != null) {
                        shoutCastTextView.setText(trackInfoShoutcast);
                        shoutCastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutCastHeadingView != null) {
                        shoutCastHeadingView.setVisibility(View.GONE);
                    }
                    if(shoutCastLineView != null) {
                        shoutCastLineView.setVisibility(View.GONE);
                    }
                    if(shoutCastTextView != null) {
                        shoutCastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if(descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted runnable, after the text has
                        // been laid out, so the saved trackInfoScrollY can be reached; it is
                        // applied only when a description exists.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if(descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for trackInfoItem. Live streams use MetadataFetchTask
            // unless hasNewHtml rejects the URI, in which case empty info is shown at once; assets
            // use AssetInfoTask on an asset file descriptor; everything else uses StreamInfoTask
            // on the URI.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // The listener gets this activity and the item; trackInfoTask holds the
                        // fetch so cancelling the dialog can stop it.
                        MetadataFetchTask.DownloadListener listener = new Radio145006_ResolveListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener listener = new Radio145006_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(listener);
                    trackInfoTask = infoTask;

                    try {
                        String assetName = item.uri;
                        // The asset path is folder/uri. Example: folder
                        // Radio145006/radio_playlist_3 and uri track1.mp3 open
                        // Radio145006/radio_playlist_3/track1.mp3; a null or empty folder uses the
                        // uri alone.
                        String folder = playlist != null ? playlist.folder : "Radio145006/radio_playlist_3";
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }
                        infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio145006_FallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their URI.
                StreamInfoTask infoTask = new StreamInfoTask(listener);
                trackInfoTask = infoTask;
                infoTask.execute(new String[]{item.uri});
                return;
            }
            // No item to fetch: the progress dialog is removed in a posted runnable, after
            // onPrepareDialog has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio145006.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. Its resultCode is not consulted; access is
        // re-read with canWriteSettings, and a stored request continues only when both pending
        // values are set.
        if(requestCode == 50) {
            // Result from WRITE_SETTINGS page
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isCellularDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as cellular; only an explicit PHONE_TYPE_NONE gives
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in order: external storage mounted, playlist present, valid index with an
        // item, not a live stream, and for ringtones a phone radio; each failure ends in a toast.
        // On success SetRingtoneService gets the item, the playlist folder and the sound type, and
        // reports back with the actions SetRingtoneReceiver listens for.
        if(isStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if(!isCellularDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        // Callers pass only the three RingtoneManager types used in this class; any other value
        // throws IllegalArgumentException.
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" from only the parts that are present, and appends the
     * stream URL after a space. For example, title "Song", no album, artist "Band" and year "1999"
     * give "Song (Band, 1999)". A missing title falls back to the URL alone, or to an empty name.
     * A non-empty result is wrapped in the listening_to string; otherwise "" is returned.
     */
    private String buildNowPlayingText(AudioItem nowPlayingItem) {
        String nowPlayingName = "";
        if (nowPlayingItem != null) {
            nowPlayingName = nowPlayingItem.title;
            if (nowPlayingName == null || nowPlayingName.length() <= 0) {
                nowPlayingName = nowPlayingItem.uri;
                if (nowPlayingName != null && nowPlayingName.length() > 0) {
                    nowPlayingName = nowPlayingItem.uri;
                } else {
                    nowPlayingName = "";
                }
            } else {
                String album = nowPlayingItem.album;
                String artist = nowPlayingItem.artist;
                String year = nowPlayingItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingName = nowPlayingName + " (";
                    if (hasAlbum) {
                        nowPlayingName = nowPlayingName + album;
                        if (hasArtist) {
                            nowPlayingName = nowPlayingName + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingName = nowPlayingName + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingName = nowPlayingName + artist;
                        if (hasYear) {
                            nowPlayingName = nowPlayingName + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingName = nowPlayingName + year;
                    }
                    nowPlayingName = nowPlayingName + ")";
                }
                if (nowPlayingItem.isRemote()) {
                    if (nowPlayingName.length() > 0) {
                        nowPlayingName = nowPlayingName + " ";
                    }
                    nowPlayingName = nowPlayingName + nowPlayingItem.uri;
                }
            }
        }
        return nowPlayingName.length() > 0 ? getString(R.string.listening_to, nowPlayingName) : "";
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and plays from the playlist's current index,
            // or 0 without a playlist.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackIndex);

                    serviceIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145006");
                }
            }

            else if (id == R.id.pause) {
                // Pause and stop only send the matching service action; the buttons change when
                // the STATE_CHANGED broadcast comes back.
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }

            else if (id == R.id.stop) {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }

            else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track; otherwise only the
                // local cursor moves and the list redraws, without starting playback.
                if(isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.next) {
                if(isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, taking the current mode from
                // resolveShuffleMode.
                if(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode tempRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(tempRepeatMode) {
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
    }

    /**
     * Connection for AudioService; the binder is cast to ServiceBinder, whose serviceReference
     * yields the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The result may be null; updatePlaybackUi and the blocks below check it before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                // A service paused on this playlist stops the time-label blinker.
                if(isPlayingPlaylist()) {
                    AudioService.PlayerState serviceState = audioService.getState();
                    if (serviceState == AudioService.PlayerState.Paused) {
                        if(progressBlinker != null) {
                            progressBlinker.stop();
                        }
                    }
                }
            }

            if(playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist. A service holding the same playlist wins
                // instead: the activity and adapter adopt its object, so index and player state
                // stay shared with the service. A different playlist in the service is left alone.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if(playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Copy playlist into adapter
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Pending autoplay is consumed once the service is available. An explicit track
                // from the launching intent wins over the first-track autostart, and both flags
                // are cleared so a later rebind does not restart playback.
                // As in the adapter refresh, playback starts only when the service is stopped, or
                // paused on another playlist.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist());
                if(autoPlayTrack >= 0) {
                    if(canStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStart = false;
                } else if(autoStart) {
                    if(canStart) {
                        playTrackAt(0);
                    }
                    autoStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // audio_cache.dat is selected first, then loadAndMerge is given this activity's own
            // cache file.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio145006_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and metadataLoader; audioCacheService keeps its reference.
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, so playback started
            // elsewhere does not change these controls.
            if(!isPlayingPlaylist()) {
                return;
            }

            if("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);

                // The state travels as the enum constant's name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // Preparing: show the pending title, switch to the pause button, start the
                    // blinking time label and reset progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if(progressBlinker != null && currentTimeView != null) {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing: updatePlaybackUi refreshes title, time and polling, the pause
                    // button shows, and the blinker starts.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if(progressBlinker != null && currentTimeView != null) {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: the play button returns and the blinker stops.
                    case Paused:
                        updatePlayButtons(false);
                        if(progressBlinker != null) {
                            progressBlinker.stop();
                        }
                        break;

                    case Stopped:
                        // seekBar is null after onStop, so it is looked up again here.
                        if(seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if(progressBlinker != null && currentTimeView != null) {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A real title left from the last track is blanked on stop; a null status
                        // or the no_track text stays.
                        if(statusText == null || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }

                        setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so its rows reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, 0 when absent, feeds the seek bar when it is present, and
                // the time text through TimeFormatter in both cases.
                if(seekBar != null) {
                    int completion = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(completion);
                    setCurrentTimeText(TimeFormatter.format(completion));
                } else {
                    int completion = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(completion));
                }
            }

            else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped, a new title is
                // blanked if a real title is already shown; example: stopped with status Song B
                // and incoming Song C gives an empty title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }

            else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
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
            String action = intent.getAction();
            if("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev540689.app539132.Radio145006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is swapped: a service without a playlist, or holding
                // the same one, counts as playing this playlist.
                boolean isPlayingPlaylist = false;
                if(audioService != null) {
                    if(audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isPlayingPlaylist = true;
                    }
                }

                // The new playlist gets repeat OFF and keeps the shuffle mode of the old one,
                // since resolveShuffleMode runs before the swap.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist tempPlaylist = Radio145006_PlaylistManager.getCurrentPlaylist();
                if(tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order: hand the playlist to the service, refresh the adapter, which may
                    // start autoplay, then save it back through the manager.
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    savePlaylist();

                    // isPlayingPlaylist is true only when audioService was non-null.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if(audioService != null) {
                        if(isPlayingPlaylist()) {
                            AudioService.PlayerState serviceState = audioService.getState();
                            if (serviceState == AudioService.PlayerState.Paused) {
                                if(progressBlinker != null) {
                                    progressBlinker.stop();
                                }
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev540689.app539132.Radio145006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is built by expansion instead.
                expandPlaylist();
            } else if("com.mivorio.dev540689.app539132.Radio145006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = false;
                if(audioService != null) {
                    if(audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isPlayingPlaylist = true;
                    }
                }


                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // Same steps as the loaded case without the save, since expandPlaylist already
                // asks the manager to save after expanding.
                Playlist tempPlaylist = Radio145006_PlaylistManager.getCurrentPlaylist();
                if(tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshAdapter();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshSpin();

            } else if("com.mivorio.dev540689.app539132.Radio145006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev540689.app539132.Radio145006.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, stopping the spinner.
                String errorStatus = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if(errorStatus != null) {
                    CacheState status = CacheState.valueOf(errorStatus);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();

                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

        // Hands the new playlist to the service, keeping the service's current track where the playlists match.
        private void applyPlaylistToService(Playlist tempPlaylist) {
            if (audioService != null && tempPlaylist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if(audioServicePlaylist != null) {
                    Playlist.ensureInitialized();
                    // Both callers assign tempPlaylist to playlist first, so this compares the
                    // service's playlist with the new one. A service holding another playlist
                    // keeps it and the method returns. For the same playlist the service's current
                    // track carries over: its index is kept if it still points at the service's
                    // current item, otherwise the item is searched in the new list, then by URI.
                    // Example: an item at 4 in the old list and at 6 in the new one makes 6
                    // current.
                    if (!audioServicePlaylist.matches((Object) playlist)) {
                        if (!audioServicePlaylist.isSamePlaylist(tempPlaylist)) {
                            return;
                        }
                        int trackIndex = audioServicePlaylist.getCurrentIndex();
                        if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                trackIndex = tempPlaylist.indexOf(currentItem);
                                if (trackIndex == -1) {
                                    trackIndex = tempPlaylist.indexOf(currentItem.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        // A result that is not a valid index leaves the new playlist's own current
                        // index.
                        if (tempPlaylist.isValidIndex(trackIndex)) {
                            tempPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The new playlist takes the service's current player state.
                    tempPlaylist.playerState = audioService.getState();
                }

                audioService.setPlaylist(tempPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Reconciles the cache records of the playlist's tracks with files on disk and with playback,
     * in the background, and returns whether the list needs redrawing. activity must be set before
     * execute; onStop cancels the task, and both loops check isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio145006 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // p only decides whether any work runs; the loops read activity.playlist directly.
            Playlist p = activity.playlist;
            boolean refreshNow = false;

            if (p != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean cleanupOnBoot = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, comparisons use AudioItem.empty()
                    // in place of the service's current item.
                    AudioItem currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached loses the flag when its file is gone or
                                // caching is disabled; a DOWNLOADED record without the flag gains
                                // it when the file exists, or falls back to NONE.
                                if (cachedItem.cached) {
                                    boolean fileExists = (cachingEnabled && activity.cachedFileExists(cachedItem.fileName));
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        refreshNow = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshNow = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // downloaded; a record left PLAYING or STREAMING for any item
                                // other than the current one of this playlist becomes STOPPED.
                                if (cleanupOnBoot && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshNow = true;
                                    }

                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshNow = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshNow = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; continue skips
                    // unchanged records, so refreshNow is set only when something changed.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                                if (cachedItem.cached) {
                                    boolean fileExists = (cachingEnabled && activity.cachedFileExists(cachedItem.fileName));
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                refreshNow = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return refreshNow;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list redraws only if the task was
            // not cancelled, something changed and the list still exists.
            Boolean refreshNow = (Boolean) result;

            if (!isCancelled() && refreshNow && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * With the refresh item present, its action view becomes the indeterminate progress layout;
     * without it the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred spinner request.
     */
    private void stopRefreshSpin() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    void updatePlaybackUi() {
        if(audioService != null) {
            // Acts only when the service plays this playlist.
            if (isPlayingPlaylist()) {
                if (audioService.isActive()) {
                    // The title is written only when trackTitleView is null, as after onStop or
                    // playTrackAt; otherwise broadcasts keep it current.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // While playing, progressUpdater is posted after 1000 ms and then keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        if(currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the max age in milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145006.PlaylistManager.action.LOAD", null,
                this, Radio145006_PlaylistManager.class);

        // Same file name as savePlaylist and expandPlaylist, so a load reads what they wrote.
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145006_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145006.PlaylistManager.action.SAVE", null,
                this, Radio145006_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145006_playlist.json");
        // The playlist is handed over through the static setter before the SAVE intent is started.
        Radio145006_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean updatePlayingStatus) {
        // Exactly one of play and pause is visible: pause only when the caller reports playing and
        // the service plays this playlist. Example: true while the service plays another playlist
        // still shows play.
        boolean isPlaying = (updatePlayingStatus && isPlayingPlaylist());

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String toastText) {
        if(toastText != null && toastText.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up on first use; a layout without the label makes this do nothing.
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still reaches saved
        // state.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Checks that the cache service has a file on disk for the given cache path.
    private boolean cachedFileExists(String path) {
        // A null or empty path, or no cache service, counts as missing; otherwise the service maps
        // the path to the file that is checked.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Each tick shows or hides the time label and then flips blinkVisible, so successive ticks
     * alternate; once the timer stops, the label keeps its last visibility.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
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
     * Polls the service position once a second while playing. It removes its own pending post
     * before reposting, so only one chain runs; it posts on seekBar when present, else on
     * currentTimeView. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
