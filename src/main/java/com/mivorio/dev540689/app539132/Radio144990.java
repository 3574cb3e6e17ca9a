/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with context-menu actions for track info, sharing, caching and setting a track as
 * ringtone, notification or alarm sound. onCreate either builds the playlist from bundled resource
 * arrays or asks Radio144990_PlaylistManager to load it. That service answers with local
 * broadcasts, and PlaylistManagerReceiver swaps the result in and hands it to AudioService.
 * onStart binds the audio service and registers three local receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so UI updates only arrive between the two. The fields
 * playlist, audioService, autoPlayPending and autoPlayTrackIndex are shared by
 * refreshPlaylistAdapter and onServiceConnected: whichever runs once both the playlist and the
 * service exist consumes the pending auto-play.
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
 * Activity that owns the playlist screen and its playback controls. It is also the click,
 * item-click and context-menu listener that PlaylistAdapter calls back into, so row taps and long
 * presses come back through onItemClick and onCreateContextMenu.
 */
public class Radio144990 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 marks the station as not yet resolved; onCreate fills it from AppConfig. It is read only
     * when the share text falls back to the app name.
     */
    int stationId = -1;

    /**
     * These request codes go to ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult, where only 1, 2 and 3 are handled here and every other code goes
     * to super. The same values also record in pendingPermissionType which kind of sound is
     * wanted.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by startActivityForResult;
     * onActivityResult matches it to resume a pending ringtone, notification or alarm request.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;
    /**
     * -1 means no pending request. pendingTrackIndex holds a track index, not a RingtoneManager
     * type.
     */
    private int pendingPermissionType = -1;
    /**
     * Set together with pendingPermissionType and reset together on every outcome: granted,
     * denied, dialog dismissed or settings refused. onActivityResult resumes only when both differ
     * from -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Local broadcast manager used to register and unregister all three receivers below.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so a receiver is
     * never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Filled in onServiceConnected from the binder's reference and nulled in onDestroy. It is null
     * before the first connection, so every use in this class checks for null first.
     */
    private AudioService audioService;
    /**
     * The playlist shown in the list. It is replaced when the playlist manager broadcasts LOADED
     * or EXPANDED, and by the service's own instance when onServiceConnected finds that the
     * service plays the same playlist.
     */
    private Playlist playlist;
    /**
     * Cancelled and nulled in onStop.
     */
    private PlaylistSyncTask playlistSyncTask;

    /**
     * One Toast is kept and its text replaced by showToast, so quick repeated messages update the
     * toast on screen instead of stacking.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop buttons and the title and time texts. applyToolbarColors
     * replaces this start value with the toolbar theme's primary color or with a color from
     * onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    /**
     * Derived from accentColor through the toolbar theme in applyToolbarColors, starting equal to
     * the accent.
     */
    private int toolbarTextColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected. bindingInProgress is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Both fields are set by cacheServiceConnection. While audioCacheService is null, the cache
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * These switches decide which context-menu entries are added and whether the share action
     * stays in the options menu. With ringtone, notification and alarm false, those three entries
     * are not added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Inflated in onCreateDialog for the track-info dialog and filled in onPrepareDialog.
     * onSaveInstanceState reads its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * Text that onPrepareDialog shows in the track-info dialog. It is written by the
     * onTrackInfoLoaded callbacks and saved in and restored from the instance bundle, so the
     * dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is non-null while the "getting track info" progress
     * dialog is up, and it is saved as a parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, kept so that onDestroy or cancelling the progress dialog can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Location of the last live stream whose metadata request failed with a code other than
     * MetadataFetchTask.NO_ANSWER. It is written in that task's error callback and compared in
     * isDifferentFromLastBad, which then answers with empty info right away instead of fetching
     * again.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog should be on screen. The dialog's OK button and its cancel
     * listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * Keys for the instance bundle. The player-state and current-track keys are used instead as
     * SharedPreferences keys in saveListState.
     */
    private static final String BUNDLE_KEY_PLAYER_STATE = "playerState";
    private static final String BUNDLE_KEY_CURRENT_TRACK = "currentTrack";
    private static final String BUNDLE_KEY_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys in the "AudioActivity" preferences file, written by setShuffleMode and setRepeatMode
     * with the enum constant's name().
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Activity type reported to analytics, also the base of eventName.
     */
    private static final String ACTIVITY_TYPE_RADIO = "Radio";

    private static boolean autoStartEnabled = true;
    /**
     * True when the playlist comes from Radio144990_PlaylistManager rather than from the resource
     * arrays. It enables saving in onStop, reloading in onRestart and the refresh menu action, and
     * it is carried across recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. It is cleared once
     * refreshPlaylistAdapter or onServiceConnected has decided whether to start track 0.
     */
    private boolean autoPlayPending = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Static helper shared by all instances, used only for the parent reachability check.
     */
    private static MivorioActivity.ActivityHelper parentReachabilityChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent activity is reachable, passing the "material"
        // key.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_RADIO;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio144990_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The body is empty and super is not called, so the base class's handling of this hint does
     * not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main holds the RecyclerView, the ad container and the ViewStub that onCreate turns
        // into the radio control bar.
        setContentView(R.layout.audio_main);
    }

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, since it applies the content view that every findViewById
        // below depends on.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio144990_activity_title);

        // The control bar is inflated into the music_controls stub. With the inflated id set to -1
        // (View.NO_ID), the inflated root keeps the id from its own layout. If nothing is
        // inflated, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are declared at the end of the class and stay null until looked up
        // here. The null checks cover a radio_controls layout that lacks a button.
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

        playlistView = findViewById(R.id.recycler);
        // Declares that the list's size does not change when item contents change, which lets
        // RecyclerView skip a full relayout on item updates.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // Resolved only while still -1, so a value already set on this instance is kept.
        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

        boolean savedShowingTrackInfo = false;

        // Restoring after recreation: track-info text, the last failed stream, the status line,
        // the refresh spinner state and whether the playlist is expandable all come back from the
        // bundle.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_PENDING_TRACK_INFO_ITEM);
            // A fetch that was running counts as a showing dialog here, so the playlist load below
            // is asked with a max age of 0 instead of one day.
            if (pendingTrackInfoItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

            // The status line is shown again right away instead of waiting for the next broadcast
            // from the service.
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshAnimating stays true when the spinner had been requested before the menu
            // existed. onCreateOptionsMenu reads it and starts the spinner once the refresh item
            // exists.
            refreshAnimating = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The notification's track index is read only on a fresh start. On recreation it
            // becomes -1, so a rotation does not restart the track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that did not come from a notification:
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If saved playlist exists, use it instead of building one here:
        if (!Radio144990_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable playlists are loaded by the manager service. Example: on a fresh start
            // with no info dialog, maxAge is DateUtils.DAY_IN_MILLIS (86,400,000 ms); if a dialog
            // was showing or its fetch was pending, maxAge stays 0. The result arrives later as a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio144990_track_types, R.array.Radio144990_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0L;
                if (!showingTrackInfo && !savedShowingTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Build the playlist from the bundled resources:
                Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
                // Assets for the tracks are looked up under this folder. onPrepareDialog falls
                // back to the same string when the playlist is null.
                p.folder = "Radio144990/radio_playlist_0";
                p = p.addTracks(this, R.array.Radio144990_track_files, R.array.Radio144990_track_titles, R.array.Radio144990_track_descriptions, R.array.Radio144990_track_types);
                p.loadMode = Playlist.LoadMode.AUTOMATIC;
                p.shuffleMode = getShuffleMode();
                p.repeatMode = Playlist.RepeatMode.OFF;
                // The playlist id is the activity's class name. expandPlaylist builds with the
                // same id, so a built playlist and an expanded one are comparable through
                // isSamePlaylist.
                p.playlistId = this.getClass().getName();
                playlist = p.build();
                // Installs the adapter now, because no manager broadcast will come for a playlist
                // built in place.
                refreshPlaylistAdapter();
            }
        }
        else { // We have a saved playlist
            // On recreation, playlistExpandable and needRefreshAction were already restored from
            // the bundle, so they are worked out again only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio144990_track_types, R.array.Radio144990_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            // When the manager is still expanding, the refresh spinner is shown. If the menu does
            // not exist yet, startRefreshAnimation only sets a flag for onCreateOptionsMenu.
            if (Radio144990_PlaylistManager.isExpanding(this)) {
                // We are currently loading or expanding:
                startRefreshAnimation();
            }
        }

        // Let the hardware volume keys control the media volume even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad container. onDelayedAdLoad repeats this call.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the current screen rotation, taken from the default display.
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * A toolbarIconColor of -1 means "take the toolbar theme's primary color". Because -1 is also
     * the int for opaque white, a white icon color passed in is treated the same way. If no
     * toolbar_theme attribute resolves, the accent keeps its previous value. The accent then tints
     * every control that exists in the layout.
     */
    private void applyToolbarColors(int toolbarIconColor) {
        if (toolbarIconColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            accentColor = toolbarIconColor;
        }

        // The text color starts from the accent, and the themed context may then derive a
        // different one from it.
        toolbarTextColor = accentColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        // Each control is looked up and tinted only if present, so a layout without one of them is
        // left as it is.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means no toolbar color was found. In that case the control bar background stays as it
     * was, and only the icon color is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarIconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Assumes the inflated control bar root carries the music_controls id and is a
            // LinearLayout.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarIconColor);
    }

    private static String eventName() {
        // Gives "radio_event": "Radio" lowercased plus "_event".
        return ACTIVITY_TYPE_RADIO.toLowerCase() + "_" + "event";
    }

    @Override
    public void onStart() {
        // Each onStart binds the service, registers the receivers and refreshes the controls,
        // undoing what onStop released.
        super.onStart();

        // Re-read on each start, so a preference change made elsewhere is picked up when the
        // screen returns.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binding starts only when nothing is bound or pending. BIND_AUTO_CREATE creates the
        // service if needed. The player type extra 3 is the same value this class assigns to
        // audioService.playerType elsewhere.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The AudioService broadcasts that change the controls are state, now-playing text,
        // position, track change and errors.
        if (audioServiceReceiver == null) {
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

        // Outcome of SetRingtoneService, which saveRingtoneOrSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Results of the playlist manager's load, save and expand work, plus its error report.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Broadcasts were not received while stopped, so the controls are brought up to date from
        // the service's current state. This does nothing until the service is bound.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Coming back from stopped: onStop may have saved the playlist, so the manager's status
        // decides the next step. EXPANDED asks for a new expansion, and SAVED reloads with a
        // one-day max age.
        super.onRestart();

        if (playlistExpandable) {
            // Refreshes ads, but only for expandable playlists.
            AdManager.refresh();
            CacheState status = Radio144990_PlaylistManager.readStatus(this);
            if (status == CacheState.EXPANDED) {
                expandPlaylist();
            }
            else if (status == CacheState.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // can scroll back later.
        saveListState();
        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is recreated for a configuration change.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again once the base class reports a delayed ad load.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved before anything else is torn down, and only when the manager is
        // not already saving or expanding, so two writes of the same file are not started.
        if (playlistExpandable && !Radio144990_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // Unbinding also covers a bind that is still pending; the flags are reset so the next
        // onStart binds afresh.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // No broadcasts arrive while stopped. onStart registers the receivers again and calls
        // updatePlaybackUi to catch up.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached views makes setTrackTitle and the progress code look them up again
        // later. With progressBar null, progressRunnable uses the time-text branch.
        trackTitleView = null;
        progressBar = null;

        // Blinking stops and the time text is left visible, and the pending one-second progress
        // tick is removed so it does not run while stopped.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Clears the spinner's action view and its pending flag.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the pending item before the activity goes away,
        // so nothing is left to restart or save.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change rather than
        // finished.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base state is saved first, then this screen's extras are added.
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending, so onCreate can tell a running fetch from none.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_KEY_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        outState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read live from its scroll view and saved for
        // onPrepareDialog to restore.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, refreshAnimating);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION , needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE , playlistExpandable);

        // The status line is saved so onCreate can show it again without waiting for the service.
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Everything is restored in onCreate, so this only calls the base class.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager an empty playlist carrying this screen's folder, modes and id through the
     * static setCurrentPlaylist. The intent carries the four track arrays' resource ids and the
     * file name. SAVE_AFTER_EXPANDING asks the manager to write the file too. The result comes
     * back as PLAYLIST_EXPANDED or as an ERROR broadcast with an expanding status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio144990_PlaylistManager.class);
        Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
        p.folder = "Radio144990/radio_playlist_0";
        p.loadMode = Playlist.LoadMode.AUTOMATIC;
        p.shuffleMode = getShuffleMode();
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.playlistId = this.getClass().getName();

        Radio144990_PlaylistManager.setCurrentPlaylist(p.build());
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID", R.array.Radio144990_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio144990_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio144990_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio144990_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio144990_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Called whenever the playlist object changes. The first call creates the adapter, and later
     * calls swap the playlist into it so scroll and row views are kept. After that the saved list
     * position is restored, and then any pending auto-play is settled if the service is already
     * bound.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            // The activity is passed three times, as context, item-click listener and context-menu
            // listener. Rows use the audio_list_row_radio144990 layout.
            playlistView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio144990));
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)playlistView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();


        // Both the playlist and the service are needed. If the service is not bound yet, neither
        // auto-play field changes here, and onServiceConnected settles them instead.
        if (playlist != null && audioService != null) {

            // If we are coming from notification, jump to the specified track:
            if (autoPlayTrackIndex >= 0) {
                // Example: launched from a notification with AutoPlayTrack = 4. If the service is
                // stopped, or paused on another playlist, track 4 is played. If it is paused on
                // this playlist, or already playing, nothing starts. Either way the index is then
                // reset to -1.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // Cleared even when nothing was started, so the notification's request is acted on
                // at most once.
                autoPlayTrackIndex = -1;
            }
            else {
                // Without a pending auto-play, nothing is started and autoPlayPending is not
                // touched.
                if (!autoPlayPending) {
                    return;
                }

                // Same rule as the notification case, but for track 0: start only if the service
                // is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored; RecyclerView reports -1 (NO_POSITION) for a row that no
        // longer has a position.
        if (index < 0) {
            return;
        }
        playTrack(index);
        // The event name and analytics title are computed here, and the logged event uses fixed
        // "Radio", "Play" and "Radio144990" strings.
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio144990");
    }

    /**
     * The playlist's current index is set before anything else, so even when the service is
     * unbound or the row is missing the list still shows the selection. Playback starts only when
     * the adapter returns an item and the service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist and auto-start is turned off. The play action with
            // TRACK_INDEX then goes through startService, so the service keeps running once the
            // activity unbinds.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes updatePlaybackUi fetch the new now-playing text instead
            // of keeping the old title.
            trackTitleView = null;
            // If the connection had dropped, the same intent is used to bind again; the UI then
            // refreshes in onServiceConnected. Otherwise it refreshes right away.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A separate preferences file from the activity's own getPreferences, which holds the list
        // position. This one holds the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores its name with commit,
     * which writes synchronously. A null or empty message means no toast, which is how the options
     * menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and on the one the service is playing. These can be the
     * same object after onServiceConnected adopted the service's playlist. The mode name is then
     * persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist nowPlaying = audioService != null ? audioService.getPlaylist() : null;
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Resolution order: the local playlist's mode, then the service's, then SEQUENTIAL. Example:
     * in onCreate before any playlist exists and with the service unbound, this gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            shuffleMode = (playlist != null) ? playlist.shuffleMode :
                    ((audioService != null) ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Reads the position saveListState stored, defaulting to row 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int restoredPosition = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(restoredPosition);
            }
        }
    }

    private void saveListState() {
        if (playlistLayoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, for example an empty list or a
            // row taller than the view, is stored as 0.
            int index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    // The player state name and current index are stored alongside, but only when
                    // a playlist exists.
                    if (playlist != null) {
                        ed.putString(BUNDLE_KEY_PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(BUNDLE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on from onPause.
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the radio options menu: repeat, shuffle, go-to-track, refresh, stop and share.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is forced into the toolbar with its own icon when enabled, and removed
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If the spinner was requested
        // before the menu existed, refreshAnimating is still true and the spinner starts now that
        // the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is handed to the base class's three-argument overload with true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Repeat choices need a playlist. The shuffle choices leave result false, so the base
        // class also sees those items after the mode is set.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result= true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result= true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // This screen always answers with a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so the adapter
                // refresh that follows PLAYLIST_EXPANDED can scroll back to it.
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio144990");
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through startService with the service's stop action, so it
                    // works without any result from the binding.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share:
                // Share text order: first the now-playing text while the service is active,
                // ignoring the no_track placeholder, plus the location of a remote item. Otherwise
                // the playlist's current track through describeTrack. If both give nothing,
                // "listening to" plus the app name.
                String info = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.isRemote()) {
                        // Example: now-playing "Morning Show" on a remote item gives the
                        // listening_to text for "Morning Show", a space, then the item's uri, with
                        // the uri outside the formatted string.
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += playing.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = describeTrack(playlist.getCurrentItem());
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(sendIntent);
                result = true;
                break;
        }

        // Items not handled here, or handled with result false, are passed to the base class.
        return result || super.onOptionsItemSelected(item);
    }


    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a local playlist exists and the service's playlist
        // counts as the same one by isSamePlaylist. Every AudioServiceReceiver update is gated on
        // this.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Make sure we have a valid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item. A null item still gets the
                // menu, under a generic header.
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, by isPhone. Notification and alarm
            // sounds depend only on their switches.
            if (ringtoneEnabled && isPhone()) {
                menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position. -1 means an item not added by onCreateContextMenu, so
        // it goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_ITEM_TRACK_INFO:
                // Showing the progress dialog starts the fetch: onPrepareDialog reads
                // pendingTrackInfoItem and launches the matching task.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_ITEM_RINGTONE:
                if (ringtoneEnabled) {
                    // Writing system settings is checked before storage permission. Without it,
                    // the user is sent to the system settings screen, and onActivityResult resumes
                    // with the stored type and index.
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
                    }
                }
                break;
            case MENU_ITEM_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_ITEM_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_ALARM, index);
                    }
                }
                break;
            case MENU_ITEM_SHARE:
                if (shareEnabled) {
                    // The share intent is built only when the row's item is found. A missing
                    // playlist or item shows an error toast instead and starts no activity.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String info = describeTrack(audioItem);
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_ITEM_PLAY_WHEN_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be queued to play once
                    // cached.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. With flags 0, an existing
                        // PendingIntent for the same intent and request code would be returned
                        // with its old extras, so the new index, title and load intent would be
                        // lost.
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            // Only send the playlist identifying string, not the entire playlist:
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The play intent carries only the playlist id, the manager's action
                        // prefix and a PendingIntent for the manager's load action on the playlist
                        // file, so the service can reload the playlist itself.
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX", Radio144990_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio144990_PlaylistManager.createLoadIntent(this, "Radio144990_playlist.json");
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));

                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent != null) {
                            // If the cache service is running, use it, but if stopped, then start it...
                            if (audioCacheService != null) {
                                // A bound cache service queues the download with the play
                                // PendingIntent. Otherwise AudioCacheService is started with the
                                // uri and the same PendingIntent as the autoplay intent.
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, intent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio144990");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_ITEM_CACHE_NOW:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // If the cache service is running, use it, but if stopped, then start it...
                        if (audioCacheService != null) {
                            // Same split as the play-when-cached case: a direct call when bound,
                            // otherwise a download intent with autoplay off.
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_ITEM_REMOVE_FROM_CACHE:
                // Cancelling a download needs the bound cache service; without it this entry does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_ITEM_START_SERVICE:
                // Starting the service and playing a track both go through playTrack and log the
                // same play event.
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio144990");
                break;
            case MENU_ITEM_PLAY_TRACK:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio144990");
                break;
            case MENU_ITEM_PAUSE_SERVICE:
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track, so a long press on another row cannot pause what is
                // playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_ITEM_STOP_SERVICE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Stops playback when the row is the track now playing. In both branches the cached
            // size of the row's uri is reset to 0 when the cache service is bound. Rows are
            // redrawn only if something changed.
            case MENU_ITEM_TOGGLE_PLAYBACK:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        // All rows are redrawn, because the change can alter more than the pressed
                        // row.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_ITEM_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // If the cache service is running, use it, but if stopped, then start it...
                        if (audioCacheService != null) {
                            // Same split again: a direct delete when bound, otherwise
                            // AudioCacheService is started with the delete action.
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the selection as consumed, including cases that did
        // nothing because a check failed.
        return true;
    }

    /**
     * Stores the wanted sound type and track, then checks storage permission. If it is missing,
     * the user is asked, after an explanation dialog when Android says one is due. The answer
     * arrives in onRequestPermissionsResult under the type's request code. If permission is
     * already granted, the sound is saved now and the pending values are cleared.
     */
    private void requestRingtonePermission(int permissionType, int index) {

        pendingPermissionType = permissionType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionType when
                                        // the button is pressed, so it still names the type stored
                                        // when the dialog opened.
                                        ActivityCompat.requestPermissions(Radio144990.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                    // Any button other than OK falls into the clearing branch, so
                                    // leaving the dialog never keeps a stale request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The request is sent from the dialog's OK button, so this call returns with the
                // pending values kept.
                return;
            }
            // Returns without clearing; onRequestPermissionsResult clears the pending values after
            // handling the answer.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            return;
        }

        // Permission has already been granted...
        switch (permissionType) {
            // Maps each request type to its RingtoneManager type; example: PERMISSION_NOTIFICATION
            // (2) saves with TYPE_NOTIFICATION.
            case PERMISSION_RINGTONE:
                saveRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION:
                saveRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM:
                saveRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message,
                           DialogInterface.OnClickListener clickListener,
                           DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument.
        // Dismissing without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex must still hold the track index here. It is cleared only
                    // after the switch.
                    saveRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                // A denied or empty result saves nothing, and the pending values are cleared after
                // the switch just the same.
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Request codes that are not one of the three sound types are handled by the base
                // class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes forwarded to the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the wanted type and track, explains why, and on OK opens the system write-settings
     * screen for this package under request code 50. onActivityResult checks the grant and
     * resumes, while refusing or dismissing the dialog clears the pending values.
     */
    private void requestWriteSettingsPermission(int permissionType, int index) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean permission = true;
        // Write-settings is a runtime grant only from Android 6.0 (API 23, M) on. Earlier versions
        // always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }
        return permission;
    }


    /**
     * Receives a live stream's metadata. The task fields are cleared at once, and the dialog work
     * is posted to the main handler so it runs on the UI thread whatever thread calls this. A null
     * result, or the shared empty instance, shows only the item's title and description.
     */
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Empty is detected by reference to ShoutcastInfo.empty(), the same instance
                    // passed when a stream is known to have no status page.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: item title "Jazz Hour" and song "Blue" give "Jazz Hour", a
                            // blank line, then "Blue".
                            trackInfoTitle = item.title + lineBreak + lineBreak + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online. Listener
                        // counts and bitrate follow, one per line, each formatted from a string
                        // resource.
                        trackInfoShoutcast =
                                getString(shoutcastInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        lineBreak +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // A stream has no tag data, so these sections are emptied and onPrepareDialog
                    // hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top; only a restored dialog scrolls to a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // By the time the progress dialog is removed and this one shown,
                    // showingTrackInfo is already set, which onPrepareDialog requires before
                    // filling the view.
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The tags of an asset or remote file (null when it has none): shown with the item's title and
     * description, without stream status.
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackInfo trackInfo) {
        // Same clearing and posting as the stream overload, so cancel and save logic see no
        // running fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    // With a null result, artist, album and year become empty and their sections
                    // are hidden.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        // False for a null url, so an item without a location never triggers a fetch. Example:
        // lastBadHtml null and any non-null url gives true.
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are managed: each id is built once and reused. onPrepareDialog refills it on
        // every show, and removeDialog forces a fresh build next time.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling only acts when a task is running. It then cancels the task, drops
                    // the pending item so the fetch does not restart after recreation, and
                    // discards the dialog.
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                // Dialog ids this class does not define are created by the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs before every showing of a managed dialog. For the info dialog it fills the view;
        // for the progress dialog it starts the fetch.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while the dialog is meant to show and the view exists.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView;
                final ScrollView scrollView;
                View heading;
                View divider;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each have a heading, a
                // divider and a text. All three are shown when the value is non-empty and hidden
                // with GONE otherwise, so an empty section leaves no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the dialog has
                        // been laid out; a ScrollView cannot scroll past content that has not been
                        // measured yet. This runs only when there is a description.
                        scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                return;
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Snapshot of the pending item, captured by the callbacks below so they report on the
            // item this fetch was started for.
            final AudioItem finalItem = pendingTrackInfoItem;
            if (finalItem != null) {

                // Live streams get status metadata, unless their location is the one that last
                // failed with a code other than NO_ANSWER. In that case empty info is shown at
                // once without a request.
                if (finalItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(finalItem.uri)) {

                        // Kept set while the task runs, so a recreation saves it and starts the
                        // fetch again.
                        pendingTrackInfoItem = finalItem;
                        MetadataFetchTask.DownloadListener onMetadataLoaded = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onResolved(ShoutcastInfo result) {
                                Radio144990.this.onTrackInfoLoaded(finalItem, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A url without a status page is not asked again.
                                if (code != MetadataFetchTask.NO_ANSWER) {
                                    // Recording the url makes later requests for the same stream
                                    // skip the fetch and show empty info. NO_ANSWER codes leave it
                                    // unrecorded.
                                    lastBadHtml = url;
                                }
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(onMetadataLoaded);
                        trackInfoTask = task;
                        task.execute(new String[]{finalItem.uri});
                    }
                    else {
                        onTrackInfoLoaded(finalItem, ShoutcastInfo.empty());
                    }
                    // Live streams are done here; the tag-reading paths below are only for files.
                    return;
                }

                pendingTrackInfoItem = finalItem;
                TrackInfoListener onMetadataLoaded = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        Radio144990.this.onTrackInfoLoaded(finalItem, result);
                    }
                };

                // Bundled assets are opened under the playlist folder. Example: folder
                // "Radio144990/radio_playlist_0" and uri "song.mp3" open
                // "Radio144990/radio_playlist_0/song.mp3"; an empty or null folder uses the uri
                // alone.
                if (finalItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(onMetadataLoaded);
                    trackInfoTask = task;
                    try {
                        String relativePath = finalItem.uri;
                        String folder = playlist != null ? playlist.folder : "Radio144990/radio_playlist_0";
                        if (folder != null && !"".equals(folder)) {
                            relativePath = folder + "/" + relativePath;
                        }
                        AssetFileDescriptor fileDescriptor = getAssets().openFd(relativePath);
                        task.execute(new AssetFileDescriptor[]{fileDescriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Radio144990.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                else {
                    // Every other item, such as a remote file, has its tags read by StreamInfoTask
                    // from its location.
                    StreamInfoTask task = new StreamInfoTask(onMetadataLoaded);
                    trackInfoTask = task;
                    task.execute(new String[]{finalItem.uri});
                }
            }
            else if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write-settings screen: if the grant is now there, the stored request
        // continues into the storage-permission step. Otherwise it is dropped.
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The result is always passed on to the base class as well.
        super.onActivityResult(requestCode, resultCode, intent);
    }


    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports a device
        // without a phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * a live stream, and a phone for ringtones. Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
     * reports back through SetRingtoneReceiver.
     */
    private void saveRingtoneOrSound(int index, int type) {
        if (isExternalStorageMounted()) {

            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {

                    if (!item.type.isLiveStream()) {

                        // Allow setting ringtone on phones, or allow setting notification or alarm on any device:
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Notification and alarm sounds can be set on any device, but
                            // ringtones only where isPhone is true.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        // The toast names the kind of sound, by ringtoneTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException; the callers here pass only these three.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is treated as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", album "Live", no artist and year "1999" give "Song (Live, 1999)",
     * then a space and the location if it is shareable. Without a title, the location is used
     * alone. A non-empty result is wrapped in listening_to; otherwise "" is returned.
     */
    private String describeTrack(AudioItem item) {
        // Builds the text passed to share intents from an item; null gives "".
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Another case: artist "Ann" and year "2001" without an album give "Song (Ann,
                // 2001)", and year alone gives "Song (2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    info = title + " (";
                    // Appended in the order album, artist, year, skipping empty ones
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }
                else {
                    info = title;
                }

                // The location is appended only for remote items, after a space.
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            }
            else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    info = item.uri;
                }
            }
        }
        // An empty result stays "", so callers can test its length and fall back to the app-name
        // text.
        return info.length() > 0 ? getString(R.string.listening_to, info) : "";
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored. Otherwise the switch dispatches on the id of the clicked
        // control.
        if (view == null) {
            return;
        }

        switch (view.getId()) {

            case R.id.play:
                // Play resumes the playlist's current index, or 0 without a playlist, and gives
                // the service this playlist first so the index refers to the right list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio144990");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev: /* Skip to previous track */
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local selection moves, and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next: /* Skip to next track */
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The shuffle indicator toggles between the two modes and says so in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
                // example: ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                // Without a playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                break;
        }
    }

    private void startRefreshAnimation() {
        // Swaps the refresh item for an indeterminate progress view. Before the menu exists, the
        // request is only recorded, and onCreateOptionsMenu or a restored bundle picks it up.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        }
        else {
            // Start once the refresh menu item exists
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Restores the normal refresh icon if the item exists. The flag is cleared in either case,
        // so a later menu build does not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    private void updatePlaybackUi() {
        // Controls are updated only when the bound service plays this playlist; otherwise they
        // keep their current contents.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                // The title is fetched only when no title view is cached. onStop and playTrack
                // null that field to force the refresh, and the call also caches the view.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 is the service's "no position" and shows as "0:00".
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                // While playing, the one-second progress tick is scheduled on the time view.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            // Play or pause is shown from the service's playing flag, after both checks above.
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the playlist file no older than maxAgeMillis. The answer comes back
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.action.LOAD", null, this, Radio144990_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio144990_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.action.SAVE", null, this, Radio144990_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio144990_playlist.json");
        // The playlist is handed over through the manager's static holder before the service
        // starts, so the save sees this screen's current object.
        Radio144990_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisibility(boolean playing) {
        // Pause is shown only when the service plays this playlist and reports playing. In every
        // other case play is shown. When both buttons exist, exactly one of them is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up lazily and cached for the blink and progress code.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored in statusText even when no title view exists. It is saved in the
        // bundle and compared with no_track on stop handling.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // cache service's path for that name exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the playing track selected in it.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service's playlist matches the local one, the index is left alone. If it is a
        // different playlist by isSamePlaylist, nothing is handed over. Otherwise the playing
        // track is found in the new list, the player state is copied, and the service gets the new
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the playing track in the new playlist, either by index or by track data:
                    int index = currentPlaylist.getCurrentIndex();
                    // Example: the old list's index 3 holds the item being played, so index 3 is
                    // kept for the new list. If the index is -1 or points elsewhere, the new list
                    // is searched for the item, then for its uri, giving -1 when neither is found.
                    if (index == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, even when the
                // index step was skipped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Created during field initialisation on the UI thread, so it posts to the main looper. Fetch
     * callbacks use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();


    /**
     * Phase of the paused-time blink; each tick flips it.
     */
    private boolean blinkState = false;

    /**
     * Runs on each BlinkTimer tick and toggles the time text between visible and invisible. It is
     * started when the player is paused and stopped in other states, which also set the text
     * visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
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


    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder's reference and refreshes the controls, starting the
        // blink if this playlist is paused. An empty service gets this playlist. A service playing
        // the same playlist has its instance adopted, so the screen and the service share one
        // object. Finally any pending auto-play is settled.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist nowPlaying = audioService.getPlaylist();
                // A null or empty service playlist is replaced by this one, with auto-start off,
                // so play and next act on what the screen shows.
                if (nowPlaying == null || nowPlaying.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    // A different playlist in the service is left playing; the screen keeps its
                    // own list.
                    if (playlist.isSamePlaylist(nowPlaying)) {
                        playlist = nowPlaying;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlaying);
                        }
                    }
                }

                // If we are coming from notification, jump to the specified track:
                if (autoPlayTrackIndex >= 0) {
                    // The notification's track is played here whatever the service's state, unlike
                    // refreshPlaylistAdapter, which first checks it.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else {
                    // refreshPlaylistAdapter could not auto-start earlier because the service was not bound yet:
                    if (autoPlayPending && (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))) {
                        // Example: fresh launch, service stopped, so track 0 starts. If the
                        // service is paused on this same playlist, nothing starts. autoPlayPending
                        // is cleared either way.
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Takes the service from the binder, selects the shared cache file, then merges this
            // station's own cache data into it.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio144990_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader is dropped along with the connection.
            metadataLoader = null;
        }
    };


    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
     * service plays this playlist, so a station playing from another screen does not change this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlayerState constant, because valueOf
                // throws for any other string.
                String stateName = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // Preparing shows the title and the pause button early, stops blinking and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blink on the time text.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // Stopped resets progress and time, shows play, stops blinking, and blanks the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so row indicators follow the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go to the seek bar when it exists. The time text is updated
                // either way.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. Example: the service is stopped and
                // the status line reads something other than no_track, so the new text is replaced
                // by "" to keep a stopped player's title blank.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a null message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies: installs loaded or expanded playlists, expands after
     * a failed load, and stops the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the service takes the new list only
                // if it has none or plays the old local one.
                boolean restorePlayer = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the shuffle mode of the list on screen carries over,
                // while repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Radio144990_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Always restore the repeat and shuffle settings:
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first carries the playing index and state into the new list before
                    // the adapter shows it.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();
                    // The loaded list is saved back right away.
                    savePlaylist();

                    if (restorePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A paused player restarts the blink after the new playlist is installed.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

                return;
            }

            if ("com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When there is no usable saved file, the playlist is built through expansion
                // instead.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for LOADED, but no save: the expansion request asked the manager
                // to save after expanding.
                boolean restorePlayer = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Radio144990_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    if (restorePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }

            if ("com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev540689.app539132.Radio144990.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // CacheState does not declare.
                    CacheState status = CacheState.valueOf(playlistStatusName);
                    // Only an expanding error needs handling here, since it is the only case with
                    // a spinner to stop.
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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
     * Empty or null messages are ignored. The single Toast is created on first use and reused
     * after.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Reconciles the cache state of each playlist item with the cache files and the player.
    final class PlaylistSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since both background methods read it without a check.
         * doInBackground reads the activity's fields off the UI thread.
         */
        Radio144990 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows only when something changed, the task was not cancelled, and the
            // list view exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Needs a playlist and a bound cache service; otherwise it reports no change.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The cache and auto-download settings are read once per run.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as
                    // current, so no row counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Cache flags are made to agree with storage. A flagged entry whose
                            // file is gone, or whose storage is off, is unflagged. An unflagged
                            // DOWNLOADED entry is flagged if its file exists, and reset to NONE if
                            // not.
                            if (activity.audioCacheService.hasItem(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(location);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries download only when auto-download is on and the
                                // item is downloadable and not live. A PLAYING or STREAMING entry
                                // that is no longer the current track becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Any other state leaves it
                            // unchanged and does not count as a change.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(location, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cache flags are made to agree with the
                    // files. No queued download starts and no playing state changes.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (activity.audioCacheService.hasItem(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(location);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(location, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Control views, looked up on first use and cached. onStop nulls the title and seek bar so
     * they are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;

    private MetadataLoader metadataLoader;

    private int toolbarColor;

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Track requested by the notification extra AutoPlayTrack; -1 means none, and it is reset to
     * -1 once acted on.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Shows the service's position and, while playing, schedules itself again after 1000 ms. It
     * posts on the seek bar when one is cached and on the time text otherwise. Each repost first
     * removes any queued copy, so only one tick is pending.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    // A position of -1 is passed to the seek bar as-is, while the time text shows
                    // "0:00".
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Update progress again in 1 sec
                    progressBar.removeCallbacks(progressRunnable);
                    progressBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Update progress again in 1 sec
                    currentTimeView.removeCallbacks(progressRunnable);
                    // The time text is the view that updatePlaybackUi posted this runnable on, so
                    // the reschedule uses the same view.
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Context-menu group ids. The group picks the action in onContextItemSelected and the item id
     * carries the row position, so each value here must stay distinct from the others.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;

    private static final int MENU_ITEM_PLAY_WHEN_CACHED = 11;
    private static final int MENU_ITEM_CACHE_NOW = 12;
    private static final int MENU_ITEM_REMOVE_FROM_CACHE = 13;

    private static final int MENU_ITEM_START_SERVICE = 14;
    private static final int MENU_ITEM_PLAY_TRACK = 15;
    private static final int MENU_ITEM_PAUSE_SERVICE = 16;
    private static final int MENU_ITEM_STOP_SERVICE = 17;
    private static final int MENU_ITEM_TOGGLE_PLAYBACK = 18;

    private static final int MENU_ITEM_DELETE_FROM_CACHE = 19;

}
