/*
 * An Android screen that lists a radio station's tracks in a RecyclerView and controls playback
 * through a bound AudioService, mostly by sending it intents and then reading its state back. The
 * playlist is either built straight from resource arrays or loaded, expanded and saved by
 * Radio145022_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist for the list and the service. onStart binds the service and registers
 * the receivers, and onStop saves the playlist, unbinds and unregisters them, so every callback
 * that touches audioService must allow for it being null. The autoPlayTrack and initialLoad fields
 * let a launch start playback once, from updatePlaylistAdapter or from onServiceConnected,
 * whichever can act first. Context-menu entries set sounds through a two-step permission flow,
 * share tracks, show a track-info dialog and drive the audio cache service.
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

public class Radio145022 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Holds -1 until onCreate reads the station from AppConfig. The share actions use it to fetch
     * the app name when no track text is available.
     */
    int stationId = -1;

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this screen. isParentReachable passes
     * it the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string-array resource rather than from code,
        // so changing the parent chain means editing R.array.activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio145022_activity_title);
    }

    @Override
    protected void setContentView() {
        // onCreate needs the audio_main layout to contain the music_controls stub, the recycler
        // and contentAdLayout. The recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * The body is empty and super is not called, so any behaviour the superclass attaches to this
     * hook does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy. It stays null until
     * binding completes, which is why nearly every method checks it first.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection;
    /**
     * Assigned only in cacheConnection.onServiceConnected. Each cache action checks it and, where
     * it is null, falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;

    private boolean cacheServiceBound;
    /**
     * Cancelled with interruption and cleared in onStop, so a reconciliation pass cannot outlive
     * the started state.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These views are looked up lazily by the setter helpers. onStop nulls trackTitleView and
     * progressBar so they are found again, and updatePlaybackState uses a null trackTitleView as
     * its cue to refresh the title.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar progressBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each receiver field is null while not registered. onStart registers only when it is null and
     * onStop unregisters and nulls it, so a start/stop cycle never registers one twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * pendingRingtoneType (1 to 3) and pendingTrackIndex carry a set-as-sound request across the
     * permission dialog, the runtime permission prompt and the system settings screen. The value
     * -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Overwritten from PodcastPreferences on every onStart, so this initial value matters only
     * before the first start.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast is kept and reused by showMessage, so rapid shuffle or repeat taps update a single
     * message instead of stacking new ones.
     */
    private Toast toast = null;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the view is missing, and survives
     * recreation through the "StatusText" key.
     */
    private String statusText;
    /**
     * Both colours are replaced by applyToolbarColors from onCreate and onToolbarSwatchReady
     * before the controls are tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound becomes true once the connection reports in. bindRequested is true from the
     * bindService call until onStop, so onStart does not bind again while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries appear and which choices onContextItemSelected
     * acts on. With these values only share is offered, beside track info.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The blinker runnable flips this flag on each tick to alternate the time view between shown
     * and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted through it,
     * such as the track-info result, run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * A track index requested by the launching intent, or -1. It is read only on a fresh creation
     * and reset to -1 once updatePlaylistAdapter or onServiceConnected has acted on it.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns "radio" plus "_event", that is "radio_event". The callers in this class ignore the
     * returned value.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Replaced in several places: built from resources in onCreate, taken from the shared playlist
     * when the manager reports LOADED or EXPANDED, or swapped for the service's own object when
     * onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MetadataLoader serviceTask;

    /**
     * refreshItem is the menu's refresh entry while the menu exists. startProgressWhenReady
     * remembers a refresh that began before the menu was created. needRefreshAction decides
     * whether the refresh entry is kept at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True only for a fresh launch that did not come from the notification. It permits one
     * automatic play of track 0 and is cleared once that chance has been used.
     */
    private boolean initialLoad;
    /**
     * Set when the framework retains a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    private int swatchColor;

    /**
     * True if the playlist can be expanded from its track sources.
     */
    private boolean playlistExpandable;

    /**
     * Restores saved state first, because the playlist branch below depends on the restored flags,
     * and then either asks the manager service for a playlist or builds one synchronously from the
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145022_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {

            // The value -1 is View.NO_ID, so the inflated radio_controls root keeps the id from
            // its own layout instead of taking one from the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are still null at this point, so the lookups always run. The null
        // guards let a layout without one of the buttons work.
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

        recyclerView = findViewById(R.id.recycler);
        // findViewById is not checked for null here, so the layout must provide R.id.recycler or
        // this throws.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Local copies of the restored flags. The first shadows the field of the same name and is
        // also written to that field during restore.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

        // Every key read here must match the one written in onSaveInstanceState, including the
        // spelling "LastBad7Html", or the value comes back as null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null parcel means a track-info fetch was running when the activity was
            // destroyed. The playlist load below then uses a max age of 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is pushed to the view at once so the screen does not show an
            // empty title until the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read only when there is no saved state, so a rotation does not replay
        // the requested track.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Examples: launched from the app list gives true; launched from the notification gives
        // false; recreated after rotation gives false.
        if (savedInstanceState == null && !fromNotification) {
            initialLoad = true;
        } else {
            initialLoad = false;
        }

        // When the manager is idle, an expandable playlist is requested asynchronously with a max
        // age of 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 while a track-info dialog is
        // shown or being fetched. A non-expandable one is built and shown at once.
        if (!Radio145022_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio145022_track_types, R.array.Radio145022_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio145022/radio_playlist_19";
                expander = expander.addTracks(this,
                        R.array.Radio145022_track_files,
                        R.array.Radio145022_track_titles,
                        R.array.Radio145022_track_descriptions,
                        R.array.Radio145022_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                updatePlaylistAdapter();
            }
        } else {
            // The manager is busy with a load or expansion, and its result will arrive as a
            // broadcast. Only a fresh creation recomputes the flags, because restored values
            // already exist otherwise. An expansion in progress shows the refresh spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio145022_track_types, R.array.Radio145022_track_files);
            }

            if (Radio145022_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // The argument -1 means "take the colour from the toolbar theme" in applyToolbarColors.
        applyToolbarColors(-1);
    }

    /**
     * colorInUse of -1 is a sentinel for reading the primary colour from the toolbar theme, and
     * any other value is used as given. A theme attribute of 0 leaves the previous primaryColor in
     * place.
     */
    private void applyToolbarColors(int colorInUse) {
        if (colorInUse == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            primaryColor = colorInUse;
        }

        // secondaryColor starts as primaryColor and is replaced by the themed text colour for it
        // when a toolbar theme exists.
        secondaryColor = primaryColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, so their shapes take
        // primaryColor. The title and time text use the same colour, and missing views are
        // skipped.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }

        ImageView stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * swatchRgb of -1 means no swatch is available, so the control background is left alone. The
     * colours are re-applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int colorInUse) {
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(colorInUse);
    }

    /**
     * Runs on every return to the foreground. It rebinds the audio service and re-registers the
     * three local receivers that onStop removed.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binding starts only when neither bound nor already requested. audioConnection is
        // assigned in the instance initializer, which runs during construction, so it is set here.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startService = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 3 is the same value this class writes to audioService.playerType
            // throughout.
            startService.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // All three receivers are registered with LocalBroadcastManager, so they see only
            // broadcasts sent inside this process through that manager.
            IntentFilter audioIntentFilter = new IntentFilter(
                    "com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // This returns at once if the service is not yet connected. The full refresh then happens
        // from onServiceConnected.
        updatePlaybackState();
    }

    /**
     * Only for an expandable playlist: an EXPANDED status triggers a fresh expansion, and a SAVED
     * status reloads the saved file with a one-day max age. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            CacheState playlistStatus = Radio145022_PlaylistManager.getStatus(this);
            if (playlistStatus == CacheState.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == CacheState.SAVED) {
                loadPlaylist(86400000L);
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

        // Saves the scroll position on each pause, so restoreListPosition can put the list back
        // after a reload or recreation.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The ad is loaded again into the same container used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written back unless the manager is already saving or expanding, so two
        // writes to the playlist file are not started together.
        if (playlistExpandable && !Radio145022_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // it is called only when a bind was requested or completed.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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

        // Nulling these forces a fresh lookup after restart. updatePlaylistState also treats a
        // null trackTitleView as the cue to set the title again.
        trackTitleView = null;
        progressBar = null;

        stopRefresh();

        // The blinking and the progress updates start again when the service connects.
        blinker.stop();
        // The view is made visible because the last blink may have hidden it. Pending
        // progressUpdater callbacks are removed so the once-a-second loop stops while stopped.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
    }

    @Override
    public void onDestroy() {
        // The track-info task is cancelled before super.onDestroy so it cannot deliver into a
        // destroyed activity through showTrackInfo.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set just before the framework retains the instance, and onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the restore block in onCreate key for key. Only the dialog scroll offset is
     * conditional: it is read from the live dialog when one is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when a fetch is in progress. Its presence on restore tells
        // onCreate to load with max age 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
     * Publishes an empty playlist configured with the folder, modes and id as the shared playlist,
     * then asks the manager to fill it from the four resource arrays and save it to
     * Radio145022_playlist.json. The outcome comes back as PLAYLIST_EXPANDED or ERROR, and the
     * spinner started here is stopped by either.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio145022_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145022/radio_playlist_19";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();

        Radio145022_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio145022_track_files);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio145022_track_titles);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio145022_track_descriptions);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio145022_track_types);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME", "Radio145022_playlist.json");

        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefresh();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position and decides on automatic playback. If audioService is still null, autoPlayTrack and
     * initialLoad are left untouched so onServiceConnected can act on them later.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio145022));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 with a stopped service plays track 2 and resets
            // autoPlayTrack to -1. With the service paused on this same list, nothing plays, but
            // the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or when it is paused on a
                // different list. A service paused on this same list stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track, automatic play happens only on the first load of a
                // fresh launch. The early return also skips clearing initialLoad, which is already
                // false on this path.
                if (!initialLoad) {
                    return;
                }
                boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                    playTrack(0);
                }
            }
            initialLoad = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // The two calls before logEvent have their results discarded. The event itself is logged
        // with fixed strings.
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145022");
    }

    /**
     * Nothing happens unless the adapter has an item at trackIndex and the service is bound. The
     * playlist is handed over and a PLAY intent carrying the index is sent. recyclerView is
     * dereferenced without a check, so this must run after onCreate.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent playAction = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playAction.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", trackIndex);

                startService(playAction);

                // Clearing the cached view makes the next updatePlaybackState set the title again
                // from the service's now-playing text.
                trackTitleView = null;

                // If the connection has dropped, binding again through the play intent lets
                // onServiceConnected refresh the screen. Otherwise the screen is refreshed at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playAction, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackState();
                }
            }
        }
    }

    /**
     * One preferences file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * per-activity file that getPreferences uses for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev540689.app539132.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Applies the mode to the service and the local playlist, then stores the enum name with
     * commit, which writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Changes the mode on both the local playlist and the service's playlist object, because these
     * can be different objects when the service plays another list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServiceList = null;
        if (audioService != null) {
            audioServiceList = audioService.getPlaylist();
        }

        if (audioServiceList != null) {
            audioServiceList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Precedence: the local playlist's mode, then the service's, then SEQUENTIAL. The outer check
     * always passes because the variable has just been set to null. A non-null playlist whose own
     * mode is null yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Uses the activity's private preferences. A missing key gives 0, which scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first completely visible row. NO_POSITION (-1), for example an empty list or no
     * row fully shown, is stored as 0 so restoreListPosition never scrolls to -1.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The player state name and current index are stored beside the scroll
                    // position. These keys are written here and not read elsewhere in this class.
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
     * Rebuilt whenever the menu is invalidated. refreshItem is reset first, so a stale item from
     * an earlier menu is never given a spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is forced into the action bar with its own icon. When sharing is off,
        // the entry is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        refreshItem = null;

        // The refresh entry is kept only for expandable playlists. A refresh that began before the
        // menu existed gets its spinner now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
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

        // Cases that leave handled false, such as the shuffle entries, also fall through to the
        // superclass, and its result is returned.
        switch (item.getItemId()) {

            case R.id.refresh:
                // The scroll position is saved first because the expanded playlist reaches
                // updatePlaylistAdapter, which scrolls to the saved position.
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145022");
                handled = true;
                break;

            // Share text precedence: the service's now-playing text, unless empty or equal to
            // no_track, plus the URI of a remote item; else the selected playlist item; else the
            // app name. Example: now playing "Morning Show" from a remote URI gives
            // listening_to("Morning Show"), a space, then the URI.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    msg = buildNowPlayingText(current);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries act only when a playlist exists. Otherwise handled stays false
            // and the superclass gets the item.
            case R.id.repeat_mode_off:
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

            // This entry always reports that there is no current track and does not scroll the
            // list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The stop action is sent only when bound, but the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist. Most UI updates and broadcast handling are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. Invalid positions get no menu. The ringtone entry also
     * requires telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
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
        // The position travels as the item id, so -1 marks an item not created by
        // onCreateContextMenu and it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids: 1-3 set as sound, 4 share, 6 track info, 11-19 playback and cache actions
        switch (item.getGroupId()) {

            // Groups 1 to 3 share one flow: if the app may write system settings, go straight to
            // the storage-permission step; otherwise send the user to the settings screen, and
            // onActivityResult resumes with the stored pending values.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            // Shares the tapped item through buildNowPlayingText, falling back to the app name.
            // Missing data shows an error toast, and the chooser starts only when an intent was
            // built.
            case 4: {
                Intent sendIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(position);
                        if (current != null) {
                            String msg = buildNowPlayingText(current);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Stores the item and shows progress dialog 3. onPrepareDialog for id 3 then starts
            // the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    if (info != null) {
                        pendingItem = info;
                        showDialog(3);
                    }
                }
                break;

            // Download-then-play, only for downloadable items that are not live streams. The PLAY
            // intent for AudioService is wrapped in a PendingIntent that the cache service
            // receives, so playback can start once the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {

                        // Separate request codes keep the two PendingIntents distinct.
                        // PendingIntents to the same component with equal intents and equal
                        // request codes would otherwise resolve to one token.
                        int requestCode = RequestCodes.nextRequestCode();

                        Playlist startPlaylist = playlist;
                        String title = current.title;
                        Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);

                        if (startPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID",
                                    startPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio145022_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", title);
                        }

                        // This nested PendingIntent carries a manager load of
                        // Radio145022_playlist.json, so whatever fires the play intent can reload
                        // the playlist first.
                        Intent intent = Radio145022_PlaylistManager.createLoadIntent(this, "Radio145022_playlist.json");
                        playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextRequestCode(), intent, 0));

                        final PendingIntent playIntentPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        if (playIntentPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                            // to run afterwards.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(current.uri, false, true, playIntentPendingIntent);
                            } else {
                                Intent downloadItem = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadItem.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", current.uri);

                                downloadItem.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                downloadItem.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT",
                                        playIntentPendingIntent);

                                startService(downloadItem);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio145022");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Download only: same eligibility as group 11, with AUTOPLAY false on the intent path.
            case 12:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.download(current.uri);
                        } else {
                            Intent downloadItem = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadItem.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", current.uri);
                            downloadItem.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                            startService(downloadItem);
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service, as there is no intent fallback here.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        audioCacheService.cancelDownload(current.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the tapped row exactly as a row click does.
            case 14:
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145022");

                break;

            case 15:

                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145022");

                break;

            // Pause applies only while the service is on this playlist and the position is valid.
            // The position itself is not sent, so whatever the service is playing is paused.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isValidIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isValidIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Resets the cached size to 0. When the service plays this list, playback is stopped
            // first and the list is redrawn even without a cache service; otherwise the redraw
            // happens only if the cache service was there to change.
            case 18: {
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isValidIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                        }

                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the item's cache entry directly or through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(current.uri);
                        } else {
                            Intent deleteCache = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteCache.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", current.uri);
                            startService(deleteCache);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item handled, even when its guards skipped all work.
        return true;
    }

    /**
     * The pending pair is stored first so every branch below can be resumed or cleared.
     * ringtoneType here is 1 to 3 and doubles as the permission request code.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // When Android suggests a rationale, the explanation dialog comes first, and only its
        // positive button asks for the permission. Otherwise the permission is requested at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, 1 to 3, which
                                // onRequestPermissionsResult switches on to choose the sound type.
                                ActivityCompat.requestPermissions(Radio145022.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }

                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",},
                    ringtoneType);
            return;
        }

        // Request codes 1-3 map to ringtone types 1, 2 and 4
        switch (ringtoneType) {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
                break;
        }

        // Clearing the pending pair here ends the flow when the permission was already granted.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing
     * without a button reaches cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 map to sound types 1, 2 and 4, as in setRingtoneWithPermission. grantResults
     * can be empty when the request is interrupted, hence the length check. The pending pair is
     * cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending pair and explains why the system write-settings screen is needed. The
     * positive button opens that screen with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the settings screen directly on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions grant WRITE_SETTINGS at
     * install time, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * These texts fill the sections of track-info dialog 2. They are saved and restored, so an
     * open dialog shows the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set from the context menu and cleared by
     * showTrackInfo, a cancel, an asset error or onDestroy.
     */
    AudioItem pendingItem;

    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml to skip a live-stream fetch for the URI stored here. volatile makes a
     * write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Clears the task and pending item at once, then posts the UI work to the main-thread handler,
     * where the progress dialog is removed, the fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Null, or the object returned by ShoutcastInfo.empty() compared by reference,
                    // means no stream data: only the item title, with an empty Shoutcast block
                    // that onPrepareDialog hides.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        Radio145022.this.trackInfoTitle = item.title;
                        Radio145022.this.trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item "Station X" with song "Song Y" becomes "Station X",
                            // two line separators, then "Song Y".
                            Radio145022.this.trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            Radio145022.this.trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline (any non-zero status counts as
                        // online), current and unique listeners, peak, maximum and bitrate, joined
                        // with the platform line separator.
                        Radio145022.this.trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + getString(R.string.metadata_max_listeners, info.maxListeners) + nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are not known for this path, so they are blanked and
                    // their sections hide. The scroll resets to the top for the new content.
                    Radio145022.this.trackInfoArtist = "";
                    Radio145022.this.trackInfoAlbum = "";
                    Radio145022.this.trackInfoYear = "";
                    Radio145022.this.trackInfoDescription = item.description;
                    Radio145022.this.trackInfoScrollY = 0;
                    Radio145022.this.showingTrackInfo = true;
                    showDialog(2);
                    // The result of this check is discarded.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;

    /**
     * True for a non-null string that differs from lastBadHtml. A URI equal to the stored value
     * makes the caller skip the network fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Dialog ids: 3 is the indeterminate progress shown while fetching, and 2 is the track-info
     * view. The framework caches dialogs by id, so these are built once and refreshed in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and clears the pending
                        // item. With no task running the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;

            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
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
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before every showing, so the dialog always reflects the current fields. For dialog 2,
     * each of the five sections shows its heading, rule and text when its value is non-empty, and
     * hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title falls back to the track_has_no_title string
                        // instead of leaving the heading blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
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

                            // The scroll is posted so it runs after layout, when the content
                            // height is known. Example: a restored trackInfoScrollY of 240 scrolls
                            // the view to 240 once measured. This restore happens only when a
                            // description is present.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch matching the item type: a live stream uses a metadata fetch, an
            // asset reads through a file descriptor, and anything else is fetched by URI. Every
            // path ends in showTrackInfo or in a posted error or no-info runnable.
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    if (item.type.isLiveStream()) {
                        // A live-stream URI equal to lastBadHtml is not fetched again, and the
                        // dialog opens with empty stream data instead.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Radio145022StreamInfoListener listener = new Radio145022StreamInfoListener(this, item);
                            final MetadataFetchTask downloader = new MetadataFetchTask(listener);
                            trackInfoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio145022TrackInfoListener listener = new Radio145022TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask downloadTaskAsync = new AssetInfoTask(listener);
                            trackInfoTask = downloadTaskAsync;

                            // Asset paths are relative to the playlist folder. Example: folder
                            // "Radio145022/radio_playlist_19" and uri "a.mp3" open
                            // "Radio145022/radio_playlist_19/a.mp3".
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                downloadTaskAsync.execute(fd);
                            } catch (IOException error) {
                                error.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio145022TrackInfoError(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask downloadTaskAsync = new StreamInfoTask(listener);
                            trackInfoTask = downloadTaskAsync;
                            downloadTaskAsync.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // Dialog 3 shown with no pending item, for example after a cancel, posts the
                    // no-info runnable.
                    handler.post(new Radio145022NoTrackInfo(this));
                }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If permission is now granted
     * and a request is pending, the flow continues to the storage-permission step; otherwise the
     * pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when the TelephonyManager is unavailable or the device reports a phone type.
     * Only PHONE_TYPE_NONE, typical for Wi-Fi-only tablets, gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * ringtoneType here is 1, 2 or 4. The checks run in order — storage mounted, playlist present,
     * valid item, not a live stream, telephony for ringtones — and each failure shows a toast and
     * stops. The actual work is done by SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem current = null;
        if (playlist.isValidIndex(index)) {
            current = playlist.getItem(index);
        }
        if (current == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (current.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only type 1, the phone ringtone, needs telephony; notification and alarm sounds are
        // allowed on any device.
        if (!hasPhoneService() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtone = new Intent(this, SetRingtoneService.class);
        setRingtone.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", current);
        setRingtone.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtone.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(setRingtone);
    }

    /**
     * Accepts only 1, 2 and 4, the values setAsRingtone receives; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Only the fully mounted state counts, so read-only or unmounted storage is rejected.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Worked example: title "Song", artist "A" and year "1999" give "Song (A, 1999)", and album
     * "B" alone gives "Song (B)". With shouldShowUrl, a space and the URL follow. Without a title,
     * the URL alone is used. A non-empty result goes through the listening_to format; an empty
     * one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String msg = "";
        if (item != null) {
            String value = item.title;
            if (value != null && value.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    value += " (";
                    if (hasArtist) {
                        value += artist;
                        if (hasAlbum) {
                            value += ", " + album;
                        }
                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasAlbum) {
                        value += album;
                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasYear) {
                        value += year;
                    }
                    value += ")";
                }
                if (item.isRemote()) {
                    if (value.length() > 0) {
                        value += " ";
                    }
                    value += item.uri;
                }
                msg = value;
            } else if (item.uri != null && item.uri.length() > 0) {
                msg = item.uri;
            }
        }
        // Empty input, such as an item with neither title nor URI, stays empty so callers can
        // apply their own fallback.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : msg;
    }

    /**
     * Play, pause and stop go to the service as intents. Previous and next go to the service only
     * when it plays this list, and otherwise just move the local selection. Shuffle toggles and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        switch (id) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands over the local playlist and sends its current index. With no
                    // playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playAction = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playAction.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playAction.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                    startService(playAction);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145022");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent backIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(backIntent);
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

            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent forwardIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(forwardIntent);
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

            case R.id.indicator_shuffle:
                // Toggles on the effective mode: SEQUENTIAL becomes SHUFFLE, and any other value,
                // including null, becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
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

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track
     * selection when the service is already playing an equivalent playlist.
     */
    private void attachPlaylistToService(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist audioServiceList = audioService.getPlaylist();
            if (audioServiceList != null) {
                // The local playlist and the service's playlist are compared first; a match keeps
                // the service's selection and only the player state is copied.
                Playlist.ensureInitialized();

                if (!audioServiceList.matches(playlist)) {
                    // A service playing a different playlist keeps its own list; the loaded one is
                    // not attached.
                    if (!audioServiceList.isSamePlaylist(loaded)) {
                        return;
                    }

                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in the loaded list by
                    // identity, then by URI. Example: the item was at 5 in the old list and at 6
                    // in the loaded one, so 6 is selected.
                    int currentTrack = audioServiceList.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(audioServiceList.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = loaded.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = loaded.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or one past the end of the loaded list leaves its selection
                    // as it was.
                    if (loaded.isValidIndex(currentTrack)) {
                        loaded.setCurrentIndex(currentTrack);
                    }
                }

                loaded.playerState = audioService.getState();
            }

            // Runs whenever both are present, including when the service had no playlist at all.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles cache records with the files on disk and with live playback for every playlist
     * item, off the UI thread. The activity field must be set before execute, since doInBackground
     * dereferences it at once. The result is a Boolean telling onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio145022 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean anyChanges = false;

            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item serves as a placeholder,
                    // so isSameAs matches no row.
                    AudioItem playing = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        boolean isCurrent = item.isSameAs(playing);

                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            // A record flagged as cached keeps its flag only if caching is enabled
                            // and its file exists. Example: with caching disabled, every flagged
                            // record is unflagged.
                            if (cacheItem.cached) {
                                boolean exists = false;
                                if (cachingEnabled) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                }

                                if (!exists) {
                                    activity.audioCacheService.setFlag(key, false);
                                    anyChanges = true;
                                }
                            } else {
                                // An unflagged DOWNLOADED record is repaired either way: the flag
                                // is set when its file exists, and the state drops to NONE when it
                                // does not. Both count as a change.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (exists) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    anyChanges = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, QUEUED items that are eligible are
                            // downloaded. Playing or streaming marks on any row other than the
                            // service's current item on this list are reset to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!isPlaylist || !isCurrent) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                        }

                        // The current row's state follows the service whether or not it has a
                        // cache record: STREAMING or PLAYING while playing, PAUSED while paused. A
                        // stopped service leaves it unchanged.
                        if (isPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                anyChanges = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                anyChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and no playback
                    // states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;

                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            if (cacheItem.cached) {
                                boolean exists = false;
                                if (cachingEnabled) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                }

                                if (!exists) {
                                    activity.audioCacheService.setFlag(key, false);
                                    anyChanges = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (exists) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService currentService = activity.audioCacheService;
            }

            return anyChanges;
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, and this override
         * does nothing, so a cancelled pass never redraws.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns an autoboxed boolean, so this cast does not fail.
            boolean anyChanges = (Boolean) result;

            if (!isCancelled()) {
                if (anyChanges) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this playlist, so a different list
     * playing in the service cannot change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");

                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState constant name. valueOf throws
                // IllegalArgumentException for any other name and NullPointerException when the
                // extra is missing.
                AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(state);

                switch (playbackState) {
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.seekbar);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears the title, unless the title already reads
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts blinking the time; the others stop
                        // it and make the time visible.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so row indicators follow the
                // player. recyclerView is used without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 and is shown through TimeFormatter; the
                // seek bar moves only if it has already been found.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. A real text that arrives while the
                // service is stopped blanks the title, unless it already reads no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

            } else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a missing message leaves it unchanged.
                String error = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions. Both branches are empty, so
     * neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540689.app539132.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives the manager's results. LOADED and EXPANDED swap in the shared playlist and hand it
     * to the service; NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING ends the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before playlist is replaced, because it compares against the old local
                // list. It is true when the service is bound and either has no playlist or holds
                // the same one.
                boolean isPlayingPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Read before the swap, so the new playlist inherits the old one's shuffle mode.
                // Repeat is reset to OFF regardless of the stored REPEAT_MODE.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Radio145022_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    updatePlaylistAdapter();
                    // The loaded list is written straight back through the manager; savePlaylist
                    // republishes it as the shared playlist first.
                    savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();

                    // After a reload, a service paused on this list restarts the blinking time,
                    // matching the state broadcast handling.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                }
            } else if ("com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist if it couldn't be loaded
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED, without saving or restarting the blink. The spinner stops
                // even when no shared playlist was published.
                boolean isPlayingPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Radio145022_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    updatePlaylistAdapter();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefresh();
            } else if ("com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Without a STATUS extra the error is ignored.
                String status = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must be a CacheState constant name, or valueOf throws. Only
                    // ERROR_EXPANDING ends the refresh, since only expansion starts one.
                    CacheState playlistStatus = CacheState.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Each tick flips the time view between visible and invisible. Starting from blinkVisible
     * false, the first tick hides it and the next shows it. Callers that stop the blinker set
     * VISIBLE themselves, because the last tick may have hidden the view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
     * Polls the service once a second while it is playing, rescheduling itself on whichever view
     * it updates, and stops as soon as the service is not playing. A position of -1 is written to
     * the seek bar as is and shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar == null) {
                    progressBar = findViewById(R.id.seekbar);
                }
                if (progressBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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

    /**
     * With the menu built, the refresh entry shows an indeterminate progress view. Before that,
     * only the flag is set, and onCreateOptionsMenu starts the spinner when it runs.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the spinner and the deferred flag, so a later menu rebuild does not restart it.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is bound and on this playlist. The title is set only when
     * the cached view is null, so titles from broadcasts are not overwritten on every call.
     */
    void updatePlaybackState() {
        if (audioService == null) {
            return;
        }

        if (!isPlayingPlaylist()) {
            return;
        }

        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Removing pending callbacks first keeps exactly one progress loop running,
                // however often this method is called.
                if (currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to load Radio145022_playlist.json, passing maxAge as MAX_AGE_MILLISECS. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylist = new Intent("com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.action.LOAD",
                null, this, Radio145022_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME",
                "Radio145022_playlist.json");
        loadPlaylist.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);
    }

    private void savePlaylist() {
        Intent savePlaylist = (new Intent("com.mivorio.dev540689.app539132.Radio145022.PlaylistManager.action.SAVE",
                null, this, Radio145022_PlaylistManager.class));
        savePlaylist.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME",
                "Radio145022_playlist.json");

        // The playlist is published as the shared playlist before the SAVE intent is sent, so it
        // is in place when the intent is delivered.
        Radio145022_PlaylistManager.setSharedPlaylist(playlist);

        startService(savePlaylist);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showMessage(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text, and setText then replaces the text on
                // every call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    // Service connections
    {
        // The connections are created in an instance initializer, during construction, so onStart
        // can pass audioConnection to bindService.
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be a ServiceBinder or the cast throws. The service comes from
                // its serviceReference, and the later code checks audioService for null.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

                serviceBound = true;

                updatePlaybackState();

                if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                // If the service already holds this playlist, the local field adopts the service's
                // object so both share one selection and state. If the service has no playlist or
                // an empty one, the local list is handed over. A different non-empty list in the
                // service is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;

                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    // A track requested by the launching intent takes precedence over the initial
                    // play of track 0. Each of them happens at most once, and, as in
                    // updatePlaylistAdapter, only when the service is stopped or paused on another
                    // list.
                    boolean mayStart = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (mayStart) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        initialLoad = false;
                        return;
                    }
                    if (initialLoad) {
                        if (mayStart) {
                            playTrack(0);
                        }
                        initialLoad = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Selects the shared audio_cache.dat store first and then merges the station's
                // Radio145022_cache.dat into it, so the merge targets the selected store.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

                cacheServiceBound = true;

                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Radio145022_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                // Dropping the connection also clears serviceTask.
                serviceTask = null;
            }
        };
    }

}
