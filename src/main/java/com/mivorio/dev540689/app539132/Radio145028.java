/*
 * Shows a radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives a bound AudioService through start intents while mirroring the service's state broadcasts
 * in the UI. The playlist is either built at once from resource arrays or loaded, expanded and
 * saved by Radio145028_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers three local receivers, and
 * onStop undoes both and asks the manager to save. The playlist field, the service reference and
 * the one-shot auto-play flags are shared by refreshAdapter, onServiceConnected and the receivers,
 * so any of them may be the one that starts playback first. Context-menu actions add track-info
 * dialogs filled by background tasks, sharing, setting ringtones after a permission flow, and
 * cache downloads.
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
 * The activity is its own click listener for the control buttons and also takes row clicks and
 * context-menu requests from PlaylistAdapter; refreshAdapter passes `this` to the adapter for all
 * three roles.
 */
public class Radio145028 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet resolved; onCreate fills it from AppConfig. It is used only to get the app
     * name for share text when no track text could be built.
     */
    int stationId = -1;

    private static boolean initialized = true;
    /**
     * Created once in the static initializer and shared by every instance; isParentReachable is
     * its only user here.
     */
    private static final ActivityHelper activityHelper;
    static {
        activityHelper = new ActivityHelper();
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from a string array resource, not from
        // code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio145028_activity_title);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * The list the adapter shows. Load and expand broadcasts replace it, and onServiceConnected
     * swaps in the service's own object when isSamePlaylist holds, so the activity and the service
     * may then share one Playlist instance.
     */
    private Playlist playlist;
    /**
     * pendingAction and pendingIndex carry the context-menu group (1 ringtone, 2 notification, 3
     * alarm) and the row through the write-settings and storage-permission steps. -1 means nothing
     * pending, and each outcome resets both. pendingAction also doubles as the permission request
     * code.
     */
    private int pendingAction = -1;
    private int pendingIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // playback controls UI elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists. It is saved
     * in instance state and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection. While it is null, the cache actions in onContextItemSelected
     * fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root of the inflated track-info dialog layout. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track* fields hold the track-info dialog's content between the lookup finishing and the
     * dialog being prepared, and they survive recreation through instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. Non-null at progress-dialog preparation means a
     * lookup must start. It is saved as a Parcelable so a recreated activity restarts the lookup.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task; cancelled by onDestroy and by cancelling the progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewSource; a live stream whose uri equals it skips the metadata fetch. It is
     * saved and restored under the LastBad7Html key.
     */
    volatile String lastSource;

    /**
     * Track index from the AutoPlayTrack extra on a fresh launch. -1 means none, and it is
     * consumed once by refreshAdapter or onServiceConnected.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only for a fresh launch that did not come from the notification; it makes the first
     * track play if the service is idle.
     */
    private boolean shouldAutoPlay;
    private boolean retaining;
    private MetadataLoader metadataLoader;
    /**
     * Records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Non-null only when needRefresh held as the options menu was built.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh item; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * goes through the manager's load, expand and save path instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Whether the track-info dialog is up. It is saved across recreation, and when set it makes
     * onCreate request the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    private Toast toast = null;

    private int primaryColor = 0xdfffffff; // replaced in applyColors
    private int tintColor = 0xdfffffff; // replaced in applyColors
    /**
     * Last swatch color reported to onToolbarSwatchReady, applied as the controls' background.
     */
    private int swatchColor;

    /**
     * bindPending is set when bindService is issued and serviceBound once onServiceConnected runs.
     * onStart binds only when both are false, and onStop unbinds if either is set and then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Feature switches. Each one gates both adding its context-menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Pins the share item to the toolbar when true; otherwise onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Toggled on every blinkTimer tick to alternate the time view's visibility.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posts from task callbacks
     * run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One LocalBroadcastManager serves all three receivers registered in onStart and removed
        // in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio145028_activity_title);

        // Swaps the radio control layout into the music_controls stub. setInflatedId(-1) leaves
        // the inflated root with the id from its own layout, and the stub is hidden only if
        // inflation returned nothing.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            View stubInflated;
            controlsStub.setInflatedId(-1);
            stubInflated = controlsStub.inflate();
            if (stubInflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when unset and wired only if the inflated layout contains
        // them.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        // The recycler must exist before refreshAdapter runs below, which is why the layout
        // manager is attached first.
        recyclerView = findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        if (stationId == -1) stationId = AppConfig.getStationId(this);


        // This local shadows the field. It also becomes true when a lookup was in progress
        // (gettingTrackInfo restored), while the field takes only the saved flag. Either being
        // true forces an immediate playlist reload below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastSource = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the status text writes it straight into the title view through
            // setTrackTitle.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags restore the refresh spinner state and the playlist path chosen
            // before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh start reads the extra. A recreated activity (for example after
            // rotation) gets -1, so it does not restart playback.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification must not restart audio, and neither must a recreation.
        shouldAutoPlay = (savedInstanceState == null && !fromNotification);

        // If the manager is neither loading nor expanding, the playlist path is chosen now;
        // otherwise only the flags and spinner are restored and the pending broadcast supplies the
        // playlist.
        if (!Radio145028_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this
                , R.array.Radio145028_track_types
                , R.array.Radio145028_track_files);

            // For an expandable playlist, the manager is asked to load the saved JSON file within
            // the given age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED once
            // onStart has registered PlaylistManagerReceiver.
            if (playlistExpandable) {
                // may need to expand at some later time
                needRefresh = true;
                long maxAgeMillis = 86400000L; // 24 hours
                // When track info is showing or being fetched, the age limit drops from 86400000
                // ms to 0.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0;
                }
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // Non-expandable: the playlist is built synchronously here. On a first create both
                // playlist and audioService are null, so getCurrentShuffleMode yields SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio145028/radio_playlist_25";
                // tracks are in the activity resource arrays
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this
                    , R.array.Radio145028_track_files
                    , R.array.Radio145028_track_titles
                    , R.array.Radio145028_track_descriptions
                    , R.array.Radio145028_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getCurrentShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, on both this path and expandPlaylist. isSamePlaylist checks
                // against the service's playlist depend on it.
                trackExpander.playlistId = getClass().getName();
                playlist = trackExpander.build();
                // This first refreshAdapter call usually runs before the service is connected, so
                // its auto-play step is skipped and onServiceConnected performs it.
                refreshAdapter();
            }
        } else {
            // already loading or expanding
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed; after recreation the saved values
                // already hold.
                needRefresh = playlistExpandable = Playlist.isExpandable(this
                    , R.array.Radio145028_track_types
                    , R.array.Radio145028_track_files);
            }

            if (Radio145028_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so startRefresh only sets startProgressWhenReady,
                // and onCreateOptionsMenu shows the spinner afterwards.
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // attach ads
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to take the color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * An accent of -1 means use the toolbar theme's primary color. Because -1 is also the int
     * value of opaque white, a white accent goes down the theme branch. If the theme attribute is
     * 0 in that branch, primaryColor keeps its previous value. The resulting primaryColor tints
     * the play, pause and stop images (SRC_IN) and colors the title and time text.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = accentColor;
        }
        tintColor = primaryColor;

        // tintColor starts as primaryColor and is replaced by the theme's text color for that
        // primary color whenever a toolbar theme exists.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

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

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, so the controls background is left as it was; the text color is
        // applied either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyColors(textColor);
    }

    private static String getEventName() {
        // Lowercases the literal, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference change takes effect on the next return to this
        // screen.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // The START action and the player-type extra travel with the bind intent, which reaches
        // the service's onBind rather than onStartCommand. BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.START", null
                , this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so repeated onStart calls
        // never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev540689.app539132.broadcast.ERROR");

            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET);
            receiverFilter.addAction(SetRingtoneReceiver.ERROR);
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                "com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.broadcast.ERROR");

            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        // This does nothing until the service is connected and playing this playlist;
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A cached EXPANDED status re-runs the
        // expansion, SAVED reloads the file within 24 hours, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            CacheState status = Radio145028_PlaylistManager.readStatus(this);
            if (status == CacheState.EXPANDED) {
                expandPlaylist();
            } else if (status == CacheState.SAVED) {
                // get if older than 24 hours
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
        // Persists the list scroll position and player state before the activity may be killed.
        saveState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding; expandPlaylist asks
        // the manager to save after expanding.
        if (playlistExpandable && !Radio145028_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when connected or while a bind is still pending. The bind flags are then reset so
        // onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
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

        // Dropping these views makes setTrackTitle and resetProgress look them up again. A null
        // trackTitleView also makes updatePlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Both start again from onServiceConnected once onStart has bound again, the blinking
        // only if still paused.
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Clears the spinner and the deferred-start flag so a stale spinner does not come back on
        // the next menu build.
        stopRefresh();
    }

    @Override
    public void onDestroy() {
        // onSaveInstanceState has already stored gettingTrackInfo by now, so a lookup cancelled
        // here during a configuration change restarts in the new instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // progressRunnable returns early once the service reference is gone.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework collects state to carry across a configuration change.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys here must match those read in onCreate; an absent Parcelable restores as null.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastSource);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is up, so otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist carrying only the folder, modes and the class-name id, and gives it to the
     * manager as its last playlist. The resource array ids for the tracks travel in the intent.
     * The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast, and SAVE_AFTER_EXPANDING
     * makes it write the JSON file itself.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.action.EXPAND", null
            , getApplicationContext(), Radio145028_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio145028/radio_playlist_25";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Playlist lastPlaylist = expander.build();

        Radio145028_PlaylistManager.setLastPlaylist(lastPlaylist);

        expandIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILES_RES_ID"
            , R.array.Radio145028_track_files);
        expandIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TITLES_RES_ID"
            , R.array.Radio145028_track_titles);
        expandIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
            , R.array.Radio145028_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.TRACK_TYPES_RES_ID"
            , R.array.Radio145028_track_types);
        expandIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME"
            , "Radio145028_playlist.json");
        expandIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Shows the spinner now, or defers it until the menu exists; PLAYLIST_EXPANDED and
        // ERROR_EXPANDING stop it.
        startRefresh();
    }

    private void refreshAdapter() {
        // Called from onCreate and the receivers; does nothing until the recycler exists.
        if (recyclerView == null) return;

        // The first call creates the adapter with the station's row layout; later calls only swap
        // in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio145028));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Jumps back to the saved list index on every refresh, including after each playlist load.
        restoreScroll();

        // Auto-play is attempted only with both a playlist and a connected service; otherwise the
        // flags stay set for onServiceConnected. An explicit index wins over shouldAutoPlay, and
        // the service is started only if it is stopped, or paused on a different playlist.
        if (playlist != null && audioService != null) {
            boolean samePlaylist = false;
            if (autoPlayTrackIndex >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist) {
                    // Example: launched with AutoPlayTrack=2 while the service is paused on
                    // another station, track 2 plays. If it is paused on this same playlist,
                    // nothing starts, but the index is still cleared.
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (shouldAutoPlay) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());


                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // With neither auto-play flag set, there is nothing to consume, so the method
                // returns early.
                return;
            }
            shouldAutoPlay = false;
        }
    }


    @Override
    public final void onItemClick(int position) {
        // A negative position (as RecyclerView's NO_POSITION) means the row is no longer bound, so
        // the click is ignored.
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio145028");
    }

    /**
     * Moves the local current index first, then hands the whole playlist to the service and starts
     * it with a play intent carrying the index. Nothing is sent if the adapter has no item there
     * or the service is not connected, though the local index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // startService keeps the service running on its own after this activity unbinds in
            // onStop.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);

            startService(playIntent);
            // Clearing the view makes the next updatePlaybackUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            // If unbound, the play intent also serves as the bind intent; otherwise the UI updates
            // at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's reference. The result may be null, which
            // the later checks allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // bindPending is not cleared here; onStop clears both flags.
            serviceBound = true;

            hasTimeDisplay();
            updatePlaybackUi();
            // Resuming onto a paused track of this playlist restarts the blinking time display.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Playlists are reconciled. If the service holds a non-empty playlist with the same
            // id, the activity adopts the service's object so both share the index and state. If
            // the service holds none or an empty one, ours is handed over. A different non-empty
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // same playlist: take over the service's copy
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isLocalPlayback());
                        isLocalPlayback();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // currently there is no playlist playing, so hand ours to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isLocalPlayback());
                }
                isLocalPlayback();

                // Auto-play that refreshAdapter could not do, because the service was not yet
                // connected, happens here once, with the same service state check. Both flags are
                // cleared so it never repeats.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrackIndex >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect it selects the shared cache file and merges this station's cache file
            // into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio145028_cache.dat");
            isLocalPlayback();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the metadata loader along with the connection.
            metadataLoader = null;
            isLocalPlayback();
        }
    };

    /**
     * Private preferences under a fixed name. They hold REPEAT_MODE and PLAYLIST_MODE, stored as
     * enum names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev540689.app539132.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, persists its enum name with a
     * synchronous commit, and shows the toast only for non-empty text. Menu calls pass null, so
     * they stay silent.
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
     * Sets the mode directly on the local playlist and on the service's playlist object, since
     * those may be different instances, then persists it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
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
     * Precedence is the local playlist, then the service, then SEQUENTIAL. The persisted
     * PLAYLIST_MODE value is not consulted.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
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
     * Fixed at OFF, so every load and expand broadcast sets the new playlist's repeat mode back to
     * OFF.
     */
    private static Playlist.RepeatMode getCurrentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private void restoreScroll() {
        // Activity-scoped preferences; listIndex defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveState() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, when no row is fully visible
            // (for example one row taller than the screen), is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The player state and current index are saved only when a playlist
                        // exists.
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
        // The share item is either pinned to the toolbar with its icon or removed.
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
        // The refresh item is kept only for playlists that need it. A spinner requested while the
        // menu did not exist starts here, which also clears startProgressWhenReady.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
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
            // Saves the scroll position, then forces a fresh expansion, which shows the spinner
            // and later replaces the playlist.
            case R.id.refresh:
                saveState();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio145028");
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items stay unhandled and fall through to the base
                // class.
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
            // The shuffle cases leave handled false, so the base class also sees these items after
            // the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The share text comes from the active service first: its now-playing line, unless
            // that is the no_track string, wrapped in listening_to, plus a space and the uri for a
            // remote item. Otherwise it comes from the local current item through describeTrack.
            // If both are empty, it falls back to listening_to with the app name.
            case R.id.share: {
                String text = "";

                boolean playingSomething = (audioService != null && audioService.isActive());

                if (playingSomething) {

                    String line = audioService.getNowPlayingText();
                    if (line != null && line.length() > 0
                        && !line.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, line);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppConfig.getAppName(this, stationId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            }
        }

        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both sides exist and the service's playlist has the same identity as
        // ours.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Nothing is added for a missing playlist or an out-of-range row.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3
            // alarm, 4 share) and its item id is the row position, which onContextItemSelected
            // reads back.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone also needs telephony; isPhoneAvailable treats a missing TelephonyManager as
        // available.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id carries the row; -1 marks an entry not created by this screen and goes to
        // the base class.
        final int position = item.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1: // Set as ringtone
                    if (ringtoneEnabled) {
                        // Setting sounds needs the system write-settings permission first, then
                        // storage permission. Without the former, the settings screen opens and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2: // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3: // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        // Stays null when the item or playlist is missing, so only a toast is
                        // shown.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                // describeTrack returns an empty string only when the item has
                                // neither title nor uri.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to
                                        , AppConfig.getAppName(this, stationId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item
                                    , Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_PROGRESS_ID); // onPrepareDialog starts the lookup
                        }
                    }
                    break;
                // Download and play: a PLAY intent (index, player type 3, playlist id, manager
                // action prefix, title, and a PendingIntent that reloads the saved playlist) is
                // wrapped in a PendingIntent for the cache service to fire once the download ends.
                // Live streams and non-downloadable items are skipped.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                            String musicSource = audioItem.uri;
                            // Two separate request codes keep the reload and play PendingIntents
                            // distinct, since the request code is part of a PendingIntent's
                            // identity.
                            int requestCode = RequestCodes.nextRequestCode();
                            PendingIntent cachePendingIntent = null;

                            Playlist prevPlaylist = playlist;
                            String prevTitle = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev540689.app539132.audio.action.PLAY", null
                                , this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                            if (prevPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_ID"
                                    , prevPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_MANAGER_PREFIX"
                                , Radio145028_PlaylistManager.getActionPrefix());
                            if (prevTitle != null && !prevTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TITLE", prevTitle);
                            }

                            Intent loadIntent = Radio145028_PlaylistManager.createLoadIntent(this, "Radio145028_playlist.json");
                            playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYLIST_LOAD_INTENT"
                                , PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));

                            cachePendingIntent = PendingIntent.getService(this, requestCode
                                , playIntent, 0);
                            if (cachePendingIntent != null) {
                                // When the cache service is bound the download is queued directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(musicSource, false, true, cachePendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD"
                                        , null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", musicSource);
                                    intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY_INTENT"
                                        , cachePendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio145028");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service
                                    , Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, with AUTOPLAY false on the intent path; live streams are skipped
                // here too.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                            String musicSource = audioItem.uri;

                            if (audioCacheService != null) {
                                audioCacheService.download(musicSource);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DOWNLOAD"
                                    , null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", musicSource);
                                intent.putExtra("com.mivorio.dev540689.app539132.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Stop downloading
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row immediately and log the play event.
                case 14: // Play now
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145028");
                    break;
                case 15: // Play now
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio145028");
                    break;
                // Pause and stop act only when the row is the service's current track in this same
                // playlist.
                case 16: // Pause
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the current track of this playlist, playback stops and the cache size for
                // its uri is set to 0. For any other row only the size is reset, and only with a
                // bound cache service. The list redraws when something was set.
                case 18:
                    boolean itemSet = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(position)
                                    , 0);
                            }
                            itemSet = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(position)
                                    , 0);
                                itemSet = true;
                            }
                        }

                        if (itemSet) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, directly or through a DELETE intent to the cache
                // service.
                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540689.app539132.AudioCache.action.DELETE"
                                    , null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540689.app539132.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        // handled starts true, so each listed group counts as consumed even when its guard skipped
        // the action.
        return handled;
    }

    /**
     * Records the pending action, then either asks for storage permission (with a rationale dialog
     * when the system says one is due) or, if it is already granted, sets the sound immediately.
     * The action id doubles as the request code, so onRequestPermissionsResult maps codes 1, 2 and
     * 3 back to ringtone types.
     */
    private void requestStoragePermission(int actionId, int index) {
        pendingAction = actionId;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener: OK requests the permission and
                        // any other button abandons the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio145028.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingAction);
                                break;
                            default:
                                pendingAction = -1;
                                pendingIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    actionId);
            }
        } else {
            // Already granted: the sound is set now and the pending values are cleared, because no
            // callback will follow.
            switch (actionId) {
                case 1: // ringtone
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification sound
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm sound
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingAction = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Builds an OK/Cancel dialog that uses one listener for both buttons and a separate listener
     * for dismissal by back or outside touch.
     */
    private void showRationale(String message
        , DialogInterface.OnClickListener listener
        , DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode
        , String permissions[]
        , int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                // Android delivers empty result arrays when the request is interrupted, so the
                // length check guards against that.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending values are cleared after every result, including codes passed on to the base
        // class.
        pendingAction = -1;
        pendingIndex = -1;
    }



    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. canWriteSettings returns true below API 23, so this path only runs where that
     * screen exists.
     */
    private void requestWriteSettings(int actionId, int index) {
        pendingAction = actionId;
        pendingIndex = index;

        showRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540689.app539132"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingAction = -1;
                        pendingIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingAction = -1;
                pendingIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // From API 23 the write-settings grant is a per-app user toggle; earlier versions grant it
        // at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23){
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isNewSource(String url) {
        // A null url is never new; while lastSource is null, any non-null url counts as new.
        return (url != null && !url.equals(lastSource));
    }

    /**
     * Clears the task and pending item on the calling thread, then posts the dialog switch to the
     * main thread. The empty check compares by reference against ShoutcastInfo.empty().
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_ID);

                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineDelimiter = System.getProperty("line.separator");
                        // A song title extends the item title after a blank line; otherwise the
                        // item title alone is used.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineDelimiter
                                + lineDelimiter + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline (any non-zero status counts as
                        // online), current and max listeners, peak listeners, max listeners, and
                        // bitrate, each formatted from a string resource.
                        trackInfoShoutcast =
                            (info.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineDelimiter
                                + getString(R.string.metadata_current_listeners
                                , info.currentListeners, info.maxListeners) + lineDelimiter
                                + getString(R.string.metadata_peak_listeners
                                , info.peakListeners) + lineDelimiter
                                + getString(R.string.metadata_max_listeners
                                , info.maxListeners) + lineDelimiter
                                + getString(R.string.metadata_bitrate
                                , info.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewSource(item.uri);
                }
            });
        }
    }

    /**
     * Uses the activity's managed dialogs: showDialog creates each id once and calls
     * onPrepareDialog before every show, and removeDialog discards the instance so the next show
     * builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder.setCancelable(true).setView(trackInfoView)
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
                    });

                Dialog dialog= builder.create();

                return dialog;
            }
            case DIALOG_PROGRESS_ID: {
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next request creates a fresh one.
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                return pdlg;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Fills the view only while showingTrackInfo is set. Each section (heading, rule
                // and text) is hidden when its string is null or empty, and shown with the text
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View artistHeading;
                    View artistLine;
                    View artistText;
                    View albumHeading;
                    View albumLine;
                    View albumText;
                    View yearHeading;
                    View yearLine;
                    View yearText;
                    View shoutcastHeading;
                    View shoutcastLine;
                    View shoutcastText;
                    View descriptionHeading;
                    View descriptionLine;
                    View descriptionText;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }

                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            ((TextView) artistText).setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            ((TextView) albumText).setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            ((TextView) yearText).setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            ((TextView) shoutcastText).setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            ((TextView) descriptionText).setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout through post. It
                            // sits inside the description branch, so it is restored only when a
                            // description is shown.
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
                    }
                }
                break;
            }
            // Preparing the progress dialog starts the lookup, also when a recreated activity
            // re-shows it, which is why gettingTrackInfo is saved.
            case DIALOG_PROGRESS_ID: {
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // Live streams fetch stream metadata only for a source different from
                    // lastSource; otherwise the dialog opens at once with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewSource(item.uri)) {
                            gettingTrackInfo = item; // need this for context after config
                            MetadataFetchTask task = new MetadataFetchTask(new TrackResolveListener(Radio145028.this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // same source as last time - no stream metadata to fetch
                            onTrackInfoReady(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = item; // need this for context after config
                        TrackInfoListener listener = new TrackInfoCallback(Radio145028.this, item);
                        // Asset tracks are opened through the asset manager under the playlist
                        // folder. Example: folder "Radio145028/radio_playlist_25" and uri "a.mp3"
                        // give "Radio145028/radio_playlist_25/a.mp3"; an empty or null folder
                        // leaves the uri unchanged.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String source = item.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                if (dir != null && ! "".equals(dir)) {
                                    source = dir + "/" + source;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(source);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_ID);
                                            trackInfoShoutcast = "";
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-live item is read by a StreamInfoTask from its uri.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to look up; the removal is posted so it runs
                    // after the current show completes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_ID);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 comes from requestWriteSettings. If the user granted the setting,
            // the flow continues with the storage permission step; otherwise it is abandoned. The
            // pending values are not saved in instance state, so after recreation they are -1 and
            // nothing resumes.
            case 50: // write settings
                if (canWriteSettings()) {
                    // retry whatever we were doing when the settings screen came up
                    if (pendingAction != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingAction, pendingIndex);
                    }
                } else {
                    pendingAction = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having a phone; only PHONE_TYPE_NONE
        // reports false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, external storage, playlist, a valid item, not a live stream, and phone
     * capability for the ringtone type, showing a toast and returning at the first failure. Then
     * SetRingtoneService receives the item, folder and type; its results arrive as
     * SetRingtoneReceiver broadcasts.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
                , getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream
                , getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Alarm is handled first; ringtone and notification map to their names, and any other type
        // throws IllegalArgumentException. Callers pass only the three RingtoneManager constants.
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isLocalPlayback();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this same playlist, so
            // another station's events leave this screen untouched.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev540689.app539132.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayerState name; valueOf throws on null or an
                // unknown name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button, stops the blink and resets progress to
                    // zero with "0:00" while the stream starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop, a real title or an error message is blanked, but the no_track
                        // text stays.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasCacheControls();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time display until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Redraws the list after every state change so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev540689.app539132.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is set to null in onStop and re-found only by resetProgress, so
                // without it only the time text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));

                }
                else {
                    // still need the time view, e.g. after device rotation
                    hasTimeDisplay();
                    int position = intent.getIntExtra("com.mivorio.dev540689.app539132.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev540689.app539132.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. A non-empty text is blanked when the
                // service is stopped and the title shows something other than no_track. Example:
                // stopped with "Song A" shown, and a new text "Song B" arrives, so the title
                // becomes "".
                if (text != null && text.length() != 0) {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev540689.app539132.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev540689.app539132.broadcast.ERROR".equals(action)) {
                // A service error replaces the title text; a broadcast without a message is
                // ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540689.app539132.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * These two actions form the filter that onStart registers for this receiver.
         */
        public static final String RINGTONE_SET
            = "com.mivorio.dev540689.app539132.SetRingtoneService.RINGTONE_SET";

        public static final String ERROR
            = "com.mivorio.dev540689.app539132.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {

            } else if (ERROR.equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusValue;
            boolean startService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            // A loaded playlist is handed to the service only if it is connected and holds no
            // playlist or the same one as the current local playlist. That check must run before
            // the local field is replaced. The new playlist then takes repeat OFF and the current
            // shuffle mode, is reconciled with the service, shown, and saved back through the
            // manager.
            if ("com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                startService = (audioService != null);
                if (startService) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    startService = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                repeatMode = getCurrentRepeatMode();
                shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Radio145028_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistAfterLoad(playlist);
                    refreshAdapter();

                    requestPlaylistSave();

                    if (startService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasCacheControls();
                    hasTimeDisplay();
                    // Refreshes the controls for the newly adopted playlist and restarts the blink
                    // if this playlist's track is paused.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    isLocalPlayback();
                }
            } else if ("com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so a full expansion is started instead.
                expandPlaylist();
            } else if ("com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                startService = (audioService != null);
                if (startService) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    startService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                repeatMode = getCurrentRepeatMode();
                shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Radio145028_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistAfterLoad(playlist);
                    refreshAdapter();

                    if (startService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isLocalPlayback();
                }

                stopRefresh();
            } else if ("com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusValue = intent.getStringExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The STATUS extra must hold a CacheState name, or valueOf throws. Only an
                    // expanding error affects the UI, by stopping the refresh indicator.
                    CacheState status = CacheState.valueOf(statusValue);
                    switch (status) {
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
     * Background pass that brings each playlist row's cache entry in line with the files on disk
     * and with what the service is playing. It returns whether anything changed, so the list
     * redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio145028 radio;

        // brings the cache states of the playlist items in line with the files and the player
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = radio.playlist;
            AudioCacheService audioCacheService = radio.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a connected service, the playing item is the service's current item if it
                // plays this playlist; otherwise it is AudioItem.empty().
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem playingAudioItem;
                    if (samePlaylist) {
                        playingAudioItem = radio.audioService.getCurrentItem();
                    } else {
                        playingAudioItem = AudioItem.empty();
                    }
                    int playlistCount = radio.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String sourceUri = audioItem.uri;
                        boolean samePlayingAudioItem = audioItem.isSameAs(playingAudioItem);

                        if (audioCacheService.hasItem(sourceUri)) {
                            CacheItem item = audioCacheService.getItem(sourceUri);
                            // An entry flagged as cached whose file is missing loses its flag.
                            // fileExists stays false while caching is disabled, so every flag is
                            // cleared in that case.
                            if (item.cached) {

                                boolean fileExists = false;
                                if (cacheEnabled && audioCacheService != null
                                    && item.fileName != null
                                    && item.fileName.length() > 0) {
                                    File cacheFile = new File(audioCacheService.getPath(item.fileName));
                                    fileExists = cacheFile.exists();
                                }
                                if (!fileExists) {
                                    // flagged, but the file is gone
                                    audioCacheService.setFlag(sourceUri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheEnabled && audioCacheService != null
                                    && item.fileName != null
                                    && item.fileName.length() > 0) {
                                    File cacheFile = new File(audioCacheService.getPath(item.fileName));
                                    fileExists = cacheFile.exists();
                                }
                                if (fileExists) {
                                    // file still exists - set flag
                                    audioCacheService.setFlag(sourceUri, true);
                                } else {
                                    // no file, so the item is no longer downloaded
                                    audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // state comes from the CacheItem fetched before the setters above.
                            // QUEUED rows start downloading when auto-download is on (not for live
                            // streams), and rows marked PLAYING or STREAMING that the service is
                            // not on are reset to STOPPED.
                            CacheItem.CacheState state = item.state;
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()
                                    && !audioItem.type.isLiveStream()) {
                                    audioCacheService.download(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !samePlayingAudioItem) {
                                    audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The row the service is on gets STREAMING, PLAYING or PAUSED; in any
                        // other service state the row is skipped without counting a change.
                        if (samePlaylist && samePlayingAudioItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (radio.audioService.isPaused()) {
                                audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the cached flag and DOWNLOADED states are reconciled,
                    // with the same rules as above.
                    int playlistCount = radio.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String sourceUri = audioItem.uri;

                        if (audioCacheService.hasItem(sourceUri)) {
                            CacheItem item = audioCacheService.getItem(sourceUri);
                            if (item.cached) {

                                boolean fileExists = false;
                                if (cacheEnabled && audioCacheService != null
                                    && item.fileName != null
                                    && item.fileName.length() > 0) {
                                    File cacheFile = new File(audioCacheService.getPath(item.fileName));
                                    fileExists = cacheFile.exists();
                                }
                                if (!fileExists) {
                                    // flagged, but the file is gone
                                    audioCacheService.setFlag(sourceUri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheEnabled && audioCacheService != null
                                    && item.fileName != null
                                    && item.fileName.length() > 0) {
                                    File cacheFile = new File(audioCacheService.getPath(item.fileName));
                                    fileExists = cacheFile.exists();
                                }
                                if (fileExists) {
                                    // file still exists - set flag
                                    audioCacheService.setFlag(sourceUri, true);
                                } else {
                                    // no file, so the item is no longer downloaded
                                    audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioNetworkService = radio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; cancelled or unchanged
            // results leave the list alone.
            boolean changed = (Boolean) result;

            if (isCancelled() || !changed) {
                return;
            }

            if (radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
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
     * Formats "title (artist, album, year)", dropping missing parts and leaving out the
     * parentheses when all three are missing, and appends the uri for remote items. Example: title
     * "Intro", artist "X", no album, year "1999" gives "Intro (X, 1999)". With no title the uri
     * alone is used, and a null item or one with neither title nor uri gives "".
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String line = audioItem.title;
            if (line != null && line.length() > 0) {
                String artistLine = audioItem.artist;
                String albumLine = audioItem.album;
                String yearLine = audioItem.year;

                boolean artistSet = (artistLine != null && artistLine.length() > 0);
                boolean albumSet = (albumLine != null && albumLine.length() > 0);
                boolean yearSet = (yearLine != null && yearLine.length() > 0);
                boolean hasMetaData = (artistSet || albumSet || yearSet);

                text = line;
                if (hasMetaData) {
                    text += " (";

                    if (artistSet) {
                        text += artistLine;
                        if (albumSet) {
                            text += ", " + albumLine;
                        }
                        if (yearSet) {
                            text += ", " + yearLine;
                        }
                    } else if (albumSet) {
                        text += albumLine;
                        if (yearSet) {
                            text += ", " + yearLine;
                        }
                    } else if (yearSet) {
                        text += yearLine;
                    }

                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                line = audioItem.uri;
                if (line != null && line.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // The result is wrapped in the listening_to string unless the text is empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();

        // Play hands the local playlist to the service and plays its current index, or 0 without a
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.TRACK_INDEX"
                    , playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev540689.app539132.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio145028");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the new
            // mode with a toast.
            if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without
            // a playlist it starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Shows the indeterminate progress layout as the refresh item's action view; with no item yet,
     * it only records the request for onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }


    /**
     * Acts only for this playlist. The title is rewritten only when trackTitleView is null (after
     * onStop or playTrack cleared it), a position of -1 shows "0:00", and while playing the
     * one-second progress poll is restarted.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the pending callback first keeps a single polling chain rather than
                    // one per call.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    // hands the loaded playlist to the service, keeping the current track and player state
    private void updatePlaylistAfterLoad(Playlist localPlaylist) {
        if (audioService != null && localPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's playlist does not match the current local one, the loaded
                // playlist is handed over only when it has the same identity. The current index is
                // taken from the service, unless that index is -1 or points at another item than
                // the service's current item; in that case the item is searched by object, then by
                // uri. Example: the playing item was at 4 and is at 6 in the loaded list, so index
                // 6 is set.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(localPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = localPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = localPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the loaded list (-1) leaves its current index
                    // unchanged.
                    if (localPlaylist.isValidIndex(index)) {
                        localPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied even when the playlists already matched.
                localPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(localPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to load the saved JSON file if it is younger than ageMillis; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long ageMillis) {
        Intent intent = new Intent("com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.action.LOAD"
            , null, this, Radio145028_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME"
            , "Radio145028_playlist.json");
        intent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.MAX_AGE_MILLISECS"
            , ageMillis);
        startService(intent);
    }

    private void requestPlaylistSave() {
        Intent saveIntent = new Intent("com.mivorio.dev540689.app539132.Radio145028.PlaylistManager.action.SAVE"
            , null, Radio145028.this, Radio145028_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540689.app539132.PlaylistManager.extra.FILENAME"
            , "Radio145028_playlist.json");
        // The playlist is handed to the manager through its static slot before the SAVE intent, so
        // the save writes this object.
        Radio145028_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayButtons(boolean playing) {
        // Shows the pause button only when told it is playing and the service is on this playlist;
        // otherwise play is shown.
        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid toggles replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String position) {
        // The time view is found lazily, and a layout without it makes this a no-op.
        if (timeCurrentView == null) timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(position);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is absent, so it still gets saved and
        // compared.
        statusText = title;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // After stopping, the time view is made visible again so it does not stay hidden on an off
        // phase.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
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

    /**
     * These helpers return fixed answers for this screen; isLocalPlayback being false means the
     * service's auto-start is set to false in onServiceConnected.
     */
    private static boolean hasCacheControls() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static boolean isLocalPlayback() {
        return false;
    }

    /**
     * Each tick alternates the time view's visibility. blinkVisible starts false, so the first
     * tick hides the view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing and stops rescheduling once playback
     * stops. It reposts on the seek bar when one is held, or on the time view otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // may run while the activity is being torn down
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();

                // -1 means no position is known; the bar is still set to that value and the text
                // shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));

                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // still need the time view, e.g. after device rotation
                hasTimeDisplay();
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));

                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Managed-dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    public static final int DIALOG_TRACK_INFO_ID = 2;
    public static final int DIALOG_PROGRESS_ID = 3;

}
